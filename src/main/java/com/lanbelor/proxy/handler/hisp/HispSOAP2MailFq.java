/*
 * Turns an XDR SOAP request into an email that carries the documents as a zipped XDM package.
 * queueXDRMessage parses the single submission set and the document entries, and parseAttachments
 * pairs each SOAP attachment with its entry by Content-ID. It then builds XDS metadata, minimal or
 * normal, and packs it with the documents into an XDM ZIP through HispMail2XDRFwHandler.
 * createXDRMimeMessage wraps that ZIP in a MIME mail, which is serialized and handed to
 * HispMail2MailFwHandler.queueOrProcess for the one destination. The document data behind the
 * parsed items is deleted once the try block ends, whether sending worked or not.
 */
package com.lanbelor.proxy.handler.hisp;

import com.lanbelor.direct.client.DirectMessage;
import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.MinMetadataCreator;
import com.melvitro.adapter.xds.DocItem;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.forward.handler.proxy.HispMail2MailFwHandler;
import com.melvitro.forward.handler.proxy.HispMail2XDRFwHandler;
import com.melvitro.forward.handler.proxy.MailAttachment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * This fq handler implementation is for use cases where the HISP get an XDR message via the SOAP interface 
 * and needs to forward the message to the local Mail Server 
 * (receive XDR and store the documents in the local XDS repository is a different use case to handle) 
 */
public class HispSOAP2MailFq extends DirectMessage  {     
	
	/**
	 * Constructor
	 * @param log :ArchiveLogMessage
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public HispSOAP2MailFq(ArchiveLogMessage log) throws FileNotFoundException, IOException {
		super(log);
	}
	
	void queueXDRMessage(HispDirectAddressing destination, ProxyTransaction trans,CodeMap outGoingMailCfg)throws Exception
	{
		trans.log().info("HispMailFq - queueXDRMessage start");
		// The timer key includes hashCode, so two instances running at once record separate
		// timers.
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("parseSoapToRXdsLib." + hashCode());
		ResultParser parser = new ResultParser();
		List<SubmissionSetItem> subItems = parser.parseSubmissionSet(trans.getRqMessage());
		// Zero or several submission sets are both rejected, because every later step uses
		// subItems.get(0).
		if (subItems.size() != 1){
			throw new Exception("SubmissionSetItem.length != 1 - len is :" + subItems.size());
		}
		
		List<DocumentItem> docItems = parser.parseDocument(trans.getRqMessage());
		// The submission set's patient ID is stamped onto every document, whatever each attachment
		// carried.
		SourceDocumentItem[] items = parseAttachments(trans.getRqMessage(), trans.log(), docItems,subItems.get(0).getPatientID());		
		try
		{
			tm.stopTimer();
			MetadataCreator mc = null;
			String objType = docItems.get(0).getObjectType();
			// Only the first document entry's objectType is checked, and the choice applies to the
			// whole submission. An exact match on this fixed value picks MinMetadataCreator, and
			// any other value picks MetadataCreator.
			if ((objType.equals("urn:uuid:ab9b591b-83ab-4d03-8f5d-f93b1fb92e85"))){
				trans.log().info("HispMailFq - MINIMUM metadata found - init MinMetadataCreator ");
				mc = new MinMetadataCreator(items, subItems.get(0), null);
			}
			else {
				trans.log().info("HispMailFq - NORMAL metadata found - init MetadataCreator ");
				mc = new MetadataCreator(items, subItems.get(0), null);
			}   

			Document xml = mc.create();
			
			// Each stage gets its own timer, so parsing, ZIP building and sending are timed apart.
			tm = trans.log().addOrCreateTransactionTimer("createXDMZip." + hashCode());
			HispMail2XDRFwHandler fqHandler = new HispMail2XDRFwHandler();
			byte[] xdmZip = fqHandler.createXDMZip(trans.log(), destination.getFromMail(), subItems.get(0),items,xml).toByteArray();
			tm.stopTimer();		
			
			//get out the message
			tm = trans.log().addOrCreateTransactionTimer("sendMail :" + destination.getTo());		
			String txt = "This mail is processed by Acme Health HISP.\n The HISP received this document via Acme Health HISP SOAP server and converted the received XDR message to an XDM message packaged to a ZIP file\n\nTo view the XDM content - unzip the attached file and open the Index.html page\n\n www.acmehealth.example\n\n";			
			
			// The submission set name becomes the ZIP attachment's file name, so a null name falls
			// back to a fixed default.
			String name = subItems.get(0).getName();
			if (name == null){
				name = "XDM from Acme Health HISP";
			}
			
			String dsc = subItems.get(0).getDescription();
			if (dsc == null){
				dsc = "XDM package create from Acme Health HISP";
			}
			
			// The subject is derived from the description, after the fallback has been applied.
			String subject = fqHandler.getSubjectForXDM(dsc);
			MimeMessage mm = createXDRMimeMessage(destination.getFromMail(), destination.getToMail(), subject, txt, name, "application/zip", xdmZip,trans.log());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The complete MIME message, headers included, is serialized into bytes. Those bytes
			// become the payload of the MailAttachment below.
			mm.writeTo(out);
			
			HispMail2MailFwHandler handler = new HispMail2MailFwHandler();
			// The destination is wrapped in a one-element array, so this call sends to that single
			// recipient.
			handler.queueOrProcess(l, destination.getFromMail(),new HispDirectAddressing[] {destination}, new MailAttachment(null, "attach", "attach", out.toByteArray()), subject, txt,outGoingMailCfg);
			tm.stopTimer();
		}
		finally
		{
			// The loop runs in finally, so document data is removed even when metadata, ZIP or
			// mail creation throws.
			for (int i = 0 ; i < items.length; i++){
				items[i].getDocument().delete();
			}
		}
	}	

	/**
	 * Reads the attachments of the SOAP message and matches each one to its DocumentItem
	 * @param msg :SOAPMessage
	 * @param log :DtoOutputListner
	 * @param docItems :List of DocumentItem
	 * @param patID :String
	 * @return SourceDocumentItem[]
	 */
	private SourceDocumentItem[] parseAttachments(SOAPMessage msg, DtoOutputListner log, List<DocumentItem> docItems, String patID)throws Exception
	{		
		log.info("XdsRepAdapterHandler start to parseAttachments ... ");
		long stop = System.currentTimeMillis();
		
		Vector<SourceDocumentItem> attachments = new Vector<SourceDocumentItem>();
		Iterator apIter = msg.getAttachments();
		while(apIter.hasNext())
		{
			AttachmentPart ap = (AttachmentPart)apIter.next();
			// Content-IDs often come wrapped as "<id>", for example "<doc1>" becomes "doc1". The
			// stripped value is written back, so the later getContentId returns the bare form.
			String id = ap.getContentId().trim();
			System.out.println("content ID :" + id);
			if(id.startsWith("<") && id.endsWith(">"))
			{
				id = id.substring(1, id.length() - 1);
				ap.setContentId(id);
			}
	
			DocumentItem docItem = null;
			// Linear search by UUID. If two entries share a UUID, the first one wins.
			for (DocumentItem document: docItems) {
				String uuid = document.getUUID();
				if (uuid.equals(id)){ 
					docItem = document;
					break;
				}
			}
			
			// One unmatched attachment aborts the whole message. Document entries that have no
			// attachment are not detected here.
			if (docItem == null){
				throw new Exception("NO DocumentItem found for attachment :" + id);
			}
			
			String mimeType = ap.getContentType();
			id = ap.getContentId();
			DataHandler dh = ap.getDataHandler();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The attachment content is fully buffered in memory before DocItem is built.
			dh.writeTo(bout);
			bout.flush();
			bout.close();
			DocItem docitem = new DocItem(bout.toByteArray(), mimeType, id, docItem);
			docitem.getMetadata().setPatientID(patID);		
			attachments.addElement(docitem);
			log.info("HispSOAP2MailFq add Attachment >" + docitem.toString());
		}
		
		// The array keeps the order in which the SOAP message listed its attachments.
		SourceDocumentItem[] items = new SourceDocumentItem[attachments.size()];
		attachments.copyInto(items);		
		log.info("HispSOAP2MailFq.parseAttachments in >" + (System.currentTimeMillis() - stop));
		return items;
	}

	
	/**
	 * Helper method to create a mime message containing the given text and an attachment
	 * @param from :String
	 * @param to :String
	 * @param subject :String
	 * @param text :String - mail message
	 * @param fileName :String - name of the attachment
	 * @param contentType :String
	 * @param data :byte[]
	 * @param log :ArchiveLogMessage
	 * @throws Exception
	 */
	private MimeMessage createXDRMimeMessage(String from, String to, String subject, String text, String fileName,String contentType, byte[] data,ArchiveLogMessage log)throws Exception
	{	
		// Passing null and false creates the bare message, and its content is set below.
		MimeMessage message = createMimeMessage(from, to, subject,null,false);
		
		Multipart mp = new MimeMultipart();
		// The text part is optional and always comes first. The attachment part is always added
		// after it.
		if (text != null)
		{
			log.info("HispMailFwHandler createXDRMimeMessage - sendMail - found text - add message part");
			BodyPart mbp = new MimeBodyPart();
		    mbp.setText(text);
		    mp.addBodyPart(mbp);
		}
	    
		//add attachment
		log.info("HispMailFwHandler createXDRMimeMessage - sendMail - found attachment - add attachment with contentType :" + contentType);
		BodyPart mbp = new MimeBodyPart();
		DataSource source = new ByteArrayDataSource(data,contentType);
		mbp.setDataHandler(new DataHandler(source));
		mbp.setFileName(fileName);
		mp.addBodyPart(mbp);
		
		// The multipart is set as the content after both parts have been added.
		message.setContent(mp);
	    message.setFrom(new InternetAddress(from));
		log.info("HispMailFwHandler createXDRMimeMessage - sendMail From :" + from);
		log.info("HispMailFwHandler createXDRMimeMessage - sendMail To :" + to);
	    message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
	    // saveChanges updates the MIME headers so that a later writeTo serializes consistent
	    // headers.
	    message.saveChanges();		
	    return message;
	}
	
	
}
