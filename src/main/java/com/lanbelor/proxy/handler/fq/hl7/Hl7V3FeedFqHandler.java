/*
 * Decides whether an incoming HL7 v3 patient feed message is placed on the forward queue, and can
 * rewrite its patient identifiers first. queueMessage may drop the message for its action, for a
 * central PIX lookup that finds nothing, or for a PIX result with no domain matching a regex. When
 * identifier filters are configured, it replaces the primary patient's IDs, and the donor IDs of a
 * merge, with the PIX-returned IDs whose domains match. The unmarshaled body and the primary PIX
 * result are shared between the filter and cleaning steps, and a changed body is marshaled into a
 * new SOAP request before queuing. init must run first so the configuration fields are set.
 */
package com.lanbelor.proxy.handler.fq.hl7;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.hl7v3.extractor.DuplicatesResolvedExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.forward.handler.proxy.ProxyBPPCPatientPublishFQHandler;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class Hl7V3FeedFqHandler extends FQBaseHandler {
	
	/**
	 * Regex matched against PIX domain names; when non-null, the message is queued only if the
	 * primary patient's PIX result has at least one matching domain.
	 */
	private String pixQueryIdentifierFilter;
	/**
	 * Regex for domains whose IDs are added to the person's other IDs instead of the patient IDs;
	 * it applies only to the primary patient.
	 */
	private String onlyIncludeIdentifiersOtherIDs;
	/**
	 * Regex for domains whose PIX IDs become the primary patient's IDs; non-null also turns on ID
	 * cleaning.
	 */
	private String onlyIncludeIdentifiers;
	/**
	 * Regex for domains whose IDs are kept as donor IDs of a merge message.
	 */
	private String onlyIncludeMergeIdentifiers;
	/**
	 * Together with includeDomainsPixQ, passed to HL7V3Util.getQueryIDFromV3Patient to choose
	 * which identifier is sent as the PIX query ID.
	 */
	private String excludeDomainsPixQ;
	private String includeDomainsPixQ;
	/**
	 * When true, messages with action 201302 or 201304 are queued only if a PIX lookup through the
	 * forward destination returns at least one domain.
	 */
	private boolean onlyUpdateIfExists = false;
	
	public Hl7V3FeedFqHandler() throws Exception, ClassNotFoundException {
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index,ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index,log);
		pixQueryIdentifierFilter = getCfgValueStr("pixQueryIdentifierFilter", null);
		onlyIncludeIdentifiersOtherIDs = getCfgValueStr("onlyIncludeIdentifiersOtherIDs", null);
		onlyIncludeIdentifiers = getCfgValueStr("onlyIncludeIdentifiers", null);
		onlyIncludeMergeIdentifiers = getCfgValueStr("onlyIncludeMergeIdentifiers", null);
		onlyUpdateIfExists = getCfgValueBool("onlyUpdateIfExists", false);
		// Fallback, so that configuring only onlyIncludeIdentifiers makes primary and donor
		// cleaning use the same regex.
		if(onlyIncludeMergeIdentifiers==null) {
			onlyIncludeMergeIdentifiers = onlyIncludeIdentifiers;
			log.info("Hl7V3FeedFqHandler - cfg value for 'onlyIncludeMergeIdentifiers' == null - use onlyIncludeIdentifiers as onlyIncludeMergeIdentifiers!");
		}
		excludeDomainsPixQ = getCfgValueStr("excludeDomainsPixQ", null);
		includeDomainsPixQ = getCfgValueStr("includeDomainsPixQ", null);
	}

	@Override
	protected void queueMessage(ProxyTransaction trans,final String triggerMethod) throws Throwable {
		if(trans.log().shouldLogFine())trans.log().fine("Hl7V3FeedFqHandler - 'queueMessage' called for service '"+trans.getService().getProxyServiceName()+"' and action '"+trans.getAction().getRqAction()+"'");
		
		// This action returns before any PIX query or unmarshaling is done.
		if(trans.getAction().getRqAction().equals("urn:hl7-org:v3:PRPA_IN201309UV02")){
			//messages with this action are not queued
			return;
		}
			
		if(onlyUpdateIfExists && (trans.getAction().getRqAction().equals("urn:hl7-org:v3:PRPA_IN201302UV02") ||
								trans.getAction().getRqAction().equals("urn:hl7-org:v3:PRPA_IN201304UV02"))){
			trans.log().startPart(Hl7V3FeedFqHandler.class, "qeuryCentralPix2VerifyUpd");
			try {
				// The PIX connection is built from destinations[0], so zero or several
				// destinations raise an exception rather than picking one.
				if(destinations.length!=1){
					throw new Exception("need exact one forward destination to check if patients exists with PIX query");
				}
				SpiritHL7ConnectionCfg centralPixCfg = ProxyBPPCPatientPublishFQHandler.createConnectionCfg(destinations[0],
							getCfgValueStr("hl7RecApp", null), 
							getCfgValueStr("hl7RecFac", null),
							trans.log());
				Object bodyObj = HL7V3Util.getUnmarshaledFeedMsg(trans);
				Patient patPrimary = HL7V3Util.getV3PatientFromFeedBody(bodyObj);
				// This lookup uses the destination-based connection, not the service's PixQ
				// connection used by queryPix below.
				HashMap<String,ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(new PixQID(getQueryIDFromPatient(trans,patPrimary)),
												     centralPixCfg,
													 "Hl7_App_"+trans.getService().getProxyServiceName(), 
													 "Hl7_App_"+trans.getService().getProxyServiceName(), 
													 trans, 
													 false,
													 false);
				trans.log().fine("queryPix - received '"+patIds.size() +"' different domains from PIXQ");
				// An empty map means no domain knows the patient. For example, size 0 returns
				// without queuing, while size 2 continues to the filter steps.
				if(patIds.size()==0){
					trans.log().info("patient does NOT exist in the central PIX => do not perform update");
					return;
				}
				trans.log().info("patient does EXIST in the central PIX => perform update message");
			}finally{
				// Runs in finally so the log part is closed on the early return and on exceptions.
				trans.log().stopActPart();
			}
		}

		// These are filled at most once across the filter and cleaning blocks below, so the second
		// block reuses the first block's unmarshaled body and PIX result.
		Object bodyObj = null;
		Patient patPrimary = null;
		HashMap<String,ArrayList<Hl7PatId>> pidsFromPix4PrimPat = null; 
		
		trans.log().info("Hl7V3FeedFqHandler - 'pixQueryIdentifierFilter' :"+pixQueryIdentifierFilter);
		
		//perform PIXQ query and check regEx before cleaning IDs!
		if(pixQueryIdentifierFilter!=null){
			trans.log().fine("Hl7V3FeedFqHandler - 'pixQueryIdentifierFilter' is true");
			TransactionTimer tm = trans.log().addOrCreateTransactionTimer("unmarshaledV3FeedMsg");
			bodyObj = HL7V3Util.getUnmarshaledFeedMsg(trans);
			patPrimary = HL7V3Util.getV3PatientFromFeedBody(bodyObj);
			tm.stopTimer();
			trans.log().info("Hl7V3FeedFqHandler - queryPix for PRIMARY patient");
			pidsFromPix4PrimPat = queryPix(trans, getQueryIDFromPatient(trans, patPrimary));
			if(!neededDomainsFound(trans, pidsFromPix4PrimPat)){
				trans.log().info("Hl7V3FeedFqHandler - pixQueryIdentifierFilter returned FALSE for PRIMARY patient, do NOT queue this message");
				return;
			} else {
				trans.log().info("Hl7V3FeedFqHandler - pixQueryIdentifierFilter returned TRUE for PRIMARY patient, DO queue this message");
			}
		}
		
		trans.log().info("Hl7V3FeedFqHandler - 'onlyIncludeIdentifiers' :"+onlyIncludeIdentifiers+", 'onlyIncludeIdentifiersOtherIDs' :"+onlyIncludeIdentifiersOtherIDs+", onlyIncludeMergeIdentifiers :"+onlyIncludeMergeIdentifiers);
		
		//clean PIDs before recreating the SOAP message
		if(onlyIncludeIdentifiersOtherIDs!=null || onlyIncludeIdentifiers!=null){
			// bodyObj is still null only when pixQueryIdentifierFilter is off.
			if(bodyObj==null){
				TransactionTimer tm = trans.log().addOrCreateTransactionTimer("unmarshaledV3FeedMsg");
				bodyObj = HL7V3Util.getUnmarshaledFeedMsg(trans);
				patPrimary = HL7V3Util.getV3PatientFromFeedMsg(trans);
				tm.stopTimer();
			}
			if(pidsFromPix4PrimPat == null){
				trans.log().info("Hl7V3FeedFqHandler - queryPix for PRIMARY patient");
				pidsFromPix4PrimPat = queryPix(trans, getQueryIDFromPatient(trans, patPrimary));
			}
			// Primary IDs are rewritten before the donor check; if the donor check then fails,
			// nothing is queued.
			cleanPrimaryPatientIds(trans,patPrimary,pidsFromPix4PrimPat);
			//donor ids for merge messages
			boolean queueMessage = cleanDonorIds(trans,bodyObj);
			if(!queueMessage){
				trans.log().info("Hl7V3FeedFqHandler - queueMessage, cleanDonorIds returned queueMessage FALSE - skip the FQ entry!");
				return;
			}
			TransactionTimer tm = trans.log().addOrCreateTransactionTimer("recreateSoapForFQ");
			// The possibly edited body is marshaled and wrapped in a new SOAP request for the
			// endpoint, and that rebuilt message is what gets queued.
			Document doc = HL7V3Util.marshaledFeedMsg(bodyObj);
			SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, doc, null);
			tm.stopTimer();
			addMessageToQueue(trans, soapMsg, triggerMethod,"Hl7V3FeedFqHandler");
		} else {
			// With no identifier filters configured, the message is queued unchanged.
			addMessageToQueue(trans, triggerMethod,"Hl7V3FeedFqHandler");
		}
	}

	/**
	 * Only merge bodies (PRPAIN201304UV02) are processed; any other body returns true untouched. A
	 * query ID is picked from the extracted donor IDs and looked up in PIX. The method returns
	 * false if no returned domain matches pixQueryIdentifierFilter; otherwise the extracted list
	 * is cleared and refilled with the PIX IDs from domains matching onlyIncludeMergeIdentifiers.
	 */
	private boolean cleanDonorIds(ProxyTransaction trans, Object bodyObj) throws Exception {
		if(bodyObj instanceof PRPAIN201304UV02){
			trans.log().info("Hl7V3FeedFqHandler - queueMessage.cleanDonorIds, found 'PRPAIN201304UV02'(merge) also handle donor IDs, onlyIncludeMergeIdentifiers :"+onlyIncludeMergeIdentifiers);
			List<II> donorIDs = DuplicatesResolvedExtractor.extractReplacementIDs((PRPAIN201304UV02)bodyObj);
			Hl7PatId queryID = HL7V3Util.getQueryIDFromV3Patient(trans, excludeDomainsPixQ, includeDomainsPixQ, donorIDs);
			trans.log().info("Hl7V3FeedFqHandler - queryPix for DONOR patient");
			HashMap<String,ArrayList<Hl7PatId>> mapDonorIdsFromPix = queryPix(trans, queryID);
			
			if(!neededDomainsFound(trans, mapDonorIdsFromPix)){
				trans.log().info("Hl7V3FeedFqHandler - pixQueryIdentifierFilter returned FALSE for DONOR patient, do NOT queue this message");
				return false;
			} else {
				trans.log().info("Hl7V3FeedFqHandler - pixQueryIdentifierFilter returned TRUE for DONOR patient, DO queue this message");
			}
			
			trans.log().info("Hl7V3FeedFqHandler - queueMessage.cleanDonorIds, found 'PRPAIN201304UV02'(merge) clear donaorIDs");
			donorIDs.clear();
			// pat is null here, so the other-ID branch is never taken for donors and IDs from
			// non-matching domains are dropped.
			addConfiguredIDs(trans, mapDonorIdsFromPix, null, donorIDs, onlyIncludeMergeIdentifiers, "DonorPatient");
			trans.log().info("Hl7V3FeedFqHandler - after cleanUnneededDonorPatientIdentifiers, patIds :"+donorIDs.size()+", domainFromPix.size :"+mapDonorIdsFromPix.size());
		}
		return true;
	}

	/**
	 * Clears both the patient IDs and the person's other IDs, then refills them only from the PIX
	 * map. Any original ID that PIX did not return is lost, and an empty map leaves both lists
	 * empty.
	 */
	private void cleanPrimaryPatientIds(ProxyTransaction trans, Patient pat, HashMap<String, ArrayList<Hl7PatId>> patIds) throws Throwable{
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("cleanUnneededPrimaryPatientIdentifiers");
		trans.log().info("Hl7V3FeedFqHandler - cleanPrimaryPatientIds, patIds :"+pat.getId().size()+", otherIDs :"+((Person)pat.getPatientPerson().getValue()).getAsOtherIDs().size());
		pat.getId().clear();
		((Person)pat.getPatientPerson().getValue()).getAsOtherIDs().clear();
		addConfiguredIDs(trans, patIds, pat, pat.getId(), onlyIncludeIdentifiers, "PrimaryPatient");
		trans.log().info("Hl7V3FeedFqHandler - after cleanPrimaryPatientIds, patIds :"+pat.getId().size()+", otherIDs :"+((Person)pat.getPatientPerson().getValue()).getAsOtherIDs().size()+", domainFromPix.size :"+patIds.size());
		tm.stopTimer();
	}
	
	/**
	 * For each non-null domain in the PIX map, every ID goes to idsList if the domain matches the
	 * given regex. Otherwise it goes to the person's other IDs if pat is non-null and
	 * onlyIncludeIdentifiersOtherIDs matches. Otherwise it is dropped. Example: with map
	 * {A:[a1,a2], B:[b1]}, a regex matching A and an other-ID regex matching B, idsList gets a1
	 * and a2 and the other IDs get b1. The parameter onlyIncludeIdentifiers shadows the field of
	 * the same name.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addConfiguredIDs(ProxyTransaction trans, HashMap<String, ArrayList<Hl7PatId>> patIds, Patient pat,List<? extends II> idsList, String onlyIncludeIdentifiers, String whatPatient) {
		Iterator<String> it = patIds.keySet().iterator();
		while(it.hasNext()){
			String domain = it.next();
			// A null key cannot be matched against a regex, so its IDs are skipped with a warning.
			if(domain==null){
				trans.log().warn("Hl7V3FeedFqHandler - cleanUnneededIdentifiers ("+whatPatient+"), found PID with null domain - ignore null domain and do not add");
				continue;
			}
			ArrayList<Hl7PatId> ids = patIds.get(domain);
			for(int i=0; i<ids.size(); i++){
				Hl7PatId id = ids.get(i);
				// A null regex means this branch is never taken, so IDs can only reach the other
				// IDs or be dropped.
				if(onlyIncludeIdentifiers!=null && ProxyContentFilter.matchRegEx(onlyIncludeIdentifiers, domain, trans.log())){
					trans.log().info("Hl7V3FeedFqHandler - cleanUnneededIdentifiers ("+whatPatient+"), addID :"+id);
					((List)idsList).add(HL7V3Util.patIdToII(id,pat));
				} else if(pat!=null && onlyIncludeIdentifiersOtherIDs!=null && ProxyContentFilter.matchRegEx(onlyIncludeIdentifiersOtherIDs, domain, trans.log())){
					trans.log().info("Hl7V3FeedFqHandler - cleanUnneededIdentifiers ("+whatPatient+"), addOtherID :"+id);
					((Person)pat.getPatientPerson().getValue()).getAsOtherIDs().add(HL7V3Util.patIdToOtherII(id,pat));
				} else {
					trans.log().info("Hl7V3FeedFqHandler - cleanUnneededIdentifiers ("+whatPatient+"), doNotAddID :"+id);
				}
			}
		}
	}

	@Override
	protected SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable {
		if(trans.log().shouldLogFine())trans.log().fine("Hl7V3FeedFqHandler - 'getSuccessAck' called for service '"+trans.getService().getProxyServiceName()+"' and action '"+trans.getAction().getRqAction()+"'");
		// The acknowledgement is built by HL7V3Util from the transaction.
		return HL7V3Util.createPIXManagerSuccessRsp(trans);
	}

	@Override
	protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable {
		// Evaluation is delegated to ProxyRspHandler, with this handler's name passed as its
		// label.
		return ProxyRspHandler.evaluateRsp("Hl7V3FeedFqHandler", trans.getRspMessage(), trans.log());
	}

	// ********************************************************************************************
	// *** helper stuff for pix query
	// ********************************************************************************************
	
	private boolean neededDomainsFound(ProxyTransaction trans,HashMap<String,ArrayList<Hl7PatId>> patIds) throws Exception{
		// A missing PixQ connection fails here with an exception, even though the PIX result was
		// already obtained. Otherwise the method returns true at the first domain key that matches
		// pixQueryIdentifierFilter, and false when no key matches or the map is empty.
		if(trans.getService().getPixQConnection()==null){
			throw new Exception("getPixQConnection of service '"+trans.getService().getProxyServiceName() +"' is null");
		}
        Iterator<String> it = patIds.keySet().iterator();
		while(it.hasNext()){
			String domain = it.next();
			boolean b = ProxyContentFilter.matchRegEx(pixQueryIdentifierFilter, domain,trans.log());
			if(b){
				if(trans.log().shouldLogFine())trans.log().fine("domain '"+domain+"', regex :"+pixQueryIdentifierFilter+", result :"+b+" - neededDomainsFound == TRUE");
				return b;
			}
		}
		if(trans.log().shouldLogFine())trans.log().fine("neededDomainsFound == FALSE");
		return false;
	}
	
	private HashMap<String, ArrayList<Hl7PatId>> queryPix(ProxyTransaction trans, Hl7PatId queryID) throws Exception {
		// Queries through the service's PixQ connection, using names derived from the service name
		// as both application identifiers.
		HashMap<String, ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(new PixQID(queryID),
                trans.getService().getPixQConnection(),
                "Hl7_App_"+trans.getService().getProxyServiceName(), 
				"Hl7_App_"+trans.getService().getProxyServiceName(), 
                trans, 
				false,
				false);
		trans.log().fine("queryPix - received '"+patIds.size() +"' different domains from PIXQ");
		return patIds;
	}
	
	private Hl7PatId getQueryIDFromPatient(ProxyTransaction trans, Patient pat) throws Exception{
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("HL7V3Util.getQueryIDFromV3Message");
		// The configured exclude and include domains decide which of the patient's identifiers is
		// chosen as the query ID, and the choice is timed under its own transaction timer.
		Hl7PatId queryID = HL7V3Util.getQueryIDFromV3Patient(trans, excludeDomainsPixQ, includeDomainsPixQ, pat);
		tm.stopTimer();
		return queryID;
	}
}
