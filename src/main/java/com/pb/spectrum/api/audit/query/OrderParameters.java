/*
 * Names one column to sort by and its direction; AuditDBAccess refuses unknown column names before
 * they reach SQL.
 */
package com.pb.spectrum.api.audit.query;

public class OrderParameters {
	private final String field;
	private final boolean ascending;

	public OrderParameters(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public String getField() {
		return field;
	}

	public boolean isAscending() {
		return ascending;
	}
}
