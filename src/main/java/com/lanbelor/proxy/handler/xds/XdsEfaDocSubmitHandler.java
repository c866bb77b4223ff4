/*
 * Files documents from an XDS provide-and-register request into an eFA folder before the request
 * is forwarded. For each document whose event codes carry the configured folder schema, it queries
 * the registry for the patient's matching folder. If none is found, it creates one, with an access
 * permission, through the EHR session's plugin. It then appends HasMember associations to the
 * request so the document becomes a folder member. Requests without "Provide" in the action, or
 * with no documents, are forwarded untouched. The schema set in init is shared by purpose
 * detection, the folder query and folder creation.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.plugin.pap.access.EFAPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAPermission;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Element;

public class XdsEfaDocSubmitHandler extends ProxyDispatchBaseInjectionHandler {
	/**
	 * Coding scheme that marks the eFA purpose event code, qualifies the "ECR" code in folder
	 * queries and classifies new folders. It stays null until init runs, so handleDispatch depends
	 * on init having been called.
	 */
	private String efaFolderSchema = null;

	public XdsEfaDocSubmitHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log)
			throws Exception {
		super.init(handlerCfgMap, index, log);
		// When the handler configuration has no efaFolderSchema entry, this default scheme name is
		// used.
		efaFolderSchema = getCfgValueStr("efaFolderSchema", "IHE-D-Cookbook-FolderClassCode");

	}

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		trans.log().fine("XdsEfaDocSubmitHandler start processing ");
		// This is a case-sensitive substring test, so any request action containing "Provide"
		// takes the eFA path.
		if (trans.getAction().getRqAction().indexOf("Provide") == -1){
			trans.log().info("XdsEfaDocSubmitHandler NO provide transaction - do not handle any eFA specific submit function");
			ProxyDispatcher.dispatchRq(trans.getService(), trans, trans.log());
			return;
		}
		// The parser works on the live request body, so associations added later land in the same
		// SOAP body that is dispatched at the end.
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(trans.getRqMessage().getSOAPBody());
		parser.preParseQueryOrRegister(trans.log());
		
		// Only the first submission set is used; its id becomes the source of every submission-set
		// association added below.
		XdsSubSet subSet = parser.getSubsets().get(0);
		XdsDocs docs = parser.getDocs();
		if (docs.size() == 0 ){
			trans.log().info("XdsEfaDocSubmitHandler NO documents found in submission - do not handle any eFA specific submit function");
			ProxyDispatcher.dispatchRq(trans.getService(), trans, trans.log());
			return;
		}
		
		// Documents without an eFA event code are skipped and left unchanged; each remaining
		// document triggers its own folder lookup.
		for (XdsDoc doc : docs){
			// The raw XDS patient id (affinity domain id) is the key for the registry folder
			// query.
			String patID = XdsDoc.T_PatId.getXValue(doc).value();
			
			XdsValueClassification efaPurpose = getEfaPurpose(doc, trans.log());
			
			if (efaPurpose != null){
				trans.log().info("XdsEfaDocSubmitHandler start to check if eFA folder exists for purpose out of eventCode :" + efaPurpose.getNodeRepresentation());
				XdsFolder folder = getEfaFolder(efaPurpose, patID, trans);
					
				if (folder != null){
					trans.log().info("XdsEfaDocSubmitHandler found folder with ID :"+ folder.getId().value() + ", add document to existing eFA folder");
					
					// The document element's parent is treated as the registry object list that
					// receives the new associations.
					addFolderAssoc( (Element)doc.getXmlRef().getParentNode(), subSet.getId().value(), doc.getId().value(), folder.getId().value());
				} else {
					trans.log().info("XdsEfaDocSubmitHandler - NO eFA folder found - start to handle ECR create");
					// The author institution and intended recipient values must be ArrayLists, or
					// a ClassCastException is thrown.
					String folderUUid = feedEfaFolderAndConsent(Hl7PatId.createHl7PatIdFromXdsPatID(XdsDoc.T_SourcePatientId.getXValue(doc).value()), 
							Hl7PatId.createHl7PatIdFromXdsPatID(XdsDoc.T_PatId.getXValue(doc).value()),
							XdsDoc.T_AuthorInstitution.getXValue(doc).value(),
							XdsSubSet.T_IntendedRecipient.getXValue(subSet).value(),
							efaPurpose.getNodeRepresentation(),
							XdsDoc.T_Name.getXValue(doc).value(),
							XdsDoc.T_Description.getXValue(doc).value());
					trans.log().info("XdsEfaDocSubmitHandler - ECR created - link doc to folder :"+ folderUUid);
					// The folder id returned by creation is linked exactly as an existing folder's
					// id would be.
					addFolderAssoc( (Element)doc.getXmlRef().getParentNode(), subSet.getId().value(), doc.getId().value(), folderUUid);
				}	
			}
		}
		trans.log().info("XdsEfaDocSubmitHandler - call ProxyDispatcher.dispatchRq");
		ProxyDispatcher.dispatchRq(trans.getService(), trans, trans.log());
	}

	/**
	 * Scans event codes in order, and each code's schemas in order, returning the first code that
	 * lists efaFolderSchema; null means the document is not eFA-related.
	 */
	private XdsValueClassification getEfaPurpose(XdsDoc doc, ArchiveLogMessage log) throws Exception{
		List<XdsValueClassification> eventCodes = (List<XdsValueClassification>) XdsDoc.T_EventCode.getXValue(doc).value();
		for(XdsValueClassification c : eventCodes){
			
			for (String schema : c.getSchemas()){
				if (schema.equals(efaFolderSchema)){
					log.finest("getEFAPurpose - found efaFolderSchema :" + schema + ", :" + c );
					return c;
				} else {
					log.finest("getEFAPurpose - schema :" + schema + ", does not match configured efaFolderSchema :" + efaFolderSchema );
				}
			}
		}
		log.finest("getEFAPurpose - NO event code found for efaFolderSchema :" + efaFolderSchema );
		return null;
	}

	private XdsFolder getEfaFolder(XdsValueClassification efaPurpose, String patID, ProxyTransaction trans) throws Exception {
		
		// The purpose code must exist in the "folderCodeList" code map; an unknown code throws,
		// which aborts the whole request before dispatch.
		CodeItem ci = (CodeItem) GlobalCodeMapper.getCodeMapper().getCodeMap("folderCodeList").get(efaPurpose.getNodeRepresentation());
		if (ci == null)
			throw new Exception ("Unknown eFA purpose code :"+ efaPurpose.getNodeRepresentation());
		
		trans.log().fine("getEfaFolder ['"+ efaPurpose.getNodeRepresentation() + "' " + ci.getCodingScheme()+ "] ['ECR' " + efaFolderSchema + "] ");
		// Both codes must match ("and"). Example: purpose "P" with scheme "S" gives [("P","S"),
		// ("ECR", efaFolderSchema)], so a folder must carry both classifications.
		CodeSchema[] codes = new CodeSchema[2];
		codes [0] = new CodeSchema (efaPurpose.getNodeRepresentation(), ci.getCodingScheme());
		codes [1] = new CodeSchema ("ECR",  efaFolderSchema);
		CodeQueryParameter queryParam = new CodeQueryParameter(codes, "and");
		// A fresh consumer runs the folder query for the patient, and its SOAP reply is parsed the
		// same way as the incoming request.
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser( ((new ProxyXdsConsumer().getFolder(patID, queryParam, trans, null)).getSOAPBody()));
		parser.preParseQueryOrRegister(trans.log());
		XdsFolders folders = parser.getFodlers();
		if (folders.size() == 0){
			trans.log().fine("getEfaFolder NO eFA folder found for purpose ");
			return null;
		}

		// When several folders match, the first one in the response is used.
		return folders.get(0);
	}

	/**
	 * Adds two associations: folder HasMember document, then submission set HasMember that first
	 * association, which is how the submission records the new folder membership.
	 */
	private void addFolderAssoc(Element regObjList, String subSetUUID, String docUUID, String folderUUID){
		
		Element assocFolder = regObjList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
		assocFolder.setAttribute( "associationType", "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
		// The first association's id is kept because the second association targets it, so it must
		// be generated before the second element is built.
		String assocIDFolder = "as:"+ UUID.randomUUID().toString();
		assocFolder.setAttribute("id", assocIDFolder);
		assocFolder.setAttribute("sourceObject", folderUUID);
		assocFolder.setAttribute("targetObject", docUUID);
		
		
		Element assocSubSet = regObjList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
		assocSubSet.setAttribute( "associationType", "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
		assocSubSet.setAttribute("id", "as:"+ UUID.randomUUID().toString());
		assocSubSet.setAttribute("sourceObject", subSetUUID);
		assocSubSet.setAttribute("targetObject", assocIDFolder);
		
		// Both elements go at the end of the object list, folder association first.
		regObjList.appendChild(assocFolder);
		regObjList.appendChild(assocSubSet);
	}

	/**
	 * Builds a single create request from the patient ids, a submission set, the folder and one
	 * permission, then submits it through the "PapPlugin" plugin. The caller receives the folder
	 * UUID reported by the DTO after the plugin call.
	 */
	private String feedEfaFolderAndConsent (Hl7PatId srcPatID, Hl7PatId xdsPatID, ArrayList<String> author, ArrayList<String> recipient, String purpose, String title, String dscString) throws Exception{

		// get or create session
		EhrSessionBase session = ProxyDevice.instanceNullAble().ehrBaseSession(
				getCfgValueStrNotNull("baseSessionId"), getCfgValueStrNotNull("baseUsr"),
				getCfgValueStrNotNull("basePwd"), getCfgValueStrNotNull("baseOrg"),
				getCfgValueStrNotNull("baseRole"));
		
		// This changes the locale on the session user object returned by the device on every call.
		session.getUsr().setLocale(Locale.GERMAN);
		
		EFAPluginAccess efaPlugin = (EFAPluginAccess) session.getPluginAccess("PapPlugin");
		
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setSubsetPatIdBehavior(2);
		pat.setAllowRemoteSubmit(true);
		//---------------------------------------------------------
		EhrPIDClientDto id = xdsPatID.createPix();
		id.setFlagXDS();
		id.setFlagLocalXDS();
		pat.addPid(id);
		
		id = srcPatID.createPix();
		id.setFlagLocalPI();
		pat.addPid(id);
		//---------------------------------------------------------
		SourceSubmissionClientDto srcSubmission = new SourceSubmissionClientDto();
		SubmissionSetClientDto subSet = 	new SubmissionSetClientDto();
		srcSubmission.setSubmissionSet(subSet);
		
		subSet.setName("Spirit Proxy eFA folder creation");
		subSet.setDescription("Spirit Proxy eFA folder creation");
		IHEClassificationClientDto contType = new IHEClassificationClientDto();
		contType.setNodeRepresentation("Communication");
		contType.setValue("Communication - create eFA folder");
		contType.setSchema(new String[] {"Connect-a-thon contentTypeCodes"} );
		subSet.setContentTypeCode(contType );
		
		// The submission set uses the same XDS patient id as the folder, built from xdsPatID.
		subSet.setPatientId(xdsPatID.createXdsPatId());
		
		AuthorMetadataClientDto auMet = new AuthorMetadataClientDto();
		ArrayList<String> aListSubSet = new ArrayList<String>();
		// The submission set's author institution is the session's login organisation, not the
		// document's author institution.
		aListSubSet.add(session.getUsr().getLoginOrganisationOID());
		auMet.setInstitution(aListSubSet );
		subSet.addAuthor(auMet );
	//----------------------------------------------------------------------------------------------	
		srcSubmission.setSubmissionSet(subSet);
		
		List<EFAPermission> objPermissionList = new ArrayList<EFAPermission>();
		EFAPermission objPermission = new EFAPermission();
		
		objPermissionList.add(objPermission);
		
		// permission is valid for 10 days
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries over month ends. Example: created on 25 January, the permission is
		// valid until 4 February at the same time of day.
		cal.add(Calendar.DAY_OF_MONTH, 10);
		objPermission.setValidityTo(cal.getTime());
		//----------------------------------------------------------------------------------------------
		AuthorMetadataClientDto authorDto = new AuthorMetadataClientDto();
		ArrayList<String> aList = new ArrayList<String>();
		// The list is attached before it is filled; entries are added to this same list object
		// afterwards.
		authorDto.setInstitution(aList );
		objPermission.setPerson(authorDto);
		
		// Each document author institution is converted to a complete XDS organisation id and
		// listed as a permitted institution.
		for (String a : author){
			aList.add(new XONProx( a).getXDSCompleteOrgID());
		}
		// Intended recipients are optional; when present they are added after the authors.
		if (recipient != null && recipient.size() > 0){
			for (String a : recipient){
				aList.add(new XONProx( a).getXDSCompleteOrgID());
			}
		}
		//---------------------------------------------------------
		FolderClientDto folderDto = new FolderClientDto();
		// The folder carries a fixed name and the "ECR" code under the configured schema, so the
		// query in getEfaFolder can find it later.
		folderDto.setCreateFolder(true);
		folderDto.setName("eFA");
		folderDto.setDescription(dscString);
		
		folderDto.setPatientId(xdsPatID.createXdsPatId());
		IHEClassificationClientDto clas = new IHEClassificationClientDto();
		clas.setNodeRepresentation("ECR");
		clas.setValue("Electronic Case Record");
		clas.setSchema(new String[] { efaFolderSchema});
		folderDto.addCodeList(clas );
		
		// This is the same code-map lookup as in getEfaFolder; here its display text and coding
		// scheme fill the purpose classification.
		CodeItem ci = (CodeItem) GlobalCodeMapper.getCodeMapper().getCodeMap("folderCodeList").get(purpose);
		if (ci == null)
			throw new Exception ("Unknown eFA purpose code :"+ purpose);
			
		clas = new IHEClassificationClientDto();
		clas.setNodeRepresentation(purpose);
		clas.setValue(ci.getDisplay());
		clas.setSchema(new String[] {ci.getCodingScheme()});
		
		folderDto.addCodeList(clas );
		//---------------------------------------------------------
		srcSubmission.setFolder(folderDto);
		//---------------------------------------------------------
		
		EFACreateRq rq = new EFACreateRq(pat, srcSubmission, objPermissionList);
		
		// Patient, submission set, folder and permission are all sent in this one plugin call.
		efaPlugin.createEFAFolderWithPermission(rq);
		return folderDto.getUUID();
	}
}
