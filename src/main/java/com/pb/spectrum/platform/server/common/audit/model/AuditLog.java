package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.LogEntry;

import java.util.Date;

/**
 * An audit record to be written; the database assigns its id.
 */
public class AuditLog extends LogEntry {
	public AuditLog(Date timestamp, String source, String level, String objectName, String objectType,
			String action, String message, String additionalData) {
		// id 0 marks an unstored record; persist leaves id out of the insert.
		super(0, timestamp, source, level, objectName, objectType, action, message, additionalData);
	}
}
