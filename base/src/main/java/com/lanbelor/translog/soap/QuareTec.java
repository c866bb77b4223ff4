/*
 * Adds recorders for SOAP and HTTP traffic to the STL. addSoapRequest takes the STL context and
 * the WS-Addressing MessageID from an incoming message's headers, then stores the message.
 * addSoapResponse stores the reply, and addHttpRequest stores the request line and headers as
 * plain text. The header values are read through QuareTecUtil and adopted only while the STL has
 * no context yet, so a context that is already set wins over the header.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.soap.contents.QuareTecTxtContent;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The STL of SOAP and HTTP services: records the requests and responses of the transaction and
 * takes the context of a received request from its STL context header.
 */
public class QuareTec extends STL {

	public QuareTec(String type, String device, String actor, STLActorInstance actorInstance, STLAction action,
			String subject) {
		super(type, device, actor, actorInstance, action, subject);
	}

	/**
	 * Returns a QuareTec, so STLs made through this factory method keep the SOAP and HTTP
	 * recorders.
	 */
	protected STL newInstance(String type, String device, String actor, STLActorInstance actorInstance,
			STLAction action, String subject) {
		return new QuareTec(type, device, actor, actorInstance, action, subject);
	}

	/**
	 * records a received SOAP request: its STL context (if no context is set yet), its message
	 * ID as index ID, and the message as request content
	 */
	public void addSoapRequest(SOAPMessage rq, String description) {
		if (rq == null) return;
		try {
			String[] ctx = QuareTecUtil.readContext(rq);
			// The header is used only when no context ID is set yet, and a reference that is
			// already set is kept. Example: header "A,B" on a fresh STL sets context ID A and
			// context reference B.
			if (ctx != null && contextID() == null) {
				contextID(ctx[0]);
				if (contextRefID() == null) contextRefID(ctx[1]);
			}
			// getMessageID yields null when the message carries no MessageID header.
			addIndexIDs(QuareTecUtil.getMessageID(rq));
		} catch (SOAPException e) {
			// A header that cannot be read only produces a warning; the message is still recorded
			// below.
			warn("unable to read SOAP header of request :" + e.getMessage());
		}
		// false marks the message as inbound, so its changes are not saved before it is
		// serialized.
		addRequestContent(new QuareTecTxtContent(rq, description, false));
	}

	/**
	 * records the SOAP response of the transaction
	 */
	public void addSoapResponse(SOAPMessage rsp, String description) {
		if (rsp == null) return;
		addResponseContent(new QuareTecTxtContent(rsp, description, true));
	}

	/**
	 * records a received HTTP request: the remote host, the request line and the headers
	 */
	public void addHttpRequest(HttpServletRequest rq, String description) {
		if (rq == null) return;
		addInitHost(rq.getRemoteAddr());
		StringBuilder sb = new StringBuilder();
		sb.append(rq.getMethod()).append(' ').append(rq.getRequestURL());
		// getRequestURL leaves out the query string, so it is appended separately.
		if (rq.getQueryString() != null) sb.append('?').append(rq.getQueryString());
		sb.append(" from ").append(rq.getRemoteAddr());
		Enumeration<String> names = rq.getHeaderNames();
		// Under the servlet API getHeaderNames can return null when the container refuses header
		// access, hence the null check.
		while (names != null && names.hasMoreElements()) {
			String n = names.nextElement();
			sb.append('\n').append(n).append(": ").append(rq.getHeader(n));
		}
		// "HttpRequest" is used as the description when none is given.
		addRequestContent(new STLContentString(sb.toString(), description == null ? "HttpRequest" : description));
	}
}
