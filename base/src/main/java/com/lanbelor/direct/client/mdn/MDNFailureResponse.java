/*
 * Builds failed disposition notifications. prepare addresses the report to the original sender
 * through notifyAddress, with the final recipient as its From. prepareHandoffLocally sends it from
 * postmaster to the local addresses it is given. Both use the disposition "failed/failure" and an
 * Error field of the form "type: text".
 */
package com.lanbelor.direct.client.mdn;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

/**
 * Negative message disposition notifications (failed) on Direct messages.
 */
public class MDNFailureResponse extends MDNBase
{
	public MDNFailureResponse(ArchiveLogMessage log, Properties prop)
	{
		super(log, prop);
	}

	/**
	 * @param text why the message failed
	 * @param finalRecipient the recipient the message failed for
	 * @param type the kind of failure, e.g. error
	 * @return the MDN to the sender of the message
	 */
	public MimeMessage prepare(MimeMessage orig, String text, String finalRecipient, String type) throws Exception
	{
		// A null finalRecipient falls back to the first TO recipient, which may itself be null. In
		// that case the recipient fields are left out and the report comes from postmaster.
		String fr = finalRecipient != null ? finalRecipient : firstRecipient(orig);
		// Type and text are joined in the Error field. For example, type "error" and text "no
		// certificate" give "Error: error: no certificate".
		MimeMessage m = buildReport(orig, reportSender(fr), notifyAddress(orig), "Failed: " + subjectOf(orig), text, "disposition-notification",
				"message/disposition-notification", mdnFields(orig, fr, "failed/failure", type + ": " + text));
		// Only logs. The caller sends the report with send.
		log.addInfo("MDNFailureResponse (" + type + ") for " + orig.getMessageID() + " to " + java.util.Arrays.toString(m.getAllRecipients()));
		return m;
	}

	/**
	 * @param to the local addresses the notification is delivered to
	 * @param text why the message failed
	 * @param reportingHost the host reported as having handled the message
	 * @param type the kind of failure
	 * @return a failure notification about the message for local delivery
	 */
	public MimeMessage prepareHandoffLocally(MimeMessage orig, Address[] to, String text, String reportingHost, String type) throws Exception
	{
		// The sender is always postmaster, and the original's first TO recipient is named as the
		// final recipient. The human text names the reporting host rather than any recipient.
		return buildReport(orig, reportSender(null), to, "Failed: " + subjectOf(orig), "The message " + orig.getMessageID() + " could not be processed at "
				+ reportingHost + ": " + text, "disposition-notification", "message/disposition-notification",
				mdnFields(orig, firstRecipient(orig), "failed/failure", type + ": " + text));
	}
}
