/*
 * Runs the configured delivery command once per message, writing the whole message to its standard
 * input and reading its merged output until the command ends. Failures of any kind reach the
 * caller as DirectCommunicationException. When the exit code is not 0, the command output is part
 * of the exception message.
 */
package com.lanbelor.direct.server.shelltools;

import com.lanbelor.direct.exceptions.DirectCommunicationException;
import com.melvitro.dto.base.DtoOutputListner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Delivers a message by piping it into the local delivery command of the setting
 * local.mail.mailbox_command (e.g. "/usr/bin/procmail -d $user"); $user is replaced by the local
 * part and $recipient by the address of the first TO recipient. The command runs without a shell,
 * its arguments split at blanks; an exit code other than 0 fails the delivery.
 */
public class MailboxCommandInterpreter
{
	public void deliver(MimeMessage mm, DtoOutputListner log, Properties prop) throws DirectCommunicationException, MessagingException
	{
		String cmd = prop.getProperty("local.mail.mailbox_command");
		if (cmd == null || cmd.trim().length() == 0)
			throw new DirectCommunicationException("MailboxCommandInterpreter: local.mail.mailbox_command is not set");
		// Only the first TO recipient is used, and the user is the text before its first '@'.
		String rcpt = ((InternetAddress) mm.getRecipients(Message.RecipientType.TO)[0]).getAddress();
		String user = rcpt.split("@")[0];
		ArrayList<String> args = new ArrayList<String>();
		for (String a : cmd.trim().split("\\s+"))
			args.add(a.replace("$user", user).replace("$recipient", rcpt));
		log.info("MailboxCommandInterpreter deliver " + mm.getMessageID() + " with " + args);
		try
		{
			// Standard error is merged into standard output, so one read loop drains both.
			Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
			OutputStream out = p.getOutputStream();
			try
			{
				mm.writeTo(out);
			} finally
			{
				// Closing the input gives the command end of file, which is how it sees the end of
				// the message.
				out.close();
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			InputStream in = p.getInputStream();
			byte[] b = new byte[4096];
			int n;
			// Output is drained before waitFor, so a command that fills its output pipe cannot
			// block while this method waits for it to end.
			while ((n = in.read(b)) > 0)
				o.write(b, 0, n);
			int rc = p.waitFor();
			if (rc != 0)
				throw new DirectCommunicationException("MailboxCommandInterpreter: " + args.get(0) + " ended with " + rc + ": " + o.toString().trim());
		} catch (DirectCommunicationException e)
		{
			// Exceptions of this method's own type pass unchanged, so the exit-code message is not
			// wrapped a second time.
			throw e;
		} catch (Exception e)
		{
			throw new DirectCommunicationException("MailboxCommandInterpreter: " + e.getMessage(), e);
		}
	}
}
