/*
 * Reads values from an XDS ebXML query request held in a SOAP message using namespace-aware DOM
 * lookups. Both public methods follow the same path: the first AdhocQueryRequest in the document,
 * then its first AdhocQuery. One returns that query's home attribute; the other scans its Slot
 * elements for a patient id, normalises it and times the work in the archive log. getSlotValue
 * supplies the text of a Slot's first Value.
 */
package com.lanbelor.proxy.parser;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses XDS QueryRequest 
 *
 */
public class XdsQueryRqParser 
{

	/**
	 * Returns the HCID (URI) the query is going to be forwarded
	 */
	public static String getQueryHCID(  SOAPMessage query_request, ArchiveLogMessage log ) throws Exception
	{
		// Searches the whole owner document rather than just the body, and only the first match is
		// used.
		NodeList AdhocQueryRequestList = query_request.getSOAPBody().getOwnerDocument().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryRequest");
		int len = AdhocQueryRequestList.getLength();
		if ( len == 0)
		{
			throw new Exception("The body of the SoapMessage contains no AdhocQueryRequest!");
		}
		Element AdhocQueryRequest = (Element) AdhocQueryRequestList.item( 0);
		NodeList AdhocQueryList = AdhocQueryRequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery");
		if ( AdhocQueryList.getLength() == 0)
		{
			throw new Exception("AdhocQueryRequest has no child AdhocQuery!");
		}
		Element AdhocQuery = (Element) AdhocQueryList.item( 0);
		// DOM getAttribute yields an empty string when the attribute is absent, so a missing or
		// blank home both return null below.
		String hcid = AdhocQuery.getAttribute("home");
		if ( hcid != null && hcid.trim().length() == 0)
		{
			return null;
		}
		return hcid;
	}
	
	
	/**
	 * Returns the patient id from an XDS query request
	 */
	public static String getPatientIDFromQueryRequest( SOAPMessage query_request, ArchiveLogMessage log, String actionName, boolean ignoreIfNotFound ) throws Exception 
	{
		// One timer per action name, stopped in the finally block whatever the outcome.
		TransactionTimer tm = log.addOrCreateTransactionTimer("getPatientIDFromQueryRequest." + actionName);
		try
		{
			NodeList AdhocQueryRequestList = query_request.getSOAPBody().getOwnerDocument().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryRequest");
			int len = AdhocQueryRequestList.getLength();
			// ignoreIfNotFound chooses between throwing and logging a warning with a null result
			// for a missing request or patient id; a missing AdhocQuery, Slot, ValueList or Value
			// still throws either way.
			if(!ignoreIfNotFound)
			{
				if ( len == 0)
				{
					throw new Exception("The body of the SoapMessage contains no AdhocQueryRequest! action :" + actionName);
				}
			}
			else if(len == 0)
			{
				log.addWarn("The body of the SoapMessage contains no AdhocQueryRequest! action :" + actionName);
				return null;
			}
			Element AdhocQueryRequest = (Element) AdhocQueryRequestList.item( 0);
			NodeList AdhocQueryList = AdhocQueryRequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery");
			if ( AdhocQueryList.getLength() == 0)
			{
				throw new Exception("AdhocQueryRequest has no child AdhocQuery!");
			}
			Element AdhocQuery = (Element) AdhocQueryList.item( 0);
			NodeList Slots = AdhocQuery.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
			if ( Slots.getLength() == 0)
			{
				throw new Exception("AdhocQuery has no child Slot!");
			}
			String patient_id = null;    
			for ( int i = 0 ; i < Slots.getLength() ; i++ )
			{
				Element Slot = (Element) Slots.item(i);
				String name = Slot.getAttribute("name");
				// Case-insensitive substring match, so a slot named "$XDSDocumentEntryPatientId"
				// counts; when several slots match, the last one wins.
				if ( name.toLowerCase().indexOf("patientid") != -1)
				{
					patient_id = getSlotValue( Slot, name);
				}
			}
			if(!ignoreIfNotFound)
			{
				// Values shorter than three characters count as missing, and the length is checked
				// before the wrapping is stripped.
				if(patient_id == null || patient_id.length() < 3)
				{
					throw new Exception("Wrong or missing StoredQuery argument <PATIENTID> !! " + patient_id);
				}
			}
			else if ( patient_id == null || patient_id.length() < 3)
			{
				log.addWarn("Wrong or missing StoredQuery argument <PATIENTID> !! action :" + actionName);
				return null;
			}
			// Strips the query-literal wrapping and unescapes ampersands, e.g.
			// "('P1^^^&amp;1.2&amp;ISO')" becomes "P1^^^&1.2&ISO".
			patient_id = patient_id.replace("(", "");
			patient_id = patient_id.replace(")", "");
			patient_id = patient_id.replace("'", "");
			patient_id = patient_id.replace("&amp;", "&");
			
			// Surrounding whitespace is removed last, after the characters above are stripped.
			return patient_id.trim();
		}
		finally
		{
			tm.stopTimer();
		}
	}
	
	
	/**
	 * Returns the value of an Slot
	 */
	private static String getSlotValue( Element Slot, String slot_name ) throws Exception 
	{
		// Only the first ValueList and, inside it, the first Value are read.
		NodeList ValueList = Slot.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
		if ( ValueList.getLength() == 0)
		{
			throw new Exception("Slot "+slot_name+" has no child ValueList");
		}
		NodeList Value = ((Element) ValueList.item( 0)).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
		if ( Value.getLength() == 0)
		{
			throw new Exception("ValueList "+slot_name+" has no child Value");
		}
		// Returns the text of the Value's first child node; a Value element with no child has no
		// such node and this call throws.
		return Value.item( 0).getFirstChild().getNodeValue();
	}
	
	
}
