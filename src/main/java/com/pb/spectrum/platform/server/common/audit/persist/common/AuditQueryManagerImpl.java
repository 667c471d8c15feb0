/*
 * Forwards every query and the purge to AuditDBAccess and maps the convenience overloads onto its
 * select call, which takes search, filter, order, skip and limit. Selects without paging are
 * capped at MAX_SELECT rows. Paged selects turn a page number into a row offset.
 */
package com.pb.spectrum.platform.server.common.audit.persist.common;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.model.AuditDBAccess;

import java.util.List;
import java.util.Map;

public class AuditQueryManagerImpl implements AuditQueryManager {
    /**
     * Row cap for selects without paging; rows past it are not returned.
     */
    private static int MAX_SELECT = 5000;

    private AuditDBAccess auditDBAccess;

    public void setAuditDBAccess(AuditDBAccess auditDBAccess) {
        this.auditDBAccess = auditDBAccess;
    }

    @Override
    public long countDistinct(SearchParameters search, FilterParameters filter) throws Exception {
        return auditDBAccess.countDistinct(search, filter);
    }

    @Override
    public List<String> selectDistinct(SearchParameters search, FilterParameters filter) throws Exception {
        return auditDBAccess.selectDistinct(search, filter);
    }

    @Override
    public Map<String, Integer> selectDistinctWithCounts(SearchParameters search, FilterParameters filter) throws Exception {
        return auditDBAccess.selectDistinctWithCounts(search, filter);
    }

    @Override
    public Map<String, Map<String, Integer>> selectDistinctWithCounts(FilterParameters filter) throws Exception {
        return auditDBAccess.distinctWithCounts(filter);
    }

    @Override
    public long count(FilterParameters filter) throws Exception {
        return auditDBAccess.count(filter);
    }

    @Override
    public long count(SearchParameters search, FilterParameters filter) throws Exception {
        return auditDBAccess.count(search, filter);
    }

    @Override
    public List<LogEntry> select(int limit, int skip, OrderParameters order) throws Exception {
        // This method takes limit before skip, but the access call expects skip before limit;
        // search and filter are passed as null.
        return auditDBAccess.select(null, null, order, skip, limit);
    }

    @Override
    public List<LogEntry> select(FilterParameters filter, OrderParameters order) throws Exception {
        // Returns at most the first MAX_SELECT rows, starting at offset 0.
        return auditDBAccess.select(null, filter, order, 0, MAX_SELECT);
    }

    @Override
    public List<LogEntry> select(SearchParameters search, FilterParameters filter, OrderParameters order)
            throws Exception {
        return auditDBAccess.select(search, filter, order, 0, MAX_SELECT);
    }

    @Override
    public List<LogEntry> select(FilterParameters filter, int page, int pageLength, OrderParameters order)
            throws Exception {
        // Pages count from zero: page 2 with pageLength 50 gives start 100, rows 100 to 149; the
        // int product overflows for very large values.
        int start = page*pageLength;
        return auditDBAccess.select(null, filter, order, start, pageLength);
    }

    @Override
    public List<LogEntry> select(SearchParameters search, FilterParameters filter, int page, int pageLength, OrderParameters order)
            throws Exception {
        // Same offset rule as the filter-only paged select.
        int start = page*pageLength;
        return auditDBAccess.select(search, filter, order, start, pageLength);
    }

    @Override
    public void purge(FilterParameters filter) {
        auditDBAccess.purge(filter);
    }
}
