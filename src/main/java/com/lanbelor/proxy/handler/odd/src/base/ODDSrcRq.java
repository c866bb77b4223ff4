/*
 * Sends one XDS metadata transaction per call for an ODDSubmitEntry: an on-demand document entry
 * registration, a normal document submission, or an update of a previous version. Each process
 * method builds a metadata DOM, passes it to the optional AfterMetadataCreation hook, and sets up
 * a source and a request with a response listener. It then sends the SOAP request to the entry's
 * URL with its assertions, stores the response on the entry, and checks the outcome. The listener
 * records success or failure in the instance fields errorTxt and exception. logAndCheckRsp reads
 * those fields after the request returns, so the check depends on callbacks fired during the
 * request.
 */
package com.lanbelor.proxy.handler.odd.src.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsOnDemandRequest;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.io.XdsUpdateRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ODDSrcRq
{
	/**
	 * Starts non-null, so the check in logAndCheckRsp throws unless the listener's success
	 * callback has cleared it; the error callbacks replace it with the failure text.
	 */
	private String errorTxt = "NO onSoapSuccessResponse received";
	/**
	 * Cause recorded by the error callbacks; when set, it is chained into the exception thrown by
	 * logAndCheckRsp.
	 */
	private Exception exception = null;

	/**
	 * Optional hook; when it is null, callAfterMetadataCreation only writes a finest log line.
	 */
	private AfterMetadataCreation afterMetadataCreation = null;
	public ODDSrcRq(AfterMetadataCreation afterMetadataCreation)
	{
		this.afterMetadataCreation = afterMetadataCreation;
	}
	
	/**
	 * Builds a requester without a hook, so metadata goes out exactly as the creators build it.
	 */
	public ODDSrcRq()
	{
	}
	
	/**
	 * Registers an on-demand document entry, keeping the MetadataOnDemandCreator output on the
	 * entry as metadataDocRq. The SOAP response is stored on the entry before the outcome check,
	 * so it is still there when that check throws.
	 */
	public ODDSubmitEntry processODDSubmit(ArchiveLogMessage log, ODDSubmitEntry submitEntry, XdsAuditParameter auditParams) throws Exception
	{
		TransactionTimer tmMain = log.addOrCreateTransactionTimer("ODDSrcRq.processODDSubmit ("+submitEntry.getXdsUrl()+")");
		try
		{
			log(submitEntry, "ODDEntry" , log);
			TransactionTimer tm = tmMain.addChild("ODDSrcRq.processODDSubmit.createXML");
			Document doc = new MetadataOnDemandCreator(submitEntry.getDoc(), submitEntry.getSs(),null).create();
			submitEntry.setMetadataDocRq(doc);
			tm.stopTimer();
			// The hook runs before the copy below is made, so any change it makes to doc is part
			// of what is sent; an exception from it ends the call before anything is sent.
			callAfterMetadataCreation(log, submitEntry, doc, tmMain);
			
			XdsSource src = createSrc("ODDXdsSrc", submitEntry.getSs().getSourceID(), submitEntry.getXdsUrl(), log);
			XdsOnDemandRequest rq = new XdsOnDemandRequest(src);
			rq.addSoapResponseListener( getSoapRspListener(log) );
			ByteArrayOutputStream out = null;
			// The request/response capture buffer exists only at finest level; otherwise out stays
			// null and logAndCheckRsp skips printing it.
			if (log.shouldLog(Level.FINEST))
			{
				out = new ByteArrayOutputStream();
				rq.setLogOutputStream(out);
			}
				
			// Round-trips the metadata through bytes to get a separate DOM, so nothing done to the
			// document being sent can alter the copy stored on the entry.
			tm = tmMain.addChild("ODDSrcRq.cloneMetadataXML");
			ByteArrayOutputStream outDoc = new ByteArrayOutputStream();
			new XmlSerializer().serialize(doc, outDoc);
			Document docForSubmit = new XmlReader().read(outDoc.toByteArray());
			tm.stopTimer();
			
			tm = tmMain.addChild("ODDSrcRq.processODDSubmit.registerODDEntry");
			XdsB12Endpoint soapEndpoint = new XdsB12Endpoint(submitEntry.getXdsUrl(),submitEntry.getAssertions());
			
			SOAPMessage resp = rq.registerOnDemandDocumentEntry(auditParams,docForSubmit, soapEndpoint);
			submitEntry.setRspSoap(resp);
			tm.stopTimer();
			// Throws when errorTxt is still set, that is, when no success callback cleared it or
			// an error callback filled it.
			logAndCheckRsp(out, log);
		}
		finally
		{
			tmMain.stopTimer();
		}
		return submitEntry;
	}

	
	/**
	 * Submits a normal document. The MetadataCreator output is sent as built, with no copy,
	 * together with the entry's srcItem, which only comes from setSrcItem and is logged just
	 * before sending.
	 */
	public ODDSubmitEntry processSubmit(ArchiveLogMessage log, ODDSubmitEntry submitEntry, XdsAuditParameter auditParams) throws Exception
	{
		TransactionTimer tmMain = log.addOrCreateTransactionTimer("ODDSrcRq.processSubmit ("+submitEntry.getXdsUrl()+")");
		try
		{
			log(submitEntry, "NormalDoc" , log);
			TransactionTimer tm = tmMain.addChild("ODDSrcRq.processSubmit.createXML");
			Document doc = new MetadataCreator(submitEntry.getDoc(), submitEntry.getSs(),null).create();
			submitEntry.setMetadataDocRq(doc);
			tm.stopTimer();
			callAfterMetadataCreation(log, submitEntry, doc, tmMain);
			
			XdsSource src = createSrc("ODDXdsSrc", submitEntry.getSs().getSourceID(), submitEntry.getXdsUrl(), log);
			XdsSourceRequest rq = new XdsSourceRequest(src);
			rq.addSoapResponseListener( getSoapRspListener(log) );
			ByteArrayOutputStream out = null;
			if (log.shouldLog(Level.FINEST))
			{
				out = new ByteArrayOutputStream();
				rq.setLogOutputStream(out);
			}

			tm = tmMain.addChild("ODDSrcRq.processSubmit.registerODDEntry");
			XdsB12Endpoint soapEndpoint = new XdsB12Endpoint(submitEntry.getXdsUrl(),submitEntry.getAssertions());
			log.info("ODDSrcRq.processSubmit - submitEntry.getSrcItem :"+submitEntry.getSrcItem());
			SOAPMessage resp = rq.request(auditParams, doc, submitEntry.getSrcItem(), soapEndpoint);
			submitEntry.setRspSoap(resp);
			tm.stopTimer();
			logAndCheckRsp(out, log);
		}
		finally
		{
			tmMain.stopTimer();
		}
		return submitEntry;
	}

	/**
	 * Sends an update of a previous version; getDoc() must be a DocumentItem or the cast throws
	 * ClassCastException. Unlike the two submit paths, this path does not store the created
	 * metadata on the entry.
	 */
	public ODDSubmitEntry processUpd(ArchiveLogMessage log, ODDSubmitEntry submitEntry, XdsAuditParameter auditParams) throws Exception
	{
		TransactionTimer tmMain = log.addOrCreateTransactionTimer("ODDSrcRq.processUpd ("+submitEntry.getXdsUrl()+")");
		try
		{
			log(submitEntry, "UpdDoc" , log);

			TransactionTimer tm = tmMain.addChild("ODDSrcRq.processUpd.createXML");
			MetadataUpdateCreator muc = new MetadataUpdateCreator();
			Document xmlDoc = muc.createUpdatePreviousVersion((DocumentItem)submitEntry.getDoc(), submitEntry.getSs());
			tm.stopTimer();
			callAfterMetadataCreation(log, submitEntry, xmlDoc, tmMain);
			
			XdsSource src = createSrc("DDAXdsSrc", submitEntry.getSs().getSourceID(), submitEntry.getXdsUrl(), log);
			XdsUpdateRequest rq = new XdsUpdateRequest(src);
			rq.addSoapResponseListener( getSoapRspListener(log) );
			ByteArrayOutputStream out = null;
			if (log.shouldLog(Level.FINEST))
			{
				out = new ByteArrayOutputStream();
				rq.setLogOutputStream(out);
			}

			tm = tmMain.addChild("ODDSrcRq.processUpd.updateDocumentSet");
			SOAPMessage resp = rq.updateDocumentSet(
					auditParams, 
					xmlDoc, 
					new XdsB12Endpoint(submitEntry.getXdsUrl(),submitEntry.getAssertions()));
			submitEntry.setRspSoap(resp);
			tm.stopTimer();
			logAndCheckRsp(out, log);
		}
		finally
		{
			tmMain.stopTimer();
		}
		return submitEntry;
	}

	
	/**
	 * Passes the freshly created metadata, the entry and the log to the hook; exceptions from the
	 * hook propagate to the process method, whose finally block still stops the main timer.
	 */
	private void callAfterMetadataCreation(ArchiveLogMessage log, ODDSubmitEntry submitEntry, Document doc, TransactionTimer tmMain) throws Exception
	{
		if (afterMetadataCreation != null)
		{
			tmMain.addChild("callAfterMetadataCreation");
			log.addFinest("ODDSrcRq call afterMetadataCreation interface");
			afterMetadataCreation.afterMetadataCreation(submitEntry, doc, log);
		}
		else
		{
			if (log.shouldLogFinest())
				log.addFinest("ODDSrcRq afterMetadataCreation interface == null");
		}
		
	}

	/**
	 * Logs the patient ID and URL at info level on every call; the subset and document metadata,
	 * printed through their toString, are added only when fine logging is on.
	 */
	private void log(ODDSubmitEntry submitEntry, String what , ArchiveLogMessage log)
	{
		log.addInfo("ODDSrcRq ("+what+") for patient :"+submitEntry.getDoc().getPatientID()+" XdsUrl :"+submitEntry.getXdsUrl());
		if (log.shouldLogFine())
		{
			log.addFine("ODDSrcRq SubSet :"+submitEntry.getSs());				
			log.addFine("ODDSrcRq Doc :"+submitEntry.getDoc());
		}
	}
	
	/**
	 * The captured exchange is turned into text with the platform default charset. The thrown
	 * exception chains the listener's recorded exception when there is one.
	 */
	private void logAndCheckRsp(ByteArrayOutputStream out, ArchiveLogMessage log) throws Exception
	{
		if (out != null)
			log.addFinest("ODDSrcRq,  RQ & RSP :\n"+new String(out.toByteArray())+"\n");

		if (errorTxt != null)
		{
			if (exception != null)
				throw new Exception("ODDSrcRq ERROR during submitRequest :"+errorTxt, exception);
			else
				throw new Exception("ODDSrcRq ERROR during submitRequest :"+errorTxt);
		}
	}
	
	/**
	 * Only URLs starting with lowercase "https" get the source ID, plus the keystore, truststore
	 * and their passwords from the proxy device's SSL configuration; for any other URL the source
	 * carries just its name.
	 */
	private XdsSource createSrc(String name, String srcID, String url,  ArchiveLogMessage log)
	{
		XdsSource src = new XdsSource(name);
		if (url.startsWith("https"))
		{
			log.addFine("ODDSrcRq createSrc, https URL found -> setKeyStore & TrustStore and passwords from proxxDevice ");
			src.setXdsSourceId(srcID);
			src.setXdsPrivateKeystore(ProxyDevice.instanceNullAble().getDeviceSslCfg().getKeystore());
			src.setXdsPrivateKeystorePassword(ProxyDevice.instanceNullAble().getDeviceSslCfg().getKeystore_pass());
			src.setXdsTrustedKeystore(ProxyDevice.instanceNullAble().getDeviceSslCfg().getTruststore());		
			src.setXdsTrustedKeystorePassword(ProxyDevice.instanceNullAble().getDeviceSslCfg().getTruststore_pass());
		}
		return src;
	}
	
	/**
	 * The returned listener writes errorTxt and exception of this instance, so those fields are
	 * shared by every request made through the same ODDSrcRq.
	 */
	private SoapResponseListener getSoapRspListener(ArchiveLogMessage log)
	{
		final ArchiveLogMessage myLog = log;
		return new SoapResponseListener()
		{
			// Clearing errorTxt here is the only way logAndCheckRsp lets a call pass.
			public void onSoapSuccessResponse(String response)
			{
				errorTxt = null;
				myLog.info("ODDSrcRq onSoapSuccessResponse");
			}
			// Keeps the response text in errorTxt and the cause in exception, which logAndCheckRsp
			// then turns into a thrown exception.
			public void onSoapErrorResponse(Exception e, String response)
			{
				myLog.error("ODDSrcRq onSoapErrorResponse '"+response+"'");
				errorTxt = "ODDSrcRq.onSoapErrorResponse :"+response;
				exception = e;
			}
			// Handled like an error response, but the text comes from the exception message;
			// submissionSet and items are not used.
			public void onSoapConnectionError(Exception e, Document submissionSet, SourceDocumentItem[] items )
			{
				myLog.error("ODDSrcRq onSoapConnectionError :"+e.getMessage());
				errorTxt = "ODDSrcRq.onSoapConnectionError :"+e.getMessage();
				exception = e;
			}
		};
	}


}
