/*
 * Decides whether a received MIME message is a disposition notification and turns its first
 * message/disposition-notification part into a SuccessMDN or an ErrorMDN. A secured message is
 * unwrapped with the trust container built from the properties before the report structure is
 * checked. Any step that does not match yields null rather than an exception.
 */
package com.lanbelor.direct.server.mdn;

import com.lanbelor.direct.LocalTrustContainer;
import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Recognises message disposition notifications among received Direct messages. An encrypted or
 * signed message is first decrypted and verified with the HISP's keys; one that cannot be counts as
 * no notification.
 */
public class ProcessMDN
{
	private final ArchiveLogMessage log;
	private final Properties prop;

	public ProcessMDN(ArchiveLogMessage log, Properties prop)
	{
		this.log = log;
		this.prop = prop;
	}

	/**
	 * @return the notification (SuccessMDN or ErrorMDN), null if the message is none
	 */
	public MDNMessage parse(MimeMessage mm) throws Exception
	{
		MimeBodyPart body = SMIMEHelper.bodyPartOf(mm);
		// Only a secured body is unwrapped. A failure to decrypt or verify is logged at fine level
		// and means no notification, not an error.
		if (SMIMEHelper.isEncrypted(body) || SMIMEHelper.isSigned(body))
		{
			try
			{
				body = SMIMEHelper.unwrap(mm, LocalTrustContainer.getInstance(prop));
			} catch (Exception e)
			{
				log.addFine("ProcessMDN - secured message not readable as notification: " + e.getMessage());
				return null;
			}
		}
		if (!body.isMimeType("multipart/report"))
			return null;
		String ct = body.getContentType().toLowerCase();
		if (!ct.contains("disposition-notification"))
			return null;
		Multipart mp = (Multipart) body.getContent();
		for (int i = 0; i < mp.getCount(); i++)
		{
			BodyPart p = mp.getBodyPart(i);
			if (p.isMimeType("message/disposition-notification"))
			{
				// The part's content is itself a header block, so it is read as headers; a missing
				// field gives null.
				InternetHeaders h = new InternetHeaders(p.getInputStream());
				String disp = h.getHeader("Disposition", null);
				String orig = h.getHeader("Original-Message-ID", null);
				String rcpt = h.getHeader("Final-Recipient", null);
				// Final-Recipient carries an address type before ';', so "rfc822; x" becomes "x".
				if (rcpt != null && rcpt.indexOf(';') >= 0)
					rcpt = rcpt.substring(rcpt.indexOf(';') + 1).trim();
				String err = h.getHeader("Error", null);
				String d = disp == null ? "" : disp.toLowerCase();
				// The classification uses the lower-cased text after ';'. For example
				// "…;processed/error" gives "processed/error", which contains "/error" and so
				// makes an ErrorMDN. Any Error header also makes an ErrorMDN, whatever the
				// disposition says.
				String type = (d.indexOf(';') >= 0 ? d.substring(d.indexOf(';') + 1) : d).trim();
				MDNMessage m;
				if (type.startsWith("failed") || type.contains("/error") || type.contains("/failure") || err != null)
					m = new ErrorMDN(disp, orig, rcpt, err);
				else
					m = new SuccessMDN(disp, orig, rcpt);
				log.addInfo("ProcessMDN - received " + m);
				return m;
			}
		}
		return null;
	}
}
