/*
 * Builds a multipart MIME message and sends it over SMTP to a list of recipients. The message
 * holds an optional text part followed by body parts the caller supplies. Server, credentials, the
 * TLS flag and the sender address come from the code map named SndMailCfg. Failures after the code
 * map lookup are logged, not rethrown, and the elapsed time is logged after the try block.
 */
package com.melvitro.archive.util;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ProxyMailSender
{
	/**
	 * The text part comes first, then addParts in array order. A null tos array fails when it is
	 * iterated, and that error is caught and logged like any other.
	 */
	public void sendMail(String textBodyPart, String subject, String[] tos, BodyPart[] addParts, ArchiveLogMessage log) throws Exception
	{
		long stop = System.currentTimeMillis();
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("SndMailCfg");
		try
		{
			if (cm==null)
			{
				throw new Exception("ProxyMailSender - NO SndMailCfg found in GlobalCodeMapper.getCodeMapper");
			}
			Properties props = new Properties();
			props.setProperty("mail.transport.protocol","smtp");
			props.setProperty("mail.host", cm.getNotNull("mailServer"));
			props.setProperty("mail.user", cm.getNotNull("mailUser"));
			props.setProperty("mail.password",cm.getNotNull("mailPwd"));
			// getCIValueBool defaults to false, so STARTTLS stays off unless useTLS is set; the
			// boolean is stored as the string true or false.
			props.setProperty("mail.smtp.starttls.enable",cm.getCIValueBool("useTLS",false)+"");
			
			Session mailSession = Session.getDefaultInstance(props, null);
			Transport transport = mailSession.getTransport();

			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			Multipart mp = new MimeMultipart();

			if (textBodyPart!=null)
			{
				log.info("ProxyMailSender - sendMail - found text - add message part");
				BodyPart mbp = new MimeBodyPart();     
				mbp.setText(textBodyPart);    
				mp.addBodyPart(mbp);     
			}

			if (addParts!=null)
			{
				log.info("ProxyMailSender - sendMail - found parts - parts :"+addParts.length);
				//Neue Parts anhaengen
				for(BodyPart p : addParts)
				{
					mp.addBodyPart(p);
				}
			}

			message.setContent(mp);
			// Without a from entry in the code map, the fixed default address is used as the
			// sender.
			message.setFrom(new InternetAddress(cm.getCIValue("from","SystemReport@sender.example")));

			// Connects with the same server, user and password values that were put into the
			// properties, read again from the code map.
			transport.connect(cm.getNotNull("mailServer"), cm.getNotNull("mailUser"), cm.getNotNull("mailPwd"));
			for (int i = 0; i < tos.length; i++)
			{
				log.info("ProxyMailSender - sendMail To :"+tos[i]);
				message.addRecipient(Message.RecipientType.TO,new InternetAddress(tos[i]));
			}
			// Recipients are added after connecting, and the send uses exactly the TO list built
			// from tos.
			transport.sendMessage(message,message.getRecipients(Message.RecipientType.TO));

			transport.close();
		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so callers never see a send failure thrown from
			// this block; a missing code map also ends up here.
			log.addError("Error sendMail",e);
		}
		// Runs whether or not sending succeeded and gives the milliseconds elapsed since the
		// method started.
		log.addInfo("ProxyMailSender sendMail in :"+(System.currentTimeMillis()-stop));
	}


}
