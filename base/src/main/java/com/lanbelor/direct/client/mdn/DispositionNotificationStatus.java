/*
 * Builds a delivery status report (RFC 3464) about one message for its sender. The report has one
 * Reporting-MTA field and an X-Original-Message-ID field, followed by a block for each TO
 * recipient. It is assembled by MDNBase.buildReport and addressed to notifyAddress of the original
 * message. The action string puts every block into the same state: either failed with 5.0.0 or
 * delivered with 2.0.0. The caller sends the returned message with MDNBase.send.
 */
package com.lanbelor.direct.client.mdn;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Delivery status notifications (RFC 3464) to the sender of a Direct message the HISP could not
 * deliver.
 */
public class DispositionNotificationStatus extends MDNBase
{
	public DispositionNotificationStatus(ArchiveLogMessage log, Properties prop)
	{
		super(log, prop);
	}

	/**
	 * @param text why the message could not be delivered
	 * @param reportingMta the HISP reported as reporting MTA
	 * @param action failure (Action: failed, Status 5.0.0) or any other value (Action: delivered)
	 * @return the DSN to the sender, one recipient block per recipient of the message
	 */
	public MimeMessage prepare(MimeMessage orig, String text, String reportingMta, String action) throws Exception
	{
		// Only "failure" or "failed", in any letter case, count as failure. Null and every other
		// value give delivered, because equalsIgnoreCase(null) is false.
		boolean failed = "failure".equalsIgnoreCase(action) || "failed".equalsIgnoreCase(action);
		StringBuilder b = new StringBuilder();
		// A null reportingMta falls back to the local host name, or "localhost" when that lookup
		// fails.
		b.append("Reporting-MTA: dns;").append(reportingMta == null ? reportingHost() : reportingMta).append("\r\n");
		if (orig.getMessageID() != null)
			b.append("X-Original-Message-ID: ").append(orig.getMessageID()).append("\r\n");
		// Only TO recipients get a block, so CC and BCC recipients are never reported. With no TO
		// recipients, the report holds only the two message-level fields.
		Address[] rcpt = orig.getRecipients(Message.RecipientType.TO);
		if (rcpt != null)
			for (Address a : rcpt)
			{
				// Each TO address is cast to InternetAddress, and its bare address goes into
				// Final-Recipient.
				b.append("\r\nFinal-Recipient: rfc822;").append(((InternetAddress) a).getAddress()).append("\r\n");
				b.append("Action: ").append(failed ? "failed" : "delivered").append("\r\n");
				b.append("Status: ").append(failed ? "5.0.0" : "2.0.0").append("\r\n");
				// CR and LF become spaces, so the diagnostic text stays on one field line and
				// cannot start a new field.
				if (text != null)
					b.append("Diagnostic-Code: smtp; ").append(text.replace('\r', ' ').replace('\n', ' ')).append("\r\n");
			}
		// reportSender(null) always yields postmaster at the configured HISP domain. The subject
		// prefix follows the same failed flag as the blocks.
		MimeMessage m = buildReport(orig, reportSender(null), notifyAddress(orig), (failed ? "Delivery failure: " : "Delivered: ") + subjectOf(orig), text,
				"delivery-status", "message/delivery-status", b.toString());
		log.addInfo("DispositionNotificationStatus " + action + " for " + orig.getMessageID());
		return m;
	}
}
