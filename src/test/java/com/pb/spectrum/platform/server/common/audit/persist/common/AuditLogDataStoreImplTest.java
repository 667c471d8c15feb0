/*
 * Checks that the store writes logged events as table rows, and how it retries failed writes. A
 * flaky subclass of AuditDBAccess fails a set number of times before delegating to the real
 * database. The tests expect the retry setting to cap the total attempts per write, after which
 * the records are dropped.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import static com.pb.spectrum.platform.server.common.audit.persist.common.AuditTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.platform.server.common.audit.core.impl.AuditLoggerImpl;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AuditLogDataStoreImplTest {
	private final AuditDBAccess db = database();

	private AuditLogDataStoreImpl store(AuditDBAccess access, int retries) {
		AuditLogDataStoreImpl store = new AuditLogDataStoreImpl();
		store.setAuditDBAccess(access);
		store.setRetries(retries);
		store.initialize();
		return store;
	}

	@Test
	public void loggerRecordsEventAsRow() throws Exception {
		AuditLogDataStoreImpl store = store(db, 5);
		AuditLoggerImpl logger = new AuditLoggerImpl();
		logger.setDispatcher(store);
		LogEvent event = new LogEvent("Flow", "Dataflow", "Run");
		// b is added before a, and the stored text keeps that order: {b=2, a=1}.
		event.additionalData("b", "2");
		event.additionalData("a", "1");
		logger.log("Platform", AuditLogger.Level.ERROR, event, "failed");
		waitFor(() -> db.count(null) == 1);
		LogEntry row = db.select(null, null, null, 0, 1).get(0);
		assertEquals(Arrays.asList("Platform", "ERROR", "Flow", "Dataflow", "Run", "failed", "{b=2, a=1}"),
				Arrays.asList(row.getSource(), row.getLevel(), row.getObjectName(), row.getObjectType(),
						row.getAction(), row.getMessage(), row.getAdditionalData()));
		store.shutdown();
	}

	@Test
	public void failedWriteIsRetriedUpToRetriesThenDropped() throws Exception {
		// The first two persist calls throw, and later ones write through.
		AtomicInteger failuresLeft = new AtomicInteger(2);
		AtomicInteger calls = new AtomicInteger();
		AuditDBAccess flaky = new AuditDBAccess() {
			@Override
			public void persist(List<AuditLog> auditLogs) {
				calls.incrementAndGet();
				if (failuresLeft.getAndDecrement() > 0) {
					throw new IllegalStateException("database down");
				}
				db.persist(auditLogs);
			}
		};
		AuditLogDataStoreImpl store = store(flaky, 3);
		store.persist(log(1000, "Platform", "INFO", "retried", "written on the third try"));
		waitFor(() -> db.count(null) == 1);
		// Two failures and one success make three attempts, within the limit of 3.
		assertEquals(3, calls.get());

		// Three failures with retries set to 3 means every attempt fails.
		failuresLeft.set(3);
		calls.set(0);
		store.persist(Arrays.asList(log(2000, "Platform", "INFO", "lost", "every try fails")));
		waitFor(() -> calls.get() == 3);
		// Gives a late fourth attempt time to appear before checking that there is none.
		Thread.sleep(200);
		assertEquals(3, calls.get());
		// Only the first record is stored; the second was dropped.
		assertEquals(1, db.count(null));
		store.shutdown();
	}
}
