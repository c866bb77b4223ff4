/*
 * Builds XDS submission-set and document metadata from a CodeMap. Each field is read through
 * getCIValue using keys that start with "ssm." or "dm.". Delimited strings in the map are parsed
 * into classifications, intended recipients, a MIME type and string lists. The parsers return null
 * for null or empty input and throw Exception when the number of comma-separated parts is wrong.
 * Each call also creates a new unique ID from ODDUtil with the given root OID and a new
 * "urn:uuid:" UUID, so calling twice with the same input gives two different identities.
 */
package com.lanbelor.proxy.handler.odd.base;

import static com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler.getCIValue;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CodeMap2XdsMetadata {
	
	/**
	 * Builds exactly one author entry and sets the submission time to the current clock. The
	 * patient ID and identifiers come from the arguments and generated values, not from the map.
	 */
	public static SubmissionSetMetadata mapSubSet(CodeMap cm, String patId, String rootOID) throws Exception {
		SubmissionSetMetadata ssm = new SubmissionSetMetadata();
		
		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		// The author's institution is a comma-separated list split by getStringArr, the person is
		// used as the raw string, and the third constructor argument is always null here.
		AuthorMetadata author = new AuthorMetadata(getStringArr(getCIValue(cm,"ssm.AuthorInstitution")), getCIValue(cm,"ssm.AuthorPerson"), null);
		author.setAuthorRole(getStringArr(getCIValue(cm,"ssm.AuthorRole")));
		author.setAuthorSpeciality(getStringArr(getCIValue(cm,"ssm.AuthorSpeciality")));
		authors.add(author);
		ssm.setAuthor(authors);
		ssm.setContentTypeCode(getIheClassifactionFromStr(getCIValue(cm, "ssm.ContentTypeCode")));
		ssm.setIntendedRecipients(getIntendedRecipientsFromStr(getCIValue(cm, "ssm.IntendedRecipients")));
		ssm.setDescription(getCIValue(cm, "ssm.Description"));
		ssm.setName(getCIValue(cm, "ssm.Name"));
		ssm.setSourceID(getCIValue(cm, "ssm.SourceID"));
		
		ssm.setSubmissionTime(Calendar.getInstance());
		ssm.setPatientID(patId);
		
		ssm.setUniqueID(ODDUtil.newODD_OID(rootOID));
		ssm.setUUID("urn:uuid:"+UUIDFactory.getInstance().newUUID().toString());
		return ssm;
	}

	/**
	 * The caller's srcRecordTargetId and srcRecordTargetInfo take priority over the map: the map
	 * keys are read only when these arguments are null. The repository unique ID is taken from
	 * xdsRepUID unchanged.
	 */
	public static DocumentMetadataIntegrated mapDoc(CodeMap cm, String patId, String srcRecordTargetId, List<String> srcRecordTargetInfo, String rootOID, String xdsRepUID) throws Exception {
		DocumentMetadataIntegrated doc = new DocumentMetadataIntegrated();
		doc.setDescription(getCIValue(cm,"dm.Description"));
		
		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		AuthorMetadata author = new AuthorMetadata(getStringArr(getCIValue(cm,"dm.AuthorInstitution")), getCIValue(cm,"dm.AuthorPerson"), null);
		author.setAuthorRole(getStringArr(getCIValue(cm,"dm.AuthorRole")));
		author.setAuthorSpeciality(getStringArr(getCIValue(cm,"dm.AuthorSpeciality")));
		authors.add(author);
		doc.setAuthor(authors);
		doc.setClassCode(getIheClassifactionFromStr(getCIValue(cm, "dm.ClassCode")));
		doc.setConfidentialityCode(getIheClassifactionsFromStr(getCIValue(cm,"dm.ConfidentialityCode")));
		// The dm.CreationTime entry only works as a switch. Its text is never parsed, and when it
		// is present the creation time is set to the current moment.
		if(getCIValue(cm, "dm.CreationTime") != null)
			doc.setCreationTime(Calendar.getInstance());
		doc.setDescription(getCIValue(cm, "dm.Description"));
		
		doc.setEventCode(getIheClassifactionsFromStr(getCIValue(cm,"dm.EventCode")));
		// Replacing null with an empty list means getEventCode is never null after mapping.
		// Confidentiality code gets no such default and can stay null.
		if(doc.getEventCode()==null)
			doc.setEventCode(new ArrayList<IHEClassification>());
		doc.setFormatCode(getIheClassifactionFromStr(getCIValue(cm, "dm.FormatCode")));
		
		doc.setHealthcareFacilityCode(getIheClassifactionFromStr(getCIValue(cm, "dm.HealthcareFacilityCode")));
		doc.setLanguageCode(getCIValue(cm, "dm.LanguageCode"));
		doc.setLegalAuthenticator(getCIValue(cm,"dm.LegalAuthenticator"));
		
		doc.setMimeType(getMimeTypeFromStr(getCIValue(cm, "dm.MimeType")));
		
		doc.setName(getCIValue(cm,"dm.Name"));
		
		doc.setPatientID(patId);
		
		doc.setPracticeSettingCode(getIheClassifactionFromStr(getCIValue(cm, "dm.PracticeSettingCode")));
		
		doc.setTypeCode(getIheClassifactionFromStr(getCIValue(cm, "dm.TypeCode")));
		
		// Example: passing "T1" sets "T1" even if the map has a dm.SourceRecordTargetID entry;
		// passing null falls back to that entry.
		doc.setSourceRecordTargetID((srcRecordTargetId!=null)?srcRecordTargetId:getCIValue(cm,"dm.SourceRecordTargetID"));
		doc.setSourceRecordTargetInfo((srcRecordTargetInfo!=null)?srcRecordTargetInfo:getStringArr(getCIValue(cm,"dm.SourceRecordTargetInfo")));
		doc.setUniqueID(ODDUtil.newODD_OID(rootOID));
		doc.setUUID("urn:uuid:"+UUIDFactory.getInstance().newUUID().toString());
		doc.setRepositoryUniqueID(xdsRepUID);
		
		// Size and hash are copied as raw strings from the map; nothing here computes or checks
		// them against the document.
		doc.setSize(getCIValue(cm, "dm.Size"));
		doc.setHash(getCIValue(cm, "dm.Hash"));
		
		return doc;
	}
	
	/**
	 * The format is "organisation,name" pairs separated by semicolons, so "A,B;C,D" gives two
	 * recipients. "A,B,C" throws, and so does "A,", because String.split drops the trailing empty
	 * part and leaves only one element.
	 */
	private static List<IntendedRecipient> getIntendedRecipientsFromStr(String value) throws Exception{
		if(value==null || value.length()==0)
			return null; 
		String loop[] = value.split(";");
		List<IntendedRecipient> rec = new ArrayList<IntendedRecipient>();
		for(int i=0; i< loop.length; i++){
			String[] a = loop[i].split(",");
			if(a.length!=2)
				throw new Exception("getIntendedRecipientFromStr needs 2 values (organisation, name), given :"+value);
			rec.add(new IntendedRecipient(a[0], a[1], null));
		}
		return rec;
	}

	/**
	 * Each semicolon-separated entry must itself be a three-part classification, so "a,b,c;d,e,f"
	 * gives two, and one malformed entry makes the whole call throw.
	 */
	private static List<IHEClassification> getIheClassifactionsFromStr(String value) throws Exception{
		if(value==null || value.length()==0)
			return null; 
		String loop[] = value.split(";");
		List<IHEClassification> rec = new ArrayList<IHEClassification>();
		for(int i=0; i< loop.length; i++){
			rec.add(getIheClassifactionFromStr(loop[i]));
		}
		return rec;
	}


	/**
	 * The parts are used in the order code, value, schema. As with the other parsers, a trailing
	 * empty part such as in "a,b," is dropped by split and the call throws.
	 */
	private static IHEClassification getIheClassifactionFromStr(String iheClass) throws Exception{
		if(iheClass==null || iheClass.length()==0)
			return null; 
		String[] a = iheClass.split(",");
		if(a.length!=3)
			throw new Exception("getIheClassifactionFromStr needs 3 values (code, value, schema), given :"+iheClass);
			
		return new IHEClassification(a[0], a[1], a[2]);
	}

	
	/**
	 * Unlike the other parsers in this class, this one is public, so callers outside the class can
	 * parse a "mime_type,value" pair directly.
	 */
	public static MimeType getMimeTypeFromStr(String value) throws Exception{
		if(value==null || value.length()==0)
			return null; 
		String[] a = value.split(",");
		if(a.length!=2)
			throw new Exception("getMimeTypeFromStr needs 2 values (mime_type, value), given :"+value);
		return new MimeType(a[0], a[1]);
	}

	
	private static List<String> getStringArr(String val){
		// Whitespace-only input counts as empty here, unlike the other parsers, which check only
		// length. The parts themselves are not trimmed, so "a, b" gives "a" and " b".
		if(val==null || val.trim().length()==0)
			return null;
		String values[] = val.split(",");
		List<String> sv =  new ArrayList<String>();
		for(int i=0 ; i< values.length; i++)
			sv.add(values[i]);
		return sv;
	}
	
}
