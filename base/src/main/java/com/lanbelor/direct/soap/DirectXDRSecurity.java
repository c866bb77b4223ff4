/*
 * Wraps and unwraps a SOAP message for HISP-to-HISP transport. processOutgoing serialises the
 * constructor's message into a binary MIME body part, chooses the signing key and applies sign and
 * encrypt in the configured order. It then builds a fresh SOAP message of the same version that
 * carries the original header elements and the base64 result. processIncoming reads that element,
 * lets SMIMEHelper decrypt and verify it, and rebuilds a SOAP message from the plain content. Both
 * look up keys in the LocalTrustContainer for the properties; set isEncryptBeforeSign before
 * calling processOutgoing.
 */
package com.lanbelor.direct.soap;

import com.lanbelor.direct.LocalTrustContainer;
import com.lanbelor.direct.client.rfc5751.DirectMailException;
import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * S/MIME protection of XDR (SOAP) messages exchanged between HISPs: the whole SOAP message (with
 * its attachments) is signed with the key of the sender's Direct address (the Direct addressing
 * block's "from" in the SOAP header, else the HISP's only key) and encrypted for the recipient's
 * certificate, in the order set by isEncryptBeforeSign. The result travels base64 encoded in the
 * body element {urn:lanbelor:direct:xdr}SecuredMessage of a new SOAP message that keeps the
 * original SOAP header; processIncoming restores the original message.
 */
public class DirectXDRSecurity
{
	/**
	 * These are the namespace and local name of the body element that carries the secured content.
	 * processOutgoing writes that element and processIncoming searches for it.
	 */
	public static final String NS = "urn:lanbelor:direct:xdr";
	public static final String ELEMENT = "SecuredMessage";

	/** true: encrypt first, then sign the encrypted content; false: sign, then encrypt */
	public boolean isEncryptBeforeSign = false;

	private final SOAPMessage msg;
	private final ArchiveLogMessage log;
	private final Properties prop;

	public DirectXDRSecurity(SOAPMessage msg, ArchiveLogMessage log, Properties prop)
	{
		this.msg = msg;
		this.log = log;
		this.prop = prop;
	}

	/** @return the message secured for the recipient (Direct address or XDR endpoint with a certificate) */
	public SOAPMessage processOutgoing(String recipient) throws Exception
	{
		LocalTrustContainer ltc = LocalTrustContainer.getInstance(prop);
		// Saving first makes the MIME headers, including a multipart boundary when attachments
		// exist, match the bytes written next. The Content-Type taken below therefore fits the
		// content.
		msg.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		String ct = contentType(msg);
		InternetHeaders h = new InternetHeaders();
		h.addHeader("Content-Type", ct);
		// Binary transfer encoding keeps the serialised bytes as they are inside the signed part.
		h.addHeader("Content-Transfer-Encoding", "binary");
		MimeBodyPart part = new MimeBodyPart(h, out.toByteArray());

		String from = directFrom();
		PrivateKey key = from == null ? null : ltc.getPrivateKey(from);
		X509Certificate own = from == null ? null : ltc.getPrivateCertificate(from);
		// With no key for the sender, the store must hold exactly one key, and its certificate
		// then acts as the own certificate. Zero keys or several keys fail, because there is no
		// way to pick the sender's key.
		if (key == null)
		{
			java.util.List<Object[]> keys = ltc.getAllPrivateKeys();
			if (keys.size() != 1)
				throw new DirectMailException("DirectXDRSecurity: no key for the sender " + from + " (" + keys.size() + " keys in the key store)");
			key = (PrivateKey) keys.get(0)[0];
			own = (X509Certificate) keys.get(0)[1];
		}
		X509Certificate rc = ltc.getCertificate(recipient);
		MimeBodyPart secured;
		if (isEncryptBeforeSign)
			secured = SMIMEHelper.sign(SMIMEHelper.encrypt(part, rc, own), key, own);
		else
			secured = SMIMEHelper.encrypt(SMIMEHelper.sign(part, key, own), rc, own);
		ByteArrayOutputStream so = new ByteArrayOutputStream();
		secured.writeTo(so);

		// A content type containing soap+xml selects SOAP 1.2; anything else, such as text/xml,
		// selects SOAP 1.1.
		boolean soap12 = ct.toLowerCase().contains("application/soap+xml") || ct.toLowerCase().contains("soap+xml");
		SOAPMessage res = MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
		SOAPHeader hd = msg.getSOAPHeader();
		if (hd != null)
		{
			for (Iterator<?> it = hd.getChildElements(); it.hasNext();)
			{
				Object o = it.next();
				// Only element children are copied. They are imported into the new message's
				// document because nodes cannot be appended across documents.
				if (o instanceof SOAPElement)
					res.getSOAPHeader().appendChild(res.getSOAPPart().importNode((Node) o, true));
			}
		}
		SOAPElement e = res.getSOAPBody().addChildElement(ELEMENT, "direct", NS);
		// The MIME encoder breaks the output into lines, which the MIME decoder in processIncoming
		// accepts.
		e.addTextNode(Base64.getMimeEncoder().encodeToString(so.toByteArray()));
		res.saveChanges();
		log.addInfo("DirectXDRSecurity secured message for " + recipient + " (" + rc.getSubjectX500Principal() + "), encryptBeforeSign " + isEncryptBeforeSign);
		return res;
	}

	/**
	 * @return the original message, decrypted and verified
	 * @throws DirectMailException if the message has no secured content, or it is not both encrypted
	 *         and signed by a trusted sender
	 */
	public SOAPMessage processIncoming() throws Exception
	{
		// Any element of that name in the body counts, but only the first is decoded.
		NodeList l = msg.getSOAPBody().getElementsByTagNameNS(NS, ELEMENT);
		if (l.getLength() == 0)
			throw new DirectMailException("DirectXDRSecurity processIncoming - no secured content in the message");
		byte[] data = Base64.getMimeDecoder().decode(l.item(0).getTextContent());
		MimeBodyPart p = SMIMEHelper.unwrapSecured(new MimeBodyPart(new ByteArrayInputStream(data)), LocalTrustContainer.getInstance(prop));
		MimeHeaders mh = new MimeHeaders();
		// The unwrapped part's content type, with its boundary, lets the message factory parse a
		// multipart message with attachments.
		mh.addHeader("Content-Type", p.getContentType());
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		java.io.InputStream in = p.getInputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			raw.write(b, 0, n);
		boolean soap12 = p.getContentType().toLowerCase().contains("soap+xml");
		SOAPMessage res = MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(mh,
				new ByteArrayInputStream(raw.toByteArray()));
		log.addInfo("DirectXDRSecurity processIncoming - message decrypted and verified");
		return res;
	}

	private static String contentType(SOAPMessage m)
	{
		// The first Content-Type header counts. Without one the SOAP 1.2 type is assumed, which
		// also makes the secured result SOAP 1.2.
		String[] ct = m.getMimeHeaders().getHeader("Content-Type");
		if (ct != null && ct.length > 0)
			return ct[0];
		return "application/soap+xml; charset=utf-8";
	}

	/** @return the address of the Direct addressing block's "from" (without mailto:), null if none */
	private String directFrom() throws Exception
	{
		SOAPHeader hd = msg.getSOAPHeader();
		if (hd == null)
			return null;
		// The first non-blank "from" element in the header wins, in any namespace. After trimming,
		// a leading "mailto:" (7 characters) is dropped.
		NodeList l = hd.getElementsByTagNameNS("*", "from");
		for (int i = 0; i < l.getLength(); i++)
		{
			String v = l.item(i).getTextContent();
			if (v != null && v.trim().length() > 0)
				return v.trim().startsWith("mailto:") ? v.trim().substring(7) : v.trim();
		}
		return null;
	}
}
