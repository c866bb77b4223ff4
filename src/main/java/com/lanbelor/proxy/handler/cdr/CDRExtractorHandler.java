/*
 * Forwards vital signs from registered clinical documents to a clinical data repository (CDR) as
 * FHIR Observation JSON. For a document set registration, handleRsp uses shouldHandleCDR to get
 * the patient's identifiers in the configured CDR domain through a PIX query. It then parses each
 * submitted CDA attachment and maps its coded vital signs section into organizers and observations
 * with the map methods. addObservationCode, addCode and addNumericValue turn each observation into
 * JSON, and the result is posted once per matching patient identifier. Both return statements in
 * handleRsp return false.
 */
package com.lanbelor.proxy.handler.cdr;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Value;
import com.lanbelor.cda.base.data.entry.Observation;
import com.lanbelor.cda.base.data.entry.ObservationOrganizer;
import com.lanbelor.cda.base.data.section.CodedVitalSignsSection;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Response-side injection handler that reads the required configuration keys CDR-URL and
 * cdrPatientDomain through the inherited getCfgValueStrNotNull. Apart from the constant namespace,
 * it keeps no fields, so all state lives in locals of each handleRsp call.
 */
public class CDRExtractorHandler extends ProxyRspBaseInjectionHandler
{		
	//**********************************************************************************************	
	//	Attributes
	//**********************************************************************************************	
	private static String NS_Cda = "urn:hl7-org:v3";
	
	//**********************************************************************************************	
	//	Constructor 
	//**********************************************************************************************				
	public CDRExtractorHandler() throws Exception, java.lang.ClassNotFoundException
	{
		super();
	}
	
	//**********************************************************************************************	
	//	Implemented abstract methods
	//**********************************************************************************************	
	//
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean handleRsp(ProxyTransaction objTrans, ProxyService objService) throws Exception
	{
		// Everything is read from the request message of the transaction: the submission metadata,
		// the attachments and the patient ID.
		ArchiveLogMessage log = objTrans.log();
		String cnstMethod = "CDRExtractorHandler.handleRsp: ";
		if (log.shouldLog(Level.FINEST))
		{
			log.addFinest("Original Soap Request: " + ProxyUtil.soapToString(objTrans.getRqMessage()));
		}

		if (objTrans.getRqMessage().countAttachments() < 0)
		{
			throw new Exception("No attachment in soap available.");
		}
		log.addFine(cnstMethod + "There are '" + objTrans.getRqMessage().countAttachments() + "'. Attachments in Soap Message.");
		// The URL is read before the step 1 decision, so the key must be configured even when the
		// action is later ignored.
		String strCDRURL = getCfgValueStrNotNull("CDR-URL");
		objTrans.log().addInfo(cnstMethod + "CDR URL=" + strCDRURL);		

		// ------------------------------------------------------------------
		// 1. Should we handle the CDR? If not, then return (nothing done).
		// ------------------------------------------------------------------
		List<Hl7PatId> objPatIdList = shouldHandleCDR(objTrans);
		// A null list (action is not a registration, no patient ID, or the domain is absent from
		// the PIX result) and an empty list both end here, and nothing is sent.
		if(objPatIdList == null || objPatIdList.size() == 0)
		{
			objTrans.log().addInfo(cnstMethod + "Ignore action '" + objTrans.getSpecificAction() + "' - no cdrPatientDomain found in PIX");
			return false;
		}
		
		// objTransTimer is reused for each stage, so every timer is stopped before the variable is
		// pointed at the next one.
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("CDRExtractorHandler.parseSoapToItems");
		SOAPMessage objRqSoapMsg = objTrans.getRqMessage();		
		
		ResultParser objParser = new ResultParser();
		// Each DocumentItem describes one submitted document, and its UUID is the key used to find
		// the matching attachment below.
		List<DocumentItem> objDocItemArray = objParser.parseDocument(objRqSoapMsg);
		
		objTransTimer.stopTimer();
		
		if (objDocItemArray == null || objDocItemArray.size() < 0)
		{
			throw new Exception("No Clinical Document metadata are available."); 
		}
		
		// ------------------------------------------------------------------
		// 2. Loop over documents found in submission set
		// ------------------------------------------------------------------
		SimpleDateFormat objDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"); //2020-06-24T01:00:00+01:00
		for (int i = 0; i < objDocItemArray.size(); i++)
		{
			DocumentItem objCDADoc = objDocItemArray.get(i);
			log.addInfo(cnstMethod + "Found " + (i+1) + ". document with UUID '<" + objCDADoc.getUUID() + ">'.");
			objTransTimer = log.addOrCreateTransactionTimer("CDRExtractorHandler.getClinicalDocument_" + (i+1));
			// A missing attachment throws and stops the whole loop. Observations already posted
			// for earlier documents are not taken back.
			byte[] objAttachBytes = XdsUtil.getSubmitAttachForUUID(objTrans.getRqMessage(), objCDADoc.getUUID(), log);

			if(objAttachBytes == null) 
			{
				throw new Exception("No Clinical Document Attachment found for UUID '" + objCDADoc.getUUID() + "'.");
			}

			// The raw attachment bytes are parsed to DOM. Serializing it back for the log happens
			// only at FINEST, because it builds a full copy of the document.
			Document xmlDocument = XmlCreator.createDocument(new ByteArrayInputStream(objAttachBytes));
			if (log.shouldLog(Level.FINEST))	
			{							
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new XmlSerializer().serialize(xmlDocument, baos);
				log.addFinest(cnstMethod + (i+1) + ". Clinical Document: \n" + baos.toString());
			}
			objTransTimer.stopTimer();
			
			// ------------------------------------------------------------------
			// 3. Extract structured vital signs data from XML using CDA Access 				
			// ------------------------------------------------------------------	
			objTransTimer = log.addOrCreateTransactionTimer("CDRExtractorHandler.mapCodedVitalSigns_" + (i+1));				
			// This returns null when no section carries the vital signs templateId, and an empty
			// entry list when the section has no entry elements.
			CodedVitalSignsSection objVitalSignsSection = mapCodedVitalSignsSection(xmlDocument);
			objTransTimer.stopTimer();
			objTrans.log().addInfo(cnstMethod + "VitalSignsSection=" + objVitalSignsSection);
			// Documents without vital signs are skipped with continue, not treated as errors, so
			// later documents in the set are still handled.
			if(objVitalSignsSection == null || objVitalSignsSection.getEntryList() == null ||  objVitalSignsSection.getEntryList().isEmpty())
			{
				continue;
			}
			
			// The observations of every entry of the section are used. The cast holds because
			// mapCodedVitalSignsSection adds nothing but ObservationOrganizer objects.
			List<Observation> objObservationList = new ArrayList<Observation>();
			for(Object objEntry : objVitalSignsSection.getEntryList())
			{
				ObservationOrganizer objOrganizer = (ObservationOrganizer) objEntry;
				if(objOrganizer.getObservationList() != null)
				{
					objObservationList.addAll(objOrganizer.getObservationList());
				}
			}
			if(objObservationList.isEmpty())
			{
				continue;
			}
			
			// ------------------------------------------------------------------
			// 4. Write vital signs to CDR 				
			// ------------------------------------------------------------------
			for(Hl7PatId objId : objPatIdList)
			{	
				for(Observation objObservation : objObservationList)
				{
					JSONObject objFHIRObservation = new JSONObject();
					objFHIRObservation.put("resourceType", "Observation");
					// The id is a fresh random UUID for each posted resource, so the same CDA
					// observation sent for two patients gets two different ids.
					objFHIRObservation.put("id", UUID.randomUUID().toString()); 
					objFHIRObservation.put("status", "final"); 
					// appliesDateTime is the time of sending. The clinical time goes into
					// effective, taken from the low value of the observation's effectiveTime.
					objFHIRObservation.put("appliesDateTime", objDateFormatter.format(new Date())); 
					if(objObservation.getEffectiveTime() != null)
					{
						objFHIRObservation.put("effective", objDateFormatter.format(objObservation.getEffectiveTime())); 
					}
					
					// When the observation has no type code, the resource is sent without a code
					// member.
					addObservationCode(objTrans, objFHIRObservation, objObservation.getObservationType());
					
					// Only the first value element is used. The cast matches mapObservation, which
					// fills the list with mapValue results that may be null. A null or empty list
					// leaves out valueQuantity.
					Value objValue = (objObservation.getObservationValueList() == null || objObservation.getObservationValueList().isEmpty()) ? null : (Value) objObservation.getObservationValueList().get(0);
					addNumericValue(objFHIRObservation, "valueQuantity", objValue, false);
					
					JSONObject objFHIRSubject = new JSONObject();
					objFHIRObservation.put("subject", objFHIRSubject);
					// The reference is the literal prefix plus the identifier, so an ID of 4711
					// gives Patient/4711.
					objFHIRSubject.put("reference", "Patient/" + objId.getPatId());
									
					objTrans.log().addInfo(cnstMethod + "Send observation to CDR=" + objFHIRObservation.toString());
									
					// String.getBytes() without an argument encodes the JSON in the platform
					// default charset.
					ProxyUtil.sendHttp(strCDRURL, objFHIRObservation.toString().getBytes(), objTrans.log());
				}
			}
		}

		// The handler gives false here as on its early exit, whether or not observations were
		// sent.
		return false;
	}
	
	//**********************************************************************************************	
	//	Private helper functions
	//**********************************************************************************************	
	private void addObservationCode(ProxyTransaction objTrans, JSONObject objFHIRObservation, ConceptDescriptor objCode) throws Exception
	{
		// This builds a FHIR CodeableConcept. Its text is the display name, and its coding array
		// holds the source code first and, when the mapping table named below has an entry for the
		// code, a second mapped coding.
		if(objCode != null)
		{
			JSONObject objFHIRCode = new JSONObject();
			objFHIRObservation.put("code", objFHIRCode);
			
			if(objCode.getDisplay() != null)
			{
				objFHIRCode.put("text", objCode.getDisplay());
			}
			
			// JSONObject.append creates the coding array on its first call and adds to it on later
			// calls, which is how the mapped code lands beside the source code.
			addCode(objFHIRCode, "coding", objCode, true);
			
			if(objCode.getCode() != null)
			{
				CodeItem objAppCodeRef = CdaUtilities.getCodeItem("iHealthObservationCodeMapping", objCode.getCode());
				if(objAppCodeRef != null && objAppCodeRef.getValue() != null)
				{
					objTrans.log().addFine("addObservationCode: Observation code '" + objCode.getCode() + "' mapped to iHealth observation code '" + objAppCodeRef.getValue() + "'.");
					// The mapped code carries the code system label given here. addCode then looks
					// this label up in the FHIRCodeSystem table like any other system.
					ConceptDescriptor objAppCode = CdaUtilities.createConceptDescriptor("iHealthObservationCode", objAppCodeRef.getValue());
					addCode(objFHIRCode, "coding", objAppCode, true);	
				}			
			}
		}		
	}
	
	/**
	 * Adds one FHIR Coding built from a CDA code. Codes that are null or have no value add
	 * nothing.
	 */
	private void addCode(JSONObject objJSONParent, String strCodeTag, ConceptDescriptor objCode, boolean bolAppend) throws Exception 
	{
		if(objCode != null && objCode.hasValue())
		{
			JSONObject objCodeCodingJson = new JSONObject();

			String strFHIRCodeSystem = "";
			// The CDA code system is translated through the FHIRCodeSystem table. Without a
			// mapping, the raw CDA value is written unchanged as the system.
			CodeItem objCodeItem = CdaUtilities.getCodeItem("FHIRCodeSystem", objCode.getCodeSystem());
			if(objCodeItem != null && objCodeItem.getValue() != null)
			{
				strFHIRCodeSystem = objCodeItem.getValue();
			}
			else
			{
				strFHIRCodeSystem = objCode.getCodeSystem();
			}
			
			// With org.json, put with a null value removes the key, so a code without a display
			// name gets no display member, and likewise for code and system.
			objCodeCodingJson.put("code", objCode.getCode()); 
			objCodeCodingJson.put("display", objCode.getDisplay());
			objCodeCodingJson.put("system", strFHIRCodeSystem);				

			// With bolAppend true the Coding is added to an array under strCodeTag. With false it
			// replaces any single object already stored there.
			if(bolAppend)
			{
				objJSONParent.append(strCodeTag, objCodeCodingJson);
			}
			else
			{
				objJSONParent.put(strCodeTag, objCodeCodingJson);
			}
		}
	}
	
	/**
	 * Builds a FHIR Quantity from a Value. All members are strings, and missing parts become empty
	 * strings instead of being left out.
	 */
	private void addNumericValue(JSONObject objJSONParent, String strCodeTag, Value objValue, boolean bolAppend) throws Exception 
	{
		if(objValue != null && objValue.hasValue())
		{
			JSONObject objCodeCodingJson = new JSONObject();
		
			String strValue = (objValue.getValue() != null && objValue.getValue().getCode() != null) ? objValue.getValue().getCode() : "";
			String strUnit = (objValue.getUnit() != null && objValue.getUnit().getCode() != null) ? objValue.getUnit().getCode() : "";
			String strCodeSystem = (objValue.getUnit() != null && objValue.getValue().getCodeSystem() != null) ? objValue.getValue().getCodeSystem() : "";
			// The unit is wrapped in square brackets for the code: unit kg gives [kg], and an
			// empty unit gives an empty code.
			String strCode = (strUnit != null && !strUnit.equals("")) ? "[" + strUnit + "]" : "";
			
			objCodeCodingJson.put("value", strValue); 
			objCodeCodingJson.put("units", strUnit);
			objCodeCodingJson.put("system", strCodeSystem);		
			objCodeCodingJson.put("code", strCode);		

			if(bolAppend)
			{
				objJSONParent.append(strCodeTag, objCodeCodingJson);
			}
			else
			{
				objJSONParent.put(strCodeTag, objCodeCodingJson);
			}
		}
	}

	/**
	* Gets the patient ID from the ProxyTransaction
	* and determines if the patient should be processed
	* @return the patient IDs of the CDR patient domain, or null if nothing is to be done
	*/
	protected List<Hl7PatId> shouldHandleCDR(ProxyTransaction objTrans) throws Exception
	{			
		// This matches on a substring, so any action whose name contains RegisterDocumentSet is
		// handled, and all others return null.
		if (objTrans.getSpecificAction().indexOf("RegisterDocumentSet") == -1)
		{
			if (objTrans.log().shouldLogFine())
			{					
				objTrans.log().addFine("CDRExtractorHandler: ignore action '" + objTrans.getSpecificAction() + "' do nothing ");
			}
			return null;
		}
				
		// The patient ID comes from the request in XDS CX form and is converted to an Hl7PatId to
		// seed the PIX query.
		String patIDCx = XdsUtil.getPatIDFromRq(objTrans);
		if (patIDCx == null)
		{
			objTrans.log().addInfo("CDRExtractorHandler: ignore action '" + objTrans.getSpecificAction() + "' because no patientID found in message");						
			return null;					
		}
		Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(patIDCx);		
		// The same application name, built from the proxy service name, is passed for both
		// application parameters of the query.
		HashMap<String, ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(new PixQID(patID), objTrans.getService().getPixQConnection(), 
																				"Hl7_App_" + objTrans.getService().getProxyServiceName(), 
																				"Hl7_App_" + objTrans.getService().getProxyServiceName(), 
																				objTrans, true, true);																		
		String cdrPatientDomain = getCfgValueStrNotNull("cdrPatientDomain");
		// HashMap.get returns null when the PIX result has no identifiers in the configured
		// domain, which handleRsp treats as nothing to do.
		return patIds.get(cdrPatientDomain);
	}
			
	/**
	 * Finds the vital signs section and maps each of its entry elements to an
	 * ObservationOrganizer. Returns null when no such section exists.
	 */
	private CodedVitalSignsSection mapCodedVitalSignsSection(Document xmlDocument) throws Exception 
	{
		CodedVitalSignsSection objSection = null;
		// The path finds the templateId with the given root inside a body section. The trailing ..
		// then steps up to that section element itself.
		String strSPath = "ClinicalDocument/component/structuredBody/component/section/templateId[@root='1.3.6.1.4.1.19376.1.5.3.1.1.5.3.2']/..";
		ArrayList<Element> objEntryList = new ArrayList<Element>();
		CNode objCNode = new CNode(new CExpression(strSPath));		
		Element elemSection = XmlInspector.compareNode(xmlDocument.getDocumentElement(), objCNode);
		if(elemSection != null)
		{
			XmlInspector.getSpecificElementsByName(objEntryList, elemSection, "entry", NS_Cda);		
			objSection = new CodedVitalSignsSection();

			for(Element elemEntry : objEntryList)
			{
				// As shown, mapCodedVitalSignsEntry returns an organizer or throws and never
				// returns null, so every entry element yields one organizer.
				ObservationOrganizer objEntry = mapCodedVitalSignsEntry(elemSection, elemEntry);
				if(objEntry != null)
				{
					objSection.getEntryList().add(objEntry);
				}

			}
		}
		
		return objSection;
	}
	
	/**
	 * Builds an organizer from the organizer child of an entry, with its id, code, time range and
	 * the observations that carry the observation templateId.
	 */
	private ObservationOrganizer mapCodedVitalSignsEntry(Element elemSection, Element elemEntry) throws Exception 
	{
		//--- Id ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		Element elemOrganizer = XmlInspector.getSpecificElementByName(elemEntry, "organizer", NS_Cda);
		Element elemId = XmlInspector.getSpecificElementByName(elemOrganizer, "id", NS_Cda);
		Identifier objId = CdaUtilities.createIdentifer(elemId);
		ArrayList<Identifier> objOrderIdList = null;
		// The order id list stays null, not empty, when the organizer has no id with a value.
		if (objId != null && objId.hasValue())
		{
			objOrderIdList = new ArrayList<Identifier>();
			objOrderIdList.add(objId);
		}		
		
		//--- Code -------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		Element elemCode = XmlInspector.getSpecificElementByName(elemOrganizer, "code", NS_Cda);
		ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor(elemCode);						
		
		//--- effectiveTime data -----------------------------------------------------------------------------------------------------------------------------------------------------------
		Element elemEffectiveTime = XmlInspector.getSpecificElementByName(elemOrganizer, "effectiveTime", NS_Cda);
		// The value attributes of the low and high children give the start and end of the time
		// range. Either may be absent.
		String strDateFrom = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemEffectiveTime, "low", NS_Cda, "value");
		String strDateTo = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemEffectiveTime, "high", NS_Cda, "value");

		//--- Observations -----------------------------------------------------------------------------------------------------------------------------------------------------------------
		ArrayList<Observation> objObservationList = new ArrayList<Observation>();
		// Only component children whose observation has the given templateId root are kept. Other
		// components of the organizer are ignored.
		ArrayList<Element> objElemObservationList = getParentChild(elemOrganizer, "component", "observation", "1.3.6.1.4.1.19376.1.5.3.1.4.13.2", true);

		for(Element elemObservation : objElemObservationList)
		{
			objObservationList.add(mapObservation(elemObservation));
		}
		
		//--- build entry ------------------------------------------------------------------------------------------------------------------------------------------------------------------		
		
		ObservationOrganizer objOrganizer = new ObservationOrganizer();
		objOrganizer.setOrderIdList(objOrderIdList);
		objOrganizer.setType(objCode);
		objOrganizer.setEffectiveTime(DateTimeUtilities.getDate(strDateFrom));
		objOrganizer.setEndTime(DateTimeUtilities.getDate(strDateTo));
		// The status is set to Completed no matter what statusCode the document carries, and the
		// same holds in mapObservation.
		objOrganizer.setStatusCode(EnumStatusCode.Completed);
		objOrganizer.setObservationList(objObservationList);
		
		return objOrganizer;
	}
			
	/**
	 * Maps one observation element to an Observation. handleRsp later reads its effectiveTime, its
	 * type code and the first entry of its value list.
	 */
	private Observation mapObservation(Element elemObservation) throws Exception 
	{
		// Identifier
		Element elemId = XmlInspector.getSpecificElementByName(elemObservation, "id", NS_Cda);
		Identifier objId = CdaUtilities.createIdentifer(elemId);

		// ConceptDescriptor code 
		Element elemCode = XmlInspector.getSpecificElementByName(elemObservation, "code", NS_Cda);
		ConceptDescriptor objTypeCode = CdaUtilities.createConceptDescriptor(elemCode);
		
		// effectiveTime data
		Element elemEffectiveTime = XmlInspector.getSpecificElementByName(elemObservation, "effectiveTime", NS_Cda);
		String strDateFrom = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemEffectiveTime, "low", NS_Cda, "value");
		String strDateTo = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemEffectiveTime, "high", NS_Cda, "value");
								
		// List<Value> value
		ArrayList<Value> objValueList = new ArrayList<Value>();
		ArrayList<Element> objElemValueList = new ArrayList<Element>();
		// Every value element found below the observation becomes one list entry, in document
		// order.
		XmlInspector.getSpecificElementsByName(objElemValueList, elemObservation, "value", NS_Cda);
		for(Element elemValue : objElemValueList)
		{
			// Passing null as the section makes mapValue skip the referenced-text lookups. ST
			// values then come from text content, and CD or CE without a code give null entries in
			// the list.
			objValueList.add(mapValue(null, elemValue));					
		}

		// List<ConceptDescriptor> interpretationCode
		ArrayList<ConceptDescriptor> objInterpretationCodeList = new ArrayList<ConceptDescriptor>();
		ArrayList<Element> objElemInterpretationCodeList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objElemInterpretationCodeList, elemObservation, "interpretationCode", NS_Cda);
		for(Element elemInterpretationCode : objElemInterpretationCodeList)
		{
			objInterpretationCodeList.add(CdaUtilities.createConceptDescriptor(elemInterpretationCode));					
		}
		
		// ConceptDescriptor methodCode 
		Element elemMethodCode = XmlInspector.getSpecificElementByName(elemObservation, "methodCode", NS_Cda);
		ConceptDescriptor objMethodCode = CdaUtilities.createConceptDescriptor(elemMethodCode);	
		
		//-----------------------------------------------------------------------------
		
		Observation objObservation = new Observation();
		
		objObservation.setId(objId); 
		objObservation.setEffectiveTime(DateTimeUtilities.getDate(strDateFrom)); 
		objObservation.setEndTime(DateTimeUtilities.getDate(strDateTo)); 
		objObservation.setObservationType(objTypeCode); 
		objObservation.setObservationValueList(objValueList); 
		objObservation.setInterpretationCodeList(objInterpretationCodeList);
		objObservation.setMethodCode(objMethodCode);
		objObservation.setStatusCode(EnumStatusCode.Completed);
		
		return objObservation;
	}
		
	/***
	 * Maps a CDA value element to a Value according to its xsi:type.
	 * @return the mapped Value, or null if the element holds no usable value
	 * @throws Exception 
	 */
	private Value mapValue(Element elemSection, Element elemValue) throws Exception 
	{
		// Chooses a mapping by the xsi:type attribute. Each branch leaves objValue null when
		// nothing usable is found, so callers must accept null.
		Value objValue = null;

		if(elemValue != null)
		{
			String strDataType = XmlInspector.getAttributeValue(elemValue, "xsi:type");

			if(strDataType != null && strDataType.equals("CO"))
			{
				ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor(elemValue);
				if(objCode != null && objCode.hasValue())
				{
					objValue = new Value(strDataType, objCode);
				}
			}
			else if(strDataType != null && strDataType.equals("ED"))
			{
				String strValue = elemValue.getTextContent();
				if(strValue != null && !strValue.equals(""))
				{
					objValue = new Value(strDataType, strValue);
				}					
			}
			else if(strDataType != null && strDataType.equals("ST"))
			{
				if(elemSection != null)
				{
					// Text referenced from the section narrative wins over the element's own text.
					// The element's own text is used only when no referenced text is found.
					String strValue = getReferencedText(elemSection, elemValue);
					if(strValue != null && !strValue.equals(""))
					{
						objValue = new Value("ST", new ConceptDescriptor("", strValue));
					}						
				}
				
				if(objValue == null)
				{
					String strValue = elemValue.getTextContent();
					if(strValue != null && !strValue.equals(""))
					{
						objValue = new Value(strDataType, strValue);
					}						
				}
			}
			else if(strDataType != null && strDataType.equals("TS"))
			{
				String strValue = XmlInspector.getAttributeValue(elemValue, "value");
				if(strValue != null && !strValue.equals(""))
				{
					objValue = new Value(strDataType, strValue);
				}					
			}
			else if(strDataType != null && strDataType.equals("BL"))
			{
				String strValue = XmlInspector.getAttributeValue(elemValue, "value");
				if(strValue != null && !strValue.equals(""))
				{
					objValue = new Value(strDataType, strValue);
				}					
			}
			else if(strDataType != null && (strDataType.equals("PQ") || strDataType.equals("NM")))
			{
				String strValue = XmlInspector.getAttributeValue(elemValue, "value");
				String strUnit = XmlInspector.getAttributeValue(elemValue, "unit");
				if(strValue != null && !strValue.equals(""))
				{
					// The unit is stored as read and may be null for PQ or NM values.
					objValue = new Value(strDataType, strValue, strUnit);
				}
			}
			else if(strDataType != null && strDataType.equals("INT"))
			{
				String strValue = XmlInspector.getAttributeValue(elemValue, "value");
				// The INT branch is the only one that builds a Value without checking that the
				// value attribute is present.
				objValue = new Value(strDataType, strValue);
			}
			else if(strDataType != null && (strDataType.equals("CD") || strDataType.equals("CE")))
			{
				ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor(elemValue);
				if(objCode != null && objCode.hasValue())
				{
					objValue = new Value(strDataType, objCode);
				}
				else
				{
					if(elemSection != null)
					{
						String strValue = getReferencedText(elemSection, elemValue);
						if(strValue != null && !strValue.equals(""))
						{
							objValue = new Value("CD", new ConceptDescriptor("", strValue));
						}						
					}
					
				}
			}				
			else
			{
				// Values with an unknown or missing type are guessed from their content. For
				// example, value 72 with unit /min becomes PQ. A value without a unit keeps the
				// original type, which may be null. A value with only a code becomes CD.
				String strValue = XmlInspector.getAttributeValue(elemValue, "value");
				String strUnit = XmlInspector.getAttributeValue(elemValue, "unit");
				ConceptDescriptor objCode = CdaUtilities.createConceptDescriptor(elemValue);
				if(strValue != null && !strValue.equals("") && strUnit != null && !strUnit.equals(""))
				{
					objValue = new Value("PQ", strValue, strUnit);
				}										
				else if(strValue != null && !strValue.equals(""))
				{
					objValue = new Value(strDataType, strValue);
				}
				else if(objCode != null && objCode.hasValue())
				{
					objValue = new Value("CD", objCode);
				}
			}
		}			
		
		return objValue;
	}
	
	/***
	 * Extrahiere Referenz-Text der Attribut-Referenz wie in CReference angegeben.
	 * Beispiel:
	 * <paragraph>
	 *   <content ID="note0" lang="en-GB"><emphasis>Terminal agitation (Richmond Agitation-Sedation Scale score over +2)</emphasis></content>
	 * </paragraph>  
	 * 
	 * elemNodeWithReference: 
	 * <observation moodCode="EVN" classCode="OBS">
	 *   <id root="266507EC-0974-441A-A9A2-1B4A52112801" extension="220739"/>
	 *   <code code="84405003" displayName="Level of agitation" codeSystem="2.16.840.1.113883.6.96" codeSystemName="SNOMED-CT"><originalText><reference value="#note0"/></originalText></code>
	 *   ...
	 * </observation>
	 * 
	 * @param elemNodeWithReference 
	 * @return the referenced text, or an empty string if none is found
	 * @throws Exception 
	 */
	private String getReferencedText(Element elemSection, Element elemNodeWithReference) throws Exception 
	{									
		// Resolves a reference element below elemNodeWithReference against the ID attributes
		// inside the section's text element. Returns an empty string, never null, when any step
		// finds nothing.
		if(elemNodeWithReference != null)
		{
			Element elemText = XmlInspector.getSpecificElementByName(elemSection, "text", NS_Cda);
			Element elemReference = XmlInspector.getSpecificElementByName(elemNodeWithReference, "reference", NS_Cda, false);
			String strReferenceID = XmlInspector.getAttributeValue(elemReference, "value");
			if(strReferenceID != null && !strReferenceID.equals(""))
			{
				// Every # is removed, so #note0 becomes note0 before the ID search.
				String strAttributeValue = strReferenceID.replace("#", ""); 
				Element elemReferencedText = XmlInspector.getSpecificElementByAttribute(elemText, "ID", strAttributeValue, false);
				if(elemReferencedText != null)
				{
					// DOM getTextContent joins the text of all descendants, so nested markup such
					// as emphasis is flattened into plain text.
					return elemReferencedText.getTextContent();
				}
			}										
		}								
		
		return "";
	}
			
	/***
	 * Collects the first child named strChildName of each element named strParentName below
	 * elemGrandParent, keeping only children that carry the given templateId.
	 * @throws Exception 
	 */
	private ArrayList<Element> getParentChild(Element elemGrandParent, String strParentName, String strChildName, String strChildTemplateId, boolean bolOnlyFirstHierachy) throws Exception
	{
		// Children are added in the order of their parents. A parent whose child fails the
		// templateId test adds nothing.
		ArrayList<Element> objChildList = new ArrayList<Element>();
		ArrayList<Element> objParentList = new ArrayList<Element>();			
		XmlInspector.getSpecificElementsByName(objParentList, elemGrandParent, strParentName, NS_Cda, bolOnlyFirstHierachy);
		for(int i=0; i<objParentList.size(); i++)
		{
			Element elemParent = objParentList.get(i);
			Element elemChild = XmlInspector.getSpecificElementByName(elemParent, strChildName, NS_Cda);
			if(containsTemplateId(elemChild, strChildTemplateId))
			{
				objChildList.add(elemChild);
			}
		}
		
		return objChildList;
	}
	
	/***
	 * check if elemParent contains a templateId with the given root (true if no templateId is given)
	 * @throws Exception 
	 */
	private boolean containsTemplateId(Element elemParent, String strTemplateId) throws Exception
	{
		// A null or empty template ID accepts every element, so filtering happens only when a root
		// value is given.
		if(strTemplateId == null || strTemplateId.equals(""))
		{
			return true;
		}
		else
		{
			// The match needs a templateId element whose root attribute equals strTemplateId
			// exactly.
			Element elemTemplateId = XmlInspector.getSpecificElementByNameAndAttribute(elemParent, "templateId", NS_Cda, "root", strTemplateId);
			if(elemTemplateId != null)
			{
				return true;
			}
			else
			{									
				return false;
			}
		}
	}
}
