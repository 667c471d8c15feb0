/*
 * Contract for storing audit log entries, either as a list or one at a time.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.List;

public interface AuditLogDataStore {
	public void persist(List<AuditLog> auditLogs);
	public void persist(AuditLog auditLog);
}
