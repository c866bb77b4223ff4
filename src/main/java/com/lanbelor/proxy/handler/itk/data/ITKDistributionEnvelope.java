package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ITKDistributionEnvelope represents the DistributionEnvelope element as
 * described in the specification of ITK...<br>
 * 
 * @param <A>	the payload type of the envelope
 */
@SuppressWarnings("nls")
public class ITKDistributionEnvelope<A extends ITKPayload> {

	/**
	 * Parsed header; it stays null when the envelope has no header element, and baseValidation
	 * rejects that.
	 */
	private ITKHeader 			objHeader;
	/**
	 * Payloads supplied by the caller; the list reference is stored as given and is never copied.
	 */
	private ArrayList<A> 		objPayloadList;
	
	/**
	 * Default constructor.<br>
	 */
	public ITKDistributionEnvelope() {
		objHeader = null;
		objPayloadList = new ArrayList<A>();
	}
	
	public ITKDistributionEnvelope(ITKHeader objHeader, ArrayList<A> objPayloadList) {
		this.objHeader 		= objHeader;
		this.objPayloadList = objPayloadList;
	}
	
	/**
	 * The payloads are parsed by the caller and passed in; this constructor only parses the header
	 * element found in the ITK namespace.
	 */
	public ITKDistributionEnvelope(Element elemDistributionEnvelope, ArrayList<A> objPayloadList) throws Exception {
		Element elemHeader = XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "header", "urn:nhs-itk:ns:201005");
		if (elemHeader != null) {
			this.objHeader = new ITKHeader(elemHeader);
		}
		else {
			// A missing header is left as null here so that baseValidation reports it as a schema
			// failure.
			this.objHeader = null;
		}
		this.objPayloadList = objPayloadList;
		//
		// Go through internal checker and set references between ITKManifest and
		// ITKPayload
		//
		validation(elemDistributionEnvelope);
		// Linking runs only after validation, because it dereferences objHeader, and validation
		// has by then made sure the header is not null.
		linkPayloadList();
	}

	private void validation(Element elemDistributionEnvelope) throws Exception {
		// Runs first, so objHeader is known to be non-null, which means the header element looked
		// up again below was found.
		baseValidation();
		//
		// Navigate through internal structure and compare the attribute 'count'
		// in element 'manifest' and 'payloads'. They have to be the same!!!
		//
		int intManifestCount = -1;
		int intPayloadsCount = -1;
		//
		Element elemHeader 		= XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "header", "urn:nhs-itk:ns:201005");
		Element elemManifest 	= XmlInspector.getSpecificElementByName(elemHeader, "manifest", "urn:nhs-itk:ns:201005");
		String strManifestCount = XmlInspector.getAttributeValue(elemManifest, "count");
		Element elemPayloads 	= XmlInspector.getSpecificElementByName(elemDistributionEnvelope, "payloads", "urn:nhs-itk:ns:201005");
		String strPayloadsCount = XmlInspector.getAttributeValue(elemPayloads, "count");
		//
		try {
			// Integer.parseInt throws NumberFormatException for a null value (attribute missing)
			// or a non-numeric value such as "two"; that exception is caught and reported as an
			// invalid message.
			intManifestCount = Integer.parseInt(strManifestCount);
		} catch (Exception ex) {
			throw ITKException.invalidMessage(new Throwable("Element 'manifest' requires a valid integer attribute 'count' (invalid value='"+strManifestCount+"')."));
		}
		//
		try {
			intPayloadsCount = Integer.parseInt(strPayloadsCount);
		} catch (Exception ex) {
			throw ITKException.invalidMessage(new Throwable("Element 'payloads' requires a valid integer attribute 'count' (invalid value='"+strPayloadsCount+"')."));
		}
		//
		if (intManifestCount != intPayloadsCount) {
			throw ITKException.badDistributionEnvelopeCount(new Throwable(
					"The value '" + intManifestCount + "' of the attribute " +
					"count" + " in " + "manifest" +
					" and the value '" + intPayloadsCount + "' of the attribute " +
					"count" + " in " + "payloads" +
					" have to be the same."
			));
		}
	}
	
	private void baseValidation() throws Exception {
		if (objHeader == null) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'DistributionEnvelope' requires the child element 'header'."));
		}
		// An empty list is rejected in the same way as a null list.
		if ((objPayloadList == null) || (objPayloadList.size() <= 0)) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'DistributionEnvelope' requires the child elements 'payloads'."));
		}
	}
	
	/**
	 * Each check throws on its first failure, so the checks after it are skipped; objHeader must
	 * be set before this is called.
	 */
	public void validate( ArchiveLogMessage 	log,
						  String 				strAction,
						  CodeMap 				objProfileIdMap,
						  CodeMap 				objAuditIdentityMap,  
						  CodeMap				objSenderAddressMap ) throws Exception { 
		// Check 'service'
		log.info("ITKDistributionEnvelope.validate: Do validation of '"+objHeader.getService()+"'");
		// The comparison uses equals, so it is exact and case-sensitive.
		if (!objHeader.getService().equals(strAction)) {
			throw ITKException.badService(
				new Exception(
					"The value '" + objHeader.getService() + "' of attribute " + 
					"service" + " in " + "header" + 
					" doesn't match with soap action '" + strAction + "'."
				)			
			); 			
		}
		log.info("ITKDistributionEnvelope.validate: Validation of '"+objHeader.getService()+"' was successful.");
		// Check 'profileid(s)'
		// - Unrecognized or incorrect profile id code supplied
		// - Empty string supplied for profile id code
		log.info("ITKDistributionEnvelope.validate: Do validation of profileid");
		for (ITKManifest objManifest : objHeader.getManifestList()) 
		{
			// A null or empty profileid is reported as missing before any lookup in the map.
			if ((objManifest.getProfileId() == null) || (objManifest.getProfileId().equals(""))) 
			{
				throw ITKException.emptyStringProfileID( new Throwable("profileid is missing in 'manifestitem'.")); 
			}
			if ( !objProfileIdMap.containsKey(objManifest.getProfileId()) ) 
			{
				throw ITKException.rejectProfileID(new Throwable("profileid '"+objManifest.getProfileId()+"' is unrecognized.")); 
			}
			// This success message is logged once for every manifest item that passes.
			log.info("ITKDistributionEnvelope.validate: Validation of profileid was successful.");
		}
		// Check 'auditIdentity'
		// - Unknown Party attempting deliver
		log.info("ITKDistributionEnvelope.validate: Do validation of auditIdentity");
		// Every audit identity uri must be a key of the map; an empty audit identity list passes.
		for (ITKTypeItem item : objHeader.getAuditIdentityList()) 
		{
			if ( !objAuditIdentityMap.containsKey(item.getURI()) ) 
			{
				throw ITKException.nonAuthorizedAuditIdentity( new Throwable("Attribute value '"+item.getURI()+"' of "+
							"uri" + " in " + "auditIdentity" + " is unrecognized.")); 
			}
		}
		log.info("ITKDistributionEnvelope.validate: Validation of auditIdentity was successful.");
		// Check 'senderAddress' for system validation
		// - Unknown sender system
		log.info("ITKDistributionEnvelope.validate: Do validation of senderAddress");		
		ITKTypeItem objSenderAddress = objHeader.getSenderAddress();
		// senderAddress is optional, but when it is present its uri must be non-empty and must be
		// a key of the sender map.
		if (objSenderAddress != null )
		{
			// check whether a 'uri' is available
			String strURI = objSenderAddress.getURI();
			if (strURI == null || strURI.equals(""))
			{
				throw ITKException.schemaValidationFailure( new Throwable("Element 'senderAddress' requires the attribute 'uri'.")); 
			}
			//
			// Is it allowed to use this 'senderAddress'
			//
			if ( !objSenderAddressMap.containsKey(strURI) ) 
			{
				throw ITKException.nonAuthorizedSystem( new Throwable("Attribute value '"+strURI+"' of "+
				        "uri" + " in " + "senderAddress" + " is unrecognized.")); 
			}
			log.info("ITKDistributionEnvelope.validate: Validation of senderAddress was successful.");
		}
		else
		{
			log.info("ITKDistributionEnvelope.validate: No optional element 'senderAddress' in header available.");
		}			
	}
	
	/**
	 * Each payload id is looked up in the header; a payload with no matching manifest item fails.
	 * Manifest items that have no payload are not detected here.
	 */
	private void linkPayloadList() throws Exception {
		for (A objPayload : objPayloadList) {
			ITKManifest objManifest = objHeader.getManifest(objPayload.getId());
			if (objManifest==null) {
				throw ITKException.schemaValidationFailure(new Throwable("No Element 'manifestitem' found for the 'payload' with the id '"+objPayload.getId()+"'."));
			}
			objPayload.setManifest(objManifest);
		}		
	}
	
	public ITKHeader getHeader() {
		return this.objHeader;
	}
	
	public void setHeader(ITKHeader objHeader) {
		this.objHeader = objHeader;
	}
	
	public ArrayList<A> getPayloadList() {
		return this.objPayloadList;
	}
	
	public void setPayloadList(ArrayList<A> objPayloadList) {
		this.objPayloadList = objPayloadList;
	}
	
	@Override
	public String toString() {
		String strPayloadList = "";
		for (A objPayload : objPayloadList) {
			strPayloadList += objPayload + "\n";
		}
		return 	"ITKDistributionEnvelope [" 		+
				"Header=" + objHeader 				+ ", " +
				"PayloadList=" + strPayloadList 	+
				"]";
	}
	
	public Document toDocument() throws Exception {
		// Checks for a header and a non-empty payload list before anything is written.
		baseValidation();
		//
		// Creation of (DistributionEnvelope) message
		//
		Document xmlEnvelope = XmlCreator.createDocumentWithNS("itk:DistributionEnvelope", "urn:nhs-itk:ns:201005");
		Element  elemDistributionEnvelope = xmlEnvelope.getDocumentElement();
		// Binds the hl7 and itk prefixes on the root through the xmlns namespace, so child
		// elements can use them.
		XmlCreator.addAttributeNS(elemDistributionEnvelope, "http://www.w3.org/2000/xmlns/", "xmlns:hl7", "urn:hl7-org:v3");
		XmlCreator.addAttributeNS(elemDistributionEnvelope, "http://www.w3.org/2000/xmlns/", "xmlns:itk", "urn:nhs-itk:ns:201005");
		objHeader.toElement(elemDistributionEnvelope);
		Element elemPayloads = XmlCreator.appendElementNS(elemDistributionEnvelope, "urn:nhs-itk:ns:201005", "itk:payloads");
		// The count is taken from the list size and written next to the payloads written below.
		XmlCreator.addAttribute(elemPayloads, "count", ""+objPayloadList.size());
		for (A objPayload : objPayloadList) 
		{
			objPayload.toElement(elemPayloads);
		}
		//
		// Serialize the document into a byte-array and read it back
		// into a new document
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		// The result is a new document parsed from the serialized bytes, not the xmlEnvelope
		// object that was built above.
		new XmlSerializer().serialize(xmlEnvelope, objOutStream);
		//
	    return new XmlReader().read(objOutStream.toByteArray());		
	}
	
}
