/*
 * Builds positive disposition notifications. prepare reports to the original sender, from the
 * final recipient, and uses the disposition word in the subject, the text and the Disposition
 * field. prepareHandoffLocally sends from postmaster to the local addresses it is given, and can
 * leave the recipient fields out. The private disposition method only forms the capitalised
 * subject prefix.
 */
package com.lanbelor.direct.client.mdn;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

/**
 * Positive message disposition notifications (processed, displayed) on Direct messages.
 */
public class MDNSuccessResponse extends MDNBase
{
	public MDNSuccessResponse(ArchiveLogMessage log, Properties prop)
	{
		super(log, prop);
	}

	/**
	 * @param finalRecipient the recipient that processed the message
	 * @param disposition e.g. processed, displayed or processed/displayed
	 * @return the MDN to the sender of the message
	 */
	public MimeMessage prepare(MimeMessage orig, String finalRecipient, String disposition) throws Exception
	{
		// A null finalRecipient falls back to the first TO recipient of the original.
		String fr = finalRecipient != null ? finalRecipient : firstRecipient(orig);
		// For example, disposition "processed" and subject "Lab" give the subject "Processed: Lab"
		// and the text "Your message was processed by " followed by the final recipient.
		MimeMessage m = buildReport(orig, reportSender(fr), notifyAddress(orig), disposition(disposition) + ": " + subjectOf(orig), "Your message was "
				+ disposition + " by " + fr + ".", "disposition-notification", "message/disposition-notification", mdnFields(orig, fr, disposition, null));
		// Only logs the report. Sending it is the caller's job, through send.
		log.addInfo("MDNSuccessResponse " + disposition + " for " + orig.getMessageID() + " to " + java.util.Arrays.toString(m.getAllRecipients()));
		return m;
	}

	/**
	 * @param to the local addresses the notification is delivered to
	 * @param disposition e.g. received
	 * @param reportingHost the host reported as having handled the message
	 * @param withRecipients true: the notification names the message's recipients
	 * @return a notification about the message for local delivery
	 */
	public MimeMessage prepareHandoffLocally(MimeMessage orig, Address[] to, String disposition, String reportingHost, boolean withRecipients)
			throws Exception
	{
		// With withRecipients false, mdnFields gets null and writes neither Original-Recipient nor
		// Final-Recipient.
		String fr = withRecipients ? firstRecipient(orig) : null;
		MimeMessage m = buildReport(orig, reportSender(null), to, disposition(disposition) + ": " + subjectOf(orig), "The message " + orig.getMessageID()
				+ " was " + disposition + " at " + reportingHost + ".", "disposition-notification", "message/disposition-notification",
				mdnFields(orig, fr, disposition, null));
		return m;
	}

	/**
	 * Changes only the first character. "displayed" becomes "Displayed", "processed/displayed"
	 * becomes "Processed/displayed", and null or empty becomes "Processed".
	 */
	private static String disposition(String d)
	{
		return d == null || d.length() == 0 ? "Processed" : Character.toUpperCase(d.charAt(0)) + d.substring(1);
	}
}
