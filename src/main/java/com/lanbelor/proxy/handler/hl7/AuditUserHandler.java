/*
 * Sends audit messages for successful HL7v3 patient insert, update, delete and merge transactions
 * and for PDQ, PIX and XCPD queries, once their response has arrived. handleRsp unmarshals the
 * request and the response, picks the audit creator that matches the request action, and asks it
 * for audits, passing the elapsed transaction time. When the request carries a SAML assertion,
 * placeholder UserName values in the first audit are replaced with the user string built by
 * AuditUserUtils. The audits are then sent with the shared repository client configuration, and
 * the audit source ID comes from handler configuration read in init.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.audit.creator.AuditMessageCreator;
import com.lanbelor.hl7v3.audit.creator.AuditUtils;
import com.lanbelor.hl7v3.audit.creator.IHE_ACTOR;
import com.lanbelor.hl7v3.audit.creator.MessageInfo;
import com.lanbelor.hl7v3.audit.creator.PDQQueryAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PIXQueryAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PatientCRUDAuditCreator;
import com.lanbelor.hl7v3.audit.creator.PatientMergeAuditCreator;
import com.lanbelor.hl7v3.audit.creator.XCPDQueryAuditCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.RecordAddedExtractor;
import com.lanbelor.hl7v3.extractor.RecordNullifiedExtractor;
import com.lanbelor.hl7v3.extractor.RecordRevisedExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.security.soap.wsse11.WSSE11SoapException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Audit User Handler
 * 
 * Cet handler audite les transactions HL7V3 supportées dont la réponse est une réussite.
 * Il sert pour HL7V3.
 * L'AuditSourceID peut être configuré.
 * 
 */
public class AuditUserHandler extends ProxyRspBaseInjectionHandler {
    
    
	// NOTE1: valeurs d'UserName des Active Participants à remplacer par l'utilisateur de l'assertion
	private static final List<String> oldUserNameValues = Arrays.asList("Sending Application|Sending Facility","Sender ID","Receiving Application|Receiving Facility","Receiver ID"); // NOTE1
	//////////////////////////////////////////////////////////////////////////////////
	//
	// PDQ/PIX/XCPD/PAT_INS/PAT_UPD/PAT_DEL/PAT_MERGE
	//
	//////////////////////////////////////////////////////////////////////////////////
	private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(
			HL7V3Action.PATIENT_INSERT,
			HL7V3Action.PATIENT_UPDATE,
			HL7V3Action.PATIENT_MERGE,
			HL7V3Action.PATIENT_DELETE,
			HL7V3Action.PDQ_QUERY,
			HL7V3Action.PIX_QUERY,
			HL7V3Action.XCPD_QUERY
	);

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // CONFIG
    //
    //
    ////////////////////////////////////////////////////////////////////////////////////////////
	private static final String CFG_KEY_AUDIT_SOURCE_ID = "auditSourceID";
	/**
	 * Set by init from the auditSourceID configuration key and passed to every audit creator.
	 */
	private String auditSourceID = null;

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // CTOR
    //
    //
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
	{
		super.init(handlerCfgMap, index, log);
		auditSourceID = getCfgValueStr(CFG_KEY_AUDIT_SOURCE_ID);
		
	}
	
	public AuditUserHandler() throws Exception, ClassNotFoundException
	{
	}
	
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    //  handleRsp
    //
    //
    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		// Only actions listed in SUPPORTED_ACTIONS go further; any other result of forName,
		// including null, skips auditing entirely.
		HL7V3Action rqAction = HL7V3Action.forName(trans.getAction().getRqAction());
		//
		//  On audite seulement si on supporte l'action en req et si la rep est une réussite
		//
		if (SUPPORTED_ACTIONS.contains(rqAction))
		{
			// The response is cast to ResponseMessage so its acknowledgement can be checked; a
			// failed response produces no audit at all.
			ResponseMessage rsp = (ResponseMessage) MessageUnmarshaller.unmarshall(trans.getRootElemFromRsp());
			if (AcknowledgementExtractor.isSuccess(rsp)) 
			{
				Message rq = MessageUnmarshaller.unmarshall(trans.getRootElemFromRq());
				Object o = null;
				// Context shared by all creators: the caller's address and host from the HTTP
				// request, reply-to, the action name, the request's WS-Addressing To (null unless
				// there is exactly one non-empty To header), and the request message ID.
				MessageInfo info = new MessageInfo(
						trans.getHttpRequest().getRemoteAddr(), 
						trans.getHttpRequest().getRemoteHost(),
						trans.getReplyTo(),
						rqAction.actionName(), 
						extractTo(trans.getRqMessage()),
						ProxyUtil.getMessageIDFromSoap(trans.getRqMessage()));
				if (rqAction == HL7V3Action.PATIENT_INSERT)
				{
					// The three trailing flags select the kind of change. Insert passes
					// true,false,false, update false,true,false and delete false,false,true, each
					// with the patient taken by the matching record extractor.
					o  = new PatientCRUDAuditCreator(
							this.auditSourceID,
							false,
							IHE_ACTOR.PAT_IDENTITY_X_REF_MGR, 
							info, 
							rq, 
							RecordAddedExtractor.extractPatient((PRPAIN201301UV02)rq), 
							true, 
							false,
							false);
				}
				else if (rqAction == HL7V3Action.PATIENT_UPDATE)
				{
					o = new PatientCRUDAuditCreator(
							this.auditSourceID,
							false,
							IHE_ACTOR.PAT_IDENTITY_X_REF_MGR, 
							info, 
							rq,
							RecordRevisedExtractor.extractPatient((PRPAIN201302UV02)rq), 
							false, 
							true,
							false);
				}
				else if (rqAction == HL7V3Action.PATIENT_DELETE)
				{
					o = new PatientCRUDAuditCreator(
							this.auditSourceID,
							false,
							IHE_ACTOR.PAT_IDENTITY_X_REF_MGR, 
							info, 
							rq, 
							RecordNullifiedExtractor.extractPatient((PRPAIN201303UV02)rq), 
							false, 
							false,
							true);
				}
				else if (rqAction == HL7V3Action.PATIENT_MERGE)
				{
					o = new PatientMergeAuditCreator(
							this.auditSourceID,
							false,
							IHE_ACTOR.PAT_IDENTITY_X_REF_MGR, 
							info, 
	                        (PRPAIN201304UV02)rq);
				}
				else if (rqAction == HL7V3Action.PDQ_QUERY)
				{
					// Query creators also receive the typed response, so the request and response
					// casts must match the action or a ClassCastException is thrown.
					o = new PDQQueryAuditCreator(
							this.auditSourceID,
							false,
							IHE_ACTOR.PDS, 
							info, 
	                        (PRPAIN201305UV02)rq, (PRPAIN201306UV02)rsp);
				}
				else if (rqAction == HL7V3Action.PIX_QUERY)
				{
					o = new PIXQueryAuditCreator(this.auditSourceID,
							false,
							IHE_ACTOR.PAT_IDENTITY_X_REF_MGR,
							info,
	                        (PRPAIN201309UV02)rq, (PRPAIN201310UV02)rsp);
				}
				else if (rqAction == HL7V3Action.XCPD_QUERY)
				{
					o = new XCPDQueryAuditCreator(this.auditSourceID,
							false,
							IHE_ACTOR.RESP_GATEWAY,
							info,
	                        (PRPAIN201305UV02)rq, (PRPAIN201306UV02)rsp);
				}
				if (o != null) {
					// Every creator assigned above is used as an AuditMessageCreator; the duration
					// passed is the number of milliseconds since the transaction started.
					List<Audit> audits = ((AuditMessageCreator) o).getAudits(System.currentTimeMillis() - trans.getStartTime());
					if (audits != null) 
					{
						// NOTE1: on remplace seulement l'UserName des Active Participants
						// par l'utilisateur de l'assertion SAML, s'il y en a une
						String auditUser =  null;
						try {
							// Only a WSSE11SoapException is swallowed here, which leaves the
							// placeholder names in place. Any other exception from the assertion
							// lookup leaves handleRsp before the audits are sent.
							auditUser = AuditUserUtils.getAssertionAuditUser(trans.getRqMessage());
						} catch (WSSE11SoapException e){
							auditUser = null;
						}
						if (auditUser != null)
						{
							// NOTE1
							NodeList nl = audits.get(0).getXML().getElementsByTagName("ActiveParticipant");
							if (nl != null && nl.getLength() > 0)
							{
								for (int i=0;i < nl.getLength();i++)
								{
									Element activeParticipant = (Element) nl.item(i);
									Attr attribute = activeParticipant.getAttributeNode("UserName");
									// Only exact matches with one of the placeholder values are
									// replaced. For example, UserName "Sender ID" becomes the
									// assertion user, while any other value is left as it is.
									if (attribute != null && oldUserNameValues.contains(attribute.getValue()))
									{
										attribute.setValue(auditUser);// NOTE1
									}
								}
							}
						}
						// Audits are sent whether or not any user name was replaced.
						AuditUtils.sendAudits(audits, AuditRepositoryClientConfiguration.getInstance());
					}

				}
			}
		}
		// Always returns false, including when auditing was skipped.
		return false;
	}
	/**
	 * Returns the text of the single WS-Addressing To header. Zero or several To elements, empty
	 * text, or a null message all give null.
	 */
	private static String extractTo(SOAPMessage soap) throws DOMException, SOAPException
	{
		String ret = null;
		if (soap != null) {
			NodeList toNl = soap.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","To");
			if (toNl != null && toNl.getLength() == 1) {
				Element wsaTo = (Element) toNl.item(0);
				if (wsaTo.getTextContent() != null && wsaTo.getTextContent().length() > 0) {
					ret = wsaTo.getTextContent();
				}
			}
		}
		return ret;
	}
}
