/*
 * Stamps an outgoing SOAP message with the STL context header as it is saved. beforeSaveChanges
 * reads the STL's context ID, or fixes it to the STL's own ID on first use. For a subsequent
 * request it creates a UUID reference and records it as a marker in the STL. It then hands both
 * values to QuareTecUtil.writeContext, which replaces any earlier context header.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.translog.log.msg.STL;

import java.util.UUID;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Callback of the SOAP message creator that links a request sent on with the STL of the
 * transaction: before the message is saved it gets the STL context header. For a subsequent
 * request a new context reference is made, written as "contextID,contextRefID" and recorded as
 * sub transaction marker, so the receiver's STL can be found from this one.
 */
public class QuareTecMsgCreatorCallBack implements SoapMsgCreatorCallBack {

	private final STL stl;
	private final boolean subsequentRequest;
	private final String description;

	/**
	 * @param subsequentRequest true: the message is a request of a sub transaction
	 */
	public QuareTecMsgCreatorCallBack(STL stl, boolean subsequentRequest) {
		this(stl, subsequentRequest, null);
	}

	/**
	 * @param description noted with the sub transaction marker, may be null
	 */
	public QuareTecMsgCreatorCallBack(STL stl, boolean subsequentRequest, String description) {
		this.stl = stl;
		this.subsequentRequest = subsequentRequest;
		this.description = description;
	}

	public void beforeSaveChanges(SOAPMessage sm) throws SOAPException {
		// With no STL or no message, no header is written and nothing fails.
		if (stl == null || sm == null) return;
		String contextID = stl.contextID();
		if (contextID == null) {
			// On first use the STL's own ID becomes the context root and is stored, so later
			// requests of the same STL send the same context ID.
			contextID = (String) stl.getID().value();
			stl.contextID(contextID);
		}
		String ref = null;
		if (subsequentRequest) {
			// Each call draws a fresh UUID, so every subsequent request gets its own reference.
			// Example: context X becomes header "X,<uuid>".
			ref = UUID.randomUUID().toString();
			stl.addSubTransactionMarker(ref);
			if (stl.shouldLog().debug()) {
				stl.debug("sub transaction " + ref + (description != null ? " (" + description + ")" : ""));
			}
		}
		// For a request that is not subsequent, ref stays null and only the context ID is written.
		QuareTecUtil.writeContext(sm, contextID, ref);
	}
}
