/*
 * Processes one incoming Direct message from start to finish. process first has
 * decryptAndSearchKey unwrap it once through SMIMEHelper with the local certificates. Then, for
 * each recipient in the local domain, it copies the original headers with the plain parts as the
 * body, passes the copy to local delivery and sends a "processed" notification for that recipient.
 * A failure while unwrapping ends process before anything is delivered.
 */
package com.lanbelor.direct;

import com.lanbelor.direct.client.mdn.MDNSuccessResponse;
import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.handler.proxy.HispMail2MailFwHandler;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Handles a Direct message another HISP sent to local users: it is decrypted with the local key,
 * its signature is verified against the trust anchors, the plain message is delivered to the
 * mailboxes of the local recipients (those of the domain direct.dns.mydomain) and a "processed"
 * notification goes back to the sender.
 */
public class SMIMEServerMessageHandler
{
	private final MimeMessage mm;
	private final ArchiveLogMessage log;
	private final Properties prop;
	private final String remote;

	/**
	 * @param remote the sender (address or host) the message came from, for the log
	 */
	public SMIMEServerMessageHandler(InputStream in, ArchiveLogMessage log, Properties prop, String remote) throws Exception
	{
		this(new MimeMessage(Session.getInstance(prop), in), log, prop, remote);
	}

	public SMIMEServerMessageHandler(MimeMessage mm, ArchiveLogMessage log, Properties prop, String remote)
	{
		this.mm = mm;
		this.log = log;
		this.prop = prop;
		this.remote = remote;
	}

	/** decrypts, verifies, delivers locally and notifies the sender */
	public void process() throws Exception
	{
		log.addInfo("SMIMEServerMessageHandler process " + mm.getMessageID() + " from " + remote);
		LocalTrustContainer ltc = LocalTrustContainer.getInstance(prop);
		// Decryption happens once, before the recipient loop, so all local copies share the same
		// plain parts.
		LinkedList<MimeBodyPart> parts = decryptAndSearchKey(mm.getAllRecipients(), ltc);
		String myDomain = prop.getProperty("direct.dns.mydomain");
		Address[] rcpt = mm.getAllRecipients();
		int delivered = 0;
		for (int i = 0; rcpt != null && i < rcpt.length; i++)
		{
			if (!(rcpt[i] instanceof InternetAddress))
				continue;
			String a = ((InternetAddress) rcpt[i]).getAddress();
			if (myDomain != null && !a.toLowerCase().endsWith("@" + myDomain.toLowerCase()))
				continue;
			// Copies the headers and content of the original, then replaces To with this one
			// recipient.
			MimeMessage plain = new MimeMessage(mm);
			plain.setRecipient(Message.RecipientType.TO, rcpt[i]);
			// the encrypted body's disposition (attachment smime.p7m) does not describe the plain content
			plain.removeHeader("Content-Disposition");
			MimeMultipart mp = new MimeMultipart();
			for (MimeBodyPart p : parts)
				mp.addBodyPart(p);
			plain.setContent(mp);
			// saveChanges after setContent brings Content-Type and the other headers in line with
			// the new multipart.
			plain.saveChanges();
			// Delivery and notification happen per recipient, so a failure for a later recipient
			// leaves the earlier ones already delivered and notified.
			new HispMail2MailFwHandler().localDelivery(plain, log, prop);
			delivered++;
			MDNSuccessResponse mdn = new MDNSuccessResponse(log, prop);
			// The notification is built from the original message for this recipient's address.
			mdn.send(mdn.prepare(mm, a, "processed"));
		}
		// Zero is also reached when every recipient was foreign or not an InternetAddress.
		if (delivered == 0)
			throw new IllegalStateException("SMIMEServerMessageHandler: no local recipient (domain " + myDomain + ") in " + java.util.Arrays.toString(rcpt));
		log.addInfo("SMIMEServerMessageHandler delivered " + mm.getMessageID() + " to " + delivered + " local recipient(s)");
	}

	/**
	 * Decrypts the message with the local key it is encrypted for and verifies its signature; a
	 * message not both encrypted and signed by a trusted sender is refused.
	 * 
	 * @param recipients the recipients of the message, for the log
	 * @return the parts of the plain content (one part if it is no multipart)
	 */
	public LinkedList<MimeBodyPart> decryptAndSearchKey(Address[] recipients, LocalTrustContainer ltc) throws com.lanbelor.direct.client.rfc5751.DirectMailException,
			javax.mail.MessagingException, java.io.IOException
	{
		log.addFine("SMIMEServerMessageHandler decrypt " + mm.getMessageID() + " for " + java.util.Arrays.toString(recipients));
		MimeBodyPart content = SMIMEHelper.unwrapSecured(mm, ltc);
		LinkedList<MimeBodyPart> l = new LinkedList<MimeBodyPart>();
		// A multipart body is split into its parts; any other body becomes the single element.
		if (content.isMimeType("multipart/*"))
		{
			Multipart mp = (Multipart) content.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				l.add((MimeBodyPart) mp.getBodyPart(i));
		} else
			l.add(content);
		return l;
	}
}
