/*
 * Holds the Direct settings loaded from remotehisp.properties and builds simple addressed messages
 * from them for subclasses, each in its own session.
 */
package com.lanbelor.direct.client;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Base of the classes that build Direct mail messages: it reads the Direct settings
 * (remotehisp.properties in the working directory) and creates messages in a session of them.
 */
public class DirectMessage
{
	public static final String PROPERTIES_FILE = "remotehisp.properties";

	/** the log of the message */
	protected final ArchiveLogMessage l;
	protected final Properties prop = new Properties();

	public DirectMessage(ArchiveLogMessage log) throws FileNotFoundException, IOException
	{
		this.l = log;
		// A relative path, so it is resolved against the working directory; a missing file makes
		// the constructor throw FileNotFoundException.
		FileInputStream in = new FileInputStream(PROPERTIES_FILE);
		try
		{
			prop.load(in);
		} finally
		{
			in.close();
		}
	}

	/**
	 * @param text the body, null for none (the caller sets the content)
	 * @param html the text is HTML, else plain text
	 * @return a message from / to the addresses with the subject and the date set
	 */
	protected MimeMessage createMimeMessage(String from, String to, String subject, String text, boolean html) throws MessagingException
	{
		// A new session per message, built from the loaded properties.
		MimeMessage m = new MimeMessage(Session.getInstance(prop));
		// Throws AddressException for an address that cannot be parsed.
		m.setFrom(new InternetAddress(from));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		if (subject != null)
			m.setSubject(subject, "UTF-8");
		m.setSentDate(new Date());
		if (text != null)
		{
			// setContent gives the HTML type and setText gives plain text, both in UTF-8; with
			// null text the message has no content yet.
			if (html)
				m.setContent(text, "text/html; charset=UTF-8");
			else
				m.setText(text, "UTF-8");
		}
		return m;
	}

	public Properties getProperties()
	{
		// Returns the live properties object, so changes made through it are seen by later
		// createMimeMessage calls.
		return prop;
	}
}
