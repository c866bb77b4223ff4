/*
 * Turns one outgoing message into secured copies, one per destination. prepare signs the body once
 * with the key of the first From address. For each HispDirectAddressing it encrypts that signed
 * part and wraps it in a copy of the original whose Message-ID is forced back to the original's.
 * The certificate store is looked up on the first prepare when none was passed in.
 */
package com.lanbelor.direct.client;

import com.lanbelor.direct.LocalTrustContainer;
import com.lanbelor.direct.client.rfc5751.DirectMailException;
import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Prepares an outgoing Direct message (the HISP acting for its local sender): one message per
 * destination with the body signed with the sender's key and encrypted for the destination's and
 * the sender's certificate. The prepared messages keep the Message-ID of the original, so the
 * notifications coming back can be matched with it.
 */
public class SMIMEClientMessageHandler
{
	private final ArchiveLogMessage log;
	private final MimeMessage mm;
	private final Properties prop;
	private final HispDirectAddressing[] tos;
	private LocalTrustContainer ltc;

	/**
	 * @param ltc the certificates, null for those of the settings
	 */
	public SMIMEClientMessageHandler(ArchiveLogMessage log, MimeMessage mm, Properties prop, HispDirectAddressing[] tos, LocalTrustContainer ltc)
	{
		this.log = log;
		this.mm = mm;
		this.prop = prop;
		this.tos = tos;
		this.ltc = ltc;
	}

	/** @return one signed and encrypted message per destination */
	public MimeMessage[] prepare() throws Exception
	{
		if (ltc == null)
			ltc = LocalTrustContainer.getInstance(prop);
		String from = ((InternetAddress) mm.getFrom()[0]).getAddress();
		PrivateKey key = ltc.getPrivateKey(from);
		X509Certificate own = ltc.getPrivateCertificate(from);
		// A missing sender key stops everything before anything is signed.
		if (key == null)
			throw new DirectMailException("SMIMEClientMessageHandler: no private key for the sender " + from);
		// The signed part is made once and reused, so every destination gets the same signature.
		MimeBodyPart signed = SMIMEHelper.sign(SMIMEHelper.bodyPartOf(mm), key, own);
		final String messageID = mm.getMessageID();
		MimeMessage[] out = new MimeMessage[tos.length];
		for (int i = 0; i < tos.length; i++)
		{
			String to = tos[i].getTo();
			// Throws when a destination has no certificate, which ends prepare without returning
			// any message.
			X509Certificate rc = ltc.getCertificate(to);
			MimeBodyPart enc = SMIMEHelper.encrypt(signed, rc, own);
			MimeMessage m = new MimeMessage(mm)
			{
				// saveChanges calls updateMessageID; overriding it keeps the original id on every
				// copy, and only a message that had no id gets a fresh one.
				@Override
				protected void updateMessageID() throws MessagingException
				{
					if (messageID != null)
						setHeader("Message-ID", messageID);
					else
						super.updateMessageID();
				}
			};
			m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			// Only the single To remains, so each copy names exactly one destination.
			m.removeHeader("Cc");
			m.removeHeader("Bcc");
			SMIMEHelper.setBody(m, enc);
			m.saveChanges();
			out[i] = m;
			log.addInfo("SMIMEClientMessageHandler prepared " + messageID + " from " + from + " for " + to + " (" + rc.getSubjectX500Principal() + ")");
		}
		return out;
	}
}
