/*
 * Hands audit logs to a subclass-supplied persistence step on a fixed thread pool and retries each
 * failed write up to a set number of times. initialize must run before any persist call: it runs
 * the subclass hook, then builds a pool of reusable persister tasks and an executor, both sized by
 * maxThreads. persist and dispatch borrow a persister, copy the logs into it and submit it to the
 * executor. The persister puts itself back in the pool when its call ends. shutdown stops the
 * executor at once, so queued persisters do not run.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.platform.server.common.audit.core.impl.AuditLogDispatcher;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuditLogDataStore implements AuditLogDispatcher, AuditLogDataStore{

	private static final Logger logger = LoggerFactory.getLogger(AbstractAuditLogDataStore.class);

	private ExecutorService executor;
	private int maxThreads = 1;
	/**
	 * Number of attempts per submitted batch; 5 means up to five calls to performPersistence.
	 */
	private int retries = 5;

	private GenericObjectPool<AuditLogPersister> pool;

	public void setMaxThreads(int value) {
		maxThreads = value;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	@Override
	public void dispatch(AuditLog message) {
		persist(message);
	}

	@Override
	public void initialize() {
		performInitialize();
		// maxThreads caps the persisters in use; under the pool's default exhausted action,
		// borrowObject waits until a running persister returns itself.
		pool = new GenericObjectPool<>(new AuditLogPersisterFactory(), maxThreads);
		executor = Executors.newFixedThreadPool(maxThreads);
	}

	protected void performInitialize(){
	}
	@Override
	public void shutdown() {
		// shutdownNow interrupts running tasks and drops queued ones, so their logs are not
		// written.
		executor.shutdownNow();
		performShutdown();
	}

	private void performShutdown(){

	}

	@Override
	public void persist(List<AuditLog> auditLogs) {
		logger.debug("Persisting {} messages", auditLogs.size());
		try {
			AuditLogPersister persister = pool.borrowObject();
			persister.setLogs(auditLogs);
			executor.submit(persister);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag for callers; the logs are not submitted.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			logger.error("Error persisting logs", e);
		}
	}

	@Override
	public void persist(AuditLog auditLog) {
		try {
			AuditLogPersister persister = pool.borrowObject();
			persister.setLog(auditLog);
			executor.submit(persister);
		}
		catch (Exception e) {
			logger.error("Error persisting logger message: " + auditLog.toString(), e);
		}
	}

	protected abstract void performPersistence(List<AuditLog> auditLogs) throws Exception;
	protected abstract void performPersistence(AuditLog auditLog) throws Exception;

	public class AuditLogPersisterFactory implements PoolableObjectFactory<AuditLogPersister> {
		@Override
		public AuditLogPersister makeObject() {
			return new AuditLogPersister();
		}
		@Override
		public void destroyObject(AuditLogPersister obj) {

		}
		@Override
		public boolean validateObject(AuditLogPersister obj) {
			return false;
		}
		@Override
		public void activateObject(AuditLogPersister obj) {

		}
		@Override
		public void passivateObject(AuditLogPersister obj) {

		}
	}
	public class AuditLogPersister implements Callable<Object> {
		/**
		 * Each persister owns its list; the setters clear it and copy entries in, so later changes
		 * to the caller's list do not reach a submitted task.
		 */
		private List<AuditLog> logs = new ArrayList<>();
		public AuditLogPersister() {
		}
		public void setLog(AuditLog log) {
			logs.clear();
			logs.add(log);
		}
		public void setLogs(List<AuditLog> logs) {
			this.logs.clear();
			this.logs.addAll(logs);
		}
		@Override
		public Object call() throws Exception {
			try {
				Exception exception = null;
				// With retries at zero or below the loop never runs, nothing is written and no
				// error is logged.
				for (int i = 0; i < retries; ++i) {
					try {
						performPersistence(logs);
						// Clearing the exception on success keeps a failure from an earlier
						// attempt from being logged.
						exception = null;
						break;
					}
					catch (Exception e) {
						exception = e;
					}
				}
				if (exception != null) {
					logger.error("performPersistence for auditLog list {}",exception.getMessage());
					logger.debug("Error",exception);
				}
				return null;
			}
			finally {
				// Returned in finally so that a failed or retried write still frees its slot;
				// otherwise the pool would run out after maxThreads failures.
				pool.returnObject(this);
			}
		}
	}
}
