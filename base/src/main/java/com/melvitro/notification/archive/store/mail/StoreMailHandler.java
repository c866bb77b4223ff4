/*
 * Implements StoreInfoListener to mail a summary when the handler calls doNotification;
 * startNotification and beforeNotification do nothing. The constructor registers the object with
 * the handler, so creating it is enough to get mails. text builds a plain summary from the
 * handler's studies and series, and html escapes that same text into a pre block. ProxyMailSender
 * sends each form to its own address list.
 */
package com.melvitro.notification.archive.store.mail;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.ProxyMailSender;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;

import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;

import org.dcm4che.dict.Tags;

/**
 * Mails what a store (or forward) transfer moved, once its {@link StoreInfoHandler} notifies: an
 * HTML mail to the HTML addresses and a text mail to the text addresses, one line per study and
 * series, with a link to the portal when one is set. Mail settings come from the code map
 * SndMailCfg (see {@link ProxyMailSender}).
 */
public class StoreMailHandler implements StoreInfoListener {

	private final String portalLink;
	private final String subject;
	private final String calling;
	private final String called;
	private final String[] htmlMails;
	private final String[] txtMails;
	private final boolean isForward;
	private final int iconSize;

	/** Registers itself as listener of the handler. */
	public StoreMailHandler(String portalLink, String subject, String calling, String called, String[] htmlMails,
			String[] txtMails, boolean isForward, int iconSize, StoreInfoHandler handler) {
		this.portalLink = portalLink;
		this.subject = subject;
		this.calling = calling;
		this.called = called;
		this.htmlMails = htmlMails;
		this.txtMails = txtMails;
		this.isForward = isForward;
		this.iconSize = iconSize;
		// All fields are assigned before this call, so the handler receives a fully set listener.
		handler.addStoreInfoListener(this);
	}

	public void startNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void beforeNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void doNotification(StoreInfoHandler h, ArchiveLogMessage log) {
		// With no subject, "Forward" or "Store" is chosen by isForward and the handler's info is
		// appended; e.g. subject null, isForward false and info X give "Store X".
		String sub = (subject == null ? (isForward ? "Forward" : "Store") : subject) + " " + h.getInfo();
		try {
			// Each form is sent only when its list has addresses; both share one try, so an
			// exception from the text mail also skips the HTML mail.
			if (txtMails != null && txtMails.length > 0)
				new ProxyMailSender().sendMail(text(h), sub, txtMails, null, log);
			if (htmlMails != null && htmlMails.length > 0) {
				MimeBodyPart html = new MimeBodyPart();
				html.setContent(html(h), "text/html; charset=UTF-8");
				new ProxyMailSender().sendMail(null, sub, htmlMails, new BodyPart[] { html }, log);
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, so a mail failure does not reach the handler.
			log.addError("StoreMailHandler: sending the mail failed", e);
		}
	}

	String text(StoreInfoHandler h) {
		StringBuilder sb = new StringBuilder();
		sb.append(isForward ? "Forwarded " : "Received ").append("from ").append(calling).append(" to ").append(called)
				.append("\nPatient: ").append(h.getInfo()).append("\nInstances: ").append(h.calculateInstCount()).append('\n');
		// Studies and series come in Hashtable order, which is not the order of arrival.
		for (Iterator<StoreStudyInfo> it = h.getMapStyInfo().values().iterator(); it.hasNext();) {
			StoreStudyInfo sty = it.next();
			sb.append("Study ").append(h.getDate(Tags.StudyDate, sty.getDs())).append(' ')
					.append(h.getString(Tags.StudyDescription, sty.getDs())).append('\n');
			// The count uses the series' list copy, so an instance stored twice counts once.
			for (StoreSeriesInfo ser : sty.getMapSerInfo().values())
				sb.append("  Series ").append(h.getString(Tags.Modality, ser.getDs())).append(' ')
						.append(h.getString(Tags.SeriesDescription, ser.getDs())).append(": ")
						.append(ser.getListInst().size()).append(" instances\n");
		}
		if (portalLink != null && portalLink.length() > 0)
			sb.append(portalLink).append('\n');
		return sb.toString();
	}

	String html(StoreInfoHandler h) {
		// The ampersand is replaced first, so the entities added for < and > are not escaped a
		// second time.
		String t = text(h).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Font size in points is iconSize/8 but at least 8; e.g. iconSize 128 gives 16pt and 40
		// gives 8pt.
		return "<html><body><pre style=\"font-size:" + Math.max(8, iconSize / 8) + "pt\">" + t + "</pre></body></html>";
	}
}
