/*
 * Consults the ZPI for the PIX get-identifiers query when the local PIX Manager cannot answer. On
 * a request, it either lets the call go to the local PIX Manager or answers the request itself. It
 * answers itself only when the no-local-query flag is set, with an AE reply filled from the ZPI.
 * On a response, it forwards only when the local result holds no identifiers. The reply is built
 * from the unmarshalled request, the ZPI reply's control act process and acknowledgement details
 * are merged into it, and the result is written back to the transaction as a SOAP 1.2 message.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.GetIdentifiersQueryExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersResponseCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01TargetMessage;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201304UV02OtherIDs;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * The ZPIForward implementation for PIX-Query (PRPA_IN201309UV02).
 * If the local PIX returns no identifiers for the Get Identifiers Query,
 * the query is forwarded to the ZPI endpoint as PRPA_IN201309UV02,
 * and the ZPI result is returned as PRPA_IN201310UV02.
 */
public class PIXQueryForward extends ZPIForward{
	
	/**
	 * Passed to the ZPI call as the failure info for the query itself, next to the shared
	 * connection info; it logs at WARN and marks a client fault that may be returned externally.
	 */
	private static final SExceptionInfo ZPI_INTEGRATION_PIX_INFO = 
			new SExceptionInfo(STLLevel.WARN, "The PIX Query to the ZPI failed.", 
					ExceptionPrefix.ZPISync, "ZPI-INTEGRATION-PIX-INFO", 
					SExceptionInfo.ClientServerFault.CLIENT, 
					SExceptionInfo.ExternalReturnable.YES, 
					SExceptionInfo.ProtocolSpecificError.NO);

	/**
	 * Kept public and without arguments because the integration handler creates a new instance by
	 * reflection for each transaction.
	 */
	public PIXQueryForward() {
	}
	
	@Override
	public boolean forward(ProxyTransaction trans, 
					ZPIIntegrationConfiguration configuration) throws Exception{
		
		ArchiveLogMessage log = trans.log();
		//the action is not for the class handle.
		if (!"urn:hl7-org:v3:PRPA_IN201309UV02".equals(trans.getAction().getRqAction())){
			return false;
		}
		
		//for request, if the local pix should be called, return false.
		if (trans.isRq()){
			// Unless the no-local-query flag is set, requests go untouched to the local PIX
			// Manager and this class acts only later, on the response.
			if (!configuration.isNoLocalQueryForwardEnabled()){
				log.addInfo("PIXQueryForward.forward: Forwarding the call to the LOCAL PIX Manager.");
				return false;
			}
			else{
				log.addInfo("PIXQueryForward.forward: Forwarding the call ZPI, " + 
						"The local PIX Manager won't be called.");
			}
		}
		
		// The consumer is set up from the configuration and transaction before use; its endpoint
		// is the one named in the log messages below.
		PixV3Consumer consumer =  new PixV3Consumer();
		prepareClient(consumer, configuration, trans);
		
		//create the response based on the request.
		PRPAIN201309UV02 rq = 
				(PRPAIN201309UV02) MarshallerProvider
				.getPixManagerUnmarshaller().unmarshal(trans.getRootElemFromRq());
        
        // In the response phase the local PIX answer is parsed; in the request phase no local
        // answer exists yet, so a placeholder reply is built from the request instead.
        PRPAIN201310UV02 rsp = null ;
        if (trans.isRsp()){
        	rsp = (PRPAIN201310UV02) MarshallerProvider.getPixManagerUnmarshaller()
					.unmarshal(trans.getRootElemFromRsp());
        	List<II> ids = GetIdentifiersResponseExtractor.extractPatientIDs(rsp);
            List<PRPAMT201304UV02OtherIDs> otherIDs = GetIdentifiersResponseExtractor.extractPatientOtherIDs(rsp);
            // Patient IDs and other IDs are counted together, with a null list counted as zero;
            // for example no IDs and a null other-ID list give 0, which sends the query on to the
            // ZPI.
            int resultCount = (ids != null ? ids.size() : 0) + (otherIDs != null ? otherIDs.size() : 0);
            
            if (resultCount > 0){
            	log.addInfo("PIXQueryForward.forward: got " + resultCount + 
            			" Identifiers found in the LOCAL PIX, The call will NOT be forwarded to the ZPI.");
            	return false;
            }
            else{
            	log.addInfo("PIXQueryForward.forward: The call will be forwarded to the ZPI endpoint: "
            			+ consumer.getEndpoint().toExternalForm());
            }
        }
        else{
	        // Sender and receiver are swapped from the request so the reply is addressed back to
	        // the requester.
	        GetIdentifiersResponseCreator c = new GetIdentifiersResponseCreator();
	        c.setSender(MessageExtractor.extractReceiverID(rq), 
	            MessageExtractor.extractReceiverOrganizationID(rq));
	        c.addReceiver(MessageExtractor.extractSenderID(rq),
	            MessageExtractor.extractSenderOrganizationID(rq));
	        c.setQueryByParameter(GetIdentifiersQueryExtractor.
	                extractQueryByParameter(rq));
	        // The placeholder reply carries query response AE, the request's query identifier and
	        // three zero counts; the requester gets it if the ZPI is not reached or finds nothing.
	        c.setQueryAck((CS) CodeCreator.createCode(
	        		QueryResponse.AE.name(), CS.class), 
	                GetIdentifiersQueryExtractor.extractQueryIdentifier(rq), 
                    0, 0, 0);
	        
	        rsp = (PRPAIN201310UV02) c.getMessage();
        }
        
        //perform the query.
        PRPAIN201310UV02 zpiResponse = null;
        boolean rspReplaced = false;
        // The ZPI is asked only when the query names exactly one patient identifier; with none or
        // several, rsp is left as it stands.
        List<II> p_ids = GetIdentifiersQueryExtractor.extractPatientIdentifier(rq);
        if (p_ids != null && p_ids.size() == 1){
		        II p_id = p_ids.get(0);
        		try{
		        		// The consumer builds a new query for the single identifier and the
		        		// request's data sources. PatientUtils.callServer then sends it through
		        		// the given lambda, along with the error text and infos to use on failure.
		        		PRPAIN201309UV02 zpiRequest = consumer.
		        			getIdentifiersQueryParse(p_id, 
		        			GetIdentifiersQueryExtractor.extractDataSource(rq));
		        		
		        		zpiResponse = PatientUtils.callServer(
		        				(client, request)
		        				->((PixV3Consumer)client).getIdentifiersQuerySend(
                                (PRPAIN201309UV02)request), 
		        				consumer, zpiRequest, "PIX forward to the ZPI Failed.", 
		        				PatientUtils.ZPI_CONNECTION_INFO, ZPI_INTEGRATION_PIX_INFO, 
		        				true);
        		}
	        	catch (ZPIIntegrationException ex){
	        		// A failed ZPI call does not fail the transaction. The error is logged and
	        		// noted as an informational detail on the first acknowledgement of rsp.
	        		// zpiResponse stays null, so rsp is not replaced.
	        		log.addError("PIXQueryForward.forward: The call to the ZPI endpoint: "
	        					+ consumer.getEndpoint().toExternalForm() + " didn't succeed.");
	        		ex.suppressErrorCallBack(true);
	        		log.stl().log(ex.getInfo().getLevel(), new STLException(ex));
	        		
	    			addAcknowledgementDetails(rsp, rq.getId(), 
	    					AcknowledgementType.AA, 
	    					"The call to the ZPI didn't succeed. " + ex.getMessage(), 
	    					AcknowledgementDetailType.I);
	        	}
        		// A ZPI answer is used only if it holds at least one identifier, counted the same
        		// way as the local result.
        		if (zpiResponse != null){
        			List<II> ids = GetIdentifiersResponseExtractor.extractPatientIDs(zpiResponse);
                    List<PRPAMT201304UV02OtherIDs> otherIDs = GetIdentifiersResponseExtractor.extractPatientOtherIDs(zpiResponse);
                    int resultCount = (ids != null ? ids.size() : 0) + (otherIDs != null ? otherIDs.size() : 0);
                    
                    if (resultCount > 0){
                    		// The ZPI control act process, which carries the found identifiers,
                    		// replaces the one in rsp, and setAcknowledgement merges the
                    		// acknowledgements of both sides.
                    		rsp.setControlActProcess(zpiResponse.getControlActProcess());
                    		setAcknowledgement(rsp, rq.getId(), 
                    				AcknowledgementType.AA, 
                    				"The call was forwarded to the ZPI endpoint: "+consumer.getEndpoint().toExternalForm(), 
                    				AcknowledgementDetailType.I, 
                    				zpiResponse.getAcknowledgement());
                    		rspReplaced = true;
                    }
        		}
        }
        // On a request the reply is always written, since the local PIX Manager is skipped. On a
        // response it is written only when the ZPI supplied identifiers; otherwise the local
        // response stays in the transaction.
        if (trans.isRq() || rspReplaced){
                    		//model the response as a SOAP message.
                    		SoapParameter soap_parameter = 
                    				new SoapParameter(
                    						new SoapEndpoint(trans.getSndAddress(), 
                    								"SOAP 1.2 Protocol"), 
                    						trans.getAction().getRspAction(), null, trans.getSndMsgID(), 
                    						null, null);
                		    // The response is rebuilt as a SOAP 1.2 message to the original sender
                		    // with the response action: on a request always, on a response only when
                		    // the ZPI found identifiers.
                		    SOAPMessage soapMsg = new SoapMessageCreator()
                		            .createSoap(
                		            		soap_parameter,
                		                    MessageMarshaller.toDocument(rsp));
                		    trans.setRspMessage(soapMsg);
        }
        // Requests return true once the reply is set; responses always return false, even when the
        // response was replaced.
        if (trans.isRq()){
        		return true;
        }
        else{
        		return false;
        }
	}
	
	/**
	 * Ensures rsp has an acknowledgement, creating one with the given type code that targets the
	 * request ID if the list is empty. It then appends a detail with the given text and type to
	 * the first acknowledgement. A null text adds no detail, a null detail type leaves the detail
	 * untyped, and existing acknowledgements keep their type code.
	 */
	private void addAcknowledgementDetails(PRPAIN201310UV02 response, 
			II messageIDToRespond, AcknowledgementType type, String acknowledgementDetailValue, 
			AcknowledgementDetailType detailType){
		if (response.getAcknowledgement().size() == 0){
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			CS acktypecode = new CS();
			acktypecode.setCode(type.value());
			acknowledgement.setTypeCode(acktypecode);
			MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
			targetMsg.setId(messageIDToRespond);
			acknowledgement.setTargetMessage(targetMsg);
			response.getAcknowledgement().add(acknowledgement);
		}
		
		if (acknowledgementDetailValue != null){
			MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
			ED text = new ED();
			text.setValue(acknowledgementDetailValue);
			detail.setText(text);
			if (detailType != null){
				detail.setTypeCode(detailType);
			}
			response.getAcknowledgement().get(0)
						.getAcknowledgementDetail().add(detail);
		}
	}
	
	/**
	 * Merges local and ZPI acknowledgements into one. With no local acknowledgement a new one is
	 * created; otherwise each local detail is prefixed, all are gathered, and the first
	 * acknowledgement gets the given type code. That first acknowledgement ends up holding the
	 * local details, then the new detail, then each ZPI detail, in that order.
	 */
	private void setAcknowledgement(PRPAIN201310UV02 response, 
			II messageIDToRespond, AcknowledgementType type, String acknowledgementDetailValue, 
			AcknowledgementDetailType detailType, List<MCCIMT000300UV01Acknowledgement> zpiAcks){
		//add the ack tag to the original response.
		
		List<MCCIMT000300UV01AcknowledgementDetail> details = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
		//if there is no acknowledgement in the local response, create a default one.
		if (response.getAcknowledgement().size() == 0){
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			CS acktypecode = new CS();
			acktypecode.setCode(type.value());
			acknowledgement.setTypeCode(acktypecode);
			MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
			targetMsg.setId(messageIDToRespond);
			acknowledgement.setTargetMessage(targetMsg);
			response.getAcknowledgement().add(acknowledgement);
		}
		//if there are any acks in the local pix, decorate them a little.
		else{
			for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()){
				for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()){
					if (ackdetails.getText() != null && ackdetails.getText().getValue() != null){
						// For example, a local detail text "No match" becomes "LOCAL PIX:No
						// match"; a detail without text gets just "LOCAL PIX".
						ackdetails.getText().setValue("LOCAL PIX:" + ackdetails.getText().getValue());
					}
					else{
						ED text = new ED();
						text.setValue("LOCAL PIX");
						ackdetails.setText(text);
					}
				}
				// Details are copied into a separate list first, so the details of
				// acknowledgements dropped below, and those of the first one cleared later, are
				// kept.
				details.addAll(ack.getAcknowledgementDetail());
			}
			// Keeps only acknowledgements equal to the first one, leaving the first as the one
			// that receives every detail.
			response.getAcknowledgement().retainAll(Arrays.asList(response.getAcknowledgement().get(0)));
			MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
			if (acknowledgement.getTypeCode() == null){
				CS acktypecode = new CS();
				acknowledgement.setTypeCode(acktypecode);
			}
			acknowledgement.getTypeCode().setCode(type.value());
		}
		
		MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
		// Clearing before re-adding keeps the first acknowledgement's own details from appearing
		// twice, since they are already in the gathered list.
		acknowledgement.getAcknowledgementDetail().clear();
		acknowledgement.getAcknowledgementDetail().addAll(details);
		if (acknowledgementDetailValue != null){
			MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
			ED text = new ED();
			text.setValue(acknowledgementDetailValue);
			detail.setText(text);
			if (detailType != null){
				detail.setTypeCode(detailType);
			}
			acknowledgement.getAcknowledgementDetail().add(detail);
		}
		
		if (zpiAcks != null){
			// ZPI details are prefixed the same way, e.g. "ZPI:" plus their text, and appended
			// after the local ones; the ZPI acknowledgements themselves and their type codes are
			// not copied.
			for (MCCIMT000300UV01Acknowledgement ack : zpiAcks){
				for (MCCIMT000300UV01AcknowledgementDetail ackdetails : ack.getAcknowledgementDetail()){
					if (ackdetails.getText() != null && ackdetails.getText().getValue() != null){
						ackdetails.getText().setValue("ZPI:" + ackdetails.getText().getValue());
					}
					else{
						ED text = new ED();
						text.setValue("ZPI");
						ackdetails.setText(text);
					}
				}
			
	    		acknowledgement.getAcknowledgementDetail().addAll(ack.getAcknowledgementDetail());
			}
    	}
	}

}
