package com.pb.spectrum.api.audit.log;

/**
 * Records an audit event.
 */
public interface AuditLogger {
	/**
	 * Stored by name, so renaming a constant changes the level text written to new rows.
	 */
	public enum Level { INFO, ERROR }

	public void log(String source, Level level, LogEvent event, String message);
}
