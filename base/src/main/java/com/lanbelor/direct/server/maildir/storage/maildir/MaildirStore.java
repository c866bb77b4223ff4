/*
 * JavaMail store that maps folder names to Maildir directories under a root taken from the URL
 * name. Connecting always succeeds without any check. Every getFolder call creates a new
 * MaildirFolder that shares the root and the log. Folders call back into the store for the
 * autocreate setting.
 */
package com.lanbelor.direct.server.maildir.storage.maildir;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * A JavaMail store on a Maildir directory (the file of the URL name, e.g.
 * "maildir:/var/mail/user/Maildir"): its default folder is the Maildir itself (INBOX), other
 * folders are the Maildir++ sub-folders ".name". With the session property
 * mail.store.maildir.autocreatedir = true missing directories are created.
 */
public class MaildirStore extends Store
{
	private final File root;
	private final ArchiveLogMessage log;

	public MaildirStore(Session session, URLName url, ArchiveLogMessage log)
	{
		super(session, url);
		// When the URL name has no file part, everything after the first ':' of its string is used
		// as the path. For example, "maildir:/var/mail/x" gives "/var/mail/x".
		String f = url.getFile();
		if (f == null)
		{
			String s = url.toString();
			f = s.indexOf(':') >= 0 ? s.substring(s.indexOf(':') + 1) : s;
		}
		this.root = new File(f);
		this.log = log;
	}

	@Override
	protected boolean protocolConnect(String host, int port, String user, String password) throws MessagingException
	{
		// No host, user or password is checked.
		return true;
	}

	@Override
	public Folder getDefaultFolder() throws MessagingException
	{
		return new MaildirFolder(this, root, "", log);
	}

	/** @return the Maildir for "INBOX" or "", else the sub-folder ".name" */
	@Override
	public Folder getFolder(String name) throws MessagingException
	{
		// INBOX is matched regardless of case, and null is treated as "".
		if (name == null || name.length() == 0 || name.equalsIgnoreCase("INBOX"))
			return new MaildirFolder(this, root, name == null ? "" : name, log);
		// Any other name becomes root/.name. For example, "Sent" maps to root/.Sent, and a dotted
		// name stays one directory name.
		return new MaildirFolder(this, new File(root, "." + name), name, log);
	}

	@Override
	public Folder getFolder(URLName url) throws MessagingException
	{
		// The file part of the URL is taken as a folder name, not as a path.
		return getFolder(url.getFile());
	}

	boolean isAutoCreate()
	{
		// Only the value "true", in any letter case, enables creating missing directories.
		return Boolean.parseBoolean(session.getProperty("mail.store.maildir.autocreatedir"));
	}
}
