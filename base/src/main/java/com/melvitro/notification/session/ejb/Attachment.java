/*
 * Serializable bean that pairs a file with an optional MIME type and is handed in arrays to
 * MailSenderEJBLocal.sendHtmlMail. Both fields start as null and are set through the setters.
 */
package com.melvitro.notification.session.ejb;

import java.io.File;
import java.io.Serializable;

/**
 * A file attached to a mail sent through {@link com.melvitro.notification.session.interfaces.MailSenderEJBLocal}.
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;
	private String contentType;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/** MIME type; null means it is guessed from the file name */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
