/*
 * Takes the local PIX response to a PIX v3 get-identifiers query and, when it carries no
 * identifiers, re-sends the query for one patient identifier to the ZPI endpoint that
 * prepareClient configures. If the ZPI answer holds identifiers, its ControlActProcess goes into
 * the local response. Acknowledgements from both sides are merged into a single one, and a newly
 * built SOAP message replaces the transaction's response. Each return from forward yields false,
 * whether or not the response was replaced.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.extractor.GetIdentifiersQueryExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.util.MarshallerProvider;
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
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * PIXQueryForward Forward PIX v3 query if patient identifier is not known by the local PIX
 */
public class PIXQueryForward extends ZPIForward {

	@Override
	public boolean forward(ProxyTransaction  trans) throws Exception
	{
		List<II> ids ;
		List<PRPAMT201304UV02OtherIDs> otherIDs ;
		int resultCount;
		
		// Only transactions whose response action is the PRPA_IN201310UV02 identifiers response
		// are considered; any other action leaves the transaction untouched.
		String soapAction = trans.getAction().getRspAction();
		if (!"urn:hl7-org:v3:PRPA_IN201310UV02".equals(soapAction) )
		{
			return false;
		}

		ArchiveLogMessage log = trans.log();
		
		// rsp extraction
		PRPAIN201310UV02 rsp = (PRPAIN201310UV02)MarshallerProvider.getPixManagerUnmarshaller().unmarshal(trans.getRootElemFromRsp());
		ids = GetIdentifiersResponseExtractor.extractPatientIDs(rsp);
		otherIDs = GetIdentifiersResponseExtractor.extractPatientOtherIDs(rsp);
		// A null list counts as zero, so a response with no ids and two otherIDs gives 2 and is
		// kept as it is, without calling the ZPI.
		resultCount = (ids != null ? ids.size() : 0) + (otherIDs != null ? otherIDs.size() : 0);
		if(resultCount>0)
		{
			log.addInfo("PIXQueryForward.forward: got "+resultCount+" Identifiers found in the LOCAL PIX, The call will NOT be forwarded to the ZPI.");
			return false;
		}
		// rq extraction
		PRPAIN201309UV02 rq = (PRPAIN201309UV02)MarshallerProvider.getPixManagerUnmarshaller().unmarshal(trans.getRootElemFromRq());
		PixV3Consumer consumer =new PixV3Consumer();
		// The consumer must be configured here before getEndpoint is read for the log line below.
		prepareClient(consumer, trans);
		log.addInfo("PIXQueryForward.forward: NO Identifier found in the LOCAL PIX, The call will be forwarded to the ZPI endpoint: "+consumer.getEndpoint().toExternalForm());
		PRPAIN201310UV02 zpiResponse = null;
		List<II> patientIdentifiers = GetIdentifiersQueryExtractor.extractPatientIdentifier(rq);
		// Only a query with exactly one patient identifier is forwarded; zero, several or a null
		// list fall through to the final return with the local response unchanged.
		if(patientIdentifiers!=null && patientIdentifiers.size()==1)
		{
			II patientIdentifier = patientIdentifiers.get(0);			
			try{
			// The ZPI request is built from that single identifier plus the data source taken from
			// the original query.
			PRPAIN201309UV02 zpiRequest = consumer.getIdentifiersQueryParse(patientIdentifier, GetIdentifiersQueryExtractor.extractDataSource(rq));
			log.addInfo("PIXQueryForward.forward: Request sent to ZPI :"+toString(zpiRequest,MarshallerProvider.getPixManagerMarshaller()));
			zpiResponse = consumer.getIdentifiersQuerySend(zpiRequest);
			log.addInfo("PIXQueryForward.forward: Response received from ZPI :"+toString(zpiResponse,MarshallerProvider.getPixManagerMarshaller()));			
			}
			catch(Exception e)
			{
				// A failed parse or send is reported as an informational detail under an AA
				// acknowledgement, and zpiResponse stays null, so the merge block below is
				// skipped.
				addAcknowledgementDetails(rsp, rq.getId(), AcknowledgementType.AA, "NO Result found in the LOCAL PIX, The call to the ZPI endpoint: "+consumer.getEndpoint().toExternalForm()+ " didn't succeed. "+e.getMessage() , AcknowledgementDetailType.I);
				e.printStackTrace();
			}
			
			
			if(zpiResponse!=null)
			{
				ids = GetIdentifiersResponseExtractor.extractPatientIDs(zpiResponse);
				otherIDs = GetIdentifiersResponseExtractor.extractPatientOtherIDs(zpiResponse);
				// Recounted on the ZPI answer; if the ZPI also finds nothing, the local response
				// is left in place.
				resultCount = (ids != null ? ids.size() : 0) + (otherIDs != null ? otherIDs.size() : 0);
				if(resultCount>0)
				{			
					//replace the ControlActProcess with the zpi one if exist 
					rsp.setControlActProcess(zpiResponse.getControlActProcess());
					setAcknowledgement(rsp, rq.getId(), AcknowledgementType.AA ,
							"NO Result found in the LOCAL PIX, The call was forwarded to the ZPI endpoint: "+consumer.getEndpoint().toExternalForm(),
							AcknowledgementDetailType.I,
							zpiResponse.getAcknowledgement());
					// The modified rsp object is marshalled again into a new SOAP message, because
					// changes to the unmarshalled object do not reach the transaction by
					// themselves.
					SOAPMessage soapMsg = ProxyUtil.createSoap(trans.getEndPoint(), trans, toDocument(rsp, MarshallerProvider.getPixManagerMarshaller()), trans.getAttachs(), false);
					trans.setRspMessage(soapMsg);
					return false;
				}
					
			}
		}
		return false;
	
	}
	/**
	 * Creates a first acknowledgement, with the given type code and the query id as target
	 * message, only when none exists. The detail always goes on the first acknowledgement; a null
	 * detail text adds nothing.
	 */
	private void addAcknowledgementDetails(PRPAIN201310UV02 response, II messageIDToRespond,
			AcknowledgementType type, String acknowledgementDetailValue, AcknowledgementDetailType detailType) {
		/* only the first acknowledgement receives the detail */
		if(response.getAcknowledgement().size()==0){
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			CS acktypecode = new CS();acktypecode.setCode(type.value());
			acknowledgement .setTypeCode(acktypecode);
			MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
			targetMsg.setId(messageIDToRespond);
			acknowledgement .setTargetMessage(targetMsg );
			response.getAcknowledgement().add(acknowledgement );} 
		if (acknowledgementDetailValue!=null){
			MCCIMT000300UV01AcknowledgementDetail detail =  new MCCIMT000300UV01AcknowledgementDetail ();
			ED text = new ED();
			text.setValue(acknowledgementDetailValue);
			detail.setText(text );
			if(detailType!=null)
				detail.setTypeCode(detailType );
			response.getAcknowledgement().get(0).getAcknowledgementDetail().add(detail );}
	}
	/**
	 * Collapses everything into one acknowledgement whose details come in this order: local
	 * details prefixed "LOCAL PIX:", then the new detail, then ZPI details prefixed "ZPI:". For
	 * example, a local detail "X" and a ZPI detail "Y" give ["LOCAL PIX:X", new text, "ZPI:Y"].
	 */
	private void setAcknowledgement(PRPAIN201310UV02 response, II messageIDToRespond,
			AcknowledgementType type, String acknowledgementDetailValue, AcknowledgementDetailType detailType,
			List<MCCIMT000300UV01Acknowledgement> zpiAcks) {
		
		List<MCCIMT000300UV01AcknowledgementDetail> details = new ArrayList<MCCIMT000300UV01AcknowledgementDetail>();
		/* merge detail from all local and remote acknowledgement into the first one */
		if(response.getAcknowledgement().size()==0){
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			CS acktypecode = new CS();acktypecode.setCode(type.value());
			acknowledgement .setTypeCode(acktypecode);
			MCCIMT000300UV01TargetMessage targetMsg = new MCCIMT000300UV01TargetMessage();
			targetMsg.setId(messageIDToRespond);
			acknowledgement .setTargetMessage(targetMsg );
			response.getAcknowledgement().add(acknowledgement );} 
		else{
			for(MCCIMT000300UV01Acknowledgement ack:response.getAcknowledgement())
			{
				for(MCCIMT000300UV01AcknowledgementDetail ackdetails:ack.getAcknowledgementDetail())
				{
					if(ackdetails.getText()!=null && ackdetails.getText().getValue() != null)
					{
						// warning prefix
						ackdetails.getText().setValue("LOCAL PIX:"+ackdetails.getText().getValue());
					}
					else
					{
						// A detail without text gets just the source label, so its origin remains
						// visible after merging.
						ED text = new ED();
						text.setValue("LOCAL PIX");
						ackdetails.setText(text );
					}
				}
				details .addAll(ack.getAcknowledgementDetail());
			}
			// Drops every acknowledgement except the first (and any equal to it); the details of
			// the dropped ones survive only through the details list.
			response.getAcknowledgement().retainAll(Arrays.asList(response.getAcknowledgement().get(0)));
			MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
			if(acknowledgement.getTypeCode()==null)
			{
				CS acktypecode = new CS();
				acknowledgement.setTypeCode(acktypecode);
			}
			// The type code is overwritten with the given type even when the local acknowledgement
			// had its own, while its existing target message is kept.
			acknowledgement.getTypeCode().setCode(type.value());
		}	
		
		
		MCCIMT000300UV01Acknowledgement acknowledgement = response.getAcknowledgement().get(0);
		// Clearing is needed because the first acknowledgement's own details are already in the
		// details list; adding them back without clearing would duplicate them.
		acknowledgement.getAcknowledgementDetail().clear();
		acknowledgement.getAcknowledgementDetail().addAll(details);
		if (acknowledgementDetailValue!=null){
			MCCIMT000300UV01AcknowledgementDetail detail =  new MCCIMT000300UV01AcknowledgementDetail ();
			ED text = new ED();
			text.setValue(acknowledgementDetailValue);
			detail.setText(text );
			if(detailType!=null)
				detail.setTypeCode(detailType );
			acknowledgement.getAcknowledgementDetail() .add(detail );}
		// The ZPI detail objects are relabelled in place and then attached to the local
		// acknowledgement; a null list adds nothing.
		if(zpiAcks!=null)
		{
			for(MCCIMT000300UV01Acknowledgement ack:zpiAcks)
			{
				for(MCCIMT000300UV01AcknowledgementDetail ackdetails:ack.getAcknowledgementDetail())
				{
					if(ackdetails.getText()!=null&&ackdetails.getText().getValue() != null)
					{
						// warning prefix
						ackdetails.getText().setValue("ZPI:"+ackdetails.getText().getValue());
					}
					else
					{
						ED text = new ED();
						text.setValue("ZPI");
						ackdetails.setText(text );
					}
				}
				acknowledgement.getAcknowledgementDetail().addAll(ack.getAcknowledgementDetail());
			}
		}
		
	}

}
