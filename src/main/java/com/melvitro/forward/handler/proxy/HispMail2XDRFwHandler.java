/*
 * Forwards a received mail either as an XDR SOAP submission or, when the target address starts
 * with "XDRMail:", as a mail carrying an XDM zip built from the same content. queueOrProcess
 * stores the raw mail bytes and config values as props on a ForwardDto and hands it to addEntry,
 * and processEntry later reads those props back. processEntry builds submission set metadata,
 * turns the mail into source documents (recursive MIME parsing, or one text/plain document), and
 * creates the metadata DOM with MinMetadataCreator. It then calls sendXDR, or builds the zip and
 * delegates to the parent handler's processEntry.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.exchange.out.xdm.XdmExport;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MinMetadataCreator;
import com.melvitro.archive.util.ArchiveUtil;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.send.FQSoapSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * send mail to XDR
 * 
 *
 */
public class HispMail2XDRFwHandler extends HispMail2MailFwHandler {
    
    /**
     * Returned by getName as this handler's name.
     */
    public final static String name = "MailToXdr";

    /**
     * createSubSet later reads the "toMail" and "XDRXdsSrcID" props set here, so every entry must
     * pass through this method first. Defaults are "defaultGr" for the thread group,
     * "urn:NoSrcIDConfigured" for the source ID and false for useQueue, which is passed straight
     * to addEntry.
     */
    public void queueOrProcess(DtoOutputListner log, String from, HispDirectAddressing to, String subject, byte[] receivedMailbuffer, CodeMap outGoingMailCfg)
            throws Exception {
        
        // Only the single recipient is wrapped in the array, which is why processEntry reads just
        // tos[0].
        ForwardDto dto = fillQueueEntry(outGoingMailCfg, subject, new HispDirectAddressing[]{to}, from, null);
        dto.setProp("toMail", to.getToMail());
        dto.setForwardGroup(outGoingMailCfg.getCIValue("threadGroup", "defaultGr"));
        dto.setProp("XDRXdsSrcID", outGoingMailCfg.getCIValue("XDRXdsSrcID", "urn:NoSrcIDConfigured"));
        dto.setCalling(from);
        dto.setDataFile(receivedMailbuffer);

        addEntry(new BaseFwEntry<ForwardDto>(dto, log), outGoingMailCfg.getCIValueBool("useQueue", false));
    }

    /**
     * Returns null on both routes, so a failed XDR send shows up only as a thrown exception.
     */
    @Override
    public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeline) throws Exception {

        HispDirectAddressing[] tos = (HispDirectAddressing[]) dto.getProp("TO");
        boolean useXdrMail = false;
        HispDirectAddressing to = tos[0];
        if (to.getTo().startsWith("XDRMail:")) {
            to.setTo(to.getTo().replaceAll("XDRMail:", ""));
            useXdrMail=true;
        }

        log.info("XDRFwHandler - start processEntry to :" + to);
        SourceDocument[] docs =null;
        String from = dto.getPropStr("FROM");
        SubmissionSetMetadata subSet = createSubSet(dto, from);
        log.info("AddXdsSubSet :" + subSet);
        
        // A non-null result gives the multipart content type in element 0 and the subject in
        // element 1, as used in the branch below.
        String[] multipartContentTypeAndSubject = isMultipart(dto);

        if (multipartContentTypeAndSubject!=null) {
            log.info("HispXDRFwHandler - receivedMail is multipart - parse to MimeMutlipart - multipartContentType is :"+multipartContentTypeAndSubject[0]);
            // The subject from the parsed result replaces the prop because the submission set
            // description is read from it further down.
            dto.setProp("subject", multipartContentTypeAndSubject[1]);
            
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(dto.getDataFile(), multipartContentTypeAndSubject[0]));
            ArrayList<SourceDocument> docList = new ArrayList<SourceDocument>();
            parseMimeToDocs(mp, docList, dto, log);
            docs = docList.toArray(new SourceDocument[docList.size()]);
            
        } else {
            String subject = dto.getPropStr("subject");
            log.info("HispXDRFwHandler - receivedMail is NO multipart add as text - subject :"+subject);
            DocumentMetadata doc = createDoc(dto, "text/plain", new IHEClassification("56444-3","HealthcareCommunication","2.16.840.1.113883.6.1"));
            SourceDocument srcDoc = new SourceDocument(dto.getDataFile(), doc);
            log.info("DocumentMetadata :" + doc);
            // The non-multipart mail body becomes one document whose file name is the unique ID
            // plus ".txt".
            srcDoc.setDocument(new File(doc.getUniqueID() + ".txt"));
            docs = new SourceDocument[]{srcDoc};
        }

        // The subject, including the one set in the multipart branch, becomes the submission set
        // description.
        subSet.setDescription(dto.getPropStr("subject"));
        subSet.setName("processed by Example Vendor HISP");

        // The submission metadata DOM is built once and used by both delivery routes.
        MinMetadataCreator mc = new MinMetadataCreator(docs, subSet, null);
        Document doc = mc.create();
        // The dto is rewritten as a mail carrying the XDM zip as a single attachment: file name,
        // content type, body text, and data bytes replaced with the zip.
        if (useXdrMail) {
            log.info("HispXDRFwHandler.sendXDM MAIL request");
            dto.setProp("fileName","XDMConvertedFromMail.zip");
            dto.setProp("fileDsc","XDMConvertedFromMail.zip");
            dto.setProp("contentType","application/zip");
            
            dto.setProp("text","This mail is processed by Example Vendor HISP.\n The HISP received this mail via the Example Vendor HISP SMTP server and converted the received mail to an XDM message packaged to a ZIP file\n\n" + 
            		"To view the XDM content - unzip the attached file and open the Index.html page\n\n www.vendor.example\n\n"); 
            dto.setDataFile(createXDMZip(log, from, subSet, docs, doc).toByteArray());
            super.processEntry(log, dto, timeline);
        } else {
            log.info("HispXDRFwHandler.sendXDR SOAP request");
            sendXDR(log, from, to, subSet, docs, doc);
        }

        return null;
    }
 
    /**
    parse the MIME parts into source documents, descending into nested multiparts
    */
    private void parseMimeToDocs(MimeMultipart mp, ArrayList<SourceDocument> docList, ForwardDto dto, DtoOutputListner log) throws Exception {
        // Parts are visited in order, and nested multiparts are handled by recursion into the same
        // docList, so documents are collected depth first.
        int cnt = mp.getCount();
        for (int i = 0; i < cnt; i++) {
            MimeBodyPart bodyPart = (MimeBodyPart) mp.getBodyPart(i);
            String contentType=bodyPart.getContentType().trim();
            // Parameters are dropped, so "text/plain; charset=UTF-8" becomes "text/plain". Because
            // the test is > 0, a type that begins with ';' is left as it is.
            if (contentType.indexOf(";")>0) contentType = contentType.substring(0,contentType.indexOf(";"));
            System.out.println("\n\n new bodyPart with:\n contentType :"+contentType);
            System.out.println("Description :"+bodyPart.getDescription());
            System.out.println("FileName :"+bodyPart.getFileName());
            System.out.println("ContentID :"+bodyPart.getContentID());
           
            log.info("handle part with contentType '" +contentType+"'");
            
            // The nested multipart is read fully into memory and parsed again with the stripped
            // content type.
            if (contentType.indexOf("multipart")!=-1) {
                // get input stream 
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileSystemUtil.copyInOut(bodyPart.getInputStream(), out);
                MimeMultipart mpInner = new MimeMultipart(new ByteArrayDataSource(out.toByteArray(),contentType));

                parseMimeToDocs(mpInner, docList, dto, log);
            
            } else {
                
                // Only the first document actually added to docList, across all recursion levels,
                // gets the class code. A part skipped as empty does not count, since the list size
                // stays 0.
                DocumentMetadata doc=null;
                // first document gets the class code
                if (docList.size()==0) doc = createDoc(dto, contentType, new IHEClassification("56444-3","HealthcareCommunication","2.16.840.1.113883.6.1"));
                else doc = createDoc(dto, contentType, null);
                
                doc.setName(bodyPart.getFileName());
                doc.setDescription(bodyPart.getDescription());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileSystemUtil.copyInOut(bodyPart.getInputStream(), out);
                // A part counts as empty only if it is under 10 bytes and all whitespace. A 2-byte
                // "\r\n" is skipped, while 12 spaces are kept.
                if (out.toByteArray().length<10 && new String(out.toByteArray()).trim().length()==0) {
                    // empty document - do not add
                    log.info("do NOT add this part it is empty");
                    
                } else {
                    log.info("DocumentMetadata :" + doc);
                    SourceDocument srcDoc = new SourceDocument(out.toByteArray(), doc);
                    // The file name is the document's unique ID plus the extension that
                    // fileExtForContentType returns for the stripped content type.
                    srcDoc.setDocument(new File(doc.getUniqueID()+fileExtForContentType(contentType)));
    
                    log.info("\nAddXdsDoc :" + doc);
                    docList.add(srcDoc);
                }
            }
        }
    }
   
    /**
     * Appends " - XDM/1.0/DDM" unless the marker is already there, so repeated calls add it only
     * once. "Lab results" becomes "Lab results - XDM/1.0/DDM".
     */
    public String getSubjectForXDM(String orgSubject) {
        if (orgSubject.indexOf("XDM/1.0/DDM")==-1) orgSubject = orgSubject + " - XDM/1.0/DDM";
        return orgSubject;
    }

    /**
     * Each SourceDocument is repointed to doc<i> in a per-submission folder under the configured
     * temp directory and its stream is written there. Items of other types pass through unchanged.
     */
    public ByteArrayOutputStream createXDMZip(DtoOutputListner log, String from, SubmissionSetMetadata subSet, SourceDocumentItem[] docs, Document doc) throws Exception {
        File f = ProxyCodeMapper.instance().getPropFile("MailToXDMMailTmp", "MailToXDMMailTmp");
        
        File srcDocsDir = new File(f,subSet.getUniqueID()+"_srcDocs");
        srcDocsDir.mkdirs();
        log.info("docs.length :" + docs.length);
        for (int i=0;i<docs.length;i++) {
            File ff =new File(srcDocsDir, "doc"+i);
            log.info("set src file :" + ff.getAbsolutePath());
            if (docs[i] instanceof SourceDocument) {
                ((SourceDocument)docs[i]).setDocument(ff);
                FileSystemUtil.streamToFile(ff, docs[i].getDocumentStream());
            }
        }
        XdmSubset subset = new XdmSubset(subSet.getPatientID(), doc, docs);

        XdmExport exporter = new XdmExport();

        XdsAuditParameter audit_parameter = new XdsAuditParameter("ExampleVendor-HISP", null, null, subSet.getPatientID());
        // Despite the ".zip" suffix this is a directory that the exporter fills. Its contents are
        // then zipped into memory and returned.
        File xdmDir = new File(f,subSet.getUniqueID()+".zip");
        xdmDir.mkdirs();
        try {
            exporter.exportSubmission(audit_parameter, xdmDir.getAbsolutePath(), new XdmSubset[]{subset}, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ArchiveUtil.zipDir(xdmDir, out);
            return out;
        } finally {
            FileSystemUtil.deleteDir(xdmDir);
            FileSystemUtil.deleteDir(srcDocsDir);
        }
    }

    /**
     * Sends the metadata and documents as one SOAP request to the address in to.getTo(). It
     * returns normally only if no error callback fired and a response came back, and otherwise
     * throws.
     */
    private void sendXDR(DtoOutputListner log, String from, HispDirectAddressing to, SubmissionSetMetadata subSet, SourceDocument[] docs, Document doc)
            throws Exception {
        XdsSource src = createSrc("HISPXdsSrc", subSet.getSourceID(), to, log);
        XdsSourceRequest rq = new XdsSourceRequest(src);
        // The final array lets the anonymous listener report back: slot 0 holds an error message
        // and slot 1 the exception. Slot 0 staying null means success.
        final Object[] rsp= new Object[2];
        rq.addSoapResponseListener(new SoapResponseListener() {
            public void onSoapSuccessResponse(String response) {
                rsp[0]=null;
                log.info("HispMailToXDRFwHandler onSoapSuccessResponse");
            }
            public void onSoapErrorResponse(Exception e, String response) {
                log.error("HispMailToXDRFwHandler onSoapErrorResponse");
                rsp[0]="HispMailToXDRFwHandler.onSoapErrorResponse :"+response; rsp[1]=e;
            }
            public void onSoapConnectionError(Exception e, Document submissionSet, SourceDocumentItem[] items) {
                log.error("HispMailToXDRFwHandler onSoapConnectionError :"+e.getMessage());
                rsp[0]="HispMailToXDRFwHandler.onSoapConnectionError :"+e.getMessage();rsp[1]=e;
            }
        });
        
        ByteArrayOutputStream out = null;
        // The request is captured only when FINEST logging is on, so normal runs skip buffering
        // the outgoing message.
        if (log.shouldLog(Level.FINEST)) {
            out = new ByteArrayOutputStream();
            rq.setLogOutputStream(out);
        }

        XdsAuditParameter auditParams = new XdsAuditParameter("HispMailToXDRFwHandler", from, from,"?");
        SOAPMessage resp = rq.request(auditParams, doc, docs, new XdsB12Endpoint(to.getTo() ,null));
        if (log.shouldLog(Level.FINEST)) {
            log.finest("REQUEST :\n"+new String(out.toByteArray()));
            log.finest("RESPONSE :\n"+ArchiveUtil.soapToString(resp));
        }
        
        // If the response is null but no callback set an error, the thrown message is the text
        // "null".
        if (rsp[0]==null && resp!=null) return;
        else throw new Exception(rsp[0]+ "");
    }

    /**
     * Each call gives the document a new urn:uuid. The same string is used for both MimeType
     * arguments, and classCode may be null.
     */
    private DocumentMetadata createDoc(ForwardDto dto, String mimeType, IHEClassification classCode) throws Exception {
        DocumentMetadata doc = new DocumentMetadata();
        doc.setUUID("urn:uuid:" + UUIDFactory.getInstance().newUUID().toString());
        doc.setMimeType(new MimeType(mimeType, mimeType));
        doc.setClassCode(classCode);
        return doc;
    }

    /**
     * Author and intended recipient are written as telecom values of the form "^^Internet^" plus
     * the address: the sender from the FROM prop and the recipient from the toMail prop. The
     * submission time is the current time.
     */
    private SubmissionSetMetadata createSubSet(ForwardDto dto, String from) throws Exception {

        String srcID = dto.getPropStr("XDRXdsSrcID");

        SubmissionSetMetadata subSet = new SubmissionSetMetadata();
        subSet.setUUID("urn:uuid:" + UUIDFactory.getInstance().newUUID().toString());

        List<String> authorTelecommunication = new ArrayList<String>();
        authorTelecommunication.add("^^Internet^" + from);
        List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
        author.add(new AuthorMetadata(null,null, authorTelecommunication));
        subSet.setAuthor(author);
        List<IntendedRecipient> intendedRecipient = new ArrayList<IntendedRecipient>();
        intendedRecipient.add(new IntendedRecipient(null,null, "^^Internet^" + dto.getProp("toMail")));
        subSet.setIntendedRecipients(intendedRecipient);
        subSet.setSubmissionTime(Calendar.getInstance());
        subSet.setSourceID(srcID);
        return subSet;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * The source ID and keystores are set only for https targets. For other URLs the source is
     * returned with just its name. setupSSL runs before the static keystore and truststore getters
     * are read.
     */
    private XdsSource createSrc(String name, String srcID, HispDirectAddressing url, DtoOutputListner log) throws Exception {
        XdsSource src = new XdsSource(name);
        if (url.getTo().startsWith("https")) {
            log.fine("ODDSrcRq HispMailToXDRFwHandler, https URL found -> setKeyStore & TrustStore and passwords from proxxDevice ");
            src.setXdsSourceId(srcID);
            new FQSoapSender().setupSSL(url.getTo());
            src.setXdsPrivateKeystore(FQSoapSender.getKeystore());
            src.setXdsPrivateKeystorePassword(FQSoapSender.getKeystore_pass());
            src.setXdsTrustedKeystore(FQSoapSender.getTruststore());
            src.setXdsTrustedKeystorePassword(FQSoapSender.getTruststore_pass());
        }
        return src;
    }
  


}
