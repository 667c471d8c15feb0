/*
 * Adds to the audit query provider a purge operation that deletes the entries matching a filter.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditQueryProvider;

public interface AuditQueryManager extends AuditQueryProvider {

        public void purge(FilterParameters search);
}
