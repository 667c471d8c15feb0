/*
 * Runs the audit pipeline by hand. Two events are logged directly and three 40-day-old records are
 * sent through a batching store. It then prints the count, the first page, the distinct values,
 * the archive result and what is left. It needs one argument, the archive directory.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.common.audit.archive.AuditLogArchiver;
import com.pb.spectrum.platform.server.common.audit.core.impl.AuditLoggerImpl;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Wires the beans as a server would, on H2 in memory; the argument is the archive directory.
 */
public class AuditExample {
	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between calls, since each
		// AuditDBAccess call closes its connection; INIT runs the schema script on connect.
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:audit_log.sql'");
		AuditDBAccess db = new AuditDBAccess();
		db.setDataSource(dataSource);
		AuditLogDataStoreImpl store = new AuditLogDataStoreImpl();
		store.setAuditDBAccess(db);
		store.initialize();
		AuditLoggerImpl logger = new AuditLoggerImpl();
		logger.setDispatcher(store);
		BatchingAuditLogDataStore batching = new BatchingAuditLogDataStore();
		batching.setDelegate(store);
		// A batch size of 3 matches the three old records persisted below.
		batching.setBatchSize(3);
		batching.initialize();
		AuditQueryManagerImpl manager = new AuditQueryManagerImpl();
		manager.setAuditDBAccess(db);
		ArchiveAuditImpl archive = new ArchiveAuditImpl();
		archive.setAuditQueryManager(manager);
		archive.setAuditLogger(logger);
		archive.setArchiver(new AuditLogArchiver());
		archive.setArchiveDirectory(args[0]);
		archive.setTmpDir(System.getProperty("java.io.tmpdir"));
		archive.setArchiveRetain(30);
		archive.setArchiveEnabled(true);
		archive.start();

		logger.log("Example", AuditLogger.Level.INFO, new LogEvent("Flow A", "Dataflow", "Run"), "ran");
		logger.log("Example", AuditLogger.Level.ERROR, new LogEvent("Flow B", "Dataflow", "Run"), "failed");
		// 40 days ago, which is beyond the 30-day retention set above.
		long old = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
		for (int i = 1; i <= 3; i++) {
			// Timestamps one millisecond apart give the three records a fixed order.
			batching.persist(new AuditLog(new Date(old + i), "Example", "INFO", "User " + i, "User", "Create", "old", "{}"));
		}
		// The stores write asynchronously.
		for (int i = 0; i < 100 && manager.count(null) < 5; i++) {
			Thread.sleep(50);
		}
		System.out.println("Stored: " + manager.count(null));
		System.out.println("First page: " + manager.select(null, 0, 3, null));
		System.out.println("Distinct values: " + manager.selectDistinctWithCounts(null));
		archive.archive();
		System.out.println("Archive: " + Arrays.toString(new File(args[0]).list()));
		System.out.println("Left: " + manager.count(null));
		// The batching store shuts down before the store it delegates to.
		batching.shutdown();
		store.shutdown();
	}
}
