/*
 * Writes audit logs through AuditDBAccess; the base class calls these methods on its worker
 * threads and retries them there.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogDataStoreImpl extends AbstractAuditLogDataStore {

    private static final Logger log = LoggerFactory.getLogger(AuditLogDataStoreImpl.class);

    private AuditDBAccess auditDBAccess;

    public void setAuditDBAccess(AuditDBAccess auditDBAccess) {
        this.auditDBAccess = auditDBAccess;
    }

    @Override
    public void performInitialize() {
    }

    @Override
    protected void performPersistence(AuditLog auditLog) {
        // Wraps the entry in a one-element list so single and batch writes share one database
        // call.
        performPersistence(Arrays.asList(auditLog));
    }

    @Override
    protected void performPersistence(List<AuditLog> auditLogs) {
        auditDBAccess.persist(auditLogs);
    }

}
