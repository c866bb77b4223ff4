package com.melvitro.notification.session.interfaces;

import com.melvitro.notification.session.ejb.Attachment;

/**
 * Local interface of the platform's mail sender (bound as java:app/mail/sender).
 */
public interface MailSenderEJBLocal {

	/** Sends an HTML mail with attachments to all addresses. */
	void sendHtmlMail(String[] to, String subject, String html, Attachment[] attachments) throws Exception;
}
