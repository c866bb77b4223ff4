/*
 * Stores a SAAJ message as STL content. write serializes it through QuareTecUtil and, for outgoing
 * messages, saves pending changes first. read rebuilds a message from those bytes and picks the
 * SOAP version from the envelope namespace. If serialization fails, the error is logged to the STL
 * and an error text is stored instead, so the entry is still written.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLContentTypes;
import com.lanbelor.translog.soap.QuareTecUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

/**
 * A SOAP message recorded in an STL as text.
 */
public class QuareTecTxtContent extends STLContent<SOAPMessage> {

	private final boolean outbound;

	/**
	 * @param outbound true: a message sent (its changes are saved before it is written)
	 */
	public QuareTecTxtContent(SOAPMessage content, String description, boolean outbound) {
		super(content, description);
		this.outbound = outbound;
	}

	public boolean isOutbound() {
		return outbound;
	}

	protected byte[] write(STL l) {
		try {
			// Only outbound messages are saved here; inbound ones are written as received.
			if (outbound && getContent().saveRequired()) getContent().saveChanges();
			return QuareTecUtil.soapToByteA(getContent());
		} catch (Exception e) {
			l.error("unable to write SOAP message '" + getDescription() + "'", e);
			// The bytes returned here are an error text, which read cannot parse back as SOAP.
			return ("unable to write SOAP message :" + e).getBytes(StandardCharsets.UTF_8);
		}
	}

	public SOAPMessage read(byte[] out) {
		try {
			MimeHeaders headers = new MimeHeaders();
			// If the SOAP 1.2 envelope namespace appears anywhere in the text, the 1.2 content
			// type is chosen; otherwise 1.1 is used.
			headers.addHeader("Content-Type",
					new String(out, StandardCharsets.UTF_8).contains(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE)
							? SOAPConstants.SOAP_1_2_CONTENT_TYPE : SOAPConstants.SOAP_1_1_CONTENT_TYPE);
			// DYNAMIC_SOAP_PROTOCOL lets the factory take the SOAP version from the Content-Type
			// header set above.
			return MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers,
					new ByteArrayInputStream(out));
		} catch (Exception e) {
			// Unlike write, read does not fall back to text; any parse failure is thrown as an
			// unchecked exception.
			throw new RuntimeException("unable to read SOAP message :" + e.getMessage(), e);
		}
	}

	public String getType() {
		return STLContentTypes.SoapTxt.name();
	}
}
