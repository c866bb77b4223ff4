/*
 * Sends an already built message over SMTP, with a session made from the Direct properties on
 * every call. It authenticates only when both mail.smtp.user and mail.smtp.password are set. Every
 * MessagingException is wrapped in a DirectCommunicationException.
 */
package com.lanbelor.direct.client;

import com.lanbelor.direct.exceptions.DirectCommunicationException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends Direct messages over SMTP with the JavaMail settings of the Direct properties
 * (mail.smtp.host, mail.smtp.port, mail.smtp.starttls.enable ...); with mail.smtp.user and
 * mail.smtp.password set the client authenticates.
 */
public class DirectEmail
{
	private final ArchiveLogMessage log;
	private final Properties prop;

	public DirectEmail(ArchiveLogMessage log, Properties prop)
	{
		this.log = log;
		this.prop = prop;
	}

	/** sends the message to all its recipients */
	public void send(MimeMessage msg) throws DirectCommunicationException
	{
		try
		{
			Session session = Session.getInstance(prop);
			// Runs before the recipients are read, so headers such as Message-ID are set and match
			// the id that is logged.
			msg.saveChanges();
			Address[] rcpt = msg.getAllRecipients();
			if (rcpt == null || rcpt.length == 0)
				throw new DirectCommunicationException("DirectEmail: message without recipient");
			Transport t = session.getTransport("smtp");
			String user = prop.getProperty("mail.smtp.user");
			if (user != null && prop.getProperty("mail.smtp.password") != null)
				t.connect(prop.getProperty("mail.smtp.host"), Integer.parseInt(prop.getProperty("mail.smtp.port", "25")), user, prop.getProperty("mail.smtp.password"));
			else
				t.connect();
			try
			{
				t.sendMessage(msg, rcpt);
			} finally
			{
				// The connection is closed even when sending fails.
				t.close();
			}
			log.addInfo("DirectEmail sent " + msg.getMessageID() + " to " + java.util.Arrays.toString(rcpt) + " via " + prop.getProperty("mail.smtp.host"));
		} catch (MessagingException e)
		{
			throw new DirectCommunicationException("DirectEmail: sending failed: " + e.getMessage(), e);
		}
	}
}
