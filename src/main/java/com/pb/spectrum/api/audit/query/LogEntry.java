/*
 * Holds one audit record as it is read from or written to the audit_log table, with every field
 * fixed at construction and exposed through getters.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Date;

/**
 * One stored audit record.
 */
public class LogEntry {
	/**
	 * Assigned by the database; records built for writing carry 0 until they are stored.
	 */
	private final long id;
	/**
	 * May be null, and the archiver then writes an empty field.
	 */
	private final Date timestamp;
	private final String source;
	private final String level;
	private final String objectName;
	private final String objectType;
	private final String action;
	private final String message;
	/**
	 * Extra event data as one flat string, such as {b=2, a=1}, rather than as a map.
	 */
	private final String additionalData;

	public LogEntry(long id, Date timestamp, String source, String level, String objectName, String objectType,
			String action, String message, String additionalData) {
		this.id = id;
		this.timestamp = timestamp;
		this.source = source;
		this.level = level;
		this.objectName = objectName;
		this.objectType = objectType;
		this.action = action;
		this.message = message;
		this.additionalData = additionalData;
	}

	public long getId() {
		return id;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getSource() {
		return source;
	}

	public String getLevel() {
		return level;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	@Override
	public String toString() {
		// Lists every field by name, so printing a list of entries shows each record in full.
		return "LogEntry[id=" + id + ", timestamp=" + timestamp + ", source=" + source + ", level=" + level
				+ ", objectName=" + objectName + ", objectType=" + objectType + ", action=" + action
				+ ", message=" + message + ", additionalData=" + additionalData + "]";
	}
}
