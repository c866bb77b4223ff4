/*
 * Turns the coded data of one clinical document into the XML header elements of a CDA-style
 * document. Each constructor sets every field, filling in defaults for anything it does not take:
 * a generated OID for the id, the current time for the effective time, and empty lists. It then
 * calls the subclass hooks validation() and initDocument(). Later, createHeaderInformation() takes
 * the target element and calls one protected create method per header part, in a fixed order. Each
 * of those methods reads the fields and appends child elements through helpers inherited from
 * CdaBaseSection. Subclasses can override a single create method to change one part and keep the
 * rest of the sequence.
 */
package com.lanbelor.cda.base.header;

import com.lanbelor.cda.base.CdaBaseSection;
import com.lanbelor.cda.base.data.Authorization;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Device;
import com.lanbelor.cda.base.data.DocumentationOf;
import com.lanbelor.cda.base.data.EncompassingEncounter;
import com.lanbelor.cda.base.data.HealthcareFacility;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.InFulfillmentOf;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.constant.EnumStatusCode;
import com.lanbelor.exception.CDAException;
import com.lanbelor.exception.EnumFaultCode;
import com.lanbelor.translation.Translation;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds the header state that the create methods read. The elemOwnerDocument field is shared by
 * all of them and is only set once createHeaderInformation() runs, so none of the protected create
 * methods without an element argument may be called before that.
 */
public abstract class CdaHeader extends CdaBaseSection
{
	/* Attributes */
	protected ConceptDescriptor[] objCountryCodeArray;
	/**
	 * Static, so every header instance shares this one identifier; createTypeId() writes it
	 * without a null-flavor fallback.
	 */
	protected static Identifier objTypeId = new Identifier("2.16.840.1.113883.1.3", "POCD_HD000040");
	/**
	 * Each constructor starts this as an empty list, and it is passed to createTemplateIds() for
	 * the document element. Only the two constructors that take a template list copy entries into
	 * it, so changes the caller later makes to their own list do not reach this one.
	 */
	protected List<Identifier> objTemplateIdList;
	protected Identifier objId;
	protected ConceptDescriptor objTypeCode;
	protected String strTitle;
	/**
	 * Most constructors default this to the construction time when no date is given. It is also
	 * the author time in the constructors that wrap a user DTO. It also fills in any
	 * DocumentationOf entry that has no effective time when createDocumentationOf() runs.
	 */
	protected Date datEffectiveTime;
	protected ConceptDescriptor objConfidentialityCode;
	protected ConceptDescriptor objLanguageCode;
	/**
	 * Written by createSetId() only when it is non-null and hasValue() is true, so leaving it null
	 * simply omits the element.
	 */
	protected Identifier objSetId;
	/**
	 * Written by createVersion() only when it is non-null and not empty, so the "" default used by
	 * most constructors means no versionNumber element.
	 */
	protected String strVersion;
	protected EhrPatientClientDto objPatient;
	protected List<MedicalPerson> objGuardianList;
	protected List<MedicalPerson> objAuthorList;
	protected List<Device> objAuthoringDeviceList;
	protected MedicalPerson objDataEnterer;
	protected List<MedicalPerson> objInformantList;
	/**
	 * Either passed in directly or taken from the author's login organisation. It may end up null,
	 * in which case createCustodian() still writes the custodian skeleton with a null-flavored id.
	 */
	protected IOrganization objCustodian;
	protected List<MedicalPerson> objInformationRecipientList;
	protected MedicalPerson objLegalAuthenticator;
	protected List<MedicalPerson> objAuthenticatorList;
	protected List<MedicalPerson> objParticipantList;
	protected List<InFulfillmentOf> objInFulfillmentOfList;
	protected List<DocumentationOf> objDocumentationOfList;
	protected List<RelatedDocument> objRelatedDocumentList;
	protected List<Authorization> objAuthorizationList;
	protected EncompassingEncounter objEncompassingEncounter;
	/**
	 * Parent element for every top-level header part. It stays null from construction until
	 * createHeaderInformation() assigns it.
	 */
	protected Element elemOwnerDocument;

	/* Responsibilities */	
	protected abstract void initDocument();
	/**
	 * Called by every constructor after all fields are assigned and before initDocument(); a
	 * CDAException here aborts construction. Because these calls happen inside the base
	 * constructor, a subclass's own field initializers and constructor body have not run yet when
	 * its validation() and initDocument() execute.
	 */
	protected abstract void validation() throws CDAException;

	/**
	 * Takes the document id as given, with no generated fallback, and leaves the title empty, the
	 * effective time and set id null, and the version empty. A single author is used, and the
	 * optional related document becomes the only entry of the related-document list.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, Identifier objId, String strConfidentialityCode, ConceptDescriptor objLanguageCode, String strTypeCode, EncompassingEncounter objEncounter, EhrPatientClientDto objPatient, MedicalPerson objAuthor, RelatedDocument objRelatedDocument) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = objId;
		this.setTypeCode(strTypeCode);
		this.strTitle = "";
		this.datEffectiveTime = null;
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		// The author is added even when null, so the author list always has exactly one entry
		// here.
		this.objAuthorList.add(objAuthor);
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		// The custodian is derived from the author's person. It becomes null when either the
		// author or its person is null, instead of failing.
		this.objCustodian = ((objAuthor == null) || (objAuthor.getPerson() == null)) ? null : objAuthor.getPerson().getLoginOrganisation();
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncounter;
		this.elemOwnerDocument = null;

		/* Add relDoc  */
		if (objRelatedDocument != null) {
			this.objRelatedDocumentList.add(objRelatedDocument);	
		}
		
		// Runs after every field is set, so validation() sees the complete state, including the
		// related document added just above.
		this.validation();
		this.initDocument();
	}

	/**
	 * Takes lists for authors, recipients, participants, fulfilled orders and documentation
	 * entries and stores them as given, not copied. A null id becomes a generated OID, a null date
	 * becomes now, and a null set id falls back to the document id itself.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, Identifier objSetId, String strVersion, EhrPatientClientDto objPatient, Device objAuthoringDevice, List<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian, List<MedicalPerson> objInformationRecipientList, List<MedicalPerson> objParticipantList, List<InFulfillmentOf> objInFulfillmentOfList, List<DocumentationOf> objDocumentationOfList, EncompassingEncounter objEncompassingEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = (objId != null) ? objId : new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = (objSetId != null) ? objSetId : this.objId;
		this.strVersion = strVersion;
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = objAuthorList;
		this.objAuthoringDeviceList = new ArrayList<Device>();
		// An absent authoring device leaves the device list empty rather than holding a null
		// entry.
		if (objAuthoringDevice != null) this.objAuthoringDeviceList.add(objAuthoringDevice);
		this.objDataEnterer = objDataEnterer;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = objParticipantList;
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOfList = objDocumentationOfList;
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncompassingEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Builds a header with a generated id, the current time, the set id equal to the document id,
	 * a single author and an explicitly given custodian. An optional related document and
	 * encounter are included.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, String strTypeCode, String strTitle, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, MedicalPerson objAuthor, IOrganization objCustodian, RelatedDocument objRelatedDocument, EncompassingEncounter objEncompassingEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = (this.objId != null) ? this.objId : new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = this.objId;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objAuthorList.add(objAuthor);
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		
		/* Add relDoc  */
		if (objRelatedDocument != null) {
			this.objRelatedDocumentList.add(objRelatedDocument);	
		}

		
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncompassingEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Wraps a user DTO as the single author, stamped with this header's effective time, and takes
	 * the custodian from that user's login organisation. It therefore needs a non-null objAuthor.
	 * The documentation list is stored as given, and no encounter is set.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, String strTypeCode, String strTitle, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, SpiritUserClientDto objAuthor, List<DocumentationOf> objDocumentationOfList) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		// datEffectiveTime must already be assigned at this point, because the new MedicalPerson
		// receives it as the author time.
		this.objAuthorList.add(new MedicalPerson(this.datEffectiveTime, objAuthor));
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objAuthor.getLoginOrganisation();
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = objDocumentationOfList;
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = null;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Like the short single-author variant, but it accepts an effective time, with null meaning
	 * now. It derives the custodian from the author's person with the same null-tolerant check as
	 * the first constructor.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, MedicalPerson objAuthor) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objAuthorList.add(objAuthor);
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = ((objAuthor == null) || (objAuthor.getPerson() == null)) ? null : objAuthor.getPerson().getLoginOrganisation();
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = null;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Header authored by a device instead of a person: the author list stays empty, and the device
	 * is added to the device list as given. The custodian, fulfilled orders, documentation entries
	 * and encounter come from the caller.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, Device objAuthoringDevice, IOrganization objCustodian, List<InFulfillmentOf> objInFulfillmentOfList, List<DocumentationOf> objDocumentationOfList, EncompassingEncounter objEncompassingEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objAuthoringDeviceList.add(objAuthoringDevice);
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOfList = objDocumentationOfList;
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncompassingEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Same author and custodian handling as the other user-DTO constructors, so objAuthor must be
	 * non-null. A single optional DocumentationOf and an optional encounter are accepted.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, String strTypeCode, String strTitle, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, SpiritUserClientDto objAuthor, DocumentationOf objDocumentationOf, EncompassingEncounter objEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objAuthorList.add(new MedicalPerson(this.datEffectiveTime, objAuthor));
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objAuthor.getLoginOrganisation();
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		if (objDocumentationOf != null)
		{
			this.objDocumentationOfList.add(objDocumentationOf);
		}
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Most complete single-device variant. Template ids are copied when given, id and date are
	 * defaulted when null, and the set id and version are taken exactly as passed. Guardian,
	 * author, recipient, participant, fulfillment and related-document lists are kept by
	 * reference.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, List<Identifier> objTemplateIdList, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, Identifier objSetId, String strVersion, EhrPatientClientDto objPatient, List<MedicalPerson> objGuardianList, Device objAuthoringDevice, List<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian, List<MedicalPerson> objInformationRecipientList, MedicalPerson objLegalAuthenticator, List<MedicalPerson> objParticipantList, List<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf, List<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		// Copying instead of assigning keeps the field non-null and separate from the caller's
		// list.
		if (objTemplateIdList != null)
		{
			this.objTemplateIdList.addAll(objTemplateIdList);
		}
		this.objId = (objId != null) ? objId : new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		// Unlike the constructor at 112, a null set id stays null here, so createSetId() emits
		// nothing.
		this.objSetId = objSetId;
		this.strVersion = strVersion;
		this.objPatient = objPatient;
		this.objGuardianList = objGuardianList;
		this.objAuthorList = objAuthorList;
		this.objAuthoringDeviceList = new ArrayList<Device>();
		if (objAuthoringDevice != null) this.objAuthoringDeviceList.add(objAuthoringDevice);
		this.objDataEnterer = objDataEnterer;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = objLegalAuthenticator;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = objParticipantList;
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		if (objDocumentationOf != null)
		{
			this.objDocumentationOfList.add(objDocumentationOf);
		}
		this.objRelatedDocumentList = objRelatedDocumentList;
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Same as the constructor above minus template ids, set id and version. The set id is forced
	 * to null and the version to "", so neither element is written.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, List<MedicalPerson> objGuardianList, Device objAuthoringDevice, List<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian, List<MedicalPerson> objInformationRecipientList, MedicalPerson objLegalAuthenticator, List<MedicalPerson> objParticipantList, List<InFulfillmentOf> objInFulfillmentOfList, DocumentationOf objDocumentationOf, List<RelatedDocument> objRelatedDocumentList, EncompassingEncounter objEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = (objId != null) ? objId : new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = objGuardianList;
		this.objAuthorList = objAuthorList;
		this.objAuthoringDeviceList = new ArrayList<Device>();
		if (objAuthoringDevice != null) this.objAuthoringDeviceList.add(objAuthoringDevice);
		this.objDataEnterer = objDataEnterer;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = objLegalAuthenticator;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = objParticipantList;
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		if (objDocumentationOf != null)
		{
			this.objDocumentationOfList.add(objDocumentationOf);
		}
		this.objRelatedDocumentList = objRelatedDocumentList;
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = objEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Takes template ids plus a user DTO as the single author, with the custodian from its login
	 * organisation, so objAuthor must be non-null. The id, effective time and all other parts are
	 * defaulted or empty.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, List<Identifier> objTemplateIdList, String strTypeCode, String strTitle, String strConfidentialityCode, ConceptDescriptor objLanguageCode, EhrPatientClientDto objPatient, SpiritUserClientDto objAuthor) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = new Identifier(CdaUtilities.generateOID());
		// Template ids are copied only when a list is given; null keeps the empty list created
		// above.
		if (objTemplateIdList != null)
		{
			this.objTemplateIdList.addAll(objTemplateIdList); 
		}
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = null;
		this.strVersion = "";
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = new ArrayList<MedicalPerson>();
		this.objAuthorList.add(new MedicalPerson(this.datEffectiveTime, objAuthor));
		this.objAuthoringDeviceList = new ArrayList<Device>();
		this.objDataEnterer = null;
		this.objInformantList = new ArrayList<MedicalPerson>();
		this.objCustodian = objAuthor.getLoginOrganisation();
		this.objInformationRecipientList = new ArrayList<MedicalPerson>();
		this.objLegalAuthenticator = null;
		this.objAuthenticatorList = new ArrayList<MedicalPerson>();
		this.objParticipantList = new ArrayList<MedicalPerson>();
		this.objInFulfillmentOfList = new ArrayList<InFulfillmentOf>();
		this.objDocumentationOfList = new ArrayList<DocumentationOf>();
		this.objRelatedDocumentList = new ArrayList<RelatedDocument>();
		this.objAuthorizationList = new ArrayList<Authorization>();
		this.objEncompassingEncounter = null;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Fully explicit variant: every list except guardians and template ids is stored by reference,
	 * exactly as passed, including possible nulls. The create methods check each of those lists
	 * for null before iterating.
	 */
	public CdaHeader(ConceptDescriptor[] objCountryCodeArray, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode, ConceptDescriptor objLanguageCode, Identifier objSetId, String strVersion, EhrPatientClientDto objPatient, List<Device> objAuthoringDeviceList, List<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, List<MedicalPerson> objInformantList, IOrganization objCustodian, List<MedicalPerson> objInformationRecipientList, MedicalPerson objLegalAuthenticator, List<MedicalPerson> objAuthenticatorList, List<MedicalPerson> objParticipantList, List<InFulfillmentOf> objInFulfillmentOfList, List<DocumentationOf> objDocumentationOfList, List<RelatedDocument> objRelatedDocumentList, List<Authorization> objAuthorizationList, EncompassingEncounter objEncompassingEncounter) throws CDAException
	{
		this.objCountryCodeArray = objCountryCodeArray;
		this.objTemplateIdList = new ArrayList<Identifier>();
		this.objId = (objId != null) ? objId : new Identifier(CdaUtilities.generateOID());
		this.setTypeCode(strTypeCode);
		this.strTitle = strTitle;
		this.datEffectiveTime = (datEffectiveTime != null) ? datEffectiveTime : Calendar.getInstance().getTime();
		this.setConfidentialityCode(strConfidentialityCode);
		this.objLanguageCode = objLanguageCode;
		this.objSetId = objSetId;
		this.strVersion = strVersion;
		this.objPatient = objPatient;
		this.objGuardianList = new ArrayList<MedicalPerson>();
		this.objAuthorList = objAuthorList;
		this.objAuthoringDeviceList = objAuthoringDeviceList;
		this.objDataEnterer = objDataEnterer;
		this.objInformantList = objInformantList;
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = objLegalAuthenticator;
		this.objAuthenticatorList = objAuthenticatorList;
		this.objParticipantList = objParticipantList;
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOfList = objDocumentationOfList;
		this.objRelatedDocumentList = objRelatedDocumentList;
		this.objAuthorizationList = objAuthorizationList;
		this.objEncompassingEncounter = objEncompassingEncounter;
		this.elemOwnerDocument = null;

		this.validation();
		this.initDocument();
	}

	/**
	 * Must be called after construction with the element that receives the header. The order of
	 * the calls below fixes the order of the child elements in the output, since each method
	 * appends to elemOwnerDocument. An exception from any step leaves the elements appended so far
	 * in place.
	 */
	public void createHeaderInformation(Element elemOwnerDocument) throws Exception
	{
		this.elemOwnerDocument = elemOwnerDocument;

		this.createRealm();
		this.createTypeId();
		this.createTemplateIds();
		this.createId();
		this.createCode();
		this.createTitle();
		this.createEffectiveTime();
		this.createConfidentialityCode();
		this.createLanguageCode();
		this.createSetId();
		this.createVersion();
		this.createRecordTarget();
		this.createAuthor();
		this.createAuthoringDevice();
		this.createDataEnterer();
		this.createInformant();
		this.createCustodian();
		this.createInformationRecipient();
		this.createLegalAuthenticator();
		this.createAuthenticator();
		this.createParticipant();
		this.createInFulfillmentOf();
		this.createDocumentationOf();
		this.createParentDocument();
		this.createAuthorization();
		this.createEncompassingEncounter();
	}

	/**
	 * Creates the realm element.
	 * 
	 * @throws Exception 
	 */
	protected void createRealm() throws Exception
	{
		// A null array writes no realmCode at all; each entry is written as its own realmCode
		// element, with NoInformation used for an entry that has no value.
		if (objCountryCodeArray != null)
		{
			for (int i = 0; i < objCountryCodeArray.length; i++)
			{
				this.createConceptDescriptor(this.elemOwnerDocument, "realmCode", objCountryCodeArray[i], EnumNullFlavor.NoInformation);
			}
		}
	}

	/**
	 * Creates the type id element.
	 * 
	 * @throws Exception 
	 */
	protected void createTypeId() throws Exception
	{
		this.createIdentifier(this.elemOwnerDocument, "typeId", objTypeId);
	}

	/**
	 * Creates the template ids elements.
	 * 
	 * @throws Exception 
	 */
	protected void createTemplateIds() throws Exception
	{
		this.createTemplateIds(this.elemOwnerDocument, this.objTemplateIdList);
	}

	/**
	 * Creates the id element.
	 * 
	 * @throws Exception 
	 */
	protected void createId() throws Exception
	{
		// Passes NoInformation as the null flavor used when the id is missing.
		this.createIdentifier(this.elemOwnerDocument, "id", objId, EnumNullFlavor.NoInformation);
	}

	/**
	 * Creates the code element.
	 * 
	 * @throws Exception 
	 */
	protected void createCode() throws Exception
	{
		this.createConceptDescriptor(this.elemOwnerDocument, "code", this.objTypeCode, EnumNullFlavor.NoInformation);
	}

	/**
	 * Creates the title element.
	 * 
	 * @throws Exception 
	 */
	protected void createTitle() throws Exception
	{
		// Delegates to appendElementOnlyWithContent with the stored title, which is "" in the
		// first constructor.
		this.appendElementOnlyWithContent(elemOwnerDocument, "title", this.strTitle);
	}

	/**
	 * Creates the effective time element.
	 * 
	 * @throws Exception 
	 */
	protected void createEffectiveTime() throws Exception
	{
		// The date is formatted by DateTimeUtilities.getDateTime, with NoInformation as the
		// fallback passed to appendRequiredElement.
		this.appendRequiredElement(this.elemOwnerDocument, "effectiveTime", "value", DateTimeUtilities.getDateTime(this.datEffectiveTime), EnumNullFlavor.NoInformation);
	}

	/**
	 * Creates the confidentiality code element.
	 * 
	 * @throws Exception 
	 */
	protected void createConfidentialityCode() throws Exception
	{
		// The stored code is the value-set lookup result from setConfidentialityCode, not the raw
		// string given to the constructor.
		this.createConceptDescriptor(this.elemOwnerDocument, "confidentialityCode", this.objConfidentialityCode, EnumNullFlavor.NoInformation);
	}

	/**
	 * Creates the language code element.
	 * 
	 * @throws Exception 
	 */
	protected void createLanguageCode() throws Exception
	{
		// Unlike the neighbouring codes, no null flavor is passed, so a missing language code gets
		// no NoInformation fallback here.
		this.createConceptDescriptor(this.elemOwnerDocument, "languageCode", this.objLanguageCode);
	}

	/**
	 * Creates the set id element.
	 * 
	 * @throws Exception 
	 */
	protected void createSetId() throws Exception
	{
		if ((this.objSetId != null) && (this.objSetId.hasValue()))
		{
			this.createIdentifier(this.elemOwnerDocument, "setId", this.objSetId);
		}
	}

	/**
	 * Creates the version element.
	 * 
	 * @throws Exception 
	 */
	protected void createVersion() throws Exception
	{
		if((this.strVersion != null) && (!this.strVersion.equals("")))
		{
			this.appendElement(this.elemOwnerDocument, "versionNumber", "value", this.strVersion);
		}
	}

	/**
	 * Creates the record target element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createRecordTarget() throws Exception
	{
		// Passes nulls for the template ids and the three codes, so subclasses can override this
		// to supply them through the four-argument form.
		this.createRecordTarget(null, null, null, null);
	}

	/**
	 * Builds recordTarget > patientRole > patient. With a patient set, it writes ids, address,
	 * telecoms, demographic codes and guardians. Without one, it writes a single null-flavored id.
	 */
	protected void createRecordTarget(List<Identifier> objTemplateIdList, String strRecordTargetTypeCode, String strPatientRoleClassCode, String strPatientClassCode) throws Exception
	{
		Element elemRecordTarget = (Element)this.appendElement(this.elemOwnerDocument, "recordTarget");
		this.addAttribute(elemRecordTarget, "typeCode", strRecordTargetTypeCode);
		this.createTemplateIds(elemRecordTarget, objTemplateIdList);
		Element elemPatientRole = (Element)this.appendElement(elemRecordTarget, "patientRole");
		this.addAttribute(elemPatientRole, "classCode", strPatientRoleClassCode);

		if (objPatient != null)
		{
			this.createPID(elemPatientRole);

			// The language code's code is used as a locale and turned into a language by
			// Translation. That language then drives the localized lookups for the address and for
			// the demographic code systems below; a missing language code passes a null locale.
			String strLocale = (this.objLanguageCode != null) ? this.objLanguageCode.getCode() : null;
			String strLanguageCode = Translation.getLanguageFromLocale(strLocale);
			this.createAddr(elemPatientRole, objPatient, strLanguageCode);

			/* Values */
			String strHomePhone = objPatient.getHomePhone();
			String strBusinessPhone = objPatient.getBusinessPhone();
			String strEmailHome = objPatient.getEmailHome();
			String strEmailBusiness = objPatient.getEmailBusiness();

			// If at least one of the four contact values is non-empty, all four setTelecom calls
			// are made. For example, a home phone alone still goes through the business phone and
			// both email calls with their null or empty values. Only when all four are empty is a
			// single Unknown null-flavored telecom written instead.
			if (
					(strHomePhone != null && !strHomePhone.equals("")) || 
					(strBusinessPhone != null && !strBusinessPhone.equals("")) || 
					(strEmailHome != null && !strEmailHome.equals("")) || 
					(strEmailBusiness != null && !strEmailBusiness.equals(""))) {

				this.setTelecom(elemPatientRole, "tel:", strHomePhone, "HP");
				this.setTelecom(elemPatientRole, "tel:", strBusinessPhone, "WP");
				this.setTelecom(elemPatientRole, "mailto:", strEmailHome, "HP");
				this.setTelecom(elemPatientRole, "mailto:", strEmailBusiness, "WP");

			} else {
				
				this.setTelecomNullFlavor(elemPatientRole, EnumNullFlavor.Unknown);
			}

			

			Element elemPatient = (Element)this.appendElement(elemPatientRole, "patient");
			this.addAttribute(elemPatient, "classCode", strPatientClassCode);
			this.createName(elemPatient, this.objPatient);
			// Sex, marital status and religion are looked up in the patient demographics code
			// system under their scheme set with Unknown as the fallback; race, on the next lines,
			// has no fallback.
			this.createConceptDescriptor(elemPatient, "administrativeGenderCode", CodeSystemDef.PatientDemographics, SchemeSet.SchemeSets.Gender, strLanguageCode, this.objPatient.getSex(), EnumNullFlavor.Unknown);
			this.appendRequiredElement(elemPatient, "birthTime", "value", this.objPatient.getBirthdate(), EnumNullFlavor.Unknown);
			this.createConceptDescriptor(elemPatient, "maritalStatusCode", CodeSystemDef.PatientDemographics, SchemeSet.SchemeSets.MaritalStatus, strLanguageCode, this.objPatient.getMaritalStatus(), EnumNullFlavor.Unknown);
			this.createConceptDescriptor(elemPatient, "religiousAffiliationCode", CodeSystemDef.PatientDemographics, SchemeSet.SchemeSets.Religion, strLanguageCode, this.objPatient.getReligion(), EnumNullFlavor.Unknown);
			this.createConceptDescriptor(elemPatient, "raceCode", CodeSystemDef.PatientDemographics, SchemeSet.SchemeSets.Race, strLanguageCode, this.objPatient.getRace());

			// Guardians are nested inside the patient element, after the demographic codes.
			if (objGuardianList != null)
			{
				for (MedicalPerson objGuardian : this.objGuardianList)
				{
					this.createGuardian(elemPatient, objGuardian);
				}
			}
		}
		else
		{
			// Without a patient, the patient element, contact data and guardians are all omitted.
			this.createIdentifier(elemPatientRole, "id", new Identifier(), EnumNullFlavor.NoInformation);
		}
	}

	/**
	 * Creates a Personal Identification.
	 * 
	 * @throws Exception 
	 */
	protected void createPID(Element elemPatientRole) throws Exception
	{
		// The local and XDS PIDs are both required. Each must have a domain universal id and a
		// patient id, otherwise a plain Exception ends the header build before any id is written
		// for that PID.
		EhrPIDClientDto objLocalPID = objPatient.getPIPIDForSubmit(); //local pid
		if (objLocalPID == null)
		{
			throw new Exception("No XDS PID for Submit is available for Patient '" + objPatient.getFamilyName() + "'.");
		}
		if ((objLocalPID.getDomain().getAuthUniversalID() == null) || (objLocalPID.getDomain().getAuthUniversalID().equals("")))
		{
			throw new Exception("Local AuthUniversalID and AuthNamespaceID are NOT available.");
		}
		if ((objLocalPID.getPatientID() == null) || (objLocalPID.getPatientID().equals("")))
		{
			throw new Exception("Local PatientId is NOT available.");
		}

		String strLocalDomain = objLocalPID.getDomain().getAuthUniversalID();
		String strLocalPatientId = objLocalPID.getPatientID();
		this.createIdentifier(elemPatientRole, "id", new Identifier(strLocalDomain, strLocalPatientId), EnumNullFlavor.Unknown);

		//xds pid
		EhrPIDClientDto objXDSPID = objPatient.getXDSPIDForSubmit();
		if (objXDSPID == null)
		{
			throw new Exception("No XDS PID for Submit is available for Patient '" + objPatient.getFamilyName() + "'.");
		}
		if ((objXDSPID.getDomain().getAuthUniversalID() == null) || (objXDSPID.getDomain().getAuthUniversalID().equals("")))
		{
			throw new Exception("XDS AuthUniversalID and AuthNamespaceID are NOT available.");
		}
		if ((objXDSPID.getPatientID() == null) || (objXDSPID.getPatientID().equals("")))
		{
			throw new Exception("XDS PatientId is NOT available.");
		}

		//add xds pid
		String strXdsDomain = objXDSPID.getDomain().getAuthUniversalID();
		String strXdsPatientId = objXDSPID.getPatientID();
		// The XDS id is written only when it differs from the local one. Example: local (A, 1) and
		// XDS (A, 1) give one id element; XDS (B, 1) gives a second one.
		if (!strLocalDomain.equals(strXdsDomain) || !strLocalPatientId.equals(strXdsPatientId))
		{
			this.createIdentifier(elemPatientRole, "id", new Identifier(strXdsDomain, strXdsPatientId), EnumNullFlavor.Unknown);
		}

		//add other pids
		for (EhrPIDClientDto objPid: objPatient.getHCPIDs())
		{
			// A PID without a domain gets "" here and is still compared, while one whose domain
			// yields a null universal id, or that has a null patient id, is skipped.
			String strDomain = objPid.getDomain() != null ? objPid.getDomain().getAuthUniversalID() : "";
			String strPatientId = objPid.getPatientID();
			if ((strDomain == null) || (strPatientId == null))
			{
				continue;
			}

			boolean bolIsLocalPID = strDomain.equals(strLocalDomain) && strPatientId.equals(strLocalPatientId);
			boolean bolIsXdsPID = strDomain.equals(strXdsDomain) && strPatientId.equals(strXdsPatientId);
			// Extra PIDs are written only if they match neither the local nor the XDS pair.
			// Example: local (A, 1), XDS (B, 2), with extra PIDs (A, 1) and (C, 3), gives only (C,
			// 3) as an added id.
			if (!bolIsLocalPID && !bolIsXdsPID)
			{
				this.createIdentifier(elemPatientRole, "id", new Identifier(strDomain, strPatientId), EnumNullFlavor.Unknown);
			}
		}
	}

	/**
	 * Creates the guardian element.
	 * 
	 * @param elemParent The parent element.
	 * @param objGuardian The guardian.
	 * @throws Exception 
	 */
	protected void createGuardian(Element elemParent, MedicalPerson objGuardian) throws Exception
	{
		if (objGuardian != null)
		{
			Element elemGuardian = this.appendElement(elemParent, "guardian", "classCode", objGuardian.getClassCode());
			this.createTemplateIds(elemGuardian, objGuardian.getTemplateIdList());
			String strElemNameOrganization = null;
			// The guardian's person must be non-null. When it has a login organisation, the
			// organization element name is set; otherwise null is passed and createAssignedEntity
			// gets no organization element name.
			if (objGuardian.getPerson().getLoginOrganisation() != null)
			{
				strElemNameOrganization = "guardianOrganization";
			}
			this.createAssignedEntity(elemGuardian, "guardianPerson", strElemNameOrganization, objGuardian);
		}
	}

	/**
	 * Creates the author element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createAuthor() throws Exception
	{
		// Each list entry is handed to the two-argument createAuthor from the base class, so any
		// null entry added by the single-author constructors reaches it unchanged.
		if (objAuthorList != null)
		{
			for (MedicalPerson objAuthor : objAuthorList)
			{
				this.createAuthor(this.elemOwnerDocument, objAuthor);
			}
		}
	}

	/**
	 * Creates the authoring device element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createAuthoringDevice() throws Exception
	{
		if (objAuthoringDeviceList != null)
		{
			for (Device objAuthoringDevice : objAuthoringDeviceList)
			{
				this.createAuthoringDevice(this.elemOwnerDocument, objAuthoringDevice);
			}
		}
	}

	/**
	 * Creates the data enterer element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createDataEnterer() throws Exception
	{
		if (objDataEnterer != null)
		{
			// The data enterer's own type code and class code are used as attributes, and its
			// effective time goes into the time element.
			Element elemDataEnterer = this.appendElement(this.elemOwnerDocument, "dataEnterer", "typeCode", objDataEnterer.getTypeCode());
			this.createTemplateIds(elemDataEnterer, objDataEnterer.getTemplateIdList());
			this.appendElementOnlyWithAttribute(elemDataEnterer, "time", "value", DateTimeUtilities.getDateTime(objDataEnterer.getEffectiveTime()));
			Element elemAssignedEntity = this.appendElement(elemDataEnterer, "assignedEntity", "classCode", objDataEnterer.getClassCode());
			this.createAssignedEntity(elemAssignedEntity, "assignedPerson", "representedOrganization", objDataEnterer);
		}
	}

	/**
	 * Creates the informant element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createInformant() throws Exception
	{
		// The informant list is empty in all but the constructor at 454, which may pass null; the
		// check covers that case.
		if (this.objInformantList != null)
		{
			for (MedicalPerson objInformant : this.objInformantList)
			{
				this.createInformant(this.elemOwnerDocument, objInformant);
			}
		}
	}

	/**
	 * Creates the custodian element.
	 * 
	 * @throws Exception 
	 */
	protected void createCustodian() throws Exception
	{
		//create custodian
		Element elemCustodian = (Element)this.appendElement(this.elemOwnerDocument, "custodian");
		// The custodian > assignedCustodian > representedCustodianOrganization chain is always
		// written, even when no custodian is set.
		Element elemAssignedCustodian = (Element)this.appendElement(elemCustodian, "assignedCustodian");
		Element elemRepCustodianOrg = (Element)this.appendElement(elemAssignedCustodian, "representedCustodianOrganization");

		Identifier objOID = null;
		// The OID only counts when non-empty. Its "urn:oid:" prefix is removed, so "urn:oid:1.2.3"
		// becomes the root "1.2.3", with the OID extension added only when present.
		if ((this.objCustodian != null) && (this.objCustodian.getOid() != null) && (!this.objCustodian.getOid().equals("")))
		{
			if ((this.objCustodian.getOidExt() != null) && (!this.objCustodian.getOidExt().equals("")))
			{
				objOID = new Identifier(this.objCustodian.getOid().replace("urn:oid:", ""), this.objCustodian.getOidExt());
			}
			else
			{
				objOID = new Identifier(this.objCustodian.getOid().replace("urn:oid:", ""));
			}
		}
		// objOID is still null when no usable OID exists, and the id is then written with the
		// NoInformation null flavor.
		this.createIdentifier(elemRepCustodianOrg, "id", objOID, EnumNullFlavor.NoInformation);
		if (this.objCustodian != null)
		{
			this.appendElement(elemRepCustodianOrg, "name", this.objCustodian.getOrganisationName());
			// Only the first telephone number is used, the email only when there is no phone, and
			// a NoInformation telecom only when neither exists.
			if ((this.objCustodian.getTelephoneNumber() != null) && (this.objCustodian.getTelephoneNumber().length > 0))
			{
				this.setTelecom(elemRepCustodianOrg, "tel:", this.objCustodian.getTelephoneNumber()[0], "WP");
			}
			else if ((this.objCustodian.getEmail() != null) && (!this.objCustodian.getEmail().equals("")))
			{
				this.setTelecom(elemRepCustodianOrg, "mailto:", this.objCustodian.getEmail(), "WP");
			}
			else
			{
				this.setTelecomNullFlavor(elemRepCustodianOrg, EnumNullFlavor.NoInformation);
			}
			this.createAddr(elemRepCustodianOrg, this.objCustodian);
		}
	}

	/**
	 * Creates the information recipient element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createInformationRecipient() throws Exception
	{
		// Entries must be non-null, since each one's template ids are read directly. Each
		// recipient gets its own informationRecipient > intendedRecipient element pair.
		if (this.objInformationRecipientList != null)
		{
			for (MedicalPerson objInformationRecipient : this.objInformationRecipientList)
			{
				Element elemInformationRecipient = (Element)this.appendElement(this.elemOwnerDocument, "informationRecipient");
				this.createTemplateIds(elemInformationRecipient, objInformationRecipient.getTemplateIdList());
				Element elemIntendedRecipient = (Element)this.appendElement(elemInformationRecipient, "intendedRecipient");
				this.createAssignedEntity(elemIntendedRecipient, "informationRecipient", "receivedOrganization", objInformationRecipient);
			}
		}
	}

	/**
	 * Creates the legal authenticator element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createLegalAuthenticator() throws Exception
	{
		if (this.objLegalAuthenticator != null)
		{
			// The time is required, with Unknown as the fallback, and the signatureCode is always
			// the fixed code "S".
			Element elemLegalAuthenticator = (Element)this.appendElement(this.elemOwnerDocument, "legalAuthenticator");
			this.createTemplateIds(elemLegalAuthenticator, this.objLegalAuthenticator.getTemplateIdList());
			this.appendRequiredElement(elemLegalAuthenticator, "time", "value", DateTimeUtilities.getDateTime(this.objLegalAuthenticator.getEffectiveTime()), EnumNullFlavor.Unknown);
			this.appendElement(elemLegalAuthenticator, "signatureCode", "code", "S");
			
			Element elemAssignedEntity = (Element)this.appendElement(elemLegalAuthenticator, "assignedEntity");
			this.createAssignedEntity(elemAssignedEntity, "assignedPerson", "representedOrganization", this.objLegalAuthenticator);
		}
	}

	/**
	 * Creates the authenticator element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createAuthenticator() throws Exception
	{
		// Same shape as the legal authenticator, repeated per entry, but its time fallback is
		// NoInformation instead of Unknown.
		if (this.objAuthenticatorList != null)
		{
			for (MedicalPerson objAuthenticator : this.objAuthenticatorList)
			{
				Element elemAuthenticator = (Element)this.appendElement(this.elemOwnerDocument, "authenticator");
				this.createTemplateIds(elemAuthenticator, objAuthenticator.getTemplateIdList());
				this.appendRequiredElement(elemAuthenticator, "time", "value", DateTimeUtilities.getDateTime(objAuthenticator.getEffectiveTime()), EnumNullFlavor.NoInformation);
				this.appendElement(elemAuthenticator, "signatureCode", "code", "S");
				
				Element elemAssignedEntity = (Element)this.appendElement(elemAuthenticator, "assignedEntity");
				this.createAssignedEntity(elemAssignedEntity, "assignedPerson", "representedOrganization", objAuthenticator);
			}
		}
	}

	/**
	 * Creates the participant element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createParticipant() throws Exception
	{
		if (this.objParticipantList != null)
		{
			for (MedicalPerson objParticipant : this.objParticipantList)
			{
				this.createParticipant(this.elemOwnerDocument, objParticipant);
			}
		}
	}

	/**
	 * Creates the participant element.
	 * 
	 * @param elemParent The parent element.
	 * @param objParticipant The participant.
	 * @throws Exception 
	 */
	protected void createParticipant(Element elemParent, MedicalPerson objParticipant) throws Exception
	{
		// A null participant is skipped. Otherwise both the type code and the class code must be
		// non-empty, and the check throws before anything is appended, so a rejected participant
		// leaves no partial element.
		if (objParticipant != null)
		{
			String strTypeCode = objParticipant.getTypeCode();
			if ((strTypeCode == null) || (strTypeCode.equals("")))
			{
				throw new Exception("No required typeCode given for participant:\n" + objParticipant.toString());
			}
			String strClassCode = objParticipant.getClassCode();
			if ((strClassCode == null) || (strClassCode.equals("")))
			{
				throw new Exception("No required classCode given for participant:\n" + objParticipant.toString());
			}
			
			Element elemParticipant = this.appendElement(elemParent, "participant", "typeCode", objParticipant.getTypeCode());
			this.createTemplateIds(elemParticipant, objParticipant.getTemplateIdList());
			this.createConceptDescriptor(elemParticipant, "functionCode", objParticipant.getFunctionCode());
			this.appendElementOnlyWithAttribute(elemParticipant, "time", "value", DateTimeUtilities.getDateTime(objParticipant.getEffectiveTime()));
			Element elemAssociatedEntity = this.appendElement(elemParticipant, "associatedEntity", "classCode", strClassCode);
			this.createAssignedEntity(elemAssociatedEntity, "associatedPerson", "scopingOrganization", objParticipant);
		}
	}
	
	/**
	 * Creates the in fulfillment of element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createInFulfillmentOf() throws Exception
	{
		// Each entry must be non-null and have a non-null order id list. Every order id becomes an
		// id element under order, with NoInformation as the per-id fallback.
		if (this.objInFulfillmentOfList != null)
		{
			for (InFulfillmentOf objInFulfillmentOf : this.objInFulfillmentOfList)
			{
				Element elemInFulfillmentOf = this.appendElement(this.elemOwnerDocument, "inFulfillmentOf", "typeCode", objInFulfillmentOf.getTypeCode());
				Element elemOrder = (Element)this.appendElement(elemInFulfillmentOf, "order");
				this.addAttribute(elemOrder, "classCode", objInFulfillmentOf.getClassCode());
				this.addAttribute(elemOrder, "moodCode", objInFulfillmentOf.getMoodCode());
				for (Identifier objOrderId : objInFulfillmentOf.getOrderIdList())
				{
					this.createIdentifier(elemOrder, "id", objOrderId, EnumNullFlavor.NoInformation);
				}
			}
		}
	}

	/**
	 * Creates the documentation of element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createDocumentationOf() throws Exception
	{
		// Entries must be non-null. The check order matters: template ids, id and code are
		// appended before the time check, so a failing period leaves a partial serviceEvent behind
		// when the CDAException is thrown.
		if (this.objDocumentationOfList != null)
		{
			for (DocumentationOf objDocumentationOf : this.objDocumentationOfList)
			{
				Element elemDocumentationOf = this.appendElement(this.elemOwnerDocument, "documentationOf", "typeCode", objDocumentationOf.getTypeCode());
				Element elemServiceEvent = (Element)this.appendElement(elemDocumentationOf, "serviceEvent");
				this.addAttribute(elemServiceEvent, "classCode", objDocumentationOf.getClassCode());
				this.addAttribute(elemServiceEvent, "moodCode", objDocumentationOf.getMoodCode());
				this.createTemplateIds(elemServiceEvent, objDocumentationOf.getTemplateIdList());
				this.createIdentifier(elemServiceEvent, "id", objDocumentationOf.getId());
			
				ConceptDescriptor objServiceEventCode = objDocumentationOf.getServiceEventCode();
				this.createConceptDescriptor(elemServiceEvent, "code", objServiceEventCode, EnumNullFlavor.Unknown);
				
				// A missing start time is filled from the header's effective time. This writes
				// into the caller's DocumentationOf object, so the change is still there after
				// this method returns.
				if (objDocumentationOf.getEffectiveTime() == null || objDocumentationOf.getEffectiveTime().equals("")) {
					objDocumentationOf.setEffectiveTime(datEffectiveTime);
				}
				
				//check that the effective time is before the end time
				boolean bolIsValid = DateTimeUtilities.isValidTimePeriod(objDocumentationOf.getEffectiveTime(), objDocumentationOf.getEndTime());
				if (!bolIsValid)
				{
					// isValidTimePeriod decides whether the start/end pair is acceptable, and the
					// message carries both raw values for diagnosis.
					throw new CDAException(EnumFaultCode.InvalidTimePeriod, "DateFrom=" + objDocumentationOf.getEffectiveTime() + ", DateTo=" + objDocumentationOf.getEndTime());
				}
				
				Element elemEffectiveTime = (Element)this.appendElement(elemServiceEvent, "effectiveTime");

				this.appendRequiredElement(elemEffectiveTime, "low", "value", DateTimeUtilities.getDateTime(objDocumentationOf.getEffectiveTime()), EnumNullFlavor.Unknown);
				// The low and high values each fall back to the Unknown null flavor, so a missing
				// end time still produces a high element.
				this.appendRequiredElement(elemEffectiveTime, "high", "value", DateTimeUtilities.getDateTime(objDocumentationOf.getEndTime()), EnumNullFlavor.Unknown);
				
				//performer not mandatory
				if (objDocumentationOf.getPerformerList() != null)
				{
					for (MedicalPerson objPerformer : objDocumentationOf.getPerformerList())
					{
						this.createPerformer(elemServiceEvent, objPerformer);
					}
				}
			}
		}
	}
	
	/**
	 * Creates the performer element.
	 * 
	 * @param elemParent The parent element.
	 * @param objPerformer The performer.
	 * @throws Exception 
	 */
	protected void createPerformer(Element elemParent, MedicalPerson objPerformer) throws Exception
	{
		// Only the type code is enforced for a performer; the class code is passed through as is,
		// even when empty.
		if (objPerformer != null)
		{
			String strTypeCode = objPerformer.getTypeCode();
			if ((strTypeCode == null) || (strTypeCode.equals("")))
			{
				throw new Exception("No required typeCode given for performer:\n" + objPerformer.toString());
			}
			Element elemPerformer = this.appendElement(elemParent, "performer", "typeCode", objPerformer.getTypeCode());
			this.createTemplateIds(elemPerformer, objPerformer.getTemplateIdList());
			this.createConceptDescriptor(elemPerformer, "functionCode", objPerformer.getFunctionCode());
			this.appendElementOnlyWithAttribute(elemPerformer, "time", "value", DateTimeUtilities.getDateTime(objPerformer.getEffectiveTime()));
			Element elemAssignedEntity = this.appendElement(elemPerformer, "assignedEntity", "classCode", objPerformer.getClassCode());
			this.createAssignedEntity(elemAssignedEntity, "assignedPerson", "representedOrganization", objPerformer);
		}
	}
	
	/**
	 * Creates the parent document element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createParentDocument() throws Exception
	{
		if (objRelatedDocumentList != null)
		{
			for (RelatedDocument objRelatedDocument : objRelatedDocumentList)
			{
				// A related document without ids is skipped silently, while one with ids must have
				// a type code or a plain Exception is thrown.
				if ((objRelatedDocument.getDocumentIdList() != null) && (!objRelatedDocument.getDocumentIdList().isEmpty()))
				{
					String strTypeCode = objRelatedDocument.getTypeCode();
					if ((strTypeCode == null) || (strTypeCode.equals("")))
					{
						throw new Exception("No required typeCode given for related document:\n" + objRelatedDocument.toString());
					}
					
					Element elemRelatedDocument = this.appendElement(elemOwnerDocument, "relatedDocument", "typeCode", objRelatedDocument.getTypeCode());
					Element elemParentDocument = (Element)this.appendElement(elemRelatedDocument, "parentDocument");
					for (Identifier objDocumentId : objRelatedDocument.getDocumentIdList())
					{
						this.createIdentifier(elemParentDocument, "id", objDocumentId);
					}
				}
			}
		}
	}
	
	/**
	 * Creates the authorization element(s).
	 * 
	 * @throws Exception 
	 */
	protected void createAuthorization() throws Exception
	{
		if (this.objAuthorizationList != null)
		{
			for (Authorization objAuthorization : this.objAuthorizationList)
			{
				// All attributes here are fixed: typeCode AUTH, classCode CONS, moodCode EVN, a
				// constant templateId and a completed status. Only the id and code come from the
				// Authorization entry.
				Element elemAuthorization = this.appendElement(this.elemOwnerDocument, "authorization", "typeCode", "AUTH");
				Element elemConsent = (Element)this.appendElement(elemAuthorization, "consent");
				this.addAttribute(elemConsent, "classCode", "CONS");
				this.addAttribute(elemConsent, "moodCode", "EVN");
				this.createIdentifier(elemConsent, "templateId", new Identifier("1.3.6.1.4.1.19376.1.5.3.1.2.5"));
				this.createIdentifier(elemConsent, "id", objAuthorization.getId());
				this.createConceptDescriptor(elemConsent, "code", objAuthorization.getCode());
				this.appendElement(elemConsent, "statusCode", "code", EnumStatusCode.Completed.toString());
			}
		}
	}

	/**
	 * Creates the encompassing encounter element.
	 * 
	 * @throws Exception 
	 */
	protected void createEncompassingEncounter() throws Exception
	{
		if (this.objEncompassingEncounter != null)
		{
			Element elemComponentOf = (Element)this.appendElement(elemOwnerDocument, "componentOf");
			Element elemEncompassingEncounter = (Element)this.appendElement(elemComponentOf, "encompassingEncounter");
			
			//create id(s)
			if ((this.objEncompassingEncounter.getEncounterIdList() != null) && (this.objEncompassingEncounter.getEncounterIdList().size() > 0))
			{
				for (Identifier objEncounterId : this.objEncompassingEncounter.getEncounterIdList())
				{
					CdaUtilities.getValidIdentifier(objEncounterId);
					this.createIdentifier(elemEncompassingEncounter, "id", objEncounterId);
				}
			}
			else
			{
				this.createIdentifier(elemEncompassingEncounter, "id", null, EnumNullFlavor.NoInformation);
			}
		
			this.createConceptDescriptor(elemEncompassingEncounter, "code", this.objEncompassingEncounter.getCode());
			
			Element elemEffectiveTime = (Element)this.appendElement(elemEncompassingEncounter, "effectiveTime");
			// The admit time decides the whole effectiveTime. Without it, the element only gets a
			// NoInformation null flavor and the discharge time is ignored; with it, low uses the
			// pattern "yyyyMMddHHmmssZ" and high falls back to NoInformation.
			if (this.objEncompassingEncounter.getAdmitDateTime() == null)
			{
				this.setNullFlavor(elemEffectiveTime, EnumNullFlavor.NoInformation);				
			}
			else
			{
				this.appendElement(elemEffectiveTime, "low", "value", DateTimeUtilities.getDate(this.objEncompassingEncounter.getAdmitDateTime(), "yyyyMMddHHmmssZ"));
				this.appendRequiredElement(elemEffectiveTime, "high", "value", DateTimeUtilities.getDate(this.objEncompassingEncounter.getDischargeDateTime(), "yyyyMMddHHmmssZ"), EnumNullFlavor.NoInformation);
			}
			
			this.createConceptDescriptor(elemEncompassingEncounter, "dischargeDispositionCode", this.objEncompassingEncounter.getDischargeDispositionCode());
			// The participant list is iterated without a null check, so the encounter must return
			// a non-null list, which may be empty.
			for(MedicalPerson objEncounterParticipant : this.objEncompassingEncounter.getEncounterParticipantList())
			{
				Element elemEncounterParticipant = this.appendElement(elemEncompassingEncounter, "encounterParticipant", "typeCode", objEncounterParticipant.getTypeCode());
				this.createEffectiveTime(elemEncounterParticipant, objEncounterParticipant.getEffectiveTime(), objEncounterParticipant.getEndTime(), EnumNullFlavor.NoInformation);
				Element elemAssignedEntity = (Element)this.appendElement(elemEncounterParticipant, "assignedEntity");
				createAssignedEntity(elemAssignedEntity, "assignedPerson", "representedOrganization", objEncounterParticipant);
			}
			
			// The location with healthCareFacility is written only when a facility exists; its
			// organization and nested location are each added only when present.
			if (this.objEncompassingEncounter.getHealthcareFacility() != null)
			{
				HealthcareFacility objFacility = this.objEncompassingEncounter.getHealthcareFacility();
				Element elemLocation = (Element)this.appendElement(elemEncompassingEncounter, "location");
				Element elemHealthCareFacility = (Element)this.appendElement(elemLocation, "healthCareFacility");	
				this.createIdentifier(elemHealthCareFacility, "id", objFacility.getId());
				this.createConceptDescriptor(elemHealthCareFacility, "code", objFacility.getCode());
				if (objFacility.getOrganization() != null)
				{
					Element elemOrg = (Element)this.appendElement(elemHealthCareFacility, "serviceProviderOrganization");
					this.createOrganization(elemOrg, objFacility.getOrganization());
				}
				if (objFacility.getLocation() != null)
				{
					Element elemFacilityLocation = (Element)this.appendElement(elemHealthCareFacility, "location");
					this.appendElementOnlyWithContent(elemFacilityLocation, "name", objFacility.getLocation().getLocationName());
					this.createAddr(elemFacilityLocation, objFacility.getLocation().getAddr());
				}
			}
		}
	}

	/**
	 * Returns the country code.
	 * 
	 * @return
	 */
	public ConceptDescriptor[] getCountryCodeArray()
	{
		// Returns the stored array itself, so changing its entries changes the realmCode elements
		// a later createHeaderInformation() writes.
		return objCountryCodeArray;
	}

	/**
	 * Returns the id.
	 * 
	 * @return
	 */
	public Identifier getId()
	{
		// Either the id passed in or the generated OID, depending on which constructor built the
		// header.
		return this.objId;
	}

	/**
	 * Sets the type code.
	 * 
	 * @param strTypeCode
	 * @throws CDAException 
	 */
	private void setTypeCode(String strTypeCode) throws CDAException
	{
		try
		{
			// The type code is looked up in the XDS type code value set (code system and display
			// name) and stored as a ConceptDescriptor, which createCode() later writes.
			this.objTypeCode = CdaUtilities.createConceptDescriptor("typeCode", strTypeCode);
		}
		catch (Exception e)
		{
			// Any lookup failure, including an unknown code, is wrapped as InvalidTypeCode with
			// the raw input in the message, and construction stops before validation() runs.
			throw new CDAException(EnumFaultCode.InvalidTypeCode, e, "TypeCode=" + strTypeCode);
		}
	}

	/**
	 * Returns the type code.
	 * 
	 * @return
	 */
	public ConceptDescriptor getTypeCode()
	{
		// Returns the value-set lookup result built in setTypeCode, not the raw string passed to
		// the constructor.
		return this.objTypeCode;
	}

	/**
	 * Returns the title.
	 * 
	 * @return
	 */
	public String getTitle()
	{
		return this.strTitle;
	}

	/**
	 * Returns the effective time.
	 * 
	 * @return
	 */
	public Date getEffectiveTime()
	{
		// When the caller gave no date, this is the moment the constructor ran.
		return this.datEffectiveTime;
	}

	/**
	 * Sets the confidentiality code.
	 * 
	 * @param strConfidentialityCode
	 * @throws CDAException 
	 */
	private void setConfidentialityCode(String strConfidentialityCode) throws CDAException
	{
		try
		{
			// The confidentiality code is looked up in its value set in the same way and written by
			// createConfidentialityCode().
			this.objConfidentialityCode = CdaUtilities.createConceptDescriptor("confidentialityCode", strConfidentialityCode);
		}
		catch (Exception e)
		{
			// Wrapped the same way as the type code, under InvalidConfidentialityCode.
			throw new CDAException(EnumFaultCode.InvalidConfidentialityCode, e, "ConfidentialityCode=" + strConfidentialityCode);
		}
	}

	/**
	 * Returns the confidentiality code.
	 * 
	 * @return
	 */
	public ConceptDescriptor getConfidentialityCode()
	{
		return this.objConfidentialityCode;
	}

	/**
	 * Returns the language code.
	 * 
	 * @return
	 */
	public ConceptDescriptor getLanguageCode()
	{
		return this.objLanguageCode;
	}

	/**
	 * Returns the version.
	 * 
	 * @return
	 */
	public String getVersion()
	{
		return this.strVersion;
	}

	/**
	 * Returns the patient.
	 * 
	 * @return
	 */
	public EhrPatientClientDto getPatient()
	{
		return this.objPatient;
	}

	/**
	 * Returns the author list.
	 * 
	 * @return
	 */
	public List<MedicalPerson> getAuthorList()
	{
		// Returns the live list, so entries added through it appear in the next header build. It
		// may be null when a list-taking constructor received null.
		return this.objAuthorList;
	}

	/**
	 * Returns the data enterer.
	 * 
	 * @return
	 */
	public MedicalPerson getDataEnterer()
	{
		return this.objDataEnterer;
	}

	/**
	 * Returns the informant list.
	 * 
	 * @return
	 */
	public List<MedicalPerson> getInformantList()
	{
		return this.objInformantList;
	}

	/**
	 * Returns the custodian.
	 * 
	 * @return
	 */
	public IOrganization getCustodian()
	{
		return this.objCustodian;
	}

	/**
	 * Returns the information recipient list.
	 * 
	 * @return
	 */
	public List<MedicalPerson> getInformationRecipientList()
	{
		return this.objInformationRecipientList;
	}

	/**
	 * Returns the legal authenticator.
	 * 
	 * @return
	 */
	public MedicalPerson getLegalAuthenticator()
	{
		return this.objLegalAuthenticator;
	}

	/**
	 * Returns the authenticator list.
	 * 
	 * @return
	 */
	public List<MedicalPerson> getAuthenticatorList()
	{
		return this.objAuthenticatorList;
	}

	/**
	 * Returns the patricipant list.
	 * 
	 * @return
	 */
	public List<MedicalPerson> getPatricipantList()
	{
		// Returns the same list that createParticipant() iterates, by reference.
		return this.objParticipantList;
	}

	/**
	 * Returns the in fulfillment of list.
	 * 
	 * @return
	 */
	public List<InFulfillmentOf> getInFulfillmentOfList()
	{
		return this.objInFulfillmentOfList;
	}

	/**
	 * Returns the documentation of list.
	 * 
	 * @return
	 */
	public List<DocumentationOf> getDocumentationOfList()
	{
		// After createHeaderInformation() has run, entries that had no effective time hold the
		// header's effective time, filled in by createDocumentationOf().
		return this.objDocumentationOfList;
	}

	/**
	 * Returns the related document list.
	 * 
	 * @return
	 */
	public List<RelatedDocument> getRelatedDocumentList()
	{
		return this.objRelatedDocumentList;
	}

	/**
	 * Returns the authorization list.
	 * 
	 * @return
	 */
	public List<Authorization> getAuthorizationList()
	{
		return this.objAuthorizationList;
	}
	
	/**
	 * Returns the encompassing encounter.
	 * 
	 * @return
	 */
	public EncompassingEncounter getEncompassingEncounter()
	{
		// Null when the chosen constructor sets no encounter, in which case no componentOf element
		// is written.
		return this.objEncompassingEncounter;
	}
}
