package com.pb.spectrum.api.audit.query;

import java.util.Date;
import java.util.Map;

/**
 * Matches records with start <= timestamp <= end (a null bound is open) and each field equal to its
 * value.
 */
public class FilterParameters {
	private final Date start;
	private final Date end;
	/**
	 * Each key must be an audit_log column or queries refuse it. The map must not be null when the
	 * filter is used, since every entry becomes a condition.
	 */
	private final Map<String, String> fields;

	private FilterParameters(Date start, Date end, Map<String, String> fields) {
		this.start = start;
		this.end = end;
		this.fields = fields;
	}

	public static FilterParameters fieldsFilter(Date start, Date end, Map<String, String> fields) {
		return new FilterParameters(start, end, fields);
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
