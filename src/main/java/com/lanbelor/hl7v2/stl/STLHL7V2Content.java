/*
 * Wraps an HL7 v2 Message as log content and ties it to the logger's transaction context through
 * MSH header fields. add records MSH-10-1 as an index ID and then acts on the handling mode:
 * CLIENT_REQUEST creates a fresh sub-reference and writes "contextID,reference" into MSH-14-1,
 * while any other non-RESPONSE mode takes its context from the logger or from MSH-14.
 * addSubTransactionMarker only has a value to pass on after add has run in CLIENT_REQUEST mode.
 * write encodes the message as XML or pipe text depending on the logger config.
 */
package com.lanbelor.hl7v2.stl;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.UUID;

public class STLHL7V2Content extends STLContent<Message> {

	public enum STLHL7V2ContentHandling {
		SERVER_REQUEST,
		CLIENT_REQUEST, // handle ContextID and subsequent stl
		RESPONSE // do not handle contexts
	}

	/**
	 * A null value takes the same path in add as SERVER_REQUEST.
	 */
	private STLHL7V2ContentHandling contentHandling = null;
	/**
	 * Only add sets this, and only in CLIENT_REQUEST mode, so addSubTransactionMarker does nothing
	 * until then.
	 */
	private String subsequentContextRef = null;

	public STLHL7V2Content(Message content, String description, STLHL7V2ContentHandling contentHandling) {
		super(content, description);
		this.contentHandling = contentHandling;
	}

	/**
	 * Always returns null; in CLIENT_REQUEST mode it also changes the wrapped message's MSH-14-1.
	 */
	public String add(STL l, STLLevel level) {
		boolean trace = l.shouldLog().trace();

		if (contentHandling == STLHL7V2ContentHandling.RESPONSE) {
			if (trace) {
				l.trace("STLHL7V2Content handling is RESPONSE - do not handle message context");
			}
		} else {
			if (trace) {
				l.trace("STLHL7V2Content - start to handle message context - existing contextID is :" + l.contextID()
						+ ", contextRefID is :" + l.contextRefID());
			}
			// get fields MSH-14
			Terser t = new Terser((Message) this.getContent());
			try {
				String msgId = t.get("/MSH-10-1");
				// When MSH-10-1 cannot be read, the error is logged and context handling still
				// goes on.
				l.addIndexIDs(msgId);
			} catch (HL7Exception e) {
				l.error("unable to read messageID from MSH-10-1", e);
			}
			// The logger's context ID wins; the first MSH-14 part is used only when the logger has
			// none, and a random UUID only when both are missing.
			String contextID = l.contextID();
			try {
				// MSH-14 holds "contextID,contextRefID"
				String[] mshContext = null;
				String args = t.get("/MSH-14-1");
				if (args != null) {
					// For example "c1,r1" gives ["c1","r1"], but "c1" gives ["c1"], which is why
					// the reference read below checks the length.
					mshContext = args.split(",");
				}

				if (contextID == null) {
					if (mshContext != null) {
						contextID = mshContext[0];
					} else {
						contextID = UUID.randomUUID().toString();
					}
				}

				if (contentHandling == STLHL7V2ContentHandling.CLIENT_REQUEST) {
					// we always create a unique context ID
					subsequentContextRef = UUID.randomUUID().toString();
					// and create MSH-14
					String fullContext = contextID + "," + subsequentContextRef;

					// This checks the logger itself, because the local contextID has already been
					// filled in above.
					if (l.contextID() == null) {
						l.notice(
								"NO context ID available but subsequentRequest is true - did the receiver not use the STLV2ContentMessage ?");
						l.contextID(contextID);
					}

					// Replaces any existing MSH-14-1; with contextID "c1" and generated "r9" the
					// field becomes "c1,r9".
					t.set("/MSH-14-1", fullContext);
					if (trace) {
						l.trace("STLHL7V2Content handling CLIENT_REQUEST - new fullContext is :" + fullContext);
					}
				} else {
					l.contextID(contextID);
					if (l.contextRefID() == null) {
						// A reference already held by the logger is kept, and a single-part MSH-14
						// supplies none.
						if (mshContext != null && mshContext.length > 1) {
							l.contextRefID(mshContext[1]);
						}
					}

					if (trace) {
						l.trace("STLHL7V2Content handling SERVER_REQUEST - contextID is :" + contextID
								+ ", contextRedID is :" + l.contextRefID());
					}
				}
			} catch (HL7Exception e) {
				l.error("unable to read contextID from MSH-14-1", e);
			}
		}

		return null;
	}

	/**
	 * adds the sub transaction marker for the generated subsequent context reference, if any
	 */
	public void addSubTransactionMarker(STL l) {
		if (this.subsequentContextRef != null) {
			l.addSubTransactionMarker(this.subsequentContextRef);
		}
	}

	/**
	 * writes the Message XML or pipe encoded into a byte array
	 */
	protected byte[] write(STL l) {
		byte[] ret = null;

		try {
			// Without a config the pipe encoding is used.
			if ((l.cfg() != null) && (l.cfg().isHl7v2XmlParser())) {
				ret = new DefaultXMLParser().encode(getContent()).getBytes();
			} else {
				ret = new PipeParser().encode(getContent()).getBytes();
			}
		} catch (HL7Exception e) {
			// After logging, null is returned to the caller.
			l.error("An Error Occured When encoding HL7v2 Message.", e);
		}

		return ret;

	}

	@Override
	public Message read(byte[] out) {
		// Decoding is not supported; every call throws.
		throw new RuntimeException("read not impl in STLV2ContentMessage");
	}

	public String getType() {
		return STLContentTypes.Hl7V2.name();
	}

}
