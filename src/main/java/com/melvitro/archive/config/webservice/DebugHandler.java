/*
 * Logs each SOAP message and fault passing through the handler chain at debug level, marked
 * outbound or inbound, and never stops or alters processing.
 */
package com.melvitro.archive.config.webservice;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

/**
 * JAX-WS handler that writes every SOAP message (request, response, fault) of a web service client
 * to the log at debug level.
 */
public class DebugHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger log = Logger.getLogger(DebugHandler.class);

	/**
	 * No header QNames are declared, so this handler claims no SOAP header as understood.
	 */
	public Set<QName> getHeaders() {
		return Collections.emptySet();
	}

	public boolean handleMessage(SOAPMessageContext ctx) {
		dump(ctx, "message");
		// Returning true lets processing go on to the next handler; handleFault does the same for
		// faults.
		return true;
	}

	public boolean handleFault(SOAPMessageContext ctx) {
		dump(ctx, "fault");
		return true;
	}

	public void close(MessageContext ctx) {
	}

	private void dump(SOAPMessageContext ctx, String what) {
		// Returns at once when debug is off, so the message is not serialized at all.
		if (!log.isDebugEnabled())
			return;
		try {
			// An absent property counts as inbound.
			boolean out = Boolean.TRUE.equals(ctx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The whole message is serialized into memory and decoded as UTF-8.
			ctx.getMessage().writeTo(b);
			log.debug((out ? "outbound " : "inbound ") + what + ":\n" + b.toString("UTF-8"));
		} catch (Exception e) {
			// Any failure while dumping is only logged, so the message still passes.
			log.debug("DebugHandler: cannot dump " + what + ": " + e);
		}
	}
}
