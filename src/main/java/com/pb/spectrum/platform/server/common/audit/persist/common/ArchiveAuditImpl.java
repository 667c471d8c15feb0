/*
 * Exports audit entries older than a retention period into a zip file and then purges them from
 * the store. start creates the archive directory if needed and clears the running flag. archive
 * works only when archiving is enabled and no run is in progress. performArchive filters entries
 * from the epoch up to now minus archiveRetain days, has the archiver write them to a zip file in
 * tmpDir, moves the file into the archive directory and purges that range only if the move
 * succeeds. Success and errors are reported through the audit logger.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.remoting.RemoteManagerMethod;
import com.pb.spectrum.platform.server.common.archive.Archivable;
import com.pb.spectrum.platform.server.common.audit.archive.AuditLogArchiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveAuditImpl implements Archivable {
	private static final Logger log = LoggerFactory.getLogger(ArchiveAuditImpl.class);

	private static final String OBJECT_TYPE = "Database";
	private static final String REPORT_NAME = "audit";

	private AuditQueryManager auditQueryManager;

	private boolean archiveEnabled;
	/**
	 * Set while performArchive runs and cleared in its finally block, so archive skips calls that
	 * arrive during a run.
	 */
	private boolean archiveRunning;
	private String archiveDirectory;
    private int archiveRetain;
    private String tmpDir;
	private AuditLogger auditLogger;
	private AuditLogArchiver archiver;

    public void setAuditQueryManager(AuditQueryManager mgr) {
        auditQueryManager = mgr;
    }

	public void setArchiveEnabled(boolean archiveEnabled) {
		this.archiveEnabled = archiveEnabled;
	}

    public void setArchiveRetain(int archiveRetain) {
        this.archiveRetain = archiveRetain;
    }

	public void setArchiveDirectory(String archiveDirectory) {
		this.archiveDirectory = archiveDirectory;
	}

	public void setAuditLogger(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public void setArchiver(AuditLogArchiver archiver) {
		this.archiver = archiver;
	}

	@SuppressWarnings("unused")
	public void start() {
		if (archiveDirectory != null) {
			Path archiveDirectoryPath = Paths.get(archiveDirectory);
			if (!Files.exists(archiveDirectoryPath)) {
				try {
					Files.createDirectories(archiveDirectoryPath);
				}
				catch (IOException e) {
					// The error is only logged; start goes on, and a later rename into the
					// directory would fail.
					log.error("Error create archive directory " + e.getMessage());
				}
			}
		}
		archiveRunning = false;
	}

	@RemoteManagerMethod(async = true)
	@SuppressWarnings("unused")
	public void archive() throws Exception {
		if (archiveEnabled) {
			if (!archiveRunning) {
				performArchive("csv");
			}
		}
	}

	private void performArchive(String parserType) throws Exception {
		LogEvent logEvent = new LogEvent("Archive", OBJECT_TYPE, "Create");

		try {
			archiveRunning = true;
			SimpleDateFormat statusDateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			logEvent.additionalData("StartTime", statusDateFormatter.format(new Date()));
            // Retention cutoff: with archiveRetain 30, entries older than 30 days before now are
            // archived; with 0, everything up to now is archived.
            LocalDateTime endLocalDate = LocalDateTime.now().minusDays(archiveRetain);

            /* we need to convert endLocalDate to date */
			Date endDate = Date.from(endLocalDate.atZone(ZoneId.systemDefault()).toInstant());
            // The range starts at the epoch, so it covers every entry before the cutoff, with an
            // empty field map.
            FilterParameters filterParameters = FilterParameters.fieldsFilter(new Date(0), endDate, new HashMap<>());

			String filename = REPORT_NAME + new SimpleDateFormat( "ddMMyyyyHHmmss" ).format( new Date()) + ".zip";
			File tempFile = new File(tmpDir, filename);

			archiver.archive( parserType, auditQueryManager, tempFile, filterParameters, new OrderParameters( "timestamp", true ), true );

			// renameTo returns false instead of throwing when the move fails, so this result alone
			// decides whether the data is purged.
			if (tempFile.renameTo(new File(archiveDirectory, filename))) {
				log.info("Successfully archived: " + filename + " into " + archiveDirectory);
				auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent,
							String.format("Successfully archived: %s into %s", filename, archiveDirectory));
				// Purges with the same filter used for the export, so only the range that was just
				// archived is removed.
				auditQueryManager.purge(filterParameters);
			}
			else {
				log.info("Error archived: " + filename + " into " + archiveDirectory);
				logEvent.additionalData("Error", "Error archived:" + filename);
			}
			// Remove the temporary file; the audit data was purged above only if it was archived.
			if (!tempFile.delete()) {
				// After a successful rename the temporary file is gone and delete returns false,
				// so deletion is also requested at JVM exit.
				tempFile.deleteOnExit();
			}
			logEvent.additionalData("EndTime", statusDateFormatter.format(new Date()));
		}
		catch (Exception e) {
			auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent,
						"Error create audit archive " + e.getMessage());
			// Rethrown after the error is logged so the caller sees it; the finally block still
			// clears archiveRunning.
			throw e;
		}
		finally {
			archiveRunning = false;
		}
	}
}
