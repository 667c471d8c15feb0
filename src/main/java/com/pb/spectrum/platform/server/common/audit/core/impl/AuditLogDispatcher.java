package com.pb.spectrum.platform.server.common.audit.core.impl;

import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

/**
 * Receives the audit logs that the audit logger records.
 */
public interface AuditLogDispatcher {
	public void initialize();
	public void shutdown();
	/**
	 * Called from AuditLoggerImpl.log on the caller's thread, while the id is still 0.
	 */
	public void dispatch(AuditLog message);
}
