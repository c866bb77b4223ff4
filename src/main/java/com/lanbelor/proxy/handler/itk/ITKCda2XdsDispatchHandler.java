/*
 * Accepts ITK SOAP requests whose action names SendCDADocument-v2, turns the DistributionEnvelope
 * in the body into CDA payload objects, validates the envelope against code maps, and forwards
 * each payload's clinical document as an XDS submission. filterContentHandlerInternal decides
 * whether the handler applies, and handleDispatch then extracts, validates and submits in that
 * order. A missing envelope, payloads element or payload child fails with an ITK missingElement
 * fault before anything is sent. The success response is set only after every payload has been
 * submitted.
 */
package com.lanbelor.proxy.handler.itk;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.itk.data.ITKCdaPayload;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.handler.xds.XDSSubmitRequest;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.pix.PixDto;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKCda2XdsDispatchHandler extends ProxyDispatchBaseInjectionHandler {
	
	public ITKCda2XdsDispatchHandler() throws Exception, ClassNotFoundException {
		
	}
	
	/**
	 * init internal
	 */	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		//base routine
		super.init(handlerCfgMap, index, log);
	}
	
	@Override
	protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction trans, ProxyService service) throws Exception {
		trans.log().addInfo(
				"ITKCda2XdsDispatchHandler: filterContentHandlerInternal start for Action=" + trans.getAction().getRqAction() + 
					", " + trans.getReadableAction());
		
		// The match is a case-insensitive substring test, so an action such as
		// "urn:nhs-itk:services:201005:SendCDADocument-v2" is accepted, and so is any longer
		// action that contains the same text.
		if(trans.getAction().getRqAction().toLowerCase().indexOf("sendcdadocument-v2")==-1) {
			trans.log().addInfo(
					"ITKCda2XdsDispatchHandler: filterContentHandlerInternal Action is not 'SendCDADocument-v2' - unable to handle with ITKCda2XdsDispatchHandler - skip this handler ");
			// Returning false declines the transaction, with the reason already written to the
			// log.
			return false;
		}
		return true;
	}	

	/**
	 * handleDispatch subclass call external
	 */
	@Override
	protected void handleDispatch(ProxyTransaction objTrans, ProxyService service) throws Exception {
		String strAction=objTrans.getAction().getRqAction();
		final ArchiveLogMessage log = objTrans.log();
		
		log.addInfo("ITKCda2XdsDispatchHandler: handleRq start for Action=" + strAction + ", " + objTrans.getReadableAction());
		
		// Extracting Distribution Envelope
		Element elemDistributionEnvelope = XmlInspector.getSpecificElementByName(objTrans.getRqMessage().getSOAPBody(),
				"DistributionEnvelope", "urn:nhs-itk:ns:201005");
		
		if (elemDistributionEnvelope == null) {
			throw ITKException.missingElement(new Throwable("Soap Body requires the child element 'DistributionEnvelope'."));
		}
		
		Element elemPayloads = null;
		// Extracting payload list
		elemPayloads = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "payloads",
				"urn:nhs-itk:ns:201005");
		if (elemPayloads == null) {
			throw ITKException.missingElement(new Throwable("Element 'DistributionEnvelope' requires the child element 'payloads'."));
		}

		// The list is filled in place by the inspector, so its size afterwards is the count of
		// payload children in the ITK namespace.
		ArrayList<Element> objElemPayloadList = new ArrayList<>();
		XmlInspector.getSpecificElementsByName(objElemPayloadList, elemPayloads, "payload", "urn:nhs-itk:ns:201005");

		// A payloads element with zero payload children is rejected here, before any payload
		// wrapper is built.
		if (objElemPayloadList == null || objElemPayloadList.size() <= 0) {
			throw ITKException.missingElement(new Throwable("Element 'payloads' requires the child elements 'payload'."));
		}
		ArrayList<ITKCdaPayload> objCdaPayloadList = new ArrayList<>();
		for (Element elemPayload : objElemPayloadList) {
			objCdaPayloadList.add(new ITKCdaPayload(elemPayload));
		}

		// The envelope is built only after every payload element has been wrapped, so it always
		// receives the complete payload list.
		ITKDistributionEnvelope<ITKCdaPayload> objEnvelope = new ITKDistributionEnvelope<>(elemDistributionEnvelope,objCdaPayloadList);
		//log the object
		if (log.shouldLogFine()) {
			log.fine("ITKCda2XdsDispatchHandler: Envelope="+objEnvelope.toString());
		}
		
		// Do ITK specific validation
		CodeMap objITKProfileMap=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKProfiles");
		CodeMap objITKAuditIdentityUriMap=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKAuditIdentityUris");
		CodeMap objITKSenderAddressUriMap=ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKSenderAddressUris");
		
		objTrans.log().info("ITKBaseValidationHandler start validating ITK service attribute..");
		// Validation runs before any payload is processed or sent, so an envelope that fails it
		// causes no XDS submission.
		objEnvelope.validate(log,strAction,objITKProfileMap,objITKAuditIdentityUriMap,objITKSenderAddressUriMap);

		ArrayList<ITKCdaPayload> objPayloadList=objEnvelope.getPayloadList();
		
		//go through each payload and process
		for(ITKCdaPayload objITKCdaPayload: objPayloadList) {
			
			// CDAPayload base class process the common part of Payload 
			objITKCdaPayload.processContent(log,this.getHandlerCfgMap());
			
			// Any Throwable from a submission, including errors, is rethrown as invalidMessage.
			// The loop stops at the first failing payload, so later payloads are not sent and no
			// success response is set.
			try {
				submitClinicalDocument(objITKCdaPayload,objTrans);
			} catch (Throwable e) {
				throw ITKException.invalidMessage(e);
			}
		}
			
		// Build success response
		objTrans.setRspMessage(new ITKUtil().createSuccessRspSOAP(objTrans));		
	}
	
	/**
	 * The repository URL is resolved from the domain ID of the first PIX entry of the payload's
	 * patient, so that patient must carry at least one PIX entry. The send goes through a SOAP 1.2
	 * endpoint that carries the transaction's assertions for that same URL.
	 */
	private void submitClinicalDocument(ITKCdaPayload objITKCdaPayload,ProxyTransaction objTrans) throws Exception {

		final ArchiveLogMessage log = objTrans.log();
		
		// Passing the finest-level flag lets the payload choose how much detail its text gives.
		log.info("ITKCda2XdsDispatchHandler: submit clinical document="+objITKCdaPayload.toString(log.shouldLogFinest()));
		
		//get pix from cda payload
		String strRepositoryURL =ProxyUtil.getRepositoryUrl(objTrans,((PixDto) objITKCdaPayload.getPatient().getPix().get(0)).getDomainID(),this);		
		log.info("ITKCda2XdsDispatchHandler: Forward XDS submit to endpoint="+strRepositoryURL);
		SoapSecurityEndpoint objEndpoint=new SoapSecurityEndpoint(strRepositoryURL,"SOAP 1.2 Protocol",objTrans.getAssertionsFor(strRepositoryURL));
		
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.submitClinicalDocument");
		XDSSubmitRequest submitter = new XDSSubmitRequest();
		submitter.sendRequest(log,objEndpoint, objITKCdaPayload.getSubSetMetadata(),null,objITKCdaPayload.getDocMetadata(),objITKCdaPayload.getClinicalDocument());
		// The timer is stopped only when sendRequest returns normally.
		objTransTimer.stopTimer();
	}
}
