/*
 * Sends audit messages for XDS transactions after a response or an error, in two independent modes
 * switched on by configuration. Server mode builds the message from the transaction itself (source
 * and destination addresses, requesting user, duration) and picks its type from the request
 * action: stored query, retrieve with one message per unique id, or provide-and-register, register
 * or update. Source/consumer mode passes the user and patient id to XdsAudit instead. Both modes
 * read messages through parsers from TransactionCache and take the user from the XUA token's XSPA
 * subject when available. Request and dispatch use are rejected.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.audittrail2.DocumentInsert_Receive;
import com.melvitro.log.audittrail2.QueryRegistry_StoredQuery;
import com.melvitro.log.audittrail2.RegisterDocumentSet_Receive;
import com.melvitro.log.audittrail2.RetrieveDocumentSet_Receive;
import com.melvitro.log.audittrail2.UpdateDocumentSet_Receive;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.CodedEntry;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.ParticipantObjectIDType;

import generated.atna.dicom95.CodedValueType;

import org.opensaml.saml2.core.Assertion;

import java.util.Base64;

/**
 * 
 * creates XDS audit messages for responses and errors,
 * as XDS server and/or as source/consumer
 * 
 *
 */
public class XdsAuditHandler extends ProxyBaseInjectionHandler {


	//doXdsSrcConsumerAudit
	private boolean doXdsSrcConsumerAudit = false;
	
	//doXdsServerAudit
	private boolean doXdsServerAudit;
	

 

	public XdsAuditHandler() throws Exception, ClassNotFoundException {
	}
	
	
	
	@Override
	protected void afterProxyInit(ArchiveLogMessage log) throws Exception {
		super.afterProxyInit(log);
		
		// Both flags default to false and are set only here, so this must run before any response
		// or error is handled.
		doXdsSrcConsumerAudit = getCfgValueBool("doXdsSrcConsumerAudit",false);

		doXdsServerAudit = getCfgValueBool("doXdsServerAudit",false);

		
		if(doXdsSrcConsumerAudit==false && doXdsServerAudit==false) {
			// Only a warning; with both flags off, every handled response or error does nothing.
			log.warn("XdsAuditHandler :"+getHandlerName()+" doXdsSrcConsumerAudit and doXdsServerAudit are false - you should better remove this handler");
		}
		
	}

	
	/**  creates the audit for the response */
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		
		// Shares the same path as handleError; the only difference in the audit is the outcome
		// code chosen from trans.getProxyException().
		handleAudit(trans,service);
		
		return false;
	}
	
	
	 
	@Override
	public boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception {
		// An error call without a proxy exception is treated as misuse. The exception is what
		// switches the outcome code to "8".
		if(trans.getProxyException() == null) {
			throw new Exception ("XdsAuditHandler handleError was called but trans.getProxyException == NULL :"+trans+"\n service:"+service);
		}
		
		trans.log().addInfo("XdsAuditHandler handleError called, start create audit, error :"+trans.getProxyException().getMessage());
		
		handleAudit(trans,service);
		return false;
	}
	
	
	/** not handled ! */
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		throw new Exception("XdsAuditHandler should not be used as dispatch handler - only response and error are valid");
	}
	/** not handled ! */
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		throw new Exception("XdsAuditHandler should not be used as request handler - only response and error are valid");
	}
	
	
	
	/**
	 * When both flags are on, the server audit runs first, then the source/consumer audit for the
	 * same transaction.
	 */
	private void handleAudit(ProxyTransaction trans, ProxyService service) throws Exception {

		trans.log().info("XdsAuditHandler doXdsServerAudit is :"+doXdsServerAudit);
		if(doXdsServerAudit) {
			doXdsServerAudit(trans,service);
		}
		
		trans.log().info("XdsAuditHandler doXdsSrcConsumerAudit is :"+doXdsSrcConsumerAudit);
		if(doXdsSrcConsumerAudit) {
			doXdsSrcConsumerAudit(trans,service);
		}

	}

	
	
	
	
	private void doXdsSrcConsumerAudit(ProxyTransaction trans,ProxyService service) throws Exception {

		// This mode audits only forwarded traffic, detected by a receiving address on the
		// transaction.
		if(trans.getReceivingAddress()==null) {
			trans.log().warn("XdsAuditHandler - doXdsSrcConsumerAudit is true but no receiving address found - no forward done ?");
			return; //no forward handled
		}
		
		
		// "0" when the transaction has no proxy exception, "8" when it has one.
		String eventOutcome = "0";
		if(trans.getProxyException() != null) eventOutcome = "8";
		
		
		String user = getUser(trans);
		
		// Actions are matched by substring, tested in the order Register, Update, Query, and the
		// first match wins. For example, "ProvideAndRegisterDocumentSet-b" takes the register
		// branch, and "RetrieveDocumentSet" matches none, so no audit is sent.
		if(trans.getAction().getRqAction().indexOf("Register")!=-1){
			XdsAudit.logRegisterDocumentSetB(new XdsAuditParameter("EldaZo",user,user,registerPatID(trans)),eventOutcome);
		}else if(trans.getAction().getRqAction().indexOf("Update")!=-1){
			XdsAudit.logUpdateDocumentSet(new XdsAuditParameter("EldaZo",user,user,registerPatID(trans)),eventOutcome);
		}else if(trans.getAction().getRqAction().indexOf("Query")!=-1){
			XdsAudit.logStoredQuery(new XdsAuditParameter("EldaZo",user,user,getQueryPatID(trans)),eventOutcome);
		}else if(trans.getAction().getRqAction().indexOf("Query")!=-1){
			XdsAudit.logRegisterDocumentSetB(new XdsAuditParameter("EldaZo",user,user,null),eventOutcome);
		}
		
		
		
		
	}
	
	
	
	private void doXdsServerAudit(ProxyTransaction trans,ProxyService service) throws Exception {


		String user = getUser(trans);

		ActiveParticipant humanRequestor = new ActiveParticipant(user,null);
		// Formed as service type and name, for example "XdsRegistryProxy/reg1", and also used as
		// the target passed to send.
		String auditSourceID = service.getProxyServiceType()+"/"+service.getProxyServiceName();
		

		
		String eventOutcome = "0";
		if(trans.getProxyException() != null) eventOutcome = "8";
		
		String auditSourceEnterpriseID = "Example-Enterprise";
     
		
		CodedEntry entry = AuditSourceType.IHE_DOCUMENT_REGISTRY;
		// Only the "XdsRegistryProxy" service type is reported as registry; every other service
		// type is reported as repository.
		if(	service.getProxyServiceType().equals("XdsRegistryProxy") == false) entry = AuditSourceType.IHE_DOCUMENT_REPOSITORY;
		
		ActiveParticipant source = new ActiveParticipant(
				trans.getReplyTo(),
				null,
				null,
				trans.getSndAddress(),
				"2");

		ActiveParticipant destination = new ActiveParticipant(
			trans.getRqUrl(),
			null,
			null,
			ProxyDevice.instanceNullAble().getProxyAddr(),
			"2");



			
		// Elapsed milliseconds since the transaction started, as UTF-8 decimal text. For example,
		// a start 1234 ms ago gives the bytes of "1234".
		byte[] time = (new String(""+(System.currentTimeMillis()-trans.getStartTime())).getBytes("UTF-8"));
		ParticipantObject transactionReport = new ParticipantObject(
			trans.getSndMsgID(),
			"Transaction ID", 
			null, 
			"DURATION", 
			time);
		
			
		//create audit and go ....
		
		if(trans.getAction().getRqAction().indexOf("Register")==-1 &&trans.getAction().getRqAction().indexOf("Update") == -1){
			//if loggin Query - create other objects to do an audit
			if(trans.getAction().getRqAction().indexOf("Query")!=-1){
		
				// Query audits are reached only when the action contains neither "Register" nor
				// "Update".
				trans.log().info("XdsAuditHandler process query audit for action "+trans.getAction().getRqAction());
			
				XdsQRqParser parserRq = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(),trans);
				// The whole query request element is MIME base64 encoded and carried in the query
				// participant.
				String base64request = Base64.getMimeEncoder().encodeToString(ProxyUtil.elemToByteA(parserRq.getElement()));
				
				ParticipantObject patient = new ParticipantObject(getQueryPatID(trans),null,null,null,null);
				ParticipantObject query = new ParticipantObject(parserRq.getXdsQRq().getqRqID(),null,base64request,null,null);
				
				// Document participants are added only when a response message exists, so an error
				// before any response audits the query without documents.
				AuditMessage2 audit = new QueryRegistry_StoredQuery(
					eventOutcome,
						auditSourceID,
						auditSourceEnterpriseID,
						(CodedValueType)(Object)entry,
						source,
						destination,
						humanRequestor,
						patient,
						query,
						(trans.getRspMessage() != null ? createDocParticipant(TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(),trans)) : null),
						ParticipantObjectIDType.IHE_TRANSACTION_REGISTRY_STORED_QUERY,
						transactionReport);
				audit.send(auditSourceID);			
			}else if(trans.getAction().getRqAction().indexOf("Retrieve")!=-1){
				// One retrieve audit is sent per requested unique id; a null id gets a null
				// participant but still produces an audit.
				String uids[] = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(),trans.log(),false);
				
				for(String uid : uids) {
				
					
					ParticipantObject uidPart = null;
					if(uid != null) uidPart = new ParticipantObject(uid,null,null,null,null);
					AuditMessage2 audit = new RetrieveDocumentSet_Receive(
							eventOutcome,
							auditSourceID, 
							auditSourceEnterpriseID,  
							(CodedValueType)(Object)entry,
							source,
							destination,
							humanRequestor,
							null,
							uidPart,
							ParticipantObjectIDType.IHE_TRANSACTION_REPORT_REPOSITORY_RETRIEVE_REPORTS,
						transactionReport);
					audit.send(auditSourceID);
				}
		
			}
		}else{
			
			trans.log().info("XdsAuditHandler process register or update audit for action "+trans.getAction().getRqAction());

			// Register and update audits read the request, not the response, through the cached
			// parser.
			XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(),trans);

			// Only here is the destination's alternative id set to the resolved user.
			destination.setAlternativeId(user);
			
			// Taken from the first submission set, so the request must contain at least one. The
			// same id fills both the patient and submission-set participants.
			String patID = XdsSubSet.T_PatId.getXValue(parser.getSubsets().get(0)).value();

			ParticipantObject patient = new ParticipantObject(patID,null,null,null,null);
			ParticipantObject submissionSet = new ParticipantObject(patID,null,null,null,null);

			// The Update check runs after the register checks and is not an else branch, so an
			// action matching both ends as an update audit.
			Object o = null;
			
			//"ProvideAndRegisterDocumentSet" also contains "RegisterDocumentSet" - check it first
			if(trans.getAction().getRqAction().indexOf("ProvideAndRegisterDocumentSet")!=-1){
				o = new DocumentInsert_Receive(
					eventOutcome,
					auditSourceID,
					auditSourceEnterpriseID,
					(CodedValueType)(Object)entry,
					source,
					destination,
					humanRequestor,
					patient,
					submissionSet,
					createDocParticipant(parser),
					ParticipantObjectIDType.IHE_TRANSACTION_PROVIDE_AND_REGISTER_DOCUMENT_SET_B,
					transactionReport,
					false
				);
			}else if(trans.getAction().getRqAction().indexOf("RegisterDocumentSet")!=-1){
				o = new RegisterDocumentSet_Receive(
					eventOutcome,
					auditSourceID,
					auditSourceEnterpriseID,
					(CodedValueType)(Object)entry,
					source,
					destination,
					humanRequestor,
					patient,
					submissionSet,
					createDocParticipant(parser),
					ParticipantObjectIDType.IHE_TRANSACTION_REGISTER_DOCUMENT_SET_B,
					transactionReport,
					false
				);
			}
			
			if(trans.getAction().getRqAction().indexOf("Update")!=-1){
				o = new UpdateDocumentSet_Receive(
					eventOutcome,
					auditSourceID,
					auditSourceEnterpriseID,
					(CodedValueType)(Object)entry,
					source,
					destination,
					humanRequestor,
					patient,
					submissionSet,
					createDocParticipant(parser),
					ParticipantObjectIDType.IHE_TRANSACTION_REGISTER_DOCUMENT_SET_B,
					transactionReport,
					false
				);
			}

			
			((AuditMessage2)o).send(auditSourceID);
		}


	
	}
	
	
	
	
	
	/**
	 * Patient id of the first submission set in the request, used by the source/consumer register
	 * and update audits.
	 */
	private String registerPatID(ProxyTransaction trans) throws Exception{
		XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(),trans);
		return XdsSubSet.T_PatId.getXValue(parser.getSubsets().get(0)).value();
	}
	
	
	private String getQueryPatID(ProxyTransaction trans) throws Exception{
		// "*" stands in when the query request has no patient id.
		String patID = XdsUtil.getPatIDFromRq(trans);
		if(patID == null) patID = "*";
		return patID;
	}
	
	
	/** one participant per document, identified by uniqueId and carrying a metadata summary */
	private ParticipantObject[] createDocParticipant(XdsQRspSubRqParser parser) throws Exception{
		XdsDocs docs = parser.getDocs();
		
		// Sized to the document count and filled in iteration order, so entries line up with the
		// parser's document order.
		ParticipantObject[] parts = new ParticipantObject[docs.size()];
		int i=0;
		
		for(XdsDoc doc : docs){
			// Compact summary such as D[desc]C[code]T[facility]P[practice], sent as UTF-8 bytes
			// tagged "Metadata".
			String desc =new String ( 
				"D[" + XdsDoc.T_Description.getXValue(doc).value() + "]" +
				"C[" + XdsDoc.T_ClassCode.getXValue(doc).getNodeRepresentation() + "]" +
				"T[" + XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc).getNodeRepresentation() + "]" +
				"P[" + XdsDoc.T_PracticeSettingCode.getXValue(doc).getNodeRepresentation() + "]"
			);
			
			parts[i++] = new ParticipantObject(XdsDoc.T_UniqueID.getXValue(doc).value(),null,null,"Metadata",desc.getBytes("UTF-8"));
		}
		return parts;
	}
	
	
	
	private String getUser(ProxyTransaction trans) throws Exception{
		MXUAToken token = trans.getMXUAToken();
		String user= null;
		// The user comes from the XSPA subject of the token's authentication assertion. A failure
		// while reading it is logged and falls through to the fallback below.
		if(token != null && token.hasAssertion()){
			Assertion assertion = token.getSamResult().getAuthnAssertionOpensaml();
			if(assertion != null){
				try{
					user = SAML2Utils.getXSPASubject(assertion);
				}catch(Exception e){
					trans.log().warn("XdsAuditHandler getUser - unable to get XSPA subject from assertion",e );
				}
				
			}else{
				trans.log().fine("XdsAuditHandler getUser - no AuthnAssertion found");
			}
		}else{
			trans.log().fine("XdsAuditHandler getUser - no MXUAToken found");
		}
		
		if(user == null || user.length() < 1){
			// Used when no subject was found, e.g. "<42>@<proxyhost>": the current thread id and
			// the proxy host.
			user = "<"+Thread.currentThread().getId()+">@<"+ProxyDevice.instanceNullAble().getProxyHost()+">";
		}
		trans.log().fine("XdsAuditHandler getUser return value :"+user);
		
		
		return user;
		
	}
	

}
