/*
 * Inserts the SAML assertion user as a DataEnterer into incoming HL7v3 requests that have none.
 * handleRq maps the request action to the DataEnterer class its message type needs and gets the
 * user string from AuditUserUtils. It then unmarshals the request and appends a DataEnterer whose
 * identifier holds that user. Finally it replaces the transaction's SOAP request with one rebuilt
 * from the changed message. Requests with an unsupported action, no user that can be extracted, or
 * an existing DataEnterer pass through unchanged.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.hl7v3.datatype.creators.DataEntererCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01DataEnterer;
import com.lanbelor.hl7v3.ws.common.QUQIMT000001UV01DataEnterer;
import com.lanbelor.hl7v3.ws.common.QUQIMT021001UV01DataEnterer;
import com.lanbelor.hl7v3.ws.interfaces.DataEnterer;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Hashtable;

import javax.xml.soap.SOAPMessage;

/**
 * 
 *  Ajoute l'utilisateur de l'assertion comme DataEnterer dans la request
 *  en modifiant le message;
 * 
 * 
 * Uniquement avec des API HL7V3
 * 
 * PAS d'action forçage -> utilise l'action du message HL7v3
 * 
 * 
 */
public class MPIAssertionExtractorHandler extends ProxyRqBaseInjectionHandler
{
	/**
	 * Maps each supported action to the DataEnterer class of its message type. Patient record
	 * changes use MFMIMT700701UV01, PIX, PDQ and XCPD queries use QUQIMT021001UV01, and PDQ
	 * continuation and cancel use QUQIMT000001UV01; actions missing from this table are not
	 * touched.
	 */
	private static Hashtable<HL7V3Action,Class<? extends DataEnterer>> DataEntererCreators = new Hashtable<HL7V3Action,Class<? extends DataEnterer>>();
	static
	{
		DataEntererCreators.put(HL7V3Action.PATIENT_INSERT,MFMIMT700701UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PATIENT_UPDATE,MFMIMT700701UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PATIENT_DELETE,MFMIMT700701UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PATIENT_MERGE,MFMIMT700701UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PIX_QUERY,QUQIMT021001UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PDQ_QUERY,QUQIMT021001UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PDQ_QUERY_Continue,QUQIMT000001UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.PDQ_QUERY_Cancel,QUQIMT000001UV01DataEnterer.class);
		DataEntererCreators.put(HL7V3Action.XCPD_QUERY,QUQIMT021001UV01DataEnterer.class);
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
	}
	
	/******************************************************************************
	 * 
	 * 
	 *  CTOR
	 * 
	 ******************************************************************************/
	public MPIAssertionExtractorHandler() throws Exception, ClassNotFoundException
	{	
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		HL7V3Action rqAction = HL7V3Action.forName(trans.getAction().getRqAction());
		// The null check must come first because Hashtable.containsKey throws NullPointerException
		// for a null key.
		if (rqAction != null && DataEntererCreators.containsKey(rqAction)) // if null, do nothing
		{
			String user = null;
			try
			{
				// Any failure while reading the assertion is logged and treated as having no user,
				// so the request still goes through unchanged.
				user = AuditUserUtils.getAssertionAuditUser(trans.getRqMessage());
			}
			catch (Exception e)
			{
				user = null;
        		trans.log().addInfo("MPIAssertionExtractorHandler.handleRq: "+"Unable to extract User/Assertion -> Do Nothing");
			}
			if (user != null)
			{
				Message rq = MessageUnmarshaller.unmarshall(trans.getRootElemFromRq());
				// An existing DataEnterer is never replaced or duplicated, and the SOAP message is
				// rebuilt only when one was added.
				if (rq.getControlActProcess().getDataEnterer().size() == 0)// add assertion only if there is no DataEnterer
				{
					rq.getControlActProcess().getDataEnterer().add(
							DataEntererCreator.createDataEnterer(
									IdentifierCreator.createIdentifier(null, user),
									null,
									DataEntererCreators.get(rqAction))
							);
			        // The request is rebuilt from the marshalled message for the original endpoint
			        // and keeps the transaction's attachments.
			        SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, MessageMarshaller.toDocument(rq), trans.getAttachs());
			        trans.setRqMessage(soapMsg);
				}
			}
		}
		// Always returns false, whether or not the request was changed.
		return false;
	}
}
