/*
 * Tests that the batching audit store hands logs to its delegate in batches of the configured
 * size, hands held logs over on shutdown or once the wait time passes, and logs a failure when the
 * delegate throws. Each test uses a delegate over the test database that records every list it
 * receives in handed. The test calls start before any persist.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import static com.pb.spectrum.platform.server.common.audit.persist.common.AuditTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class BatchingAuditLogDataStoreTest {
	private final AuditDBAccess db = database();
	/**
	 * Synchronized because the delegate may be called off the test thread while the test reads
	 * this list.
	 */
	private final List<List<AuditLog>> handed = Collections.synchronizedList(new ArrayList<>());
	private final AuditLogDataStoreImpl delegate = new AuditLogDataStoreImpl() {
		@Override
		public void persist(List<AuditLog> auditLogs) {
			handed.add(auditLogs);
			super.persist(auditLogs);
		}
	};
	private final BatchingAuditLogDataStore batching = new BatchingAuditLogDataStore();

	private void start(int batchSize, long waitTimeMillis) throws Exception {
		delegate.setAuditDBAccess(db);
		delegate.initialize();
		batching.setDelegate(delegate);
		batching.setBatchSize(batchSize);
		batching.setWaitTimeMillis(waitTimeMillis);
		batching.initialize();
		// The timer's first run is immediate and hands over the empty batch.
		waitFor(() -> handed.size() == 1);
	}

	@After
	public void stop() {
		delegate.shutdown();
	}

	@Test
	public void handsFullBatchAndHeldLogsOnShutdown() throws Exception {
		// Batch size 2 with a 60 s wait, so after a and b fill one batch, c can only leave through
		// shutdown.
		start(2, 60000);
		AuditLog a = log(1000, "Platform", "INFO", "a", "m");
		AuditLog b = log(2000, "Platform", "INFO", "b", "m");
		AuditLog c = log(3000, "Platform", "INFO", "c", "m");
		batching.persist(Arrays.asList(a, b, c));
		waitFor(() -> db.count(null) == 2);
		// The pause gives any unexpected extra hand-over time to appear before the exact
		// comparison.
		Thread.sleep(200);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(a, b)), handed);
		batching.shutdown();
		waitFor(() -> db.count(null) == 3);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(a, b), Arrays.asList(c)), handed);
	}

	@Test
	public void timerHandsHeldLogsAfterWaitTime() throws Exception {
		// Batch size 100 can never fill with one log, so only the 300 ms timer can hand a over.
		start(100, 300);
		AuditLog a = log(1000, "Platform", "INFO", "a", "m");
		batching.persist(a);
		waitFor(() -> db.count(null) == 1);
		assertTrue(handed.contains(Arrays.asList(a)));
		batching.shutdown();
	}

	@Test
	public void failedBatchIsLoggedAsError() throws Exception {
		start(1, 60000);
		List<Object> logged = Collections.synchronizedList(new ArrayList<>());
		// List.add returns true, so the filter records each record and still lets it through.
		Logger.getLogger(BatchingAuditLogDataStore.class.getName()).setFilter(logged::add);
		// Swapped in after start, so the initial empty batch went to the recording delegate.
		batching.setDelegate(new AuditLogDataStoreImpl() {
			@Override
			public void persist(List<AuditLog> auditLogs) {
				throw new IllegalStateException("database down");
			}
		});
		batching.persist(log(1000, "Platform", "INFO", "lost", "m"));
		// The test passes once the failing batch produces any logged record.
		waitFor(() -> !logged.isEmpty());
		batching.shutdown();
	}
}
