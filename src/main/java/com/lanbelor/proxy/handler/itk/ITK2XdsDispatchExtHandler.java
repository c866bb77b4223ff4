/*
 * Accepts ITK distribution envelopes and answers each with a success SOAP response.
 * filterContentHandlerInternal finds the DistributionEnvelope element in the ITK namespace. It
 * wraps each payload element as an ITKCdaPayload and builds an ITKDistributionEnvelope from them.
 * On any failure it sets HTTP 500 and rethrows. It then applies an optional configured HTTP error
 * code and text, and returns true. handleDispatch sets the response built by ITKUtil.
 */
package com.lanbelor.proxy.handler.itk;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.itk.data.ITKCdaPayload;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITK2XdsDispatchExtHandler extends ProxyDispatchBaseInjectionHandler {

	
	public ITK2XdsDispatchExtHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int handlerIndex, ArchiveLogMessage archiveLogMsg) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, handlerIndex, archiveLogMsg);
	}

	@Override
	protected boolean filterContentHandlerInternal(String handlerID, ProxyTransaction objTrans, ProxyService service) throws Exception {
		objTrans.log().addInfo("ITK2XdsDispatchFakeHandler: filterContentHandlerInternal start for Action=" +objTrans.getAction().getRqAction()+ ", " +objTrans.getReadableAction());
		
		Element elemDistributionEnvelope = null;
		
		// The Throwable catch also catches the ProxyException thrown inside this block. So a
		// missing envelope and any lookup error both end as ITKException.missingElement with HTTP
		// 500.
		try {
			
			elemDistributionEnvelope = XmlInspector.getSpecificElementByName(objTrans.getRqMessage().getSOAPBody(), "DistributionEnvelope", "urn:nhs-itk:ns:201005"); 
			
			if (elemDistributionEnvelope==null){
				throw new ProxyException("ITK_DISTRIBUTION_ENVELOPE_MISSING", "Unable to retrieve 'DistributionEnvelope' element from received SOAP body with NS :" + "urn:nhs-itk:ns:201005");
			}
		} catch (Throwable e2){
			objTrans.setHttpErrorCode(500);
			throw ITKException.missingElement(e2);
		}
		
		ITKDistributionEnvelope<ITKCdaPayload> objEnvelope = null; 
		
		// Building the payload wrappers and the envelope parses their content. Any exception here
		// leaves the transaction with code 500 and propagates unchanged.
		try {
			
			//Get the body of payloads element
			Element elemPayloads = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "payloads", "urn:nhs-itk:ns:201005");
			
			ArrayList<Element> objPayloadList = new ArrayList<Element>();
			
			XmlInspector.getSpecificElementsByName(objPayloadList, elemPayloads, "payload", "urn:nhs-itk:ns:201005");
			ArrayList<ITKCdaPayload> objCdaPayloadList = new ArrayList<ITKCdaPayload>();
			for(Element elemPayload : objPayloadList){
				objCdaPayloadList.add(new ITKCdaPayload(elemPayload));
			}
			
			objEnvelope = new ITKDistributionEnvelope<ITKCdaPayload>(elemDistributionEnvelope, objCdaPayloadList);
		} catch (Exception e) {
			objTrans.setHttpErrorCode(500);
			throw e;
		}
		
		//return configured error codes
		String s = this.getCfgValueStr("httpErrorCode", null);
		// When "httpErrorCode" is configured, for example as "503", the transaction gets 503. The
		// error text comes from "httpErrorText", or "Error" by default. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		if(s != null){
			objTrans.setHttpErrorCode(Integer.parseInt(s));
			objTrans.setHttpErrorText(this.getCfgValueStr("httpErrorText", "Error"));
		}
		
		return true;
	}

	/**
	 * The response is built here regardless of any error code set during filtering.
	 */
	@Override
	protected void handleDispatch(ProxyTransaction objTrans, ProxyService service) throws Exception {
		objTrans.setRspMessage(new ITKUtil().createSuccessRspSOAP(objTrans));
	}
}
