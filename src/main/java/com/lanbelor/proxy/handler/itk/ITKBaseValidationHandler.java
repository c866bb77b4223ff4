/*
 * Validates incoming ITK SOAP requests and throws an ITKException at the first check that fails.
 * handleRq runs the checks in a fixed order: a configured forced failure, message size, known
 * action, wsa:To, sender address, mustUnderstand headers, an optional WS-Security assertion,
 * envelope structure, action-specific payload validation, and optional schema validation. It reads
 * settings through the base handler's config getters and shared code maps through ProxyCodeMapper.
 * It returns false once every enabled check passes. checkMustUnderstand walks the SOAP header tree
 * recursively.
 */
package com.lanbelor.proxy.handler.itk;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.handler.itk.data.ITKAssertion;
import com.lanbelor.proxy.handler.itk.data.ITKBusinessAckPayload;
import com.lanbelor.proxy.handler.itk.data.ITKCdaPayload;
import com.lanbelor.proxy.handler.itk.data.ITKDistributionEnvelope;
import com.lanbelor.proxy.handler.itk.data.ITKHL7Payload;
import com.lanbelor.proxy.handler.itk.data.ITKInfrastructureAckPayload;
import com.lanbelor.proxy.handler.itk.data.ITKServiceList;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.validation.XmlValidator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ITKBaseValidationHandler extends ProxyRqBaseInjectionHandler {

	
	public ITKBaseValidationHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int handlerIndex, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, handlerIndex, log);
	}

	@Override
	protected boolean handleRq(ProxyTransaction objTrans, ProxyService service) throws Exception {
		
		objTrans.log().info("ITKBaseValidationHandler start to validate transaction for action :" + objTrans.getAction().getRqAction());
		
		objTrans.log().info("ITKBaseValidationHandler start validating SOAP Adressing..");
		
		// Any non-blank "throwTemporarilyFailed" value fails every request with temporarilyFailed,
		// using the configured text as the message. Because it is checked first, no other check
		// runs. No HTTP code is set on this path.
		if (this.getCfgValueStr("throwTemporarilyFailed", null)!=null 
			&& this.getCfgValueStr("throwTemporarilyFailed", null).trim().length()>0 ) {
			
			throw ITKException.temporarilyFailed(new Exception(this.getCfgValueStr("throwTemporarilyFailed", null)));
		}
		
		//check message size
		int maxMsgSize = this.getCfgValueInt("maxMsgSize", Integer.MAX_VALUE);
		int msglen = new SoapSerializer_12().serialize(objTrans.getRqMessage()).length;
		objTrans.log().info("ITKBaseValidationHandler start validating the message size - maxMessageSize :" + maxMsgSize+ ", msglen :" + msglen);
		if (msglen > maxMsgSize) {
			objTrans.setHttpErrorCode(500);
			throw ITKException.messageTooLarge(new Exception("Maximum message size exceeded - maxMessageSize :" + maxMsgSize+ ", msglen :" + msglen));
			
		}
		
		
		objTrans.log().info("ITKBaseValidationHandler ITK action :" + objTrans.getAction().getRqAction()+ " - is valid");
		objTrans.log().info("ITKBaseValidationHandler start validating ITK action..");
		// The action must be a key of the ITK service request/response action map. Unknown actions
		// fail as a permanent client error.
		if (!ITKServiceList.getServiceRqRspActionMap().containsKey(objTrans.getAction().getRqAction())) {
			objTrans.setHttpErrorCode(500);
			throw ITKException.permanentlyFailedClient(new Exception("NO valid ITK action :" +objTrans.getAction().getRqAction()));
		}
		objTrans.log().info("ITKBaseValidationHandler ITK action :" + objTrans.getAction().getRqAction()+ " - is valid");

		// wsa:To must be present, non-blank, and contain the substring "EldaZo/ITK".
		Element to = ProxyUtil.getElemFromElem(objTrans.getRqMessage().getSOAPHeader(), "http://www.w3.org/2005/08/addressing", "To", false);
		if (to==null){
			objTrans.setHttpErrorCode(500);
			throw ITKException.missingProfileID(new Exception("Missing wsa:TO element!"));
		}
		
		if ((to.getTextContent()+"").trim().length()==0) {
			objTrans.setHttpErrorCode(500);
			throw ITKException.missingProfileID(new Exception("empty '' wsa:TO element!"));
		}
		
		if (to.getTextContent().indexOf("EldaZo/ITK")==-1){
			objTrans.setHttpErrorCode(500);
			throw ITKException.invalidToElement(new Exception("Invalid wsa:TO value :" +to.getTextContent()));
		}



		// A null sender address becomes the string "null" here and is looked up as such. The
		// sender check applies only when the "ITKValidSenderSystems" code map exists. Without that
		// map, every sender passes.
		String strSenderAddress = objTrans.getFromAdr()+"";
		CodeMap validSenderSystems = ProxyCodeMapper.getCodeMapper().getCodeMap("ITKValidSenderSystems");
		if (validSenderSystems!=null && !validSenderSystems.containsKey(strSenderAddress)) {
			objTrans.setHttpErrorCode(500);
			throw ITKException.nonAuthorizedSystem(new Exception("Invalid wsa:FROM value :" +strSenderAddress));
		}
		

		objTrans.log().info("ITKBaseValidationHandler start to check Header and mustUnderstand");	
		// Only children of the SOAP header are walked. Body elements are never checked for
		// mustUnderstand.
		checkMustUnderstand(objTrans, objTrans.getRqMessage().getSOAPHeader().getChildNodes());

		objTrans.log().info("ITKBaseValidationHandler ITK payload details are OK");

		//check ITKAssertion
		if (this.getCfgValueBool("validateITKAssertion")) {
			try {

				ITKAssertion itkAssertion = new ITKAssertion(ProxyUtil.getElemFromElem(objTrans.getRqMessage().getSOAPHeader(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security", false));
				objTrans.log().info("ITKBaseValidationHandler " +itkAssertion);
				itkAssertion.validateAssertion(ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKValidUsers"));
				objTrans.log().info("ITKBaseValidationHandler ITKAssertion is valid with creation time tolerance 30 seconds");

			} catch (Exception e) {
				objTrans.setHttpErrorCode(500);
				throw e;
			}

		}
		
		//check ITK MessagePayload content
		//Get the ITK namespace element
		Element elemDistributionEnvelope = XmlInspector.getSpecificElementByName(objTrans.getRqMessage().getSOAPBody(), "DistributionEnvelope", "urn:nhs-itk:ns:201005");	
		// The envelope, its payloads element and at least one payload are required, in that order.
		// These three failures throw without setting an HTTP code here.
		if (elemDistributionEnvelope==null){
			throw ITKException.missingElement(new Throwable("Soap Body requires the child element 'DistributionEnvelope'."));
		}
		
		//Get the body of payloads element
		Element elemPayloads = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "payloads", "urn:nhs-itk:ns:201005");
		if (elemPayloads==null){
			throw ITKException.missingElement(new Throwable("Element 'DistributionEnvelope' requires the child element 'payloads'."));		
		}
		ArrayList<Element> objPayloadList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objPayloadList, elemPayloads, "payload", "urn:nhs-itk:ns:201005");
		if (objPayloadList == null || objPayloadList.size() <= 0){
			throw ITKException.missingElement(new Throwable("Element 'payloads' requires the child elements 'payload'."));
		}
		
		//ITK profile validation
		try{
			
			// All three profile maps are loaded for every action before the action is compared.
			// getCodeMapNotNull is the call used here, unlike the sender lookup above.
			CodeMap objITKProfileMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKProfiles");
			CodeMap objITKAuditIdentityUriMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKAuditIdentityUris");
			CodeMap objITKSenderAddressUriMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKSenderAddressUris");
			
			String strAction = objTrans.getAction().getRqAction();
			objTrans.log().info("ITKBaseValidationHandler start validating distribution envelope for action=" +strAction);
			
			// Only four actions get payload validation, and each is gated by its own config flag,
			// defaulting to false. Any other action, or a disabled flag, skips this block without
			// a message. Each branch wraps the payloads in the type matching its action and then
			// validates the envelope against the same three maps.
			if (strAction.equals("urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0") && this.getCfgValueBool("validateInfrastructureAck", false)){
				
				ArrayList<ITKInfrastructureAckPayload> objInfrastructurePayloadList = new ArrayList<ITKInfrastructureAckPayload>();
				
				for(Element elemPayload : objPayloadList){
					objInfrastructurePayloadList.add(new ITKInfrastructureAckPayload(elemPayload));
				}
				
				ITKDistributionEnvelope<ITKInfrastructureAckPayload> objEnvelope = new ITKDistributionEnvelope<ITKInfrastructureAckPayload>(elemDistributionEnvelope, objInfrastructurePayloadList);
				objTrans.log().info("ITKBaseValidationHandler start validating ITK service attribute..");
				objEnvelope.validate(objTrans.log(), strAction, objITKProfileMap, objITKAuditIdentityUriMap, objITKSenderAddressUriMap);
				
			} else if (strAction.equals("urn:nhs-itk:services:201005:SendBusinessAck-v1-0") && this.getCfgValueBool("validateSendBusinessAck", false)){
				
				ArrayList<ITKBusinessAckPayload> objBusinessPayloadList = new ArrayList<ITKBusinessAckPayload>();
				
				for(Node objPayloadNode : objPayloadList){
					objBusinessPayloadList.add(new ITKBusinessAckPayload((Element)objPayloadNode));
				}
				
				ITKDistributionEnvelope<ITKBusinessAckPayload> objEnvelope = new ITKDistributionEnvelope<ITKBusinessAckPayload>(elemDistributionEnvelope, objBusinessPayloadList);
				objTrans.log().info("ITKBaseValidationHandler start validating ITK service attribute..");
				objEnvelope.validate(objTrans.log(), strAction, objITKProfileMap, objITKAuditIdentityUriMap, objITKSenderAddressUriMap);
				
			} else if (strAction.equals("urn:nhs-itk:services:201005:SendCDADocument-v2-0") && this.getCfgValueBool("validateSendCDADocument", false)){
				
				ArrayList<ITKCdaPayload> objCdaPayloadList = new ArrayList<ITKCdaPayload>();
				
				for(Node objPayloadNode : objPayloadList){
					ITKCdaPayload payload = new ITKCdaPayload((Element)objPayloadNode);
					objCdaPayloadList.add(payload);
				}
				
				ITKDistributionEnvelope<ITKCdaPayload> objEnvelope = new ITKDistributionEnvelope<ITKCdaPayload>(elemDistributionEnvelope, objCdaPayloadList);
				
				// processContent reads the payload's manifest item, which the envelope has just linked.
				for(ITKCdaPayload payload : objCdaPayloadList){
					// Each payload gets its own new CodeMap holding FormatCode,
					// PracticeSettingCode and HealthcareFacilityTypeCode items. processContent
					// receives it.
					CodeMap cm = new CodeMap();
					cm.addCodeItem(new CodeItem("FormatCode", "CDAR2/IHE 1.0", null, null, null, null, null, null, true, null));
					cm.addCodeItem(new CodeItem("PracticeSettingCode", "Anesthesia", null, null, null, null, null, null, true, null));
					cm.addCodeItem(new CodeItem("HealthcareFacilityTypeCode", "Home", null, null, null, null, null, null, true, null));
					
					payload.processContent(objTrans.log(), cm);
				}
				objTrans.log().info("ITKBaseValidationHandler start validating ITK service attribute..");
				objEnvelope.validate(objTrans.log(), strAction, objITKProfileMap, objITKAuditIdentityUriMap, objITKSenderAddressUriMap);
				
			} else if (strAction.equals("urn:nhs-itk:services:201005:createPatient-v1-0") && this.getCfgValueBool("validateCreatePatient", false)){
				
				ArrayList<ITKHL7Payload> objHL7PayloadList = new ArrayList<ITKHL7Payload>();
				
				for(Node objPayloadNode : objPayloadList){
					objHL7PayloadList.add(new ITKHL7Payload((Element)objPayloadNode));
				}
				
				ITKDistributionEnvelope<ITKHL7Payload> objEnvelope = new ITKDistributionEnvelope<ITKHL7Payload>(elemDistributionEnvelope, objHL7PayloadList);
				objTrans.log().info("ITKBaseValidationHandler start validating ITK service attribute..");
				objEnvelope.validate(objTrans.log(), strAction, objITKProfileMap, objITKAuditIdentityUriMap, objITKSenderAddressUriMap);
			}
		}catch(Exception e1){			
			objTrans.setHttpErrorCode(500);
			throw e1;
		}
					
		// The check runs only when "ValidateSchema" is true. It validates just the
		// DistributionEnvelope element against distributionEnvelope-v2-0.xsd, read from the schema
		// location that ProxyCodeMapper's property file gives. Any failure, including reading the
		// file, becomes schemaValidationFailure with the original message appended.
		if (this.getCfgValueBool("ValidateSchema")) {		
			//validate schema
			try {
				objTrans.log().info("ITKBaseValidationHandler start schema validation for distributionEnvelope");
				InputStream[] objInStreamArray = new InputStream[1];
				objInStreamArray[0] = FileUtilities.readFile(ProxyCodeMapper.instance().getPropFile("schema", "schema").getPath(), "schema", "distributionEnvelope-v2-0.xsd");
				(new XmlValidator()).validate(elemDistributionEnvelope, objInStreamArray);
			} catch (Exception e) {
				e.printStackTrace();
				objTrans.setHttpErrorCode(500);
				throw ITKException.schemaValidationFailure(new Throwable("Schema validation of 'DistributionEnvelope' wasn't successful. \n" + e.getMessage()));
			}	
			objTrans.log().info("ITKBaseValidationHandler schema validation for distributionEnvelope was successful");	
		}
		
		// Reaching here means every enabled check passed.
		return false;
	}
	
	
	// rejects any header element other than 'To' that carries mustUnderstand=1/true
	public static void checkMustUnderstand(ProxyTransaction objTrans, NodeList nl) throws Exception {		
		
		// A null list ends the recursion.
		if (nl==null) {
			return;
		}
		
		int len = nl.getLength();
		for (int i=0; i<len; i++) {
			Node n = nl.item(i);
			NamedNodeMap nm = n instanceof Element ? n.getAttributes() : null;
			// Only elements are checked and descended into. Text nodes are skipped (SAAJ's text
			// nodes throw on getAttributes instead of returning null).
			if (nm!=null) {
				
				int aLen = nm.getLength();
				for (int j=0; j<aLen; j++) {
					Attr na = (Attr) nm.item(j); 
					// The attribute name is matched as a case-insensitive substring, so prefixed
					// forms such as "soap:mustUnderstand" or "S:MustUnderstand" are caught. Only
					// the values "1" and "true" (any case) count. "0" or "false" pass.
					if (na.getName()!=null && na.getName().toLowerCase().indexOf("mustunderstand")!=-1) {
						String val = na.getValue()+"";
						if (val.equals("1") || val.equalsIgnoreCase("true")) {
							
							// The local name is preferred. The node name is used when the local
							// name is null, as it is for nodes created without namespace
							// awareness.
							String name = n.getLocalName();
							if (name==null) {
								name = n.getNodeName();
							}
							
							if (!name.equalsIgnoreCase("TO")) {
								objTrans.log().info("ITKBaseValidationHandler DO NOT accept MustUnderstand for :" +name);
								objTrans.setHttpErrorCode(500);
								throw ITKException.mustUnderstandNotUnderstood(new Throwable("DO NOT accept MustUnderstand for :" +name));
							} else {
								objTrans.log().info("ITKBaseValidationHandler accept MustUnderstand TRUE for :" +name);
							}
						}
					}
				}
				// Recursing into each element's children checks nested header elements at any
				// depth. The first offending element throws and stops the whole walk.
				checkMustUnderstand(objTrans, n.getChildNodes());
			}
		}
	}
	
	/**
	 * Parses a fixed ISO-8601 timestamp with Joda DateTime and prints the string and the parsed
	 * value. Nothing in this class calls it.
	 */
	public static void main(String[] args) throws ParseException {		
		String date = "2012-12-12T08:50:37Z";
		
		System.out.println(date);
		DateTime dt = new DateTime("2012-12-12T08:50:37Z");		
		System.out.println(dt);
	}

}
