package com.pb.spectrum.platform.server.common.audit.persist.common;

import static com.pb.spectrum.platform.server.common.audit.persist.common.AuditTestSupport.*;
import static org.junit.Assert.assertEquals;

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
	public void storesOneLogAndList() throws Exception {
		AuditLogDataStoreImpl store = store(db, 5);
		store.persist(log(1000, "Platform", "INFO", "one", "single"));
		store.persist(Arrays.asList(log(2000, "Platform", "INFO", "two", "listed"),
				log(3000, "Platform", "INFO", "three", "listed")));
		waitFor(() -> db.count(null) == 3);
		store.shutdown();
	}

	@Test
	public void failedWriteIsRetriedUpToRetriesThenDropped() throws Exception {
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
		assertEquals(3, calls.get());

		failuresLeft.set(3);
		calls.set(0);
		store.persist(log(2000, "Platform", "INFO", "lost", "every try fails"));
		waitFor(() -> calls.get() == 3);
		Thread.sleep(200);
		assertEquals(3, calls.get());
		assertEquals(1, db.count(null));
		store.shutdown();
	}
}
