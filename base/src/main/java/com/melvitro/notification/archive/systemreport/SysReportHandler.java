/*
 * Serializes a DOM report to XML text with XmlSerializer and mails it as the plain body through
 * ProxyMailSender. The recipients are logged before sending, and errors go to the caller.
 */
package com.melvitro.notification.archive.systemreport;

import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.ProxyMailSender;

import org.w3c.dom.Document;

/**
 * Mails a system report (an XML document) to the given addresses.
 */
public class SysReportHandler {

	/**
	 * Only static use; no instances are created.
	 */
	private SysReportHandler() {
	}

	/**
	 * @param subject the mail subject, or null for "System report" and the root element name
	 */
	public static void handleSend(ArchiveLogMessage log, String[] to, Document report, String subject) throws Exception {
		String text = new XmlSerializer().serialize(report);
		// Example: with no subject and root element systemReport, the subject becomes "System
		// report systemReport".
		String sub = subject != null ? subject : "System report " + report.getDocumentElement().getNodeName();
		log.addInfo("SysReportHandler.handleSend to " + String.join(",", to));
		new ProxyMailSender().sendMail(text, sub, to, null, log);
	}
}
