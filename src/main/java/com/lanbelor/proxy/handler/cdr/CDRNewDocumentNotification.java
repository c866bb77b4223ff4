/*
 * Turns an XDS register or update document set exchange into notifications for a clinical data
 * repository reached over HTTP. When a response passes through, the handler reads the patient ID
 * from the request, queries PIX for it, and keeps only the IDs in the domain named by the
 * cdrPatientDomain setting. For each such ID and each document parsed from the request, it builds
 * a JSON Notification whose document field is a DocumentManifest mapped from the XDS metadata,
 * then posts it to cdrUrl. handleRsp leaves the response untouched and returns false.
 */
package com.lanbelor.proxy.handler.cdr;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class CDRNewDocumentNotification extends ProxyRspBaseInjectionHandler {

	public CDRNewDocumentNotification() throws Exception, ClassNotFoundException {
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		// A null result (action not handled, no patient ID, or no IDs in the CDR domain) and an
		// empty list both lead to the info log below, and no HTTP call is made.
		List<Hl7PatId> ids = shouldHandleCDR(trans);
		if(ids != null && ids.size() != 0) {
			handleNotification(trans, ids);
		} else {
			trans.log().addInfo("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' - no cdrPatientDomain found in PIX");
		}
		// False on every path, including after notifications were sent.
		return false;
	}
	
	private void handleNotification(ProxyTransaction trans, List<Hl7PatId> ids) throws Exception {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; XXX
		// writes the zone offset, for example +01:00, or Z for UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		// The parser is fetched through TransactionCache for the request body, so the documents
		// come from the submitted set and not from the response.
		XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
		trans.log().addInfo("CDRNewDocumentNotification: having '" + ids.size() + "' PIDs with cdrPatientDomain - start to handle CDR/notification for '" + parser.getDocs().size() + "' documents");
		String url = getCfgValueStrNotNull("cdrUrl");
		// Sends one notification per PID and document: 2 IDs and 3 documents give 6 POSTs, each
		// with its own random id and current timestamp.
		for(Hl7PatId id : ids) {
			trans.log().addInfo("CDRNewDocumentNotification handle pid :"  + id);
			XdsDocs docs = parser.getDocs();
			for(int i = 0; i < docs.size(); i++) {
				XdsDoc doc = docs.get(i);
				trans.log().addInfo("CDRNewDocumentNotification handle doc :"  + doc.getId());
				JSONObject notification = new JSONObject();
				notification.put("resourceType", "Notification");
				notification.put("id", UUID.randomUUID().toString());
				notification.put("status", "final");
				notification.put("appliesDateTime", sdf.format(new Date()));
				notification.put("type", "newDocument");
				JSONObject subject = new JSONObject();
				notification.put("subject", subject);
				subject.put("reference", "Patient/" + id.getPatId());
				
				notification.put("document", toFHIRXdsDocumentReference(doc, id, sdf, parser));
				trans.log().addInfo("CDRNewDocumentNotification store notification in CDR");
				// The indent of 3 is used only in the trace; the compact form is what gets sent.
				trans.log().bufferTrace(notification.toString(3), "CDRNotification");
				// POSTs run one after another inside the loop; an exception thrown here leaves
				// both loops and skips the remaining notifications.
				ProxyUtil.sendHttp(url, notification.toString().getBytes(), trans.log());
			}
		}
	}
	
	/**
	 * Maps one XDS document's metadata to a DocumentManifest JSON object for patID. Optional
	 * values are added only when present, and repeated values become arrays through
	 * JSONObject.append.
	 */
	protected JSONObject toFHIRXdsDocumentReference(XdsDoc doc, Hl7PatId patID, SimpleDateFormat sdf, XdsQRspSubRqParser parser) throws Exception {
		JSONObject manifiest = new JSONObject();
		manifiest.put("resourceType", "DocumentManifest");
		// The XDS entry ID becomes the manifest id only when it is a urn:uuid value; otherwise no
		// id key is written.
		if(doc.getId().toString().startsWith("urn:uuid")) {
			manifiest.put("id", doc.getId().toString());
		}
		JSONObject masterIdentifier = new JSONObject();
		masterIdentifier.put("value", XdsDoc.T_UniqueID.getXValue(doc).toString());
		masterIdentifier.put("system", "Spirit XDS");
		manifiest.put("masterIdentifier", masterIdentifier);
		XdsValueStringList refIds =  XdsDoc.T_RefIdList.getXValue(doc);
		if(refIds != null && refIds.value() != null  && refIds.value().size() != 0) {
			// append creates the identifier array on its first call and adds to it after that, so
			// three reference IDs give a three-element array.
			for(String idVal : (ArrayList<String>) (ArrayList) refIds.value()) {
				JSONObject id = new JSONObject();
				id.put("value", idVal);
				id.put("system", "Spirit XDS");
				manifiest.append("identifier", id);
			}
			
		}
		JSONObject subject = new JSONObject();
		manifiest.put("subject", subject);
		subject.put("reference", "Patient/" + patID.getPatId());
		addCode(manifiest, "type", XdsDoc.T_TypeCode.getXValue(doc), false);
		addCode(manifiest, "class", XdsDoc.T_ClassCode.getXValue(doc), false);
		addCode(manifiest, "format", XdsDoc.T_FormatCode.getXValue(doc), false);
		addCode(manifiest, "confidentiality", XdsDoc.T_ConfidentialityCode.getXValue(doc), false);
		// Each author attribute is copied as a plain string array, and an empty list leaves its
		// key out.
		addAuthor(manifiest, "authorDepartment", (List) XdsDoc.T_AuthorDepartment.getXValue(doc).value());
		addAuthor(manifiest, "authorInstitution", (List) XdsDoc.T_AuthorInstitution.getXValue(doc).value());
		addAuthor(manifiest, "authorPerson", (List) XdsDoc.T_AuthorPerson.getXValue(doc).value());
		addAuthor(manifiest, "authorRole", (List) XdsDoc.T_AuthorRole.getXValue(doc).value());
		addAuthor(manifiest, "authorSpeciality", (List) XdsDoc.T_AuthorSpeciality.getXValue(doc).value());
		addAuthor(manifiest, "authorTelecommunication", (List) XdsDoc.T_AuthorTelecommunication.getXValue(doc).value());
		addAuthor(manifiest, "authenticator", (List) XdsDoc.T_LegalAuthenticator.getXValue(doc).value());
		manifiest.put("created", sdf.format(XdsDoc.T_CreationTime.getXValue(doc).value()));
		// indexed comes from the submission time of the first submission set, so the request must
		// hold at least one submission set.
		manifiest.put("indexed", sdf.format(XdsSubSet.T_SubmissionTime.getXValue(parser.getSubsets().get(0)).value()));
		XdsValueString status = XdsDoc.T_Status.getXValue(doc);
		if(status != null && status.value() != null) {
			manifiest.put("status", status.value() + "");	
		} else {
			// When the document has no status, the ebXML Approved status is assumed.
			manifiest.put("status", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		}
		// Concatenating with an empty string writes the value's string form, and a null value
		// becomes the text null.
		manifiest.put("description", XdsDoc.T_Name.getXValue(doc)  + "");
		manifiest.put("primaryLanguage", XdsDoc.T_LanguageCode.getXValue(doc)  + "");
		manifiest.put("mimeType", XdsDoc.T_MimeType.getXValue(doc)  + "");

		XdsValueString value = XdsDoc.T_Size.getXValue(doc);
		if(value != null && value.value() != null) {
			manifiest.put("size", value.value());
		}
		
		value = XdsDoc.T_Hash.getXValue(doc);
		if(value != null && value.value() != null) {
			manifiest.put("hash", value.value());
		}
		
		value = XdsDoc.T_RepositoryUniqueId.getXValue(doc);
		if(value != null && value.value() != null) {
			// location holds the repository unique ID and not a URL.
			manifiest.put("location", value.value());
		}
		
		JSONObject context = new JSONObject();
		manifiest.put("context", context);
		XdsValueClassificationList events = XdsDoc.T_EventCode.getXValue(doc);
		if(events != null) {
			for(XdsValueClassification event : (ArrayList<XdsValueClassification>) (ArrayList) events.value()) {
				// append is true, so each event code becomes one entry of an event array; put
				// would instead overwrite the previous one.
				addCode(context, "event", event, true);
			}			
		}
		
		JSONObject period = new JSONObject();
		XdsValueDate start = XdsDoc.T_ServiceStartTime.getXValue(doc);
		XdsValueDate stop = XdsDoc.T_ServiceStopTime.getXValue(doc);
		boolean added = false;
		if(start != null && start.value() != null) {
			added = true;
			period.put("start", sdf.format(start.value()));
		}
		if(stop != null && stop.value() != null) {
			added = true;
			period.put("stop", sdf.format(stop.value()));
		}
		// period is attached only when start or stop exists, so a document with neither gets a
		// context without period.
		if(added) {
			context.put("period", period);
		}
		addCode(context, "facilityType", XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc), false);
		
		return manifiest;
	}
	
	/**
	 * Appends each string under type; a null list adds nothing.
	 */
	protected void addAuthor(JSONObject parent, String type, List<String> author) throws Exception {
		if(author == null) return;
		for(String entry : author) {
			parent.append(type, entry);
		}
	}
	
	protected void addCode(JSONObject parent, String codeTag, XdsValueClassification classification, boolean append) throws Exception {
		if(classification == null) return;
		// Maps the node representation to code, the value to display, and the first schema to
		// system, or an empty system when there is no schema.
		addCode(parent, codeTag, 
				classification.getNodeRepresentation(),
				classification.getValue(),
				classification.getSchemas().size() > 0 ? classification.getSchemas().get(0) : "",
				append);
	}
	
	/**
	 * Builds {text, coding:[{code, display, system}]}, where text and display carry the same
	 * value. With append set, the object is added to an array under codeTag; otherwise put
	 * replaces any existing value.
	 */
	protected void addCode(JSONObject parent, String codeTag, String code, String display, String system, boolean append) throws Exception {
		JSONObject codeJson = new JSONObject();
		if(append) {
			// codeJson is attached before it is filled; the parent keeps the same object, so the
			// later puts still appear in it.
			parent.append(codeTag, codeJson);
		} else {
			parent.put(codeTag, codeJson);
		}
		codeJson.put("text", display);
		JSONObject codeCodingJson = new JSONObject();
		codeJson.append("coding", codeCodingJson);
		codeCodingJson.put("code", code);
		codeCodingJson.put("display", display);
		codeCodingJson.put("system", system);
		
	}
	
	/**
	 * Returns the request patient's IDs in the configured CDR domain. It returns null when the
	 * action is not a register or update, when the request has no patient ID, or when PIX lists
	 * nothing for that domain.
	 */
	protected List<Hl7PatId> shouldHandleCDR(ProxyTransaction trans) throws Exception {
		// only register and update document set actions are handled
		if(trans.getSpecificAction().indexOf("RegisterDocumentSet") == -1 && trans.getSpecificAction().indexOf("UpdateDocumentSet") == -1) {
			if( trans.log().shouldLogFine()) {
				trans.log().addFine("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' do nothing " );
			} 
			return null;
		}
		// create patID
		String patIDCx = XdsUtil.getPatIDFromRq(trans);
		if(patIDCx == null) {
			trans.log().addInfo("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' because no patientID found in message" );
			return null;
		}
		Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(patIDCx);
		// get the pix information
		HashMap<String, ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(
				new PixQID(patID),
				trans.getService().getPixQConnection(), 
				"Hl7_App_" + trans.getService().getProxyServiceName(),
				"Hl7_App_" + trans.getService().getProxyServiceName(), trans, true, true);
		// The map from queryPix is keyed by domain, so a domain missing from it gives null.
		String cdrPatientDomain = getCfgValueStrNotNull("cdrPatientDomain");
		return patIds.get(cdrPatientDomain);
	}

    public static void main(String[] args) {
    }

	
}
