package com.lanbelor.proxy.handler.cda;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.xds.XDSSubmitRequest;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * A Handler for submitting BPPC Documents to the RegistryURL <br>
 * This Class does following tasks:<br>
 *      o parse SOAP Envelope in Submission Set, Document(s) and Folder(s)<br>
 *      o check the BPPC EventCodes of the Document (allowed policies, Opt-Out policy)<br>
 *      o Query Document Registry for an existing BPPC Document of the patient<br>
 *      o depending on the result and the Opt-Out policy: submit, replace, storno or cancel
 * 
 */
public class EBPPCSubmitHandler extends ProxyBaseInjectionHandler {

    /**
     * Constructor
     * 
     * @throws Exception
     * @throws ClassNotFoundException
     */
    public EBPPCSubmitHandler() throws Exception, ClassNotFoundException {

    }

    /**
     * Dispatch is not handled by this handler.
     *
     */
    @Override
    protected void handleDispatch(ProxyTransaction dspInfo, ProxyService service) throws Exception {

    }

    /**
     * handle request message <br>
     * 
     * @param objTrans ProxyTransAction including Request Message / Context / Properties
     * @return true when message has to return back to sender / false otherwise. Probably returned by
     *         {@link XdsUtil#cancelExecutionXDS(ProxyTransaction, ArchiveLogMessage)}
     * @throws Exception
     */
    @Override
    protected boolean handleRq(ProxyTransaction objTrans, ProxyService service) throws Exception {
        ArchiveLogMessage log = objTrans.log();

        String cnstMethod = "EBPPCSubmitHandler.handleRq: ";
        // Submission only for Home countries authorized
        // configurable by tag IsRemote_ChangeConsentAllowed
        if (!CmCountryAccess.isHomeCountry(ProxyUtil.getSndCountryIsoCode(objTrans)) && !getCfgValueBool("IsRemote_ChangeConsentAllowed")) {
            // A sender whose country is not a home country is rejected with a policy violation,
            // unless IsRemote_ChangeConsentAllowed is set; home-country senders always pass this
            // check.
            throw ProxyException.createProxyErrorPolicyViolation();
        }

        // Timer for parsing of SubmissionSet, Folder and Document
        TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("EBPPCSubmitHandler.parseSoapToItems");

        // get Soap Message from transaction
        SOAPMessage objSoapMsg = objTrans.getRqMessage();

        // The same SOAP message is parsed three times, once each for the submission set, the
        // documents and the folders.
        ResultParser objParser = new ResultParser();
        // parse these items
        List<SubmissionSetItem> objSubSetItemArray = objParser.parseSubmissionSet(objSoapMsg);
        List<DocumentItem> objBPPCDocItemArray = objParser.parseDocument(objSoapMsg);
        List<FolderItem> objFolderItemArray = objParser.parseFolder(objSoapMsg);

        objTransTimer.stopTimer();

        // there must be exactly one SubmissionSet available
        if (objSubSetItemArray == null || objSubSetItemArray.size() != 1) {
            throw new Exception("Parsing SubmissionSet wasn't successful. There are "
                    + (objSubSetItemArray != null ? objSubSetItemArray.size() : "{null}") + " SubmissionSets available.");
        }
        SubmissionSetItem objSubSetItem = objSubSetItemArray.get(0);

        // there must be exactly one BBPC Document
        if (objBPPCDocItemArray == null || objBPPCDocItemArray.size() != 1) {
            throw new Exception("More than one BPPC Document is available.");
        }
        DocumentItem objBPPCDocItem = objBPPCDocItemArray.get(0);

        // prepare FolderItem out of the parsed Folders
        FolderItem objFolderItem = XdsUtil.prepareFolderItem(log, objFolderItemArray);

        // check if Event Code is available
        List<IHEClassification> objEventCodeArray = objBPPCDocItem.getEventCode();
        // At least one event code is required, because getBPPCEventCodes iterates over this list
        // and then demands a BPPC match.
        if (objEventCodeArray == null || objEventCodeArray.size() < 1) {
            throw new Exception("No EventCode is available.");
        }
        // check for healthcareFacilityCode
        if (objBPPCDocItem.getHealthcareFacilityCode() == null) {
            throw new Exception("No HealthcareFacilityTypeCode is available.");
        }

        // get all BPPC Events out of Event Code
        ArrayList<IHEClassification> objBPPCEventCodeList = getBPPCEventCodes(objBPPCDocItem.getEventCode(), log);
        // check if these events are allowed
        checkAllowedPolicies(objBPPCEventCodeList, log);

        // check if there is an Opt-Out Policy available
        boolean bolIsOptOut = isOptOutPolicy(objBPPCEventCodeList, log);
        log.addInfo(cnstMethod + "There is an Opt Out Policy in BPPC Document available: " + bolIsOptOut);
        
        // Instead of handling Opt Out Policy by replace just do a storno.
        boolean bolDoStornoForOptOut = getCfgValueBool("doStornoForOptOut");
        log.addInfo(cnstMethod + "Do storno instead of replace when Opt-Out Policy: " + bolDoStornoForOptOut);
        
        // Timer for getting target RegistryURL
        objTransTimer = log.addOrCreateTransactionTimer("EBPPCSubmitHandler.getRegistryURL");

        // get Domain out of Patient ID
        String strDomain = Hl7PatId.createHl7PatIdFromXdsPatID(objBPPCDocItem.getPatientID()).getDomainId();
        // The registry is chosen by the assigning-authority domain of the submitted document's
        // patient ID.
        String strRegistryURL = ProxyUtil.getRegistryUrl(objTrans, strDomain, this);

        log.addFine(cnstMethod + "RegistryURL '" + strRegistryURL + "' for domain '" + strDomain + "' of PatID '"
                + objBPPCDocItem.getPatientID() + "' found.");

        objTransTimer.stopTimer();

        // get SharedCfg for BPPC Class Code
        CodeItem objClassCodeItem = (CodeItem) ProxyCodeMapper.getCodeMapper()
                .getCodeMapNotNull("SharedHandlerCfg").get("BPPC_ClassCode");
        // Without a configured class code the registry query below cannot be built.
        if (objClassCodeItem == null || objClassCodeItem.getKey() == null) {
            throw new Exception("No ClassCode for BPPC found in Proxy Cfg.");
        }

        // check flag Country from cfg whether query country or not
        boolean useCountryImp = getCfgValueBool("useCountry", false);

        // Important Hint. Query is done with class and country code and not with format code.
        log.addFine(cnstMethod + "Query BPPC with ClassCode '" + objClassCodeItem.getValue() + "' and CountryCode '"
        		+ objBPPCDocItem.getHealthcareFacilityCode().getNodeRepresentation() + "' , useCountry :"
        		+ useCountryImp);

        // country/healthcareFacilityCode is only queried when configured
        CodeQueryParameter healthcareFacilityTypeCodeQueryParameter = null;
        if(useCountryImp){
        	// Only the first schema entry of the facility code is used; an empty schema list would
        	// throw here.
        	CodeSchema[] healthFacCode = { new CodeSchema(objBPPCDocItem.getHealthcareFacilityCode()
	                .getNodeRepresentation(), (String) objBPPCDocItem.getHealthcareFacilityCode().getSchema().get(0)) };
	        // parameter for condition 'or'
	        healthcareFacilityTypeCodeQueryParameter = new CodeQueryParameter(healthFacCode, "or");
        }

        // class Code is mandatory for query
        CodeSchema[] classCode = { XdsUtil.getClassCode(objClassCodeItem.getValue()) };
        CodeQueryParameter classCodeQueryParameter = new CodeQueryParameter(classCode, "or");

        // Timer for Query of BBPC
        objTransTimer = log.addOrCreateTransactionTimer("EBPPCSubmitHandler.queryBPPC");

        XdsStoredQuery objStoredQuery = new XdsStoredQuery();
        objStoredQuery.setSoapEndpoint(new XdsB12Endpoint(strRegistryURL, objTrans.getAssertionsFor(strRegistryURL)));

        // Only Approved documents are returned, so only an approved BPPC document can serve as the
        // parent below.
        List<DocumentItem> objQueriedDocItemArray = objStoredQuery
                .getDocumentsForPatient(new XdsAuditParameter("EBPPCSubmitHandler.queryBPPC", null, null, null),
                        objBPPCDocItem.getPatientID(), classCodeQueryParameter, null, // formatCodes
                        null, // confidentialityCode
                        null, // createTimeFrom
                        null, // createTimeTo
                        null, // serviceTimeFrom
                        null, // serviceTimeTo
                        healthcareFacilityTypeCodeQueryParameter, // healthcareFacilityCode
                        null, // eventCodeParameter
                        null, // practiceSettingCode
                        null, // uuid
                        null, // mimeType
                        new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }); // statusCode

        // A null result is treated like an empty one by every branch below.
        if (objQueriedDocItemArray != null) {
            log.addInfo(cnstMethod + "Found " + objQueriedDocItemArray.size() + " Document after query BPPC for Patient '"
                    + objBPPCDocItem.getPatientID() + "' and Country '"
        		    + objBPPCDocItem.getHealthcareFacilityCode().getNodeRepresentation() + "'.");
        }
        objTransTimer.stopTimer();

        objTransTimer = log.addOrCreateTransactionTimer("EBPPCSubmitHandler.handleForwardingBPPC");

        Document objAttachment = null;
        
        try {
            // check if Request is for replace or storno
            if (objBPPCDocItem.getParentDocumentID() != null && !objBPPCDocItem.getParentDocumentID().equals("")
                    && objBPPCDocItem.getParentDocumentRelationship() != null
                    && !objBPPCDocItem.getParentDocumentRelationship().equals("")) {

                // replace or storno is set
                log.addInfo(cnstMethod + "Soap Request contains replace or storno information.");

                // Exactly one approved BPPC document must exist in the registry; none or several
                // throw.
                if (objQueriedDocItemArray != null && objQueriedDocItemArray.size() == 1) {
                    // A parent ID equal to the document's own UUID marks a storno, which is
                    // rejected.
                    if (objBPPCDocItem.getParentDocumentID().equals(objBPPCDocItem.getUUID())) {
                        // Storno, not handled.
                        throw new Exception("Storno is set in Soap Message. Not handled action.");
                    } else {
                        // replace
                        
                        // Is Opt-Out document and Storno instead replace is set
                        if (bolIsOptOut && bolDoStornoForOptOut) {
                            // replace is set but there is an Opt-Out Document --> do storno
                            log.addInfo(cnstMethod
                                    + "STORNO: Opt out Policy is set and replace information is set in Soap --> storno the document.");
                            XdsUtil.setStorno(objSubSetItemArray.get(0), objBPPCDocItem, objTrans);
                            
                            // set another endpoint (different from outbound and inbound when storno)
                            service.setNewEndPointForTransaction(objTrans, strRegistryURL, log);
                        
                        } else {
                            // Replace and No Opt-Out-Document
                            log.addInfo(cnstMethod
                                    + "REPLACE: Replace information is set in Soap and Opt-Out Policy is set: "
                                    + bolIsOptOut);
                            // Returning false leaves the replace request for normal forwarding;
                            // this handler sends nothing itself.
                            return false;
                        } 
                    }

                } else {
                    // no document found
                    throw new Exception("Replace is set in Soap Message but there is NO Parent Document available.");
                }

            } else {
                // no replace or storno --> normally submit

                if (objQueriedDocItemArray != null && objQueriedDocItemArray.size() > 0) {
                    // Exactly one approved document becomes the parent; two or more throw below.
                    if (objQueriedDocItemArray.size() == 1) {
                        log.addInfo(cnstMethod + "One parent document found when try to query it.");
                    	
                    	// Storno instead replace is set
                    	DocumentItem objParentDocItem = objQueriedDocItemArray.get(0);
                    	if(bolIsOptOut && bolDoStornoForOptOut){
                    	    
                    		log.addInfo(cnstMethod + "STORNO: One parent document found and Opt out policy is set in document.");

                    		objBPPCDocItem = objParentDocItem;
                    		
                        	// Here the storno targets the queried registry document, not the
                        	// incoming one.
                        	XdsUtil.setStorno(objSubSetItemArray.get(0), objParentDocItem, objTrans);
                            
                        	// set another endpoint (different from outbound and inbound when storno) 
                            service.setNewEndPointForTransaction(objTrans, strRegistryURL, log);
                    		
                    		
                    	} else {
                    	    log.addInfo(cnstMethod + "REPLACE: One parent document found. There is a Opt out policy set in document: " + bolIsOptOut);
    
                        	// get BB PC Document for replace document
                        	objTransTimer = log.addOrCreateTransactionTimer("EBPPCSubmitHandler.getAttachment");
    
                        	// get the CDA document
                        	byte[] attach = XdsUtil.getSubmitAttachForUUID(objTrans.getRqMessage(),
                        			objBPPCDocItem.getUUID(), log);
                        	if (attach == null) {
                        		throw new Exception("No BPPC Attachment found for UUID '" + objBPPCDocItem.getUUID() + "'");
                        	}
                            Document xmlBPPC = XmlCreator.createDocument(new ByteArrayInputStream(attach));
    
                        	// Serialization happens only at FINEST, so normal runs pay no cost for
                        	// it.
                        	if (log.shouldLog(Level.FINEST)) {
                        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        		new XmlSerializer().serialize(xmlBPPC, baos);
                        		log.addFinest(cnstMethod + "BPPC: \n" + baos.toString());
                        	}
    
                            objTransTimer.stopTimer();
    
                            // set parent document id in replacement document
                            XdsUtil.setReplace(objBPPCDocItem, objParentDocItem);
                            
                            // set the attachment document with replace
                            objAttachment = xmlBPPC;

                    	}
                        
                    } else {
                        // more than one queried document found
                        throw new Exception("More than one queried BPPC Document is available.");
                    }
                } else {
                    // no parent document found for opt out or something else
                    log.addInfo(cnstMethod + "No parent document found when try to query it.");
                    // With no approved parent there is nothing to withdraw, so an opt-out ends the
                    // transaction via cancelExecutionXDS; any other policy is forwarded unchanged.
                    if (bolIsOptOut) {
                    	log.addInfo(cnstMethod + "CANCEL: Opt out Policy is set and submit information is set in Soap --> cancel execution");
                        return XdsUtil.cancelExecutionXDS(objTrans, log);
                    } else {
                    	log.addInfo(cnstMethod + "SUBMIT BPPC: NO Opt out Policy is set and submit information is set in Soap --> continue with submitting BPPC.");
                        return false;
                    }
                }
            }
		} finally {
			// Stops whichever timer is current when the block exits by return or exception.
			objTransTimer.stopTimer();
		}
        
        // submit the prepared items to the endpoint of the transaction
        XDSSubmitRequest rqSubmission = new XDSSubmitRequest();
        // Reached only after a storno or a replace was prepared; objAttachment stays null in both
        // storno branches.
        objTrans.setRspMessage(rqSubmission.sendRequest(log, objTrans.getEndPoint(),
                objSubSetItem, objFolderItem, objBPPCDocItem, objAttachment));
        
        // True because this handler has already sent the request itself; its answer goes back.
        return true;
    }
    

    /**
     * get all BPPC Event Codes <br>
     * Look for all EventCodes which are in BPPC CodeSystem
     * 
     * @param objEventCodeArray EventCode array from document
     * @param log {@link ArchiveLogMessage}
     * @return {@link ArrayList} for BPPC Codes
     * @throws Exception if no BPPC CodeSystem is configured or no EventCode matches it
     */
    private ArrayList<IHEClassification> getBPPCEventCodes(List<IHEClassification> objEventCodeArray, ArchiveLogMessage log)
            throws Exception {
        // Returns the event codes whose first schema entry matches the configured BPPC code
        // system; throws if none match.
        String cnstMethod = "getBPPCEventCodes: ";
        // get SharedCfg for BPPC CodeSystem
        CodeItem objBPPCCodeSystemItem = (CodeItem) ProxyCodeMapper.getCodeMapper()
                .getCodeMapNotNull("SharedHandlerCfg").get("BPPCCodeSystem");
        if (objBPPCCodeSystemItem == null || objBPPCCodeSystemItem.getKey() == null) {
            throw new Exception("There is no CodeSystem set in Cfg for Key 'BPPCCodeSystem'.");
        }
        
        log.addFine(cnstMethod + "CodeSystem/CodingScheme: " + objBPPCCodeSystemItem.getValue());

        ArrayList<IHEClassification> objBPPCEventCodeList = new ArrayList<IHEClassification>();
        for (IHEClassification eventCode : objEventCodeArray) {

            log.addFinest(cnstMethod + " EventCode: Schema: " + eventCode.getSchema() + " Code: "
                    + eventCode.getNodeRepresentation());

            // The configured value is used as a regular expression that must match the whole
            // scheme. Codes without a schema are skipped, and any scheme entries after the first
            // are ignored.
            if (eventCode.getSchema() != null && eventCode.getSchema().size() > 0
                    && ((String) eventCode.getSchema().get(0)).matches(objBPPCCodeSystemItem.getValue())) {
                objBPPCEventCodeList.add(eventCode);
            }
        }

        // A document whose event codes are all outside the BPPC code system is rejected.
        if (objBPPCEventCodeList.size() < 1) {
            throw new Exception("No EventCode with CodeSystem/CodingScheme '" + objBPPCCodeSystemItem.getValue()
                    + "' is available.");
        }

        return objBPPCEventCodeList;
    }

    /**
     * check if BPPC policy is allowed <br>
     * Every {@link IHEClassification} must be allowed
     * 
     * @param objBPPCEventCodeList EventCode array from Document
     * @param log {@link ArchiveLogMessage}
     * @throws Exception when an EventCode is not in the field 'AllowedPolicies' in Cfg
     */
    private void checkAllowedPolicies(ArrayList<IHEClassification> objBPPCEventCodeList, ArchiveLogMessage log)
            throws Exception {
        // Every BPPC event code must appear in the comma-separated AllowedPolicies list; a missing
        // or empty list allows all codes.
        String cnstMethod = "checkAllowedPolicies: ";

        // Use AllowedPolicies from this Handler Cfg
        CodeItem objAllowedPoliciesCodeItem = (CodeItem) this.getHandlerCfgMap().get("AllowedPolicies");

        if (objAllowedPoliciesCodeItem == null || objAllowedPoliciesCodeItem.getKey() == null
                || objAllowedPoliciesCodeItem.getValue() == null || objAllowedPoliciesCodeItem.getValue().equals("")) {
            log.addFine(cnstMethod + "No allowed Policies are set in Cfg. Every policy is allowed.");
            return;
        }

        // The split does no trimming, so "a, b" yields " b", which matches only a code that
        // includes the leading space.
        String[] strAllowedPolicyArray = objAllowedPoliciesCodeItem.getValue().split(",");

        for (int i = 0; i < objBPPCEventCodeList.size(); i++) {
            String strBPPCEventCode = objBPPCEventCodeList.get(i).getNodeRepresentation();
            boolean bolAllowed = false;

            for (int j = 0; j < strAllowedPolicyArray.length; j++) {
                String strAllowedPolicy = strAllowedPolicyArray[j];
                // Exact, case-sensitive comparison, unlike the regex matching used for the code
                // system and opt-out.
                if (strBPPCEventCode.equals(strAllowedPolicy)) {
                    bolAllowed = true;
                }
            }

            if (!bolAllowed) {
                // allow list is set but current event code is not allowed --> error
                throw ProxyException.createProxyErrorUnknownPolicy(strBPPCEventCode);
            }
        }
    }

    /**
     * check if there is an OPT-Out Policy available <br>
     * Get all EventCodes from Document and look if there is an Opt-Out Code. When Opt-Out Code then return
     * boolean
     * 
     * @param objBPPCEventCodeList All EventCodes from current Document
     * @param log {@link ArchiveLogMessage}
     * @return true when the only EventCode is the Opt-Out policy, false otherwise
     * @throws Exception when Opt-Out EventCode is available but there are more Policies available or no
     *         OptOutPolicy is set in Configuration
     */
    private boolean isOptOutPolicy(ArrayList<IHEClassification> objBPPCEventCodeList, ArchiveLogMessage log) throws Exception {
        // An opt-out counts only when it is the sole BPPC event code; an opt-out mixed with other
        // policies throws.
        String cnstMethod = "isOptOutPolicy: ";
        // get shared Cfg
        CodeItem objOptOutCodeItem = (CodeItem) ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("SharedHandlerCfg")
                .get("BPPCOptOutPolicy");
        if (objOptOutCodeItem == null || objOptOutCodeItem.getKey() == null) {
            throw new Exception("There is no Opt-Out Code set in Cfg for Key 'BPPCOptOutPolicy'.");
        }
        
        log.addFine(cnstMethod + "BBPC-OptOut: " + objOptOutCodeItem.getValue());
        
        // The configured opt-out value is a regular expression that must match the whole code.
        if (objBPPCEventCodeList.size() == 1
                && objBPPCEventCodeList.get(0).getNodeRepresentation().matches(objOptOutCodeItem.getValue())) {
            log.addFine(cnstMethod + "Opt-Out Policy for EventCode '"+ objBPPCEventCodeList.get(0).getNodeRepresentation()+"' found.");
            return true;
        } else {
            // there is another error because there has to be only one Policy
            for (int i = 0; i < objBPPCEventCodeList.size(); i++) {
                if (objBPPCEventCodeList.get(i).getNodeRepresentation().matches(objOptOutCodeItem.getValue())) {
                    throw new Exception("There are " + (i + 1)
                            + " Policies in EventCode available but there also is an Opt-Out policy set.");
                }
            }
            // Returned for any list that contains no opt-out code, including an empty one.
            return false;
        }
    }

    /**
     * handle response message
     * 
     * @return always false
     */
    @Override
    protected boolean handleRsp(ProxyTransaction objTrans, ProxyService service) throws Exception {
        // Responses pass through untouched.
        return false;
    }

}
