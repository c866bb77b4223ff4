/*
 * Receives form submissions sent as SOAP 1.2 SubmitForm requests and decides what to do from the
 * parsed document. A CDA document has XDS document and submission-set metadata derived from it and
 * is forwarded to the transaction's XDS endpoint. Any other document is only written to the
 * receiver directory. Control enters through the dispatch callback that beforeHandlerExecution
 * registers, whose beforeDispatch runs submitForm. submitForm uses the custodian,
 * author-organization and facility-type helpers, then submitClinicalDocument, answers with status
 * "200" and calls createAudit if enabled. The service's CodeMap switches file storage (StoreToFS)
 * and auditing (writeAudit) and supplies fallback codes.
 */
package com.lanbelor.proxy.server.rfd;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.forms.FormReceiverAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.cda.base.ClinicalDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.RelatedDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.ehr.base.plugin.forms.converter.XmlConverter;
import com.lanbelor.ehr.base.plugin.forms.data.SubmitFormRq;
import com.lanbelor.ehr.base.plugin.forms.data.SubmitFormRsp;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.handler.xds.XDSSubmitRequest;
import com.lanbelor.proxy.server.SProxyBaseSoapServer;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.pix.PixPatientDto;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SFormReceiverService extends SProxyBaseSoapServer {

	// SFormReceiver-Service
	public static final String serviceName = "FormReceiverProxy";
	// SFormReceiver store-path
	public static final File FormReceiverDirectory = ProxyCodeMapper.instance().getPropDir("formreceiver", "formreceiver", true);

	/**
	 * Binds the SOAP 1.2 port to its context path and pairs the SubmitForm request action with its
	 * response action for the message dispatcher.
	 */
	public SFormReceiverService() {
		super(serviceName, "RFDFormReceiver.wsdl", "urn:ihe:iti:rfd:2007");
		mapPortContextPath.put("RFDSupplier_Port_Soap12", "/EldaZo/FormReceiver");

		// For MessageDispatcher
		mapRequestResponseActions.put("urn:ihe:iti:2007:SubmitForm", "urn:ihe:iti:2007:SubmitFormResponse");
	}

	// =================================================================
	// =
	// = Methods as result of implementing the handler
	// =
	// =================================================================
	protected SOAPMessage soap12Request(SOAPMessage objSoapRq, HttpServletRequest objHttpRequest,
			String strRqAction) throws IOException {
		// Hands the whole request, with its action unchanged, to the inherited handleMessage.
		return this.handleMessage(objSoapRq, objHttpRequest, strRqAction);
	}

	// ==========================================================================
	// =
	// = Methods necessary for the MessageDispatcher
	// =
	// ==========================================================================

	@Override
	public void beforeHandlerExecution(ProxyTransaction transaction) {
		// A new callback is added to each transaction; it does all its work in beforeDispatch and
		// leaves afterDispatch empty.
		transaction.addDispatchCallBack(new ProxyDispatchCallBack() {

			@Override
			public String getName() {
				return serviceName;
			}

			@Override
			public boolean callAfterDispatchOnError() {
				// Returning false here keeps the empty afterDispatch from being requested after a
				// failed dispatch.
				return false;
			}

			@Override
			public boolean beforeDispatch(ProxyTransaction proxyTrans)
				throws Exception {
				// The response is built locally by submitForm; any exception it throws leaves
				// beforeDispatch without a response being set.
				proxyTrans.setRspMessage(submitForm(proxyTrans));
				return true;
			}

			@Override
			public void afterDispatch(ProxyTransaction proxyTrans)
				throws Exception {
				// not used
			}

		});

	}

	// ==================================================================
	// =
	// = Methods used for the different SFormReceiver-transactions
	// =
	// ==================================================================

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction,
			Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr,
			ProxyTransaction trans) throws Exception {
		// Always throws, so this service supplies no request-specific error message of its own.
		throw new Exception("handleSpecificError NOT implemented for SFormsReceiver");
	}

	/**
	 * Shortens the known action for logging, e.g. "urn:ihe:iti:2007:SubmitForm" becomes
	 * "SubmitForm"; any other action is returned as given.
	 */
	@Override
	protected String getReadableRqAction(String strFullRequestAction, SOAPMessage objSoapRq) {
		// SFormReceiver messages
		if ("urn:ihe:iti:2007:SubmitForm".equals(strFullRequestAction))
			return "SubmitForm";
		// else
		return strFullRequestAction;
	}

	// =================================================================
	// =
	// = SubmitForm
	// =
	// =================================================================

	private SOAPMessage submitForm(ProxyTransaction objProxyTransaction)
		throws Exception {
		// Prefix put in front of every log line of this method so the entries can be grouped.
		final String cnstMethod = "FormReceiver.submitForm: ";

		ArchiveLogMessage log = objProxyTransaction.log();

		SOAPMessage objSoapRq = objProxyTransaction.getRqMessage();
		// Timing02-Points
		TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormReceiver.ReadSoapMsg");

		// Read received Document
		SubmitFormRq objSubmitFormRq = new XmlConverter().createSubmitFormRq(objSoapRq.getSOAPBody());
		// Each addOrCreateTransactionTimer is paired with a stopTimer before the next timer is
		// started, so each timing covers exactly one step.
		objTrans.stopTimer();

		// The raw document bytes are parsed once into a DOM; the CDA check, the metadata
		// extraction and the audit all use this same tree.
		Document xmlDocument = XmlCreator.createDocument(objSubmitFormRq.getDocument());

		// The guard avoids building a string of the whole document unless fine logging is on.
		if (log.shouldLogFine())
			log.addFine(cnstMethod + "***************** Document received *****************\n"
					+ new String(objSubmitFormRq.getDocument())
					+ "***************** Document received *****************\n");

		// Get the service-configuration
		CodeMap objServiceCfg = objProxyTransaction.getService().getServiceCfg();

		// The branch depends on the document content only: a CDA goes to XDS, anything else can
		// only be stored.
		if (ClinicalDocument.isCda(xmlDocument)) {// CDA submitted
			// Create some base XDS-Metadata
			XdsMetadata objXdsMetadata = new XdsMetadata();

			// Store document into the file-system?
			boolean bolStoreToFS = objServiceCfg.getCIValueBool("StoreToFS", false);
			// StoreToFS defaults to false, so a CDA is normally only forwarded; when true, a copy
			// is written under a new random UUID file name before forwarding.
			if (bolStoreToFS) {
				// Write the document to the document-folder
				String strFilename = UUIDFactory.getInstance().newUUID().toString() + ".xml";

				log.info(cnstMethod + "Store document, path=" + FormReceiverDirectory.getPath() + ", filename=" + strFilename);

				// Timing03-Points
				objTrans = log.addOrCreateTransactionTimer("FormReceiver.StoreDocument");
				FileSystemUtil.writeBytesToFile(FormReceiverDirectory.getPath(), strFilename, objSubmitFormRq.getDocument());
				objTrans.stopTimer();
			}// store-file

			// Timing04-Points
			objTrans = log.addOrCreateTransactionTimer("FormReceiver.ExtractPatient");
			// == read name + (updated) PatientID(=recordTarget) from CDA ==
			PixPatientDto objPatient = XdsUtil.extractRecordTargetFromCda(
					xmlDocument.getDocumentElement(), true, log);

			// Both identifiers come from the same record target; the PatientId goes into the XDS
			// metadata, while the source record target ID is passed along separately.
			String strPatientId = XdsUtil.getPatientId(objPatient);
			String strSourceRecordTargetId = XdsUtil.getSourceRecordTargetId(objPatient);
			objTrans.stopTimer();

			// objPatient is dereferenced here without a null check, so this line relies on
			// extraction returning a patient.
			log.info(cnstMethod
					+ "Patient: "
					+ objPatient.getGivenName()
					+ " "
					+ objPatient.getFamilyName()
					+ "(PatientId="
					+ strPatientId
					+ ", SourceRecordTargetId="
					+ strSourceRecordTargetId
					+ ")");

			// Get document-relation from CDA
			RelatedDocument objRelatedDocument = XdsUtil.getDocumentRelation(log,
					(XdsUtil.extractRelatedDocuments(log, xmlDocument.getDocumentElement())));
			// Will contains the parent-UUID
			String strParentUUID = null;
			// Will contain the parent-relation (APND, XFRM, etc.)
			String strParentRelation = null;
			// Only the first identifier of the related document is used, and only its root, e.g. a
			// related document with two ids and typeCode APND gives the first root as parent UUID
			// and "APND" as relation.
			if (objRelatedDocument != null && objRelatedDocument.getDocumentIdList() != null
					&& !objRelatedDocument.getDocumentIdList().isEmpty()) {
				strParentUUID = objRelatedDocument.getDocumentIdList().get(0).getRoot();
				strParentRelation = objRelatedDocument.getTypeCode();

				log.info(cnstMethod + "Parent information: UUID=" + strParentUUID
						+ ", Relation=" + strParentRelation);
			}

			// Try to get the custodian-OID
			Identifier objCustodianOID = getCustodianOID(xmlDocument);
			// The custodian identifier may be null or empty here; the author-organization lookup
			// below then returns null.
			log.info(cnstMethod + "Custodian OID=" + objCustodianOID);

			// Try to get the author-organization
			Element elemAuthorOrganization = getAuthorOrganization(xmlDocument, objCustodianOID);
			// Try to get the healthcare-facility-type-code
			ConceptDescriptor objHealthcareFacilityTypeCode = getHealthcareFacilityTypeCode(elemAuthorOrganization);

			// The chain custodian id, author organization with the same id, and its
			// standardIndustryClassCode gives the facility type code, or null if any link is
			// missing.
			log.info(cnstMethod + "HealthcareFacilityTypeCode=" + objHealthcareFacilityTypeCode);

			// Get the base-data for the Metadata-creation
			String strPracticeSettingCode = objServiceCfg.getNotNull("PracticeSettingCode");
			// Check if the healthcare-facility-type-code is part of the ProxyCodeSystem
			String strHealthcareFacilityTypeCode = null;
			// A non-empty code from the document is kept only if it exists in the XDS
			// HealthcareFacilityTypeCode scheme for the document's language; an unknown code or a
			// missing or empty one is replaced by the service's configured
			// HealthcareFacilityTypeCode.
			if (objHealthcareFacilityTypeCode != null
					&& objHealthcareFacilityTypeCode.getCode() != null
					&& !objHealthcareFacilityTypeCode.getCode().equals("")) {
				strHealthcareFacilityTypeCode = objHealthcareFacilityTypeCode.getCode();
				// Get the language-code of the document-language
				String strLanguageCode = XdsUtil.getLanguageCodeFromClinicalDocument(log,
						xmlDocument.getDocumentElement());

				Code objCode = CdaUtilities.getCode(
						CodeSystemDef.XdsCodes,
						SchemeSet.SchemeSets.HealthcareFacilityTypeCode,
						strLanguageCode,
						strHealthcareFacilityTypeCode);
				// not part of the proxycodesystem, get it from the service configuration
				if (objCode == null)
					strHealthcareFacilityTypeCode = objServiceCfg.getNotNull("HealthcareFacilityTypeCode");
			} else
				// no code, set it from the service configuration
				strHealthcareFacilityTypeCode = objServiceCfg.getNotNull("HealthcareFacilityTypeCode");

			String strFormatCode = null;
			String strClassCode = null;
			String strContentTypeCode = null;

			// Try to detect document-type
			String strDocTypeCode = objXdsMetadata.getDocTypeCode(xmlDocument.getDocumentElement());
			// Without a document type, FormatCode is read with getNotNull, while ClassCode and
			// ContentTypeCode may stay null because getCIValue defaults to null.
			if (strDocTypeCode == null || strDocTypeCode.equals(""))
			{// doc-type not found, get the old CodeMap
				strFormatCode = objServiceCfg.getNotNull("FormatCode");
				strClassCode = objServiceCfg.getCIValue("ClassCode", null);
				strContentTypeCode = objServiceCfg.getCIValue("ContentTypeCode", null);
			}
			else
			{// doc-type found
				// The code map name is the fixed prefix plus the document type, e.g. type "ABC"
				// looks up "CDAMetdataSet_ABC".
				String strMetadataSetCodeMap = "CDAMetdataSet_"+strDocTypeCode;
				log.fine(cnstMethod + "Try to get metadata for specific CDA with code='"+strDocTypeCode+"' in codeMap '"+strMetadataSetCodeMap+"'.");
				// Check if a MetadataSetCodeMap exists for the specific document-typeCode
				CodeMap objMetadataSetCodeMap = ProxyCodeMapper.getCodeMapper().getCodeMap(strMetadataSetCodeMap);
				// A type-specific map reads all three codes with getNotNull; if no such map
				// exists, the same service-configuration fallback as for a missing type is used.
				if (objMetadataSetCodeMap != null)
				{// Document-Type-code-set exists
					strFormatCode = objMetadataSetCodeMap.getNotNull("FormatCode");
					strClassCode = objMetadataSetCodeMap.getNotNull("ClassCode");
					strContentTypeCode = objMetadataSetCodeMap.getNotNull("ContentTypeCode");
				}
				else
				{// No Document-Type-code-set found, get the old CodeMap
					strFormatCode = objServiceCfg.getNotNull("FormatCode");
					strClassCode = objServiceCfg.getCIValue("ClassCode", null);
					strContentTypeCode = objServiceCfg.getCIValue("ContentTypeCode", null);
				}
			}

			log.info(cnstMethod + "PracticeSettingCode=" + strPracticeSettingCode
					+ ", HealthcareFacilityTypeCode=" + strHealthcareFacilityTypeCode
					+ ", strFormatCode=" + strFormatCode + ", ClassCode=" + strClassCode
					+ ", ContentTypeCode=" + strContentTypeCode);

			// Timing05-Points
			objTrans = log.addOrCreateTransactionTimer("FormReceiver.CreateMetadata");

			// ContentTypeCode is not passed to the document metadata; it goes into the submission
			// set below, together with the same PatientId.
			DocumentMetadata objDocMetadata = objXdsMetadata.getDocumentMetadata(
					xmlDocument.getDocumentElement(),
					strPracticeSettingCode,
					strHealthcareFacilityTypeCode,
					strFormatCode,
					strClassCode,
					strParentUUID,
					strParentRelation,
					strPatientId,
					strSourceRecordTargetId,
					null);

			SubmissionSetMetadata objSubSetMetadata = objXdsMetadata.getSubmissionSetMetadata(
					xmlDocument.getDocumentElement(),
					strContentTypeCode,
					strPatientId);

			objTrans.stopTimer();

			// Dumping both metadata sets is only built at finest level; afterwards the document
			// and both metadata sets are forwarded to XDS.
			if (log.shouldLog(Level.FINEST))
				log.finest(cnstMethod + "Metadata: SubmissionSet=\n"
						+ objSubSetMetadata.toString()
						+ "\n\nDocument=\n"
						+ objDocMetadata.toString());

			// If everything was fine, submit to the XDS
			submitClinicalDocument(xmlDocument, objPatient, objSubSetMetadata, objDocMetadata,
					objProxyTransaction, log);
		} else {// No CDA submitted
			// A non-CDA document is stored whatever StoreToFS says, since storing is the only
			// thing done with it.
			log.info(cnstMethod +
					"No clinical document received, submit to the XDS isn't possible.");

			// No CDA, only store the document-file to the file-system
			String strFilename = UUIDFactory.getInstance().newUUID().toString() + ".xml";

			log.info(cnstMethod + "Store document, path=" + FormReceiverDirectory.getPath() + ", filename=" + strFilename);

			// Timing03-Points
			objTrans = log.addOrCreateTransactionTimer("FormReceiver.StoreDocument");
			// The UUID file name makes each stored submission a separate file in the receiver
			// directory.
			FileSystemUtil.writeBytesToFile(FormReceiverDirectory.getPath(), strFilename, objSubmitFormRq.getDocument());
			objTrans.stopTimer();
		}

		// send result back
		// Timing06-Points
		objTrans = log.addOrCreateTransactionTimer("FormReceiver.CreateSoapRsp");

		// Create the SoapParameter from the original SoapRQ
		SoapParameter objSoapParameter = new SoapParameter(
				new SoapEndpoint(objProxyTransaction.getSndAddress(), "SOAP 1.2 Protocol"),
				objProxyTransaction.getAction().getRspAction(),
				null,
				objProxyTransaction.getSndMsgID(),
				null,
				null);

		// Create the soap-response
		SOAPMessage objSoapRsp = new SoapMessageCreator().createSoap(
				objSoapParameter,
				(new XmlConverter().createSubmitFormRsp(new SubmitFormRsp("200"))));

		// The response above always carries status "200" and is addressed to the sender address
		// and message ID of the request; it is built for CDA and non-CDA documents alike.
		objTrans.stopTimer();


		//== write audit ==
		boolean bolWriteAudit = objServiceCfg.getCIValueBool("writeAudit", false);
		// writeAudit defaults to false.
		log.addInfo("FormReceiver.submitForm: WriteAudit="+bolWriteAudit);
		// The audit runs after the response is built; an exception from createAudit leaves
		// submitForm, so no response is returned in that case.
		if (bolWriteAudit)
			createAudit(objProxyTransaction, objServiceCfg, xmlDocument);
		//== finish ==
		return objSoapRsp;
	}// submitForm


	private void createAudit(ProxyTransaction objProxyTransaction, CodeMap objServiceCfg, Document xmlDocument)
		throws Exception
	{
		// Builds one audit record for the received form and sends it to the audit repository;
		// patient and form ID are filled only for a CDA.
		ArchiveLogMessage log = objProxyTransaction.log();
		
		String strPatientId = null;
		String strFormID = null;
		// For a null or non-CDA document the patient and form ID stay null and are passed to the
		// builder as null.
		if (xmlDocument != null && ClinicalDocument.isCda(xmlDocument))
		{
			TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormReceiver.createAudit.extractPatient");
			//== extract patient ==
			PixPatientDto objPatient = XdsUtil.extractRecordTargetFromCda(xmlDocument.getDocumentElement(), true, log);
			
			// The audit uses the source record target ID, not the PatientId used in the XDS
			// metadata, and extracts the record target a second time.
			strPatientId = XdsUtil.getSourceRecordTargetId(objPatient);
			log.addInfo("createAudit: PatientID="+strPatientId);
			objTrans.stopTimer();
			
			objTrans = log.addOrCreateTransactionTimer("FormReceiver.createAudit.extractDocumentUniqueID");
			//== extract Form-ID ==
			strFormID = XdsMetadata.getUniqueId(xmlDocument.getDocumentElement());
			// The form ID is the unique ID read from the CDA root element.
			log.addInfo("createAudit: FormID="+ strFormID);
			objTrans.stopTimer();
		}
		
		//== Source / Destination ==
		//== sender ==
		String strFormReceiverURL = objProxyTransaction.getRqUrl();
		// The local host address identifies this receiver as the audit source; the lookup can
		// throw and abort the audit.
		String strHostAddress = InetAddress.getLocalHost().getHostAddress();
		
		//== receiver == 
		String strDestinationURL = objProxyTransaction.getReplyTo();
		// The destination is described by the reply-to address, the sender host and the ID of the
		// thread handling this request.
		String strThreadID = Long.toString(Thread.currentThread().getId()); 
		String DestinationHostName = objProxyTransaction.getSndHost();
		
		log.addInfo("createAudit: \n::Source:: URL="+strFormReceiverURL+", HostAddress="+strHostAddress
				+"\n"
				+":: Destination:: URL="+strDestinationURL+", HostName="+DestinationHostName+", ThreadID="+strThreadID);
		
		//== AuditSourceID ==
		//== audit specific ==
		String strAuditSourceID = objServiceCfg.getCIValue("AuditSourceID", "Spirit Form Receiver");
		// Each audit source value can be overridden in the service configuration; otherwise the
		// fixed defaults shown are used.
		String strAuditSourceType = objServiceCfg.getCIValue("AuditSourceType", "1.3.6.1.4.1.21367.13.50.300141");
		String strSourceIDCode = objServiceCfg.getCIValue("SourceIDCode", "SFormReceiver");
		
		log.addInfo("craeteAudit: AuditSourceID="+strAuditSourceID+", AuditSourceType="+strAuditSourceType+", SourceIDCode="+strSourceIDCode);
		
		// The source participant is this receiver's request URL and host address; the destination
		// participant is the reply-to URL, thread ID and sender host.
		ActiveParticipant objSource = new ActiveParticipant(strFormReceiverURL, null, null, strHostAddress, "2");
		ActiveParticipant objDestination = new ActiveParticipant(strDestinationURL, null,
				strThreadID, DestinationHostName, "1");

		TransactionTimer objTrans = log.addOrCreateTransactionTimer("FormReceiver.createAudit.buildAudit");
		
		// The outcome is always recorded as nominal success, because the audit is only reached
		// after the response was built without error.
		FormReceiverAudit audit = new FormReceiverAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, objDestination, objSource)
			.setAuditSourceID(strAuditSourceID)
			.setAuditSourceType(strAuditSourceType)
			.setPatient(strPatientId)
			.setSourceIdCode(strSourceIDCode)
			.setFormID(strFormID)
			.build();
		objTrans.stopTimer();
		
		objTrans = log.addOrCreateTransactionTimer("FormReceiver.createAudit.convertdAudit");
		//== extract xml ==
		Element elemAudit = audit.getXML();
		// The audit element is converted into a standalone document before sending.
		Document xmlAudit = XmlCreator.convertDocument(elemAudit);
		objTrans.stopTimer();
		
		objTrans = log.addOrCreateTransactionTimer("FormReceiver.createAudit.senddAudit");
		//== send xml to audit-log ==
		AuditRepositoryClientConfiguration conf = AuditRepositoryClientConfiguration.getInstance();
		// The audit repository client configuration comes from a shared singleton, not from this
		// service's CodeMap.
		AuditTrail.getInstance().send(xmlAudit, conf);
		
		objTrans.stopTimer();
	}// createAudit

	/**
	 * Sends one document with its document and submission-set metadata to the transaction's
	 * endpoint; no folder metadata is sent, and timing covers only the send.
	 */
	private void submitClinicalDocument(Document xmlDocument,
			PixPatientDto objPatient,
			SubmissionSetMetadata objSubSetMetadata,
			DocumentMetadata objDocMetadata,
			ProxyTransaction objProxyTransaction,
			ArchiveLogMessage log
	) throws Exception {
		// Get XDS-endpoint
		SoapSecurityEndpoint objEndpoint = objProxyTransaction.getEndPoint();
		// The endpoint is taken from the proxy transaction.
		log.info("FormReceiver.submitClinicalDocument: Forward XDS submit to endpoint=" + objEndpoint);

		// Timing07-Points
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("FormReceiver.submitClinicalDocument");

		// Submit the document
		new XDSSubmitRequest().sendRequest(
				log, objEndpoint,
				objSubSetMetadata, // Submit-set
				null, // Folder-metadata
				objDocMetadata, // Document-metadata
				xmlDocument); // Document

		objTransTimer.stopTimer();
	}// submitClinicalDocument

	private Identifier getCustodianOID(Document xmlDocument)
		throws Exception {
		// CDA elements are looked up in the HL7 v3 namespace.
		final String NS_Cda = "urn:hl7-org:v3";

		// Walks the path custodian, assignedCustodian, representedCustodianOrganization, id, each
		// lookup starting from the element found in the previous step, and turns that id into an
		// Identifier.
		Element elemCustodian = XmlInspector.getSpecificElementByName(
				xmlDocument.getDocumentElement(), "custodian", NS_Cda);
		Element elemAssignedCustodian = XmlInspector.getSpecificElementByName(
				elemCustodian, "assignedCustodian", NS_Cda);
		Element elemOrganization = XmlInspector.getSpecificElementByName(
				elemAssignedCustodian, "representedCustodianOrganization", NS_Cda);
		Element elemId = XmlInspector.getSpecificElementByName(
				elemOrganization, "id", NS_Cda);

		return CdaUtilities.createIdentifer(elemId);
	}// getCustodianOID

	private Element getAuthorOrganization(Document xmlDocument, Identifier objOID)
			throws Exception {
		// Without a custodian identifier that has a value there is nothing to match, so null is
		// returned and the facility type falls back to the configuration.
		if (objOID != null && objOID.hasValue()) {
			final String NS_Cda = "urn:hl7-org:v3";

			// Get the <representedOrganization>-elements of the <assignedAuthor>-elements
			ArrayList<Element> objAuthorOrganizationList = new ArrayList<Element>();
			// Collects every representedOrganization that sits under an assignedAuthor, in
			// document order.
			XmlInspector.getSpecificElementsByNameAndParent(
					objAuthorOrganizationList, xmlDocument.getDocumentElement(),
					"assignedAuthor", "representedOrganization", NS_Cda, false);

			for (Element elemAuthorOrg : objAuthorOrganizationList) {
				// Get all <id>-elements in the organizations
				ArrayList<Element> objIdList = new ArrayList<Element>();
				XmlInspector.getSpecificElementsByName(objIdList, elemAuthorOrg,
						"id", NS_Cda);

				// Every id of each organization is compared with the custodian identifier.
				for (Element elemId : objIdList) {
					Identifier objId = CdaUtilities.createIdentifer(elemId);

					// The first organization in document order with an id equal to the custodian's
					// is returned; later matches are ignored.
					if (objOID.compareTo(objId) == 0)
						return elemAuthorOrg;
				}// ids
			}// orgs
		}// oid

		// Also reached when no author organization carries the custodian's id.
		return null;
	}// getAuthorOrganization

	private ConceptDescriptor getHealthcareFacilityTypeCode(Element elemOrganization)
		throws Exception {
		// A null organization, as returned when no author matches the custodian, gives null.
		if (elemOrganization != null) {
			final String NS_Cda = "urn:hl7-org:v3";

			// Get the <standardIndustryClassCode>-element
			Element elemOrganizationTypeCode = XmlInspector.getSpecificElementByName(
					elemOrganization, "standardIndustryClassCode", NS_Cda);

			// An organization without standardIndustryClassCode also gives null, which makes
			// submitForm use the configured facility type code.
			if (elemOrganizationTypeCode != null)
			{
				return CdaUtilities.createConceptDescriptor(elemOrganizationTypeCode);
			}
		}

		return null;
	}// getHealthcareFacilityTypeCode

}// SFormReceiverService
