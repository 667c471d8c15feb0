/*
 * Checks the archive job end to end on a private H2 database, with 30-day retention and records
 * aged 40, 35 and 1 day stored before start. The first test expects one zip with the two old rows,
 * those rows purged and a success entry logged. The second expects nothing purged when archiving
 * is disabled or the target cannot be written, and an ERROR entry when the temporary directory is
 * missing.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import static com.pb.spectrum.platform.server.common.audit.persist.common.AuditTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.archive.AuditLogArchiver;
import com.pb.spectrum.platform.server.common.audit.core.impl.AuditLoggerImpl;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveAuditImplTest {
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A new database for each test instance, so tests never see each other's rows.
	 */
	private final AuditDBAccess db = database();
	private final AuditLogDataStoreImpl store = new AuditLogDataStoreImpl();
	private final ArchiveAuditImpl archive = new ArchiveAuditImpl();
	private File directory;

	@Before
	public void wire() throws Exception {
		store.setAuditDBAccess(db);
		store.initialize();
		AuditLoggerImpl logger = new AuditLoggerImpl();
		// The archive job's own audit entries go through this logger into the same table, which is
		// why later counts rise.
		logger.setDispatcher(store);
		AuditQueryManagerImpl manager = new AuditQueryManagerImpl();
		manager.setAuditDBAccess(db);
		directory = new File(folder.getRoot(), "archives/audit");
		archive.setAuditQueryManager(manager);
		archive.setAuditLogger(logger);
		archive.setArchiver(new AuditLogArchiver());
		archive.setArchiveDirectory(directory.getPath());
		archive.setTmpDir(folder.newFolder("tmp").getPath());
		archive.setArchiveRetain(30);
		archive.setArchiveEnabled(true);
		long now = System.currentTimeMillis();
		// Stored directly and in this order, so ids run 1, 2 and 3 from oldest to newest.
		db.persist(Arrays.asList(log(now - 40 * DAY, "Platform", "INFO", "old, first", "m"),
				log(now - 35 * DAY, "Platform", "INFO", "old", "m"), log(now - DAY, "Platform", "INFO", "recent", "m")));
		archive.start();
	}

	@After
	public void stop() {
		store.shutdown();
	}

	@Test
	public void archivesOldRecordsIntoZipAndPurgesThem() throws Exception {
		assertTrue(directory.isDirectory());
		archive.archive();
		File[] zips = directory.listFiles();
		assertEquals(1, zips.length);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
			zip.getNextEntry();
			String[] lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n");
			// The header plus the two old rows; split drops the empty piece after the final
			// newline.
			assertEquals(3, lines.length);
			assertEquals("id,timestamp,source,level,object_name,object_type,action,message,additional_data", lines[0]);
			// The comma in old, first forces quotes, and the timestamp prints as a UTC instant.
			assertTrue(lines[1], lines[1].matches("1,[-0-9T:.]+Z,Platform,INFO,\"old, first\",Job,Run,m,\\{}"));
			assertNull(zip.getNextEntry());
		}
		// Waits because the logger's entry reaches the database asynchronously.
		waitFor(() -> db.count(new SearchParameters("message", "Successfully archived"), null) == 1);
		// The old rows are gone. Only the recent record and the archive's own entry, with object
		// Archive, remain, in id order.
		assertEquals(Arrays.asList("recent", "Archive"), names(db.select(null, null, null, 0, 10)));
	}

	@Test
	public void disabledOrFailedArchivePurgesNothing() throws Exception {
		archive.setArchiveEnabled(false);
		archive.archive();
		assertEquals(0, directory.list().length);
		assertEquals(3, db.count(null));

		archive.setArchiveEnabled(true);
		// A plain file used as the archive directory cannot hold the zip; no exception is expected
		// here, only no purge.
		archive.setArchiveDirectory(folder.newFile("plain").getPath());
		archive.archive();
		assertEquals(3, db.count(null));

		// A missing temporary directory is expected to fail with FileNotFoundException and to log
		// one ERROR entry, which becomes the fourth row.
		archive.setTmpDir(new File(folder.getRoot(), "missing").getPath());
		assertThrows(FileNotFoundException.class, archive::archive);
		waitFor(() -> db.count(new SearchParameters("level", "ERROR"), null) == 1);
		assertEquals(4, db.count(null));
	}
}
