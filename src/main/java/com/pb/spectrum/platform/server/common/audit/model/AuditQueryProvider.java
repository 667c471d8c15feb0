/*
 * Declares the read side of the audit store: counts, full or paged record lists, and distinct
 * field values with their counts. Each of these is narrowed by an optional filter and an optional
 * search.
 */
package com.pb.spectrum.platform.server.common.audit.model;

import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;

import java.util.List;
import java.util.Map;

/**
 * Counts and reads stored audit records.
 */
public interface AuditQueryProvider {
	public long countDistinct(SearchParameters search, FilterParameters filter) throws Exception;
	public List<String> selectDistinct(SearchParameters search, FilterParameters filter) throws Exception;
	public Map<String, Integer> selectDistinctWithCounts(SearchParameters search, FilterParameters filter) throws Exception;
	/**
	 * One map per field, keyed by field name.
	 */
	public Map<String, Map<String, Integer>> selectDistinctWithCounts(FilterParameters filter) throws Exception;
	public long count(FilterParameters filter) throws Exception;
	public long count(SearchParameters search, FilterParameters filter) throws Exception;
	/**
	 * Takes limit first, then the number of rows to skip.
	 */
	public List<LogEntry> select(int limit, int skip, OrderParameters order) throws Exception;
	public List<LogEntry> select(FilterParameters filter, OrderParameters order) throws Exception;
	public List<LogEntry> select(SearchParameters search, FilterParameters filter, OrderParameters order) throws Exception;
	/**
	 * Pages are numbered from 0 and each holds pageLength rows, so page 1 of length 2 starts at
	 * the third record.
	 */
	public List<LogEntry> select(FilterParameters filter, int page, int pageLength, OrderParameters order) throws Exception;
	public List<LogEntry> select(SearchParameters search, FilterParameters filter, int page, int pageLength, OrderParameters order) throws Exception;
}
