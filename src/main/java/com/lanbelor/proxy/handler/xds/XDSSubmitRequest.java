package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends XDS submissions and turns the listener callbacks into an exception. The outcome lives in
 * the instance fields, which the listener writes and checkResponse reads.
 */
public class XDSSubmitRequest
{
    /**
     * Starts non-null, so a request that never gets a success callback is reported as a failure by
     * checkResponse.
     */
    private String 		strErrorMsg = "NO onSoapSuccessResponse received";
    private Exception 	objException = null;
    
    public XDSSubmitRequest()
    {}

    /**
     * Creates and sends an xds submission set request and document(s) to the xds source endpoint.
     * 
     * @param log 				Log
     * @param objEndpoint 		Endpoint of the xds source.
     * @param objSubSetItem 	SubmissionSet
     * @param objFolderItemArray 	Folders
     * @param objSrcDocumentArray Documents
     * @return 					Soap response
     * @throws Exception Errors during creation or sending
     */
    public SOAPMessage sendRequest(final ArchiveLogMessage log, final SoapSecurityEndpoint objEndpoint, final SubmissionSetItem objSubSetItem,
            final List<FolderItem> objFolderItemArray, final SourceDocument[] objSrcDocumentArray)
            throws Exception
    {
        // Runs before the null checks, so the folder list is processed even when the call then
        // fails.
        final FolderItem objFolderItem = XdsUtil.prepareFolderItem(log, objFolderItemArray);
        if (objSubSetItem == null) {
            throw new Exception("SubmissionSet is null.");
        }
        if (objSrcDocumentArray == null) {
            throw new Exception("SourceDocuments are null.");
        }
        
		// The audit takes the patient ID from the submission set, not from the documents.
		XdsAuditParameter  objXdsAuditParams = new XdsAuditParameter("EldaZo", null, null, objSubSetItem.getPatientID());

		if (log.shouldLogFine()) {
			log.addFine("sendRequest: Endpoint=" + objEndpoint);
		}

		Document xmlMetadata = null;

		// create xds metadata
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createXdsMetadata");

		MetadataCreator objMetadataCreator = new MetadataCreator(objSrcDocumentArray, objSubSetItem, objFolderItem);
		xmlMetadata = objMetadataCreator.create();

		objTransTimer.stopTimer();

		if (xmlMetadata == null) {
			throw new Exception("Creating xds metadata wasn't successful.");
		}

		// set up source request
		XdsSourceRequest objXdsSourceRequest = new XdsSourceRequest();
		objXdsSourceRequest.addSoapResponseListener(getSoapRspListener(log));
		ByteArrayOutputStream objOutStream = null;
		// The wire log is buffered only at FINEST. checkResponse writes it out before evaluating
		// the result, so it is logged even on failure.
		if (log.shouldLog(Level.FINEST)) {
			objOutStream = new ByteArrayOutputStream();
			objXdsSourceRequest.setLogOutputStream(objOutStream);
		}

		// perform xds source request
		objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createSrcRequest");

		SOAPMessage objSoapMsg = objXdsSourceRequest.request(objXdsAuditParams, xmlMetadata, objSrcDocumentArray, objEndpoint);

		objTransTimer.stopTimer();

		// Must come after request(), because the listener fills strErrorMsg and objException
		// during that call.
		this.checkResponse(objOutStream, log);

		return objSoapMsg;

    }

    /**
     * Creates source documents/metadata and sends them to the xds source endpoint.
     *
     * @param log              Log
     * @param objEndpoint          Endpoint of the xds source.
     * @param objSubSetMetadata     xds sub set metadata
     * @param objFolderItem          xds folder metadata
     * @param objDocumentMetadata      xds document metadata
     * @param xmlAttachment         xml attachment for this document. (dokument itself)
     * @return                      Soap response of this request
     * @throws Exception Errors during creation or sending
     */
    public SOAPMessage sendRequest(final ArchiveLogMessage log, final SoapSecurityEndpoint objEndpoint, final SubmissionSetMetadata objSubSetMetadata,
            final FolderItem objFolderItem, final DocumentMetadata objDocumentMetadata, final Document xmlAttachment)
            throws Exception {
        SourceDocument objSrcDocument = null;

		// A missing attachment is only logged. XdsUtil.createSourceDocument receives the null and
		// decides what to do with it.
		if (xmlAttachment == null && log.shouldLogFine()) {
			log.fine("XdsSubmitRq.sendRequest: No attachment given.");
		}

		// create source document
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createSrcDocument");

		// Wraps the metadata and attachment as a source document, then reuses the SourceDocument
		// overload for validation and sending.
		objSrcDocument = XdsUtil.createSourceDocument(log, objDocumentMetadata, xmlAttachment);

		objTransTimer.stopTimer();

		return sendRequest(log, objEndpoint, objSubSetMetadata, objFolderItem, objDocumentMetadata, objSrcDocument);
    }
    
    /**
     * Creates source documents/metadata and sends them to the xds source endpoint.
     *
     * @param log              Log
     * @param objEndpoint          Endpoint of the xds source.
     * @param objSubSetMetadata     xds sub set metadata
     * @param objFolderItem          xds folder metadata
     * @param objDocumentMetadata      xds document metadata
     * @param elemAttachment         xml attachment for this document. (dokument itself)
     * @return                      Soap response of this request
     * @throws Exception Errors during creation or sending
     */
    public SOAPMessage sendRequest(final ArchiveLogMessage log, final SoapSecurityEndpoint objEndpoint, final SubmissionSetMetadata objSubSetMetadata,
            final FolderItem objFolderItem, final DocumentMetadata objDocumentMetadata, final Element elemAttachment)
            throws Exception
    {
        SourceDocument objSrcDocument = null;

		if (elemAttachment == null && log.shouldLogFine()) {
			log.fine("XdsSubmitRq.sendRequest: No attachment given.");
		}

		// create source document
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createSrcDocument");

		// Same as the Document overload, except that the attachment is a single element.
		objSrcDocument = XdsUtil.createSourceDocument(log, objDocumentMetadata, elemAttachment);

		objTransTimer.stopTimer();

		return sendRequest(log, objEndpoint, objSubSetMetadata, objFolderItem, objDocumentMetadata, objSrcDocument);
    }
    
    /**
     * Sends a xds source request with the given xds source document.
     *
     * @param log              Log
     * @param objEndpoint           Endpoint
     * @param objSubSetMetadata      xds sub set metadata
     * @param objFolderItem           xds folder metadata
     * @param objDocumentMetadata       xds document metadata
     * @param objSrcDocument      xds source document(s)
     * @return Soap response
     * @throws Exception Errors during creation or sending
     */
    public SOAPMessage sendRequest(ArchiveLogMessage log, SoapSecurityEndpoint objEndpoint, SubmissionSetMetadata objSubSetMetadata,
            FolderItem objFolderItem, DocumentMetadata objDocumentMetadata, SourceDocument objSrcDocument)
            throws Exception {

		// Both metadata objects are required. The source document may be null and selects the
		// metadata-only path below.
		if (objSubSetMetadata == null) {
			throw new Exception("SubmissionSet is null.");
		}

		if (objDocumentMetadata == null) {
			throw new Exception("DocumentMetadata is null.");
		}

		XdsAuditParameter  objXdsAuditParams = new XdsAuditParameter("EldaZo", null, null, objSubSetMetadata.getPatientID());

		if (log.shouldLogFine()) {
			log.addFine("XdsSubmitRq.sendRequest: Endpoint=" + objEndpoint);
		}

		Document xmlMetadata = null;

		// create xds metadata
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createXdsMetadata");

		// Without a source document, metadata is built from the document metadata alone and
		// request() is called with a null document.
		if (objSrcDocument != null) {
			xmlMetadata = new MetadataCreator(objSrcDocument, objSubSetMetadata, objFolderItem).create();
		} else {
			xmlMetadata = new MetadataCreator(objDocumentMetadata, objSubSetMetadata, objFolderItem).create();
		}

		objTransTimer.stopTimer();

		if (xmlMetadata == null) {
			throw new Exception("Creating xds metadata wasn't successful.");
		}

		// Setup xds source request
		XdsSourceRequest objXdsSourceRequest = new XdsSourceRequest();
		objXdsSourceRequest.addSoapResponseListener(getSoapRspListener(log));
		ByteArrayOutputStream objOutStream = null;
		if (log.shouldLog(Level.FINEST)) {
			objOutStream = new ByteArrayOutputStream();
			objXdsSourceRequest.setLogOutputStream(objOutStream);
		}

		// perform xds source request
		objTransTimer = log.addOrCreateTransactionTimer("XdsSubmitRq.createSrcRequest");

		SOAPMessage objSoapMsg = objXdsSourceRequest.request(objXdsAuditParams, xmlMetadata, objSrcDocument, objEndpoint);

		objTransTimer.stopTimer();

		this.checkResponse(objOutStream, log);

		return objSoapMsg;

    }
    
    /**
     * Evaluate the result of the xds source request.
     * An exception will be thrown if an error was received.
     *
     * @param objOutStream  Xds source request logging
     * @param log      	   Log
     * @throws Exception Errors during creation or sending
     */
    private void checkResponse(final ByteArrayOutputStream objOutStream, final ArchiveLogMessage log) throws Exception {
        if (objOutStream != null) {
            log.addFinest("===== XdsSubmitRq: =====\n" + new String(objOutStream.toByteArray()) + "\n");
        }
    
        // Any non-null message is a failure. The cause is chained when a callback supplied one.
        if (strErrorMsg != null) {
            if (objException != null) {
                throw new Exception("ERROR during XdsSubmitRq: " + strErrorMsg, objException);
            }
            else {
                throw new Exception("ERROR during XdsSubmitRq: " + strErrorMsg);
            }
        }
    
    }
    
    /**
     * Get a SoapResponseListener.
     *
     * @param log           Log
     * @return SoapResponseListener
     */
    private SoapResponseListener getSoapRspListener(final ArchiveLogMessage log) {
      final ArchiveLogMessage rspLog = log;
    
      return new SoapResponseListener() {
    
        public void onSoapSuccessResponse(String response) {
          rspLog.info("===== XdsSubmitRq onSoapSuccessResponse =====");
          // Clears only the message. An exception stored by an earlier callback stays but is
          // ignored while strErrorMsg is null, and whichever callback runs last decides the
          // outcome.
          strErrorMsg = null;
        }
    
        public void onSoapErrorResponse(Exception e, String response) {
          rspLog.error("===== XdsSubmitRq onSoapErrorResponse =====\nResponse='" + response + "'");
          // The raw response text is kept so that the exception thrown later carries it.
          strErrorMsg = "===== XdsSubmitRq onSoapErrorResponse =====\nResponse='" + response + "'";
          objException = e;
        }
    
        public void onSoapConnectionError(Exception e, Document submissionSet, SourceDocumentItem[] items) {
          rspLog.error("XdsSubmitRq onSoapConnectionError :"+e.getMessage());
          strErrorMsg = "XdsSubmitRq onSoapConnectionError :"+e.getMessage();
          objException = e;
        }
    
      };
    
    }


}
