/*
 * JavaMail folder over one Maildir directory. appendMessages writes each message into tmp under a
 * unique name and then renames it into new, so readers of new never see a partly written file.
 * Counting and numbering treat the folder as the sorted files of new followed by those of cur, and
 * getMessage parses a file afresh on every call. open and appendMessages create a missing tmp, new
 * and cur only when the store's autocreate setting is on. The open flag is bookkeeping only:
 * reading and appending never check it, and flags, expunge and folder listing do nothing.
 */
package com.lanbelor.direct.server.maildir.storage.maildir;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

/**
 * A Maildir folder (directories tmp, new and cur): appended messages are written into tmp and
 * moved into new; messages in new are unread, those in cur read.
 */
public class MaildirFolder extends Folder
{
	/**
	 * Shared by every folder in the JVM and changed only inside the synchronized uniqueName, so
	 * two appends in the same millisecond still get different names.
	 */
	private static int counter = 0;

	private final File dir;
	private final String name;
	private final ArchiveLogMessage log;
	private boolean open = false;

	MaildirFolder(MaildirStore store, File dir, String name, ArchiveLogMessage log)
	{
		super(store);
		this.dir = dir;
		this.name = name;
		this.log = log;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getFullName()
	{
		return name;
	}

	@Override
	public URLName getURLName() throws MessagingException
	{
		return new URLName("maildir", null, -1, dir.getAbsolutePath(), null, null);
	}

	@Override
	public Folder getParent() throws MessagingException
	{
		return null;
	}

	@Override
	public boolean exists() throws MessagingException
	{
		// A Maildir exists only when all three of tmp, new and cur are directories.
		return new File(dir, "new").isDirectory() && new File(dir, "cur").isDirectory() && new File(dir, "tmp").isDirectory();
	}

	@Override
	public Folder[] list(String pattern) throws MessagingException
	{
		return new Folder[0];
	}

	@Override
	public char getSeparator() throws MessagingException
	{
		// '.' matches the Maildir++ sub-folder names that MaildirStore builds.
		return '.';
	}

	@Override
	public int getType() throws MessagingException
	{
		return HOLDS_MESSAGES;
	}

	@Override
	public boolean create(int type) throws MessagingException
	{
		for (String d : new String[] { "tmp", "new", "cur" })
		{
			File f = new File(dir, d);
			// Directories that already exist are kept. mkdirs also creates missing parent
			// directories.
			if (!f.isDirectory() && !f.mkdirs())
				throw new MessagingException("Maildir: cannot create " + f);
		}
		return true;
	}

	@Override
	public boolean hasNewMessages() throws MessagingException
	{
		return getUnreadMessageCount() > 0;
	}

	@Override
	public Folder getFolder(String name) throws MessagingException
	{
		// The name is resolved by the store against the root, not as a child of this folder.
		return ((MaildirStore) store).getFolder(name);
	}

	@Override
	public boolean delete(boolean recurse) throws MessagingException
	{
		throw new MessagingException("Maildir: deleting folders is not supported");
	}

	@Override
	public boolean renameTo(Folder f) throws MessagingException
	{
		throw new MessagingException("Maildir: renaming folders is not supported");
	}

	@Override
	public void open(int mode) throws MessagingException
	{
		if (!exists())
		{
			if (((MaildirStore) store).isAutoCreate())
				create(HOLDS_MESSAGES);
			else
				throw new MessagingException("Maildir " + dir + " does not exist");
		}
		this.mode = mode;
		open = true;
	}

	@Override
	public void close(boolean expunge) throws MessagingException
	{
		// Nothing changes on disk, and the expunge argument is ignored.
		open = false;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public Flags getPermanentFlags()
	{
		return new Flags();
	}

	@Override
	public int getMessageCount() throws MessagingException
	{
		// Both directories are listed again on every call. Concurrent deliveries can therefore
		// change the count between calls.
		return files("new").size() + files("cur").size();
	}

	@Override
	public int getUnreadMessageCount() throws MessagingException
	{
		return files("new").size();
	}

	/** @return message n (1-based) of new then cur, in file name order */
	@Override
	public Message getMessage(int n) throws MessagingException
	{
		// With 2 files in new and 3 in cur, n = 1 and 2 are the new files and n = 3 to 5 are those
		// in cur. Numbers shift when files are added or moved.
		ArrayList<File> all = files("new");
		all.addAll(files("cur"));
		// An out-of-range n throws IndexOutOfBoundsException, not MessagingException.
		if (n < 1 || n > all.size())
			throw new IndexOutOfBoundsException("Maildir message " + n + " of " + all.size());
		try
		{
			InputStream in = new FileInputStream(all.get(n - 1));
			try
			{
				// The whole message is parsed with a null session before the stream is closed, so
				// the file is no longer needed afterwards.
				return new MimeMessage(null, in);
			} finally
			{
				in.close();
			}
		} catch (Exception e)
		{
			throw new MessagingException("Maildir: cannot read " + all.get(n - 1), e);
		}
	}

	@Override
	public void appendMessages(Message[] msgs) throws MessagingException
	{
		if (!exists())
		{
			if (((MaildirStore) store).isAutoCreate())
				create(HOLDS_MESSAGES);
			else
				throw new MessagingException("Maildir " + dir + " does not exist");
		}
		for (Message m : msgs)
		{
			String fn = uniqueName();
			File tmp = new File(new File(dir, "tmp"), fn);
			try
			{
				OutputStream out = new FileOutputStream(tmp);
				try
				{
					m.writeTo(out);
				} finally
				{
					out.close();
				}
			} catch (Exception e)
			{
				// A partly written tmp file is removed. Messages appended earlier in the same call
				// are already in new and stay there.
				tmp.delete();
				throw new MessagingException("Maildir: cannot write " + tmp, e);
			}
			File dst = new File(new File(dir, "new"), fn);
			// The rename stays inside the same Maildir, so a message appears in new only once it
			// has been completely written.
			if (!tmp.renameTo(dst))
				throw new MessagingException("Maildir: cannot move " + tmp + " to " + dst);
			if (log != null)
				log.addInfo("Maildir: delivered " + dst);
		}
	}

	@Override
	public Message[] expunge() throws MessagingException
	{
		return new Message[0];
	}

	private ArrayList<File> files(String sub)
	{
		// listFiles returns null for a missing directory, which gives an empty list.
		File[] f = new File(dir, sub).listFiles();
		ArrayList<File> l = new ArrayList<File>();
		if (f != null)
		{
			// Sorting is by path name. For names from uniqueName, which begin with milliseconds,
			// this roughly follows delivery order.
			Arrays.sort(f);
			// Sub-directories and dot-files are skipped.
			for (File x : f)
				if (x.isFile() && !x.getName().startsWith("."))
					l.add(x);
		}
		return l;
	}

	private static synchronized String uniqueName()
	{
		String host;
		try
		{
			// '/' and ':' in the host name become '_', so the name cannot add a path separator or
			// the Maildir info separator.
			host = InetAddress.getLocalHost().getHostName().replace('/', '_').replace(':', '_');
		} catch (Exception e)
		{
			host = "localhost";
		}
		// For example, time 1000, pid 42, counter 3 and host "mx" give "1000.P42Q3.mx".
		return System.currentTimeMillis() + ".P" + ProcessHandle.current().pid() + "Q" + (++counter) + "." + host;
	}
}
