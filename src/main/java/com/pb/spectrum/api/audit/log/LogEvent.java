/*
 * Holds the subject of one audit event, meaning its object, object type and action, plus extra
 * key-value pairs that keep the order in which they were first added.
 */
package com.pb.spectrum.api.audit.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an audit event is about, with additional key-value pairs in the order they were added.
 */
public class LogEvent {
	private final String objectName;
	private final String objectType;
	private final String action;
	private final Map<String, String> additionalData = new LinkedHashMap<>();

	public LogEvent(String objectName, String objectType, String action) {
		this.objectName = objectName;
		this.objectType = objectType;
		this.action = action;
	}

	/**
	 * Putting an existing key again replaces its value but keeps the key's first position.
	 */
	public void additionalData(String key, String value) {
		additionalData.put(key, value);
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getAdditionalData() {
		return additionalData;
	}
}
