/*
 * When a response comes back for a RegisterDocumentSet action, posts one JSON Notification for
 * each pair of patient identifier and registered document to the configured cdrUrl. handleRsp
 * calls shouldHandleCDR to filter the action and ask PIX for the patient's identifiers in the
 * configured cdrPatientDomain. handleNotification then loops over those identifiers and the
 * documents parsed from the request. toFHIRXdsDocumentReference maps each document's XDS metadata
 * into a DocumentManifest object, and the addCode and addAuthor helpers build its coded and
 * repeated fields. The handler returns false on every path, so it adds notifications without
 * changing how the response is processed.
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
        List<Hl7PatId> ids = shouldHandleCDR(trans);
        if (ids == null || ids.size() == 0) {
            trans.log().addInfo("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' - no cdrPatientDomain found in PIX");
            return false;
        }
        handleNotification(trans, ids);
        return false;
    }

    private void handleNotification(ProxyTransaction trans, List<Hl7PatId> ids) throws Exception {
        // Produces ISO-8601 timestamps with a colon offset, such as 2020-01-31T10:15:00+01:00. A
        // new formatter is created on each call and passed down to toFHIRXdsDocumentReference, so
        // every date in one batch shares this format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        // Documents are read from the parsed request SOAP body, not from the response this handler
        // is reacting to.
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
        trans.log().addInfo("CDRNewDocumentNotification: having '" + ids.size()
                + "' PIDs with cdrPatientDomain - start to handle CDR/notification for '" + parser.getDocs().size() + "' documents");
        String url = getCfgValueStrNotNull("cdrUrl");
        // One HTTP post is made per identifier and document: 2 PIX identifiers and 3 documents
        // give 6 notifications, each with its own random UUID.
        for (Hl7PatId id : ids) {
            XdsDocs docs = parser.getDocs();
            for (int i = 0; i < docs.size(); i++) {
                XdsDoc doc = docs.get(i);
                JSONObject notification = new JSONObject();
                notification.put("resourceType", "Notification");
                notification.put("id", UUID.randomUUID().toString());
                notification.put("status", "final");
                // appliesDateTime is the moment the notification is built, not any time taken from
                // the document.
                notification.put("appliesDateTime", sdf.format(new Date()));
                notification.put("type", "newDocument");
                JSONObject subject = new JSONObject();
                notification.put("subject", subject);
                subject.put("reference", "Patient/" + id.getPatId());
                notification.put("DocumentManifest", toFHIRXdsDocumentReference(doc, id, sdf, parser));
                // Sends run one after another; if one throws, the remaining notifications are not
                // sent.
                ProxyUtil.sendHttp(url, notification.toString().getBytes(), trans.log());
            }
        }
    }

    protected JSONObject toFHIRXdsDocumentReference(XdsDoc doc, Hl7PatId patID, SimpleDateFormat sdf, XdsQRspSubRqParser parser) throws Exception {
        JSONObject manifiest = new JSONObject();
        manifiest.put("resourceType", "DocumentManifest");

        // The manifest id is set only when the document id has the urn:uuid form; any other id is
        // left out.
        if (doc.getId().toString().startsWith("urn:uuid")) {
            manifiest.put("id", doc.getId().toString());
        }
        
        JSONObject masterIdentifier = new JSONObject();
        masterIdentifier.put("value", XdsDoc.T_UniqueID.getXValue(doc).toString());
        masterIdentifier.put("system", "Spirit XDS");
        manifiest.put("masterIdentifier", masterIdentifier);

        // Each reference id becomes its own identifier entry, and append collects them into a JSON
        // array under identifier.
        XdsValueStringList refIds = XdsDoc.T_RefIdList.getXValue(doc);
        if (refIds != null && refIds.value() != null && refIds.value().size() != 0) {
            for (String idVal : (ArrayList<String>) (ArrayList) refIds.value()) {
                JSONObject id = new JSONObject();
                id.put("value", idVal);
                id.put("system", "Spirit XDS");
                manifiest.append("identifier", id);
            }
        }

        JSONObject subject = new JSONObject();
        manifiest.put("subject", subject);
        subject.put("reference", "Patient/" + patID.getPatId());

        // type, class, format, confidentiality
        addCode(manifiest, "type", XdsDoc.T_TypeCode.getXValue(doc), false);
        // With append false, each code replaces any earlier value under its tag and is stored as a
        // single object.
        addCode(manifiest, "class", XdsDoc.T_ClassCode.getXValue(doc), false);
        addCode(manifiest, "format", XdsDoc.T_FormatCode.getXValue(doc), false);
        addCode(manifiest, "confidentiality", XdsDoc.T_ConfidentialityCode.getXValue(doc), false);

        // authorDepartment,....
        addAuthor(manifiest, "authorDepartment", (List) XdsDoc.T_AuthorDepartment.getXValue(doc).value());
        addAuthor(manifiest, "authorInstitution", (List) XdsDoc.T_AuthorInstitution.getXValue(doc).value());
        addAuthor(manifiest, "authorPerson", (List) XdsDoc.T_AuthorPerson.getXValue(doc).value());
        addAuthor(manifiest, "authorRole", (List) XdsDoc.T_AuthorRole.getXValue(doc).value());
        addAuthor(manifiest, "authorSpeciality", (List) XdsDoc.T_AuthorSpeciality.getXValue(doc).value());
        addAuthor(manifiest, "authorTelecommunication", (List) XdsDoc.T_AuthorTelecommunication.getXValue(doc).value());
        // The legal authenticator values are written under the authenticator key, using the same
        // array handling as the author fields.
        addAuthor(manifiest, "authenticator", (List) XdsDoc.T_LegalAuthenticator.getXValue(doc).value());

        // created comes from the document's creation time, while indexed comes from the submission
        // time of the first submission set, so the request must contain at least one set.
        manifiest.put("created", sdf.format(XdsDoc.T_CreationTime.getXValue(doc).value()));
        manifiest.put("indexed", sdf.format(XdsSubSet.T_SubmissionTime.getXValue(parser.getSubsets().get(0)).value()));

        // When the document has no status, it defaults to the ebXML Approved status URN.
        XdsValueString status = XdsDoc.T_Status.getXValue(doc);
        if (status != null && status.value() != null) {
            manifiest.put("status", status.value() + "");
        } else {
            manifiest.put("status", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
        }

        // These three fields are built by string concatenation, so a missing value object is
        // written as the text null.
        manifiest.put("description", XdsDoc.T_Description.getXValue(doc) + "");
        manifiest.put("primaryLanguage", XdsDoc.T_LanguageCode.getXValue(doc) + "");
        manifiest.put("mimeType", XdsDoc.T_MimeType.getXValue(doc) + "");
        // size, hash and location (taken from the repository unique id) are added only when
        // present.
        XdsValueString value = XdsDoc.T_Size.getXValue(doc);

        if (value != null && value.value() != null) {
            manifiest.put("size", value.value());
        }
        value = XdsDoc.T_Hash.getXValue(doc);
        if (value != null && value.value() != null) {
            manifiest.put("hash", value.value());
        }
        value = XdsDoc.T_RepositoryUniqueId.getXValue(doc);
        if (value != null && value.value() != null) {
            manifiest.put("location", value.value());
        }

        // context is always added, even when it ends up with no event, period or facility type.
        JSONObject context = new JSONObject();
        manifiest.put("context", context);
        XdsValueClassificationList events = XdsDoc.T_EventCode.getXValue(doc);
        if (events != null) {
            // Each event code is appended, so several events form an array under event.
            for (XdsValueClassification event : (ArrayList<XdsValueClassification>) (ArrayList) events.value()) {
                addCode(context, "event", event, true);
            }
        }

        // period is attached only if a start or a stop time exists, and the end time is stored
        // under the key stop.
        JSONObject period = new JSONObject();
        XdsValueDate start = XdsDoc.T_ServiceStartTime.getXValue(doc);
        XdsValueDate stop = XdsDoc.T_ServiceStopTime.getXValue(doc);
        boolean added = false;
        if (start != null && start.value() != null) {
            added = true;
            period.put("start", sdf.format(start.value()));
        }
        if (stop != null && stop.value() != null) {
            added = true;
            period.put("stop", sdf.format(stop.value()));
        }
        if (added) {
            context.put("period", period);
        }
        addCode(context, "facilityType", XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc), false);

        return manifiest;
    }

    /**
     * Each string is appended under the given key, so even one author produces a one-element JSON
     * array; a null list adds nothing.
     */
    protected void addAuthor(JSONObject parent, String type, List<String> author) throws Exception {
        if (author == null) {
            return;
        }
        for (String a : author) {
            parent.append(type, a);
        }
    }

    /**
     * Maps the classification's node representation to code, its value to display, and its first
     * schema to system, so the classification needs at least one schema.
     */
    protected void addCode(JSONObject parent, String codeTag, XdsValueClassification classification, boolean append) throws Exception {
        if (classification == null) {
            return;
        }
        addCode(parent, codeTag, classification.getNodeRepresentation(), classification.getValue(), (String) classification.getSchemas().get(0), append);
    }

    /**
     * Builds {text, coding:[{code, display, system}]}, with text repeating the display value. When
     * append is true the object is added to an array under codeTag; otherwise it replaces that
     * key.
     */
    protected void addCode(JSONObject parent, String codeTag, String code, String display, String system, boolean append) throws Exception {
        JSONObject codeJson = new JSONObject();
        if (append) {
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
     * Returns null for any action whose name lacks RegisterDocumentSet, and also when the request
     * carries no patient id. Otherwise it returns the PIX identifiers found for the configured
     * domain.
     */
    protected List<Hl7PatId> shouldHandleCDR(ProxyTransaction trans) throws Exception {
        if (trans.getSpecificAction().indexOf("RegisterDocumentSet") == -1) {
            if (trans.log().shouldLogFine()) {
                trans.log().addFine("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' do nothing ");
            }
            return null;
        }

        String patIDCx = XdsUtil.getPatIDFromRq(trans);
        if (patIDCx == null) {
            trans.log().addInfo("CDRNewDocumentNotification: ignore action '" + trans.getSpecificAction() + "' because no patientID found in message");
            return null;
        }
        // The XDS-style patient id is converted into HL7 form for the PIX query, which uses
        // "Hl7_App_" plus the service name as both application names.
        Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(patIDCx);

        // query pix
        HashMap<String, ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(new PixQID(patID), trans.getService().getPixQConnection(), "Hl7_App_" + trans.getService().getProxyServiceName(), "Hl7_App_" + trans.getService().getProxyServiceName(), trans, true, true);
        // The PIX result is keyed by domain; when the configured domain is not a key, get returns
        // null, which handleRsp treats as nothing to notify.
        String cdrPatientDomain = getCfgValueStrNotNull("cdrPatientDomain");
        return patIds.get(cdrPatientDomain);
    }

    public static void main(String[] args) {

    }

}
