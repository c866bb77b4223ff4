/*
 * Shared base for the report builders. A subclass assembles the machine-readable fields, with
 * mdnFields or its own code, and calls buildReport, which returns a three-part multipart/report;
 * the caller then passes it to send. When the switch is on, send goes through signAndEncrypt. That
 * method looks up keys in LocalTrustContainer by the report's From address and first recipient,
 * then rebuilds the body with SMIMEHelper. notifyAddress, reportSender, firstRecipient and
 * subjectOf take addresses and text from the original message. prop feeds the mail session, the
 * HISP domain and the signing switch.
 */
package com.lanbelor.direct.client.mdn;

import com.lanbelor.direct.LocalTrustContainer;
import com.lanbelor.direct.client.DirectEmail;
import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Builds and sends notification reports on Direct messages (multipart/report, RFC 6522): message
 * disposition notifications (RFC 3798) and delivery status notifications (RFC 3464). With the
 * setting direct.sign.encrypt.mdn = true a report is signed with the key of its sender and
 * encrypted for its recipient before it is sent.
 */
public abstract class MDNBase
{
	/**
	 * Receives the info lines the subclasses write about each prepared report.
	 */
	protected final ArchiveLogMessage log;
	/**
	 * Also used as the JavaMail session properties in buildReport, and passed on to DirectEmail
	 * and LocalTrustContainer.
	 */
	protected final Properties prop;

	protected MDNBase(ArchiveLogMessage log, Properties prop)
	{
		this.log = log;
		this.prop = prop;
	}

	/** sends the report (signed and encrypted if direct.sign.encrypt.mdn is true) */
	public void send(MimeMessage report) throws Exception
	{
		MimeMessage m = report;
		// Boolean.parseBoolean is true only for "true" in any case. A missing value or any other
		// value sends the report unsigned and unencrypted.
		if (Boolean.parseBoolean(prop.getProperty("direct.sign.encrypt.mdn")))
			m = signAndEncrypt(report);
		new DirectEmail(log, prop).send(m);
	}

	/** @return a copy of the message with its body signed by its sender and encrypted for its first recipient */
	protected MimeMessage signAndEncrypt(MimeMessage m) throws Exception
	{
		// Saving first sets the Content-* headers and the Message-ID, so the body extracted below
		// and the copy made below both see them.
		m.saveChanges();
		LocalTrustContainer ltc = LocalTrustContainer.getInstance(prop);
		// Only the first From address and the first of all recipients are used. A report with
		// several recipients is encrypted for the first one only.
		String from = ((InternetAddress) m.getFrom()[0]).getAddress();
		String to = ((InternetAddress) m.getAllRecipients()[0]).getAddress();
		PrivateKey key = ltc.getPrivateKey(from);
		X509Certificate cert = ltc.getPrivateCertificate(from);
		// A missing key ends the send with DirectMailException before any S/MIME work is done.
		if (key == null)
			throw new com.lanbelor.direct.client.rfc5751.DirectMailException("no private key for the report sender " + from);
		// The order is sign first, then encrypt the signed part, so the receiver decrypts first
		// and then verifies.
		MimeBodyPart body = SMIMEHelper.sign(SMIMEHelper.bodyPartOf(m), key, cert);
		body = SMIMEHelper.encrypt(body, ltc.getCertificate(to));
		// The copy leaves the report passed in unchanged. setBody then replaces only the Content-*
		// headers and the body of the copy.
		MimeMessage out = new MimeMessage(m);
		SMIMEHelper.setBody(out, body);
		out.saveChanges();
		return out;
	}

	/**
	 * @param reportType disposition-notification or delivery-status
	 * @param machineType the content type of the machine readable part
	 * @return a report from 'from' to 'to' about the original message
	 */
	protected MimeMessage buildReport(MimeMessage orig, Address from, Address[] to, String subject, String text, String reportType, String machineType,
			String machineFields) throws Exception
	{
		MimeMessage m = new MimeMessage(Session.getInstance(prop));
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, to);
		m.setSubject(subject, "UTF-8");
		m.setSentDate(new Date());
		if (orig.getMessageID() != null)
			m.setHeader("In-Reply-To", orig.getMessageID());
		// The three parts are added in the order RFC 6522 requires: human-readable text,
		// machine-readable fields, then the original headers.
		MimeMultipart mp = new MimeMultipart("report; report-type=" + reportType);
		MimeBodyPart t = new MimeBodyPart();
		// A null text gives an empty first part rather than leaving the part out.
		t.setText(text == null ? "" : text, "UTF-8");
		mp.addBodyPart(t);
		MimeBodyPart d = new MimeBodyPart();
		// The fields are encoded as US-ASCII, so any character outside ASCII becomes '?'.
		d.setDataHandler(new DataHandler(new ByteArrayDataSource(machineFields.getBytes("US-ASCII"), machineType)));
		mp.addBodyPart(d);
		MimeBodyPart h = new MimeBodyPart();
		// Only the original's headers go into the third part, never its body.
		h.setDataHandler(new DataHandler(new ByteArrayDataSource(headersOf(orig), "text/rfc822-headers")));
		mp.addBodyPart(h);
		m.setContent(mp);
		// Fixes the Message-ID and the content headers, so the report can be copied, signed or
		// written as it is.
		m.saveChanges();
		return m;
	}

	/** @return the message disposition notification fields (RFC 3798) */
	protected String mdnFields(MimeMessage orig, String finalRecipient, String disposition, String error) throws Exception
	{
		StringBuilder b = new StringBuilder();
		b.append("Reporting-UA: ").append(reportingHost()).append("; Lanbelor HISP\r\n");
		// Without a final recipient, both recipient fields are left out. Otherwise
		// Original-Recipient repeats the Final-Recipient value.
		if (finalRecipient != null)
		{
			b.append("Original-Recipient: rfc822;").append(finalRecipient).append("\r\n");
			b.append("Final-Recipient: rfc822;").append(finalRecipient).append("\r\n");
		}
		if (orig.getMessageID() != null)
			b.append("Original-Message-ID: ").append(orig.getMessageID()).append("\r\n");
		// The disposition follows the semicolon. For example, "processed" gives "Disposition:
		// automatic-action/MDN-sent-automatically;processed".
		b.append("Disposition: automatic-action/MDN-sent-automatically;").append(disposition).append("\r\n");
		if (error != null)
			b.append("Error: ").append(error.replace('\r', ' ').replace('\n', ' ')).append("\r\n");
		return b.toString();
	}

	/** @return the address notifications about the message go to: Disposition-Notification-To, else From */
	protected static Address[] notifyAddress(MimeMessage orig) throws Exception
	{
		// Disposition-Notification-To takes precedence over From. Only the first occurrence of the
		// header is parsed, and it may yield several addresses.
		String[] dnt = orig.getHeader("Disposition-Notification-To");
		if (dnt != null && dnt.length > 0)
			return InternetAddress.parse(dnt[0]);
		return orig.getFrom();
	}

	/** @return the address the report comes from: the final recipient, else the postmaster of the HISP domain */
	protected Address reportSender(String finalRecipient) throws Exception
	{
		// indexOf('@') > 0 requires text before the '@'. Values such as "@x", "bob" or null fall
		// back to postmaster.
		if (finalRecipient != null && finalRecipient.indexOf('@') > 0)
			return new InternetAddress(finalRecipient);
		// An unset direct.dns.mydomain gives "postmaster@localhost".
		String domain = prop.getProperty("direct.dns.mydomain", "localhost");
		return new InternetAddress("postmaster@" + domain);
	}

	/**
	 * Returns the bare address of the first TO recipient, or null when there is none. The
	 * subclasses use it as the default final recipient.
	 */
	protected static String firstRecipient(MimeMessage orig) throws Exception
	{
		Address[] a = orig.getRecipients(Message.RecipientType.TO);
		return a == null || a.length == 0 ? null : ((InternetAddress) a[0]).getAddress();
	}

	/**
	 * A missing subject becomes empty, so prefixes such as "Failed: " still form a valid subject.
	 */
	protected static String subjectOf(MimeMessage orig) throws Exception
	{
		return orig.getSubject() == null ? "" : orig.getSubject();
	}

	/**
	 * Writes every header except Content-* ones, matched regardless of case, in their original
	 * order, each as "Name: value" followed by CRLF. Content-* headers describe the original body,
	 * not the report part.
	 */
	private static byte[] headersOf(MimeMessage orig) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Enumeration<?> e = orig.getAllHeaders(); e.hasMoreElements();)
		{
			Header h = (Header) e.nextElement();
			if (!h.getName().toLowerCase().startsWith("content-"))
				out.write((h.getName() + ": " + h.getValue() + "\r\n").getBytes("US-ASCII"));
		}
		return out.toByteArray();
	}

	/**
	 * Used in the Reporting-UA and Reporting-MTA fields. Any lookup error gives "localhost".
	 */
	protected static String reportingHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e)
		{
			return "localhost";
		}
	}
}
