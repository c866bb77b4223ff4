/*
 * A non-instantiable holder for the string identifiers that XDS.b messages use: namespace URIs,
 * classification scheme and node ids, object and association types, status values, response
 * statuses, stored query ids and SOAP actions. All the String fields are compile-time constants,
 * which javac copies into the classes that use them, so changing a value needs those classes
 * recompiled. toAssociationType is the only logic. It expands short association type names into
 * full URNs and passes through values that already contain a colon.
 */
package com.lanbelor.xds.metadata;

/**
 * The fixed identifiers of XDS.b metadata (IHE ITI TF-3 4.2, ebRIM/ebRS 3.0): namespaces,
 * classification schemes and nodes, external identifier schemes, object types, association
 * types, status values and stored query ids.
 */
public class Identifier
{
	// namespaces
	public static final String NS_RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	public static final String NS_LCM = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String NS_QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	public static final String NS_RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	public static final String NS_XDSB = "urn:ihe:iti:xds-b:2007";
	/**
	 * The only namespace here that is an http URL; it names the XOP include element used for MTOM
	 * attachments.
	 */
	public static final String NS_XOP = "http://www.w3.org/2004/08/xop/include";

	// XDSDocumentEntry
	public static final String DocumentEntry_stable = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";
	/**
	 * This and DocumentEntry_stable are the two entry type values gathered in DocumentTypeAll
	 * below.
	 */
	public static final String DocumentEntry_onDemand = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";
	public static final String DocumentEntry_author = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";
	public static final String DocumentEntry_classCode = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
	public static final String DocumentEntry_confidentialityCode = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";
	public static final String DocumentEntry_eventCodeList = "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4";
	public static final String DocumentEntry_formatCode = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	public static final String DocumentEntry_healthcareFacilityTypeCode = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
	public static final String DocumentEntry_practiceSettingCode = "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead";
	public static final String DocumentEntry_typeCode = "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983";
	public static final String DocumentEntry_patientId = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	public static final String DocumentEntry_uniqueId = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	public static final String DocumentEntry_limitedMetadata = "urn:uuid:ab9b591b-83ab-4d03-8f5d-f93b1fb92e85";

	// XDSSubmissionSet
	public static final String SubmissionSet_classificationNode = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	public static final String SubmissionSet_author = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
	public static final String SubmissionSet_contentTypeCode = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
	public static final String SubmissionSet_patientId = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	public static final String SubmissionSet_sourceId = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
	public static final String SubmissionSet_uniqueId = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	public static final String SubmissionSet_limitedMetadata = "urn:uuid:5003a9db-8d8d-49e6-bf0c-990e34ac7707";

	// XDSFolder
	public static final String Folder_classificationNode = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
	public static final String Folder_codeList = "urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5";
	public static final String Folder_patientId = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
	public static final String Folder_uniqueId = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
	public static final String Folder_limitedMetadata = "urn:uuid:2c144a76-29a9-4b7c-af54-b25409fe7d03";

	// object types of the ebRIM classes
	public static final String ObjectType_Classification = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification";
	public static final String ObjectType_ExternalIdentifier = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier";
	public static final String ObjectType_RegistryPackage = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage";
	public static final String ObjectType_Association = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association";

	// association types
	public static final String AssociationType_HasMember = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
	/**
	 * The prefix shared by the 2007 association types below and by toAssociationType, which
	 * appends short names to it.
	 */
	public static final String AssociationType_Prefix2007 = "urn:ihe:iti:2007:AssociationType:";
	/**
	 * Concatenating two constants still yields a compile-time constant; for example,
	 * AssociationType_RPLC is urn:ihe:iti:2007:AssociationType:RPLC.
	 */
	public static final String AssociationType_RPLC = AssociationType_Prefix2007 + "RPLC";
	public static final String AssociationType_APND = AssociationType_Prefix2007 + "APND";
	public static final String AssociationType_XFRM = AssociationType_Prefix2007 + "XFRM";
	public static final String AssociationType_XFRM_RPLC = AssociationType_Prefix2007 + "XFRM_RPLC";
	public static final String AssociationType_signs = AssociationType_Prefix2007 + "signs";
	/**
	 * The 2010 types use another prefix, which is why toAssociationType handles IsSnapshotOf on
	 * its own. A short UpdateAvailabilityStatus would be given the 2007 prefix instead.
	 */
	public static final String AssociationType_IsSnapshotOf = "urn:ihe:iti:2010:AssociationType:IsSnapshotOf";
	public static final String AssociationType_UpdateAvailabilityStatus = "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus";

	// status of registry objects
	public static final String Status_Approved = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	public static final String Status_Deprecated = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	/**
	 * Submitted is left out of Status_All below, which lists only Approved and Deprecated.
	 */
	public static final String Status_Submitted = "urn:oasis:names:tc:ebxml-regrep:StatusType:Submitted";
	/** every status a registered object can have (query parameter value) */
	public static final String[] Status_All = { Status_Approved, Status_Deprecated };

	/** both document entry types (query parameter $XDSDocumentEntryType) */
	public static final String[] DocumentTypeAll = { DocumentEntry_stable, DocumentEntry_onDemand };
	/** only stable document entries */
	public static final String[] DocumentTypeStable = { DocumentEntry_stable };

	// response status
	public static final String ResponseStatus_Success = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	public static final String ResponseStatus_Failure = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
	/**
	 * Unlike Success and Failure, PartialSuccess sits in the IHE 2007 namespace rather than the
	 * ebRS one.
	 */
	public static final String ResponseStatus_PartialSuccess = "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess";

	// stored queries (ITI-18)
	public static final String SQ_FindDocuments = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	public static final String SQ_FindSubmissionSets = "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9";
	public static final String SQ_FindFolders = "urn:uuid:958f3006-baad-4929-a4de-ff1114824431";
	public static final String SQ_GetAll = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
	public static final String SQ_GetDocuments = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
	public static final String SQ_GetFolders = "urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4";
	public static final String SQ_GetAssociations = "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155";

	// SOAP actions
	public static final String Action_RegistryStoredQuery = "urn:ihe:iti:2007:RegistryStoredQuery";
	public static final String Action_CrossGatewayQuery = "urn:ihe:iti:2007:CrossGatewayQuery";
	public static final String Action_ProvideAndRegister = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	public static final String Action_RegisterDocumentSet = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	public static final String Action_RetrieveDocumentSet = "urn:ihe:iti:2007:RetrieveDocumentSet";
	/**
	 * The on-demand and update actions carry the 2010 namespace, unlike the 2007 transactions
	 * above.
	 */
	public static final String Action_RegisterOnDemandDocumentEntry = "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry";
	public static final String Action_UpdateDocumentSet = "urn:ihe:iti:2010:UpdateDocumentSet";

	/**
	 * Private, because the class holds only constants and one static helper.
	 */
	private Identifier()
	{
	}

	/**
	 * @return the full association type for a short one ("RPLC" gives
	 *         "urn:ihe:iti:2007:AssociationType:RPLC"); a value with ':' is returned as it is
	 */
	public static String toAssociationType(String type)
	{
		// Null passes through unchanged. Any colon marks the value as already full, so
		// urn:ihe:iti:2007:AssociationType:RPLC and an unrelated text such as a:b are both
		// returned as given.
		if (type == null || type.indexOf(':') != -1)
			return type;
		// HasMember lives in the ebRIM namespace, not under the IHE prefix, so it needs its own
		// case.
		if (type.equals("HasMember"))
			return AssociationType_HasMember;
		if (type.equals("IsSnapshotOf"))
			return AssociationType_IsSnapshotOf;
		// Every other short name gets the 2007 prefix without any check. APND gives
		// urn:ihe:iti:2007:AssociationType:APND, an unknown word such as FOO gives the prefix plus
		// FOO, and an empty string gives the bare prefix.
		return AssociationType_Prefix2007 + type;
	}
}
