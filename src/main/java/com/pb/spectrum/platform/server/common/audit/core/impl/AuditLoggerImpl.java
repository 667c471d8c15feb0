/*
 * Turns each audit call into a record stamped with the current time and passes it to the
 * dispatcher, which must be set before the first log call.
 */
package com.pb.spectrum.platform.server.common.audit.core.impl;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.common.audit.model.AuditLog;

import java.util.Date;

/**
 * Turns each audit event into an AuditLog and hands it to the dispatcher.
 */
public class AuditLoggerImpl implements AuditLogger {
	private AuditLogDispatcher dispatcher;

	public void setDispatcher(AuditLogDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void log(String source, Level level, LogEvent event, String message) {
		// The level is stored by name, INFO or ERROR, and the extra data as the map's text, such
		// as {b=2, a=1}.
		dispatcher.dispatch(new AuditLog(new Date(), source, level.name(), event.getObjectName(),
				event.getObjectType(), event.getAction(), message, event.getAdditionalData().toString()));
	}
}
