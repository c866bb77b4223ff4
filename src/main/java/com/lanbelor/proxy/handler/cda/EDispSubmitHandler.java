/*
 * Processes an eDispensation submit request and updates the ePrescription it dispenses against.
 * The SOAP request is parsed into submission set, document and folder metadata, and the
 * eDispensation document is chosen by a configured format code. Its prescription item id (root
 * plus extension) is taken from the attached CDA. The patient's registry is queried for approved
 * ePrescriptions, which are retrieved one by one until one holds an item with the same id. The
 * eDispensation is then submitted, appended to that ePrescription, and the item is removed or its
 * quantity reduced. Finally the ePrescription is either marked storno or replaced by a shortened
 * Level 3 document plus a regenerated Level 1 document, and that submit's reply becomes the
 * transaction response.
 */
package com.lanbelor.proxy.handler.cda;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.ehr.base.mapper.xds.EhrXdsConsMapper;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.xds.XDSSubmitRequest;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.retrieve.LdapRepositoryUrlMapper;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapper;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads these configuration keys through the base class: eD_FormatCode, eP_ClassCode,
 * eP_FormatCode, CheckCapacityAndQuantityOfDispensedMedication,
 * CapacityAndQuantityOfDispensedMedicationHigherThanPrescriptionMedicationAllowed, Stylesheet,
 * PdfBaseStyleUrl and CdaLevel1_FormatCode, plus DefaultEncoding, DateFormat and TimeFormat
 * through getCfgValueStr rather than the NotNull variant.
 */
public class EDispSubmitHandler extends ProxyBaseInjectionHandler {
	public EDispSubmitHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected boolean handleRq(final ProxyTransaction dspInfo, final ProxyService service) throws Exception {
		// The whole message is processed in handleDispatch.
		return false;
	}

	@Override
	protected boolean handleRsp(final ProxyTransaction dspInfo, final ProxyService service) throws Exception {
		// The whole message is processed in handleDispatch.
		return false;
	}

	/**
	 * Runs the steps strictly in order and aborts with an exception at the first failed check. The
	 * eDispensation submit is sent before the quantity and capacity check, so an exception from
	 * that check or from a later step comes after the eDispensation has already been sent. The
	 * transaction response is set only at the end, from whichever ePrescription submit runs.
	 */
	@Override
	protected void handleDispatch(final ProxyTransaction objTrans, final ProxyService service) throws Exception {
		// Declared final so the anonymous repository URL mapper below can capture and use it.
		final ArchiveLogMessage log = objTrans.log();
		// Prefix for most log and error messages in this method; it is also captured by the
		// anonymous mapper.
		final String cnstMethod = "EDispSubmitHandler.handleDispatch: ";

		// The SOAP message is serialized only when FINEST is enabled, so the conversion costs
		// nothing at lower log levels.
		if (log.shouldLog(Level.FINEST)) log.addFinest("Original Soap Request: " + ProxyUtil.soapToString(objTrans.getRqMessage()));

		// Get SubmissionSets, eDispensation documents and folders
		TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.parseSoapToItems");
		final SOAPMessage objRqSoapMsg = objTrans.getRqMessage();
		final ResultParser objParser = new ResultParser();
		// All three lists are parsed from the same request message; the folder list is passed on
		// unchanged in the replace branch at the end.
		final List<SubmissionSetItem> objSubSetItemArray = objParser.parseSubmissionSet(objRqSoapMsg);
		final List<DocumentItem> objEDispDocItemArray = objParser.parseDocument(objRqSoapMsg);
		final List<FolderItem> objFolderItemArray = objParser.parseFolder(objRqSoapMsg);
		objTransTimer.stopTimer();

		// Only process if one SubmissionSet is available
		if ((objSubSetItemArray == null) || (objSubSetItemArray.size() != 1)) throw new Exception("Parsing SubmissionSet wasn't successful. There are " + ((objSubSetItemArray != null) ? Integer.valueOf(objSubSetItemArray.size()) : "{null}") + " SubmissionSets available.");

		// The size check above guarantees exactly one submission set. It is reused by the
		// eDispensation submit, the storno submit and the replace submit.
		final SubmissionSetItem objSubSetItem = objSubSetItemArray.get(0);

		if ((objEDispDocItemArray == null) || (objEDispDocItemArray.size() < 0)) throw new Exception("No eDispensation Document metadata are available.");

		// Prepare FolderItem
		final FolderItem objFolderItem = XdsUtil.prepareFolderItem(log, objFolderItemArray);

		// Find eDispensation in the document list by its FormatCode and schema
		final CodeSchema objEDispensationFormatCode = XdsUtil.getFormatCode(getCfgValueStrNotNull("eD_FormatCode"));
		// The configured value is parsed into a code and schema pair, which the loop below
		// compares against each document's format code.
		log.addInfo("Get eD with FormatCode '" + objEDispensationFormatCode.getCode() + ", " + objEDispensationFormatCode.getSchema() + "'.");
		DocumentItem objEDispDocItem = null;
		// The first document that matches wins. A document without any format code aborts the
		// whole request, even when a matching document would follow it.
		for (DocumentItem eDispDoc : objEDispDocItemArray) {
			final IHEClassification objDocFormatCode = eDispDoc.getFormatCode();
			if (objDocFormatCode == null) throw new Exception(cnstMethod + "No FormatCode available for Document '" + eDispDoc.getName() + "'.");
			// A match needs both parts: the node representation must equal the configured code,
			// and the first schema entry must equal the configured schema. For example, with a
			// configured code X and schema S, a document with code X and schema S is taken, while
			// a document with code X and another schema is skipped.
			if (objDocFormatCode.getNodeRepresentation().equals(objEDispensationFormatCode.getCode()) && (objDocFormatCode.getSchema().get(0) != null) && objDocFormatCode.getSchema().get(0).equals(objEDispensationFormatCode.getSchema())) {
				objEDispDocItem = eDispDoc;
				break;
			}
		}
		// Reached when no document passes both comparisons, including when the document list is
		// empty.
		if (objEDispDocItem == null) throw new Exception("No eDispensation metadata in soap are available with the FormatCode '" + objEDispensationFormatCode.getCode() + ", " + objEDispensationFormatCode.getSchema() + "'.");
		log.addInfo(cnstMethod + "Found eD CDA L3 with UUID '<" + objEDispDocItem.getUUID() + ">'.");

		// Check attachments
		if (objTrans.getRqMessage().countAttachments() < 0) throw new Exception("No attachment in soap available.");
		log.addFine(cnstMethod + "There are '" + objTrans.getRqMessage().countAttachments() + "'. Attachments in Soap Message.");

		// Get eDispensation attachment for related document
		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.getEDispensation");
			// The attachment is looked up by the UUID of the chosen document's metadata, so only
			// the matching content is parsed.
			final byte[] attach = XdsUtil.getSubmitAttachForUUID(objTrans.getRqMessage(), objEDispDocItem.getUUID(), log);
			if (attach == null) throw new Exception("No EDispensation Attachment found for UUID '" + objEDispDocItem.getUUID() + "'");
		// This DOM is used twice: to read the prescription item id, and later as the content of
		// the eDispensation submit.
		final Document xmlEDisp = XmlCreator.createDocument(new ByteArrayInputStream(attach));
		if (log.shouldLog(Level.FINEST)) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlEDisp, baos);
			log.addFinest(cnstMethod + "eDispensation: \n" + baos.toString());
		}
		objTransTimer.stopTimer();

		// Get PrescriptionItemID with root and extension
		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.getEPrescriptionItemID");
		// Takes the supply element under an entry; elemDispSupply is also the scope for the
		// dispensed quantity and capacity in the check further down.
		final Element elemDispSupply = XmlInspector.getSpecificElementByNameAndParent(xmlEDisp.getDocumentElement(), "entry", "supply", false); // there must be only one
		// The id under substanceAdministration inside the dispensed supply identifies the
		// prescribed item. Its root and extension pair is the key compared against every item id
		// of each retrieved ePrescription.
		final Element elemPrescItemID = XmlInspector.getSpecificElementByNameAndParent(elemDispSupply, "substanceAdministration", "id", false);
		final String strEDispRootValue = XmlInspector.getAttributeValue(elemPrescItemID, "root");
		final String strEDispExtensionValue = XmlInspector.getAttributeValue(elemPrescItemID, "extension");
		log.addInfo(cnstMethod + "Found ePrescriptionItemID with root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "' in eDispensation.");
		objTransTimer.stopTimer();

		// Get RegistryURL and RepositoryURL
		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.getRegistryURL");
		// The domain of the eDispensation's patient ID selects which registry and repository
		// configuration is used.
		final String strDomain = Hl7PatId.createHl7PatIdFromXdsPatID(objEDispDocItem.getPatientID()).getDomainId();
		final String strRegistryURL = CmCountryAccess.getCfgForIdent(strDomain, "XdsRegistry");
		// The repository URL may be missing or blank; the mapper below then falls back to an LDAP
		// lookup.
		final String strRepositoryURL = CmCountryAccess.getCfgForIdent(strDomain, "XdsRepository");
		log.addFine(cnstMethod + "RegistryURL '" + strRegistryURL + "', RepositoryURL '" + strRepositoryURL + "' for domain '" + strDomain + "' of PatID '" + objEDispDocItem.getPatientID() + "' found.");
		objTransTimer.stopTimer();

		// Prepare query parameter for eP
		final CodeSchema[] classCode = {XdsUtil.getClassCode(getCfgValueStrNotNull("eP_ClassCode"))};
		// Each filter holds a single code in a one-element array joined with "or", so it behaves
		// as an exact-match filter.
		final CodeQueryParameter classCodeQueryParameter = new CodeQueryParameter(classCode, "or");
		final CodeSchema[] formatCode = {XdsUtil.getFormatCode(getCfgValueStrNotNull("eP_FormatCode"))};
		final CodeQueryParameter formatCodeQueryParameter = new CodeQueryParameter(formatCode, "or");

		// Query eP for patient with patientID of eDispensation-Doc
		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.queryEPrescriptions");
		final XdsStoredQuery objStoredQuery = new XdsStoredQuery();
		// The registry endpoint carries the assertions the transaction holds for that registry
		// URL.
		objStoredQuery.setSoapEndpoint(new XdsB12Endpoint(strRegistryURL, objTrans.getAssertionsFor(strRegistryURL)));
		// Filters by the eDispensation's patient ID, the configured ePrescription class and format
		// codes, and the Approved status only; every null argument leaves that filter unset.
		final List<DocumentItem> objEPrescDocItemArray = objStoredQuery.getDocumentsForPatient(new XdsAuditParameter("EDispSubmitHandler.queryEPrescriptions", null, null, null), objEDispDocItem.getPatientID(), classCodeQueryParameter, null, null, null, null, null, null, null, null, null, null, formatCodeQueryParameter, new String[] {"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});
		// Only a null result raises the invalid-dispensation error. An empty list passes this
		// point and ends in the no-match error after the retrieve loop.
		if (objEPrescDocItemArray == null) throw ProxyException.createProxyErrorInvalidDispensation(objEDispDocItem.getPatientID());
		log.addFine(cnstMethod + "Found " + objEPrescDocItemArray.size() + " Documents after query eP for Patient '" + objEDispDocItem.getPatientID() + "'.");
		objTransTimer.stopTimer();

		// Set RepositoryUrlMapper
		objStoredQuery.setRepositoryUrlMapper(new RepositoryUrlMapper() {
			// Installed before the retrieve loop so that retrieveDocument can resolve repository
			// unique IDs to URLs. When a proxy-mapped repository URL exists, it is returned for
			// every repository unique ID, whatever that ID is.
			@Override
			public String[] getRepositoryURLForRepositoryUniqueID(String repositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException {
				// A null or whitespace-only URL switches the lookup to LdapRepositoryUrlMapper for
				// each repository ID.
				if ((strRepositoryURL == null) || (strRepositoryURL.trim().length() == 0)) {
					if (log.shouldLog(Level.FINE)) log.addFine(cnstMethod + "RepostoryUrlMapper called for repID :" + repositoryUniqueId + ", use LdapRepositoryUrlMapper  (RepositoryURL from porxyMapping == null)");
					return new LdapRepositoryUrlMapper().getRepositoryURLForRepositoryUniqueID(repositoryUniqueId);
				} else {
					if (log.shouldLog(Level.FINE)) log.addFine(cnstMethod + "RepostiryUrlMapper called for repID :" + repositoryUniqueId + ", use RepositoryURL from porxyMapping :" + strRepositoryURL);
					// Index 1 holds an https URL, index 0 any other URL
					final String[] myUrls = new String[2];
					// Only the slot that matches the scheme is filled and the other stays null.
					// For example, a URL starting with "https" goes into index 1, while one
					// starting with "http:" goes into index 0.
					if (strRepositoryURL.startsWith("https")) {
						myUrls[1] = strRepositoryURL;
					} else {
						myUrls[0] = strRepositoryURL;
					}
					return myUrls;
				}
			}
		});

		// Iterate through the returned eP-documents and compare PrescriptionItem with ePrescriptionItemID of eDispensation-Doc
		Document xmlEPresc = null;
		// Holds the document currently being tried. Because the loop breaks on a match, after the
		// loop it refers to the matching ePrescription, and that metadata is modified and
		// resubmitted later.
		DocumentItem objEPrescDocItem = null;
		// Reused for each retrieved document. After the loop it holds the id nodes of the matching
		// ePrescription, and intItemPosition indexes into it.
		ArrayList<Node> objPrescItemIdNodeList = new ArrayList<>();
		// -1 means no item matched; the loop uses it to decide whether to stop.
		int intItemPosition = -1;
		// One audit parameter is shared by every retrieve call in the loop.
		final XdsAuditParameter objAuditParameter = new XdsAuditParameter("EDispSubmitHandler.queryEPrescriptions", null, null, null);

		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.retrieveEPrescription");
		// A 1-based counter used only in log messages and timer names.
		int i = 0;
		for (DocumentItem ePrescDoc : objEPrescDocItemArray) {
			i++;
			log.addFinest(cnstMethod + "Start retrieving " + i + ". ePrescriptions");
			objEPrescDocItem = ePrescDoc;

			// Reset elements
			objPrescItemIdNodeList.clear();

			// Retrieve ePrescription
			objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.retrieveEPrescriptions (" + i + ")");
			// Retrieval goes through the repository URL mapper set above.
			final InputStream objRetrievedEPrescDoc = objStoredQuery.retrieveDocument(objAuditParameter, objEPrescDocItem).getDocumentStream();
			xmlEPresc = XmlCreator.createDocument(objRetrievedEPrescDoc);
			if (log.shouldLog(Level.FINEST)) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new XmlSerializer().serialize(xmlEPresc, baos);
				log.addFinest(cnstMethod + "--- " + i + " ePrescription: --- \n" + baos.toString());
			}
			objTransTimer.stopTimer();

			// Get all PrescriptionItems of ePrescription
			XmlInspector.getSpecificElementsByNameAndParent(objPrescItemIdNodeList, xmlEPresc.getDocumentElement(), "substanceAdministration", "id", false);
			log.addFine(cnstMethod + "In " + i + " ePrescription are " + objPrescItemIdNodeList.size() + " PrescriptionItems available.");

			// Search within all PrescriptionItems for the PrescriptionItem (with root & extension)
			String strEPrescRootValue = null;
			String strEPrescExtensionValue = null;
			// Compares both attributes of each item id in document order and records the first
			// matching index. For example, with item ids (A,1) and (A,2) and an eDispensation id
			// of (A,2), j becomes 1.
			for (int j = 0; j < objPrescItemIdNodeList.size(); j++) {
				strEPrescRootValue = XmlInspector.getAttributeValue(objPrescItemIdNodeList.get(j), "root");
				strEPrescExtensionValue = XmlInspector.getAttributeValue(objPrescItemIdNodeList.get(j), "extension");
				log.addInfo(cnstMethod + "ePrescriptionItem with id root '" + strEPrescRootValue + "' and extension '" + strEPrescExtensionValue + "'.");
				if (strEPrescRootValue.equals(strEDispRootValue) && strEPrescExtensionValue.equals(strEDispExtensionValue)) {
					log.addInfo(cnstMethod + "Found ePrescriptionItem with id root '" + strEPrescRootValue + "' and extension '" + strEPrescExtensionValue + "'. Position: " + j);
					intItemPosition = j;
					break;
				}
			}

			// On a match, the loop stops with xmlEPresc and objEPrescDocItem still set. Otherwise
			// xmlEPresc is cleared, so after the loop a null value means no document matched,
			// which also covers an empty result list.
			if (intItemPosition != -1) {
				break;
			} else {
				xmlEPresc = null;
			}
		}
		objTransTimer.stopTimer();

		// Perhaps there is no ePrescription with the PrescriptionItem available
		if (xmlEPresc == null) {
			// The error is logged with the searched id before the generic no-match exception is
			// raised.
			log.addError(cnstMethod + "There is no ePrescription, which contains specific ePrescriptionItemID with root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "'.");
			throw ProxyException.createProxyErrorNoMatch();
		}
		if (log.shouldLog(Level.FINEST)) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlEPresc, baos);
			log.addFinest(cnstMethod + "ePrescription: \n" + baos.toString());
		}

		// Append eDispensation to ePrescription
		objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.appendEDispensationToEPrescription");
		// The eDispensation metadata is linked as an append to the matched ePrescription document.
		// It is then sent with its parsed DOM to the transaction's endpoint, together with the
		// single submission set and the prepared folder.
		log.addInfo(cnstMethod + "Append eDispensation (root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "') to ePrescription.");
		// Add appendDocument to objEDispDocItem
		XdsUtil.setAppend(objEDispDocItem, objEPrescDocItem);

		// Submit eDispensation document
		new XDSSubmitRequest().sendRequest(log, objTrans.getEndPoint(), objSubSetItem, objFolderItem, objEDispDocItem, xmlEDisp);
		objTransTimer.stopTimer();

		// Get PrescriptionItem of ePrescription with root and extension
		final Element elemEPrescItemEntry = (Element)objPrescItemIdNodeList.get(intItemPosition).getParentNode().getParentNode();

		// Check quantity of dispensed medication
		final boolean bolCheckCapacityAndQuantityOfDispensedMedication = getCfgValueBool("CheckCapacityAndQuantityOfDispensedMedication");
		log.addInfo("Check capacity and quantity of dispensed medication: " + bolCheckCapacityAndQuantityOfDispensedMedication);
		if (bolCheckCapacityAndQuantityOfDispensedMedication) {
			objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.CheckCapacityAndQuantityOfDispensedMedication");

			// Get quantity and capacity of ePrescription
			Element elemQuantity_eP = XmlInspector.getSpecificElementByNameAndParent(elemEPrescItemEntry, "supply", "quantity", false);
			// The prescribed quantity is searched under supply within the item entry, and capacity
			// under epsos:containerPackagedMedicine. The dispensed quantity is the first quantity
			// element anywhere under the dispensed supply.
			final Element elemCapacity_eP = XmlInspector.getSpecificElementByNameAndParent(elemEPrescItemEntry, "epsos:containerPackagedMedicine", "epsos:capacityQuantity", false);
			// Get quantity and capacity of eDispensation (= dispensed medication)
			final Element elemQuantity_eD = XmlInspector.getSpecificElementByName(elemDispSupply, "quantity");
			final Element elemCapacity_eD = XmlInspector.getSpecificElementByNameAndParent(elemDispSupply, "epsos:containerPackagedMedicine", "epsos:capacityQuantity", false);

			// Both documents must provide quantity and capacity; otherwise the request aborts,
			// even though the eDispensation has already been submitted.
			if ((elemQuantity_eP == null) || (elemQuantity_eD == null)) throw new Exception("No quantity is given for PrescriptionItem (root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "').");
			if ((elemCapacity_eP == null) || (elemCapacity_eD == null)) throw new Exception("No capacity is given for PrescriptionItem (root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "').");

			// Quantity
			// Get quantity value and unit (for ePrescription)
			final String strQuantityValue_eP = CdaUtilities.getPrescriptionItemAttributeValue(elemQuantity_eP, "value", strEDispRootValue, strEDispExtensionValue);
			final String strQuantityUnit_eP = CdaUtilities.getPrescriptionItemAttributeValue(elemQuantity_eP, "unit", strEDispRootValue, strEDispExtensionValue);
			log.addFine(cnstMethod + "Quantity of ePrescription: " + strQuantityValue_eP + " " + strQuantityUnit_eP);
			// Get quantity value and unit (for eDispensation == dispensed medication)
			final String strQuantityValue_eD = CdaUtilities.getPrescriptionItemAttributeValue(elemQuantity_eD, "value", strEDispRootValue, strEDispExtensionValue);
			final String strQuantityUnit_eD = CdaUtilities.getPrescriptionItemAttributeValue(elemQuantity_eD, "unit", strEDispRootValue, strEDispExtensionValue);
			log.addFine(cnstMethod + "Quantity of eDispensation: " + strQuantityValue_eD + " " + strQuantityUnit_eD);
			// Units are compared as exact, case-sensitive strings with no conversion, so "ml"
			// against "mL" is rejected.
			if (!strQuantityUnit_eP.equals(strQuantityUnit_eD))	throw new Exception("The unit of the quantity '" + strQuantityUnit_eD + "' of eD is not eqivalent with the unit of the quantity '" + strQuantityUnit_eP + "' of eP.");
			// Capacity
			// Get capacity value and unit (for ePrescription)
			final String strCapacityValue_eP = CdaUtilities.getPrescriptionItemAttributeValue(elemCapacity_eP, "value", strEDispRootValue, strEDispExtensionValue);
			final String strCapacityUnit_eP = CdaUtilities.getPrescriptionItemAttributeValue(elemCapacity_eP, "unit", strEDispRootValue, strEDispExtensionValue);
			log.addFine(cnstMethod + "Capacity of ePrescription: " + strCapacityValue_eP + " " + strCapacityUnit_eP);
			// Get capacity value and unit (for eDispensation == dispensed medication)
			final String strCapacityValue_eD = CdaUtilities.getPrescriptionItemAttributeValue(elemCapacity_eD, "value", strEDispRootValue, strEDispExtensionValue);
			final String strCapacityUnit_eD = CdaUtilities.getPrescriptionItemAttributeValue(elemCapacity_eD, "unit", strEDispRootValue, strEDispExtensionValue);
			log.addFine(cnstMethod + "Capacity of eDispensation: " + strCapacityValue_eD + " " + strCapacityUnit_eD);
			if (!strCapacityUnit_eP.equals(strCapacityUnit_eD)) throw new Exception("The unit of the capacity '" + strCapacityUnit_eD + "' of eD is not eqivalent with the unit of the capacity '" + strCapacityUnit_eP + "' of eP.");

			// Calculate remaining quantity of dispensed medication (capacity * quantity)
			final BigDecimal bdQuantityValue_eP = new BigDecimal(strQuantityValue_eP);
			// Values are parsed as BigDecimal, so a non-numeric value attribute throws
			// NumberFormatException.
			final BigDecimal bdQuantityValue_eD = new BigDecimal(strQuantityValue_eD);
			final BigDecimal bdCapacityValue_eP = new BigDecimal(strCapacityValue_eP);
			final BigDecimal bdCapacityValue_eD = new BigDecimal(strCapacityValue_eD);
			// Each total is quantity times capacity. For example, a prescription of 2 packs of 20
			// gives 40, a dispensation of 1 pack of 10 gives 10, and the remaining amount is 40 -
			// 10 = 30.
			final BigDecimal bdDispensedMedication_eP = bdQuantityValue_eP.multiply(bdCapacityValue_eP);
			final BigDecimal bdDispensedMedication_eD = bdQuantityValue_eD.multiply(bdCapacityValue_eD);
			final BigDecimal bdRemainDispensedMedication_eP = bdDispensedMedication_eP.subtract(bdDispensedMedication_eD);
			log.addInfo("Dispensed medication for eP: " + bdDispensedMedication_eP + ", Dispensed medication for eD: " + bdDispensedMedication_eD + ", Remaining dispensed medication: " + bdRemainDispensedMedication_eP);

			// Is a dispensed medication higher than the ePrescription medication allowed?
			final boolean bolCapacityAndQuantityOfDispensedMedicationHigherThanPrescriptionMedicationAllowed = getCfgValueBool("CapacityAndQuantityOfDispensedMedicationHigherThanPrescriptionMedicationAllowed");
			// This flag decides whether dispensing more than was prescribed is rejected or only
			// logged as a warning.
			log.addInfo("Capacity and quantity of dispensed medication higher than ePrescription medication allowed: " + bolCapacityAndQuantityOfDispensedMedicationHigherThanPrescriptionMedicationAllowed);
			// Check if remaining medication < 0
			//remaining < 0	: negative value, e.g. prescribed 10, dispensed 15 -> remaining= -5!
			//remaining = 0	: positive value, e.g. prescribed 10, dispensed 10 -> remaining= 0!
			//remaining > 0	: positive value, e.g. prescribed 10, dispensed  5 -> remaining= 5! (--> update quantity of eP!!!)
			if (bdRemainDispensedMedication_eP.compareTo(new BigDecimal("0")) < 0) {
				// When over-dispensing is allowed, the negative remainder also meets the <= 0 test
				// below, so the item is removed completely.
				if (bolCapacityAndQuantityOfDispensedMedicationHigherThanPrescriptionMedicationAllowed == false) {
					throw new Exception("Capacity '" + bdCapacityValue_eD + " " + strCapacityUnit_eD + "' and quantity '" + bdQuantityValue_eD + " " + strQuantityUnit_eD + "' of dispensed medication is higher than the capacity '" + bdCapacityValue_eP + " " + strCapacityUnit_eP + "' and quantity '" + bdQuantityValue_eP + " " + strQuantityUnit_eP + "' of ePrescription (root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "').");
				} else {
					log.addWarn("Capacity '" + bdCapacityValue_eD + " " + strCapacityUnit_eD + "' and quantity '" + bdQuantityValue_eD + " " + strQuantityUnit_eD + "' of dispensed medication is higher than the capacity '" + bdCapacityValue_eP + " " + strCapacityUnit_eP + "' and quantity '" + bdQuantityValue_eP + " " + strQuantityUnit_eP + "' of ePrescription (root '" + strEDispRootValue + "' and extension '" + strEDispExtensionValue + "').");
				}
			}

			// Equivalent amount of dispensed medication (capacity*quantity)?
			if (bdRemainDispensedMedication_eP.compareTo(new BigDecimal("0")) <= 0) {
				// Remove ePrescriptionItem
				CdaUtilities.removePrescriptionItem(elemEPrescItemEntry, objPrescItemIdNodeList, intItemPosition);
			} else {
				// Modify quantity
				final BigDecimal dbQuantityValue_New_eP = bdRemainDispensedMedication_eP.divide(bdCapacityValue_eP, MathContext.DECIMAL128);
				// The new quantity is the remaining amount divided by the prescribed capacity with
				// 34-digit DECIMAL128 precision, so the pack size stays the same and only the
				// count shrinks. For example, 30 remaining with capacity 20 gives 1.5.
				log.addInfo(cnstMethod + "Set new quantity of ePrescription Item: " + dbQuantityValue_New_eP + " " + strQuantityUnit_eP);
				// Overwrites the value attribute in place in the retrieved ePrescription DOM,
				// using the BigDecimal's string form.
				XmlCreator.addAttribute(elemQuantity_eP, "value", "" + dbQuantityValue_New_eP);
			}
			objTransTimer.stopTimer();
		} else {
			// Remove ePrescriptionItem
			CdaUtilities.removePrescriptionItem(elemEPrescItemEntry, objPrescItemIdNodeList, intItemPosition);
		}

		// Set by exactly one of the two branches below.
		SOAPMessage objRspSoapMsg = null;

		// The id list and the index were handed to removePrescriptionItem where it ran. An empty
		// list takes the storno path; otherwise the modified ePrescription replaces the stored
		// one.
		if (objPrescItemIdNodeList.size() == 0) {
			objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.stornoEPrescription");
			log.addInfo(cnstMethod + "There is only one PrescriptionItem in ePrescription. Storno ePrescription.");
			// Mark eP as storno
			XdsUtil.setStorno(objSubSetItemArray.get(0), objEPrescDocItem, objTrans);

			// Send new SubmitRequest
			// get new EndPoint for the registry of the eP-Document
			service.setNewEndPointForTransaction(objTrans, strRegistryURL, log);

			// Send request to registryURL with only eP
			objRspSoapMsg = new XDSSubmitRequest().sendRequest(log, objTrans.getEndPoint(), objSubSetItem, objFolderItem, objEPrescDocItem, (SourceDocument)null);
			objTransTimer.stopTimer();
		} else {
			// Update ePrescription XML (remove PrescriptionItem/child-node)
			log.addInfo(cnstMethod + "There are more than one PrescriptionItems in ePrescription. Update ePrescription and replace it.");
			if (log.shouldLog(Level.FINEST)) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new XmlSerializer().serialize(xmlEPresc, baos);
				log.addFinest(cnstMethod + "ePrescription after removing ePrescriptionItem: \n" + baos.toString());
			}

			// Get HomeCountry for language of Level1-Document
			String strHomeLanguage = CmCountryAccess.getCfgForCountry(CmCountryAccess.getHomeCountry(), "LANG");
			// A missing or empty language falls back to "en". A longer value is cut to its first
			// two characters, for example "en_GB" becomes "en".
			if ((strHomeLanguage == null) || strHomeLanguage.equals("")) {
				strHomeLanguage = "en";
			} else {
				if (strHomeLanguage.length()>2) strHomeLanguage = strHomeLanguage.substring(0, 2);
			}

			// Create CDA Level 1 out of ePrescription Level 3
			final String strStylesheet = this.getCfgValueStrNotNull("Stylesheet");
			// Stylesheet and base style URL are required, while the encoding and date/time formats
			// are read with getCfgValueStr and are passed on as returned.
			final String strPdfBaseStylePath = this.getCfgValueStrNotNull("PdfBaseStyleUrl");
			log.addFine("Stylesheet for transformation: " + strStylesheet);
			log.addFine("BaseStylePath: " + strPdfBaseStylePath);
			objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.createCdaLevel1");
			// Renders the modified Level 3 ePrescription into a Level 1 document using the
			// home-country language chosen above.
			final Document xmlEPrescLevel1 = new CdaTransformer().transformCdaL3ToL1(xmlEPresc, strPdfBaseStylePath, strStylesheet, this.getCfgValueStr("DefaultEncoding"), this.getCfgValueStr("DateFormat"), this.getCfgValueStr("TimeFormat"), strHomeLanguage);
			objTransTimer.stopTimer();
		
			// Replace eP in XDS Registry with updated (shortened) eP
			objTransTimer = log.addOrCreateTransactionTimer("EDispSubmitHandler.replaceEPrescription");
			// Set parent DocumentItem for Replace
			XdsUtil.setReplace(objSubSetItem, objEPrescDocItem, objEPrescDocItem.getUUID());
			// prepare updated eP
			log.addFine(cnstMethod + "Parent Document: UUID: " + objEPrescDocItem.getUUID() + " UniqueID: " + objEPrescDocItem.getUniqueID());
			// setReplace must receive the original UUID before it is overwritten here. The
			// document then gets a fresh UUID and unique ID so it can be submitted as the
			// replacing document.
			objEPrescDocItem.setUUID(XdsUtil.createUUID());
			objEPrescDocItem.setUniqueID(Utilities.generateGUID(new Object()));
			log.addFine(cnstMethod + "Child Document: UUID: " + objEPrescDocItem.getUUID() + " UniqueID: " + objEPrescDocItem.getUniqueID());
			// Prepare CDA Level 1
			final DocumentItem objEPrescLevel1DocItem = EhrXdsConsMapper.mapDtoToDocumentItem(EhrXdsConsMapper.mapDocumentToDto(objEPrescDocItem, null, null));
			// The Level 1 metadata is a copy of the ePrescription metadata made by a DTO round
			// trip. Its format code, UUID and unique ID are then replaced so it does not collide
			// with the Level 3 document.
			objEPrescLevel1DocItem.setFormatCode(XdsUtil.getFormatCodeClassification(getCfgValueStrNotNull("CdaLevel1_FormatCode")));
			objEPrescLevel1DocItem.setUUID(XdsUtil.createUUID());
			objEPrescLevel1DocItem.setUniqueID(Utilities.generateGUID(new Object()));
			// Runs after the Level 3 item has received its new UUID, so the Level 1 document is
			// appended to the replacing document rather than the old one.
			XdsUtil.setAppend(objEPrescLevel1DocItem, objEPrescDocItem);
			// Create SourceDocuments
			final SourceDocument[] objSrcDocumentArray = new SourceDocument[2];
			// Index 0 holds the modified Level 3 ePrescription and index 1 its Level 1 rendering.
			objSrcDocumentArray[0] = XdsUtil.createSourceDocument(log, objEPrescDocItem, xmlEPresc);
			// Both documents go in a single submit with the parsed folder list and the
			// transaction's current endpoint, which in this branch has not been switched to the
			// registry URL.
			objSrcDocumentArray[1] = XdsUtil.createSourceDocument(log, objEPrescLevel1DocItem, xmlEPrescLevel1);

			// Send new SubmitRequest with two updated documents: Level1 + Level3
			objRspSoapMsg = new XDSSubmitRequest().sendRequest(log, objTrans.getEndPoint(), objSubSetItem, objFolderItemArray, objSrcDocumentArray);
			objTransTimer.stopTimer();
		}

		// Only the reply of the final ePrescription submit becomes the response; the reply of the
		// eDispensation submit is not kept.
		objTrans.setRspMessage(objRspSoapMsg);
	}
}
