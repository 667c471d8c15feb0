package com.pb.spectrum.api.audit.query;

/**
 * Names the field whose distinct values are returned; a record matches when that field contains
 * the text, ignoring case. Null or empty text matches all.
 */
public class SearchParameters {
	/**
	 * Must be an audit_log column; an unknown name is refused even when the text is empty.
	 */
	private final String field;
	private final String text;

	public SearchParameters(String field, String text) {
		this.field = field;
		this.text = text;
	}

	public String getField() {
		return field;
	}

	public String getText() {
		return text;
	}
}
