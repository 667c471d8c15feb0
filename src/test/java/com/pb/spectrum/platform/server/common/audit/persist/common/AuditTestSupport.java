/*
 * Gives each test class its own H2 audit database and builds sample records with a fixed type,
 * action and extra data. It also polls for conditions that asynchronous writes make true later.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;

final class AuditTestSupport {
	/**
	 * A new number on each call keeps every database name, and so its data, separate.
	 */
	private static final AtomicInteger databases = new AtomicInteger();

	static AuditDBAccess database() {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive between connections.
		dataSource.setURL("jdbc:h2:mem:audit" + databases.incrementAndGet()
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:audit_log.sql'");
		AuditDBAccess access = new AuditDBAccess();
		access.setDataSource(dataSource);
		return access;
	}

	static AuditLog log(long time, String source, String level, String objectName, String message) {
		return new AuditLog(new Date(time), source, level, objectName, "Job", "Run", message, "{}");
	}

	static List<String> names(List<LogEntry> entries) {
		return entries.stream().map(LogEntry::getObjectName).collect(Collectors.toList());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails the test after 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
