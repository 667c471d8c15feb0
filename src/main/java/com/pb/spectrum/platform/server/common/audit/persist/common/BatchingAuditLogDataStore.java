/*
 * Gathers audit logs into a shared batch and passes them to a delegate store in groups, either
 * once the batch reaches batchSize or once waitTimeMillis has passed since the last flush.
 * initialize must run first: it builds a pool of reusable persister tasks, an executor sized by
 * maxThreads and a timer that tries a flush every waitTimeMillis, so an idle batch still drains.
 * Each flush copies and clears the batch under its lock, then submits the copy to a worker that
 * calls the delegate. shutdown flushes what remains and lets work already submitted finish.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.g1.cdq.util.NamedThreadFactory;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class BatchingAuditLogDataStore implements AuditLogDataStore {

	private static final Log log = LogFactory.getLog(BatchingAuditLogDataStore.class);
	
	private AuditLogDataStore delegate;
	
	private int maxThreads = 1;
	private int batchSize = 100;
	private long waitTimeMillis = 30000; // 30 seconds
	
	private Timer timer;
	private List<AuditLog> batch = Collections.synchronizedList(new ArrayList<AuditLog>());
	/**
	 * Starting at 0 makes elapsed huge, so the first add or timer tick flushes at once.
	 */
	private AtomicLong lastPersistTime = new AtomicLong(0);
	
	private GenericObjectPool pool;
	private ExecutorService executor;
	
	public void setMaxThreads(int value) {
		maxThreads = value;
	}

	public void setBatchSize(int value) {
		batchSize = value;
	}
	
	public void setWaitTimeMillis(long value) {
		waitTimeMillis = value;
	}
	
	public void setDelegate(AuditLogDataStore store) {
		this.delegate = store;
	}

	public void initialize() {
		pool = new GenericObjectPool();
		pool.setMaxActive(maxThreads);
		pool.setFactory(new BatchPersisterFactory());
		executor = Executors.newFixedThreadPool(maxThreads, new NamedThreadFactory("auditlog-batch"));
		timer = new Timer("Log Batcher");
		// The first run is immediate, then one run every waitTimeMillis.
		timer.schedule(new PersistTask(), new Date(), waitTimeMillis);
	}

	public void shutdown() {
		// Resetting to 0 makes the next persistBatch treat the wait as elapsed, so the leftover
		// batch is flushed whatever its size.
		lastPersistTime.set(0);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (batch.size() > 0) {
			persistBatch();
		}
		// shutdown, unlike shutdownNow, lets batches already queued run to the end.
		executor.shutdown();
	}
	
	@Override
	public void persist(List<AuditLog> auditLogs) {
		// Each entry goes through the single-entry path, so the flush test runs after every add.
		for (AuditLog auditLog : auditLogs) {
			persist(auditLog);
		}
	}

	@Override
	public void persist(AuditLog auditLog) {
		batch.add(auditLog);
		persistBatch();
	}
	
	private void persistBatch() {
		try {
			long now = System.currentTimeMillis();
			long elapsed = now - lastPersistTime.get();
			// With batchSize 100 and waitTimeMillis 30000, the 100th entry flushes, or the first
			// add or timer tick after 30 seconds; a timer flush with an empty batch still submits
			// an empty list.
			if (elapsed >= waitTimeMillis || batch.size() >= batchSize) {
				List<AuditLog> batchToPersist = new ArrayList<AuditLog>();
				// Copying and clearing under the synchronized list's own lock keeps entries added
				// by other threads from being lost between the copy and the clear.
				synchronized (batch) {
					batchToPersist.addAll(batch);
					batch.clear();
					lastPersistTime.set(now);
				}
				// setMaxActive limits the persisters in use to maxThreads; further borrows wait
				// under the pool's default exhausted action.
				BatchPersister persister = (BatchPersister)pool.borrowObject();
				persister.setBatch(batchToPersist);
				executor.submit(persister);
			}
		}
		catch (Exception e) {
			log.error("Error persisting logs", e);
		}
	}
	
	private void persistBatch(List<AuditLog> auditLogs) {
		if (log.isDebugEnabled()) {
			log.debug("Persisting " + auditLogs.size() + " logs");
		}
		// The delegate decides how the group is stored; with the abstract store it is queued again
		// on that store's own executor.
		delegate.persist(auditLogs);
	}
	
	private class PersistTask extends TimerTask {
		@Override
		public void run() {
			persistBatch();
		}
	}
	
	private class BatchPersisterFactory implements PoolableObjectFactory {
		@Override
		public Object makeObject() {
			return new BatchPersister();
		}
		@Override
		public void destroyObject(Object obj) {
		}
		@Override
		public boolean validateObject(Object obj) {
			return false;
		}
		@Override
		public void activateObject(Object obj) {
		}
		@Override
		public void passivateObject(Object obj) {
		}
	}
	
	private class BatchPersister implements Callable<Object> {
		private List<AuditLog> batch;
		public void setBatch(List<AuditLog> batch) {
			// Each flush hands over a new list, so persisters never share a batch.
			this.batch = batch;
		}
		@Override
		public Object call() throws Exception {
			try {
				persistBatch(this.batch);
				return null;
			}
			catch (Exception e) {
				log.error("Error persisting logs", e);
				return null;
			}
			finally {
				// Returned even after a failure so the pool keeps maxThreads persisters available.
				pool.returnObject(this);
			}
		}
	}

}
