/*
 * Intercepts an XDS submit that carries exactly one C32 document and decides how to store it based
 * on its event codes and an existing encounter document. If the C32 has no event codes, the
 * original request is forwarded unchanged. Otherwise the registry for the patient's domain is
 * queried for approved documents that share the configured encounter class code, one of the C32's
 * event codes and its format code. If none is found, the C32 is resubmitted as the encounter
 * document itself. If exactly one is found, three steps run in order: the C32 is submitted as an
 * append to it, the encounter document is retrieved and merged with the C32, and the merged result
 * is submitted as a replacement. Each step is wrapped in a transaction timer that is stopped
 * before the next one is created.
 */
package com.lanbelor.proxy.handler.cda;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.xds.XDSSubmitRequest;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.retrieve.LdapRepositoryUrlMapper;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapper;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

/**
 * Reads three handler settings through getCfgValueStrNotNull: C32Encounter_ClassCode,
 * MergeConfiguration and LanguageCode.
 */
public class CDASubmitMergeHandler extends ProxyDispatchBaseInjectionHandler {

    public CDASubmitMergeHandler() throws Exception, ClassNotFoundException {
    }

    /**
     * Adds nothing of its own and passes every argument to the base class unchanged.
     */
    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
        super.init(handlerCfgMap, index, log);
    }

    /**
     * Ends on one of three paths: the dispatcher forwards the request, or the handler sets the
     * response of its own last submit on objTrans.
     */
    @Override
    protected void handleDispatch(ProxyTransaction objTrans, ProxyService service) throws Exception {
        ArchiveLogMessage log = objTrans.log();
        final String cnstMethod = "CDASubmitMergeHandler.handleDispatch: ";

        // The shouldLog guard means the whole SOAP message is serialized only when FINEST logging
        // is on.
        if (log.shouldLog(Level.FINEST)) {
            log.addFinest("Original Soap Request: " + ProxyUtil.soapToString(objTrans.getRqMessage()));
        }

        // This timer covers only the parsing of the three metadata lists; validation runs after it
        // is stopped.
        TransactionTimer objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.parseSoapToItems");

        SOAPMessage objRqSoapMsg = objTrans.getRqMessage();
        ResultParser objParser = new ResultParser();

        List<SubmissionSetItem> objSubSetItemArray = objParser.parseSubmissionSet(objRqSoapMsg);
        //  There must be only one SubmissionSet!
        List<DocumentItem> objC32DocItemArray = objParser.parseDocument(objRqSoapMsg);
        List<FolderItem> objFolderItemArray = objParser.parseFolder(objRqSoapMsg);

        objTransTimer.stopTimer();

        // Exactly one submission set is required; a null list reports "{null}", and a list of 2
        // reports its count.
        if (objSubSetItemArray == null || objSubSetItemArray.size() != 1) {
            throw new Exception("Parsing SubmissionSet wasn't successful. There are " + ((objSubSetItemArray != null) ? objSubSetItemArray.size() : "{null}") + " SubmissionSets available.");
        }

        SubmissionSetItem objSubSetItem = objSubSetItemArray.get(0);

        // The empty and the multiple cases are rejected with separate messages, so only a single
        // C32 entry gets through.
        if (objC32DocItemArray == null || objC32DocItemArray.isEmpty()) {
            throw new Exception("No C32 Document Metadata are available.");
        } else if (objC32DocItemArray.size() > 1) {
            throw new Exception("There are " + objC32DocItemArray.size() + " C32 Document Metadata available.");
        }

        DocumentItem objC32DocItem = objC32DocItemArray.get(0);

        // The folder prepared here is passed unchanged to every later submit on each path.
        FolderItem objFolderItem = XdsUtil.prepareFolderItem(log, objFolderItemArray);

        log.addInfo(cnstMethod + "C32 FormatCode=" + XdsUtil.printIHEClassification(objC32DocItem.getFormatCode()));
        log.addInfo(cnstMethod + "C32 ClassCode=" + XdsUtil.printIHEClassification(objC32DocItem.getClassCode()));
        log.addInfo(cnstMethod + "C32 EventCodes=" + XdsUtil.printIHEClassificationArray(objC32DocItem.getEventCode()));

        // This class code serves twice: as the query filter for encounter documents and as the
        // class code given to a C32 that becomes a new encounter document.
        CodeSchema objEncounterClassCode = XdsUtil.getClassCode(getCfgValueStrNotNull("C32Encounter_ClassCode"));
        log.addInfo("C32 Encounter ClassCode=" + objEncounterClassCode.getCode() + ", " + objEncounterClassCode.getSchema());

        // The repository URL comes from the transaction endpoint; the URL mapper below captures it
        // and uses it for the retrieve.
        String strRepositoryURL = objTrans.getEndPoint().getEndpoint();
        XdsStoredQuery objStoredQuery = new XdsStoredQuery();

        List<DocumentItem> objEncounterDocItemArray = null;
        org.w3c.dom.Document xmlC32Document = null;

        // Event codes are the only link between the C32 and an encounter, so without them no query
        // or merge is attempted.
        if (objC32DocItem.getEventCode() == null || objC32DocItem.getEventCode().size() <= 0) {
            log.addWarn(cnstMethod + "No Encounter information in EventCodes embedded. Cannot create Encounter Document.");

            objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.submitC32Document");

            ProxyDispatcher.dispatchRq(objTrans.getService(), objTrans, objTrans.log());

            objTransTimer.stopTimer();

            return;
        }

        if (objTrans.getRqMessage().countAttachments() < 0) {
            throw new Exception("No attachment in soap available.");
        }

        log.addFine(cnstMethod + "There are '" + objTrans.getRqMessage().countAttachments() + "'. Attachments in Soap Message.");

        // get the C32Document, from attachmet
        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.getC32FromAttachments");
        //Get the C32 Document out of attachment in the incoming sopa message
        byte[] attach = XdsUtil.getSubmitAttachForUUID(objTrans.getRqMessage(), objC32DocItem.getUUID(), log);

        if (attach == null) {
            throw new Exception("No C32 Attachment found for UUID '" + objC32DocItem.getUUID() + "'");
        }

        // The C32 is parsed into a DOM once; the same DOM is sent in the submit and later passed
        // to the merge.
        xmlC32Document = com.lanbelor.xml.creation.XmlCreator.createDocument(new ByteArrayInputStream(attach));

        if (log.shouldLog(Level.FINEST)) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            new com.lanbelor.xml.writer.XmlSerializer().serialize(xmlC32Document, baos);
            log.addFinest(cnstMethod + "C32: \n" + baos.toString());
        }

        objTransTimer.stopTimer();


        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.getRegistryURL");
        // The registry is chosen by the domain ID parsed from the XDS patient ID, while the
        // repository stays the transaction endpoint.
        String strDomain = Hl7PatId.createHl7PatIdFromXdsPatID(objC32DocItem.getPatientID()).getDomainId();
        String strRegistryURL = ProxyUtil.getRegistryUrl(objTrans, strDomain, this);

        log.addFine(cnstMethod + "RegistryURL '" + strRegistryURL + "', RepositoryURL '" + strRepositoryURL + "' for domain '" + strDomain + "' of PatID '" + objC32DocItem.getPatientID() + "' found.");

        objTransTimer.stopTimer();


        // Each filter combines its codes with "or": the class code list holds one entry, and the
        // event code list holds all of the C32's codes, so a document matching any one of them
        // qualifies.
        CodeSchema[] classCode = {objEncounterClassCode};
        CodeQueryParameter classCodeQueryParameter = new CodeQueryParameter(classCode, "or");

        CodeSchema[] eventCode = XdsUtil.convertIHEClassificationArray(objC32DocItem.getEventCode());
        CodeQueryParameter eventCodeQueryParameter = new CodeQueryParameter(eventCode, "or");

        //Format Code CodeQueryParameter
        CodeSchema[] formatCode = {XdsUtil.convertIHEClassification(objC32DocItem.getFormatCode())};
        CodeQueryParameter formatCodeQueryParameter = new CodeQueryParameter(formatCode, "or");


        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.queryEncounterC32");

        // The query uses the assertions held for this registry URL and returns only documents
        // whose status is Approved.
        objStoredQuery.setSoapEndpoint(new XdsB12Endpoint(strRegistryURL, objTrans.getAssertionsFor(strRegistryURL)));
        objEncounterDocItemArray = objStoredQuery.getDocumentsForPatient(new XdsAuditParameter("CDASubmitMergeHandler.queryEncounterDocument", null, null, null),
                objC32DocItem.getPatientID(), classCodeQueryParameter, null, null, null, null, null, null, eventCodeQueryParameter, null, null, formatCodeQueryParameter,
                new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});

        objTransTimer.stopTimer();

        if (objEncounterDocItemArray != null && objEncounterDocItemArray.size() > 0) {
            log.addInfo("CDASubmitMergeHandler.handleDispatch: Found " + objEncounterDocItemArray.size() + " Documents after query Encounter Document for Patient '" + objC32DocItem.getPatientID() + "'.");
        } else {
            log.addInfo("CDASubmitMergeHandler.handleDispatch: No Encounter Document found for Patient '" + objC32DocItem.getPatientID() + "' and EventCodes=" + XdsUtil.printIHEClassificationArray(objC32DocItem.getEventCode()));

            // Kein EncounterDocument -> einfaches normales Submit!

            objC32DocItem.setClassCode(XdsUtil.getClassification(objEncounterClassCode.getCode(), "classCode"));
            // Just above, the C32's class code is replaced by the encounter class code, so later
            // queries with the same event codes can find it as the encounter document.
            objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.submitEncounterDocument");

            XDSSubmitRequest objSubmitRequest = new XDSSubmitRequest();
            // A new submit is built from the changed metadata and the parsed DOM instead of
            // forwarding the original request, so the new class code takes effect.
            SOAPMessage objRspSoapMsg = objSubmitRequest.sendRequest(
                    log,
                    objTrans.getEndPoint(),
                    objSubSetItem,
                    objFolderItem,
                    objC32DocItem,
                    xmlC32Document);

            objTransTimer.stopTimer();

            objTrans.setRspMessage(objRspSoapMsg);

            return;
        }

        // Only a single matching encounter document is supported
        if (objEncounterDocItemArray.size() > 1) {
            throw new Exception("There are " + objEncounterDocItemArray.size() + " EncounterDocument Metadata available.");
        }

        DocumentItem objEncounterDocItem = objEncounterDocItemArray.get(0);

        // Retrieval needs a URL for the encounter document's repository unique ID. This mapper
        // ignores that ID whenever the transaction endpoint has a URL and only falls back to an
        // LDAP lookup when it is null or blank.
        objStoredQuery.setRepositoryUrlMapper(new RepositoryUrlMapper() {

            @Override
            public String[] getRepositoryURLForRepositoryUniqueID(String strRepositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException {

                if (strRepositoryURL == null || strRepositoryURL.trim().length() == 0) {
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine(cnstMethod + "RepositoryUrlMapper called for repID :" + strRepositoryUniqueId + ", use LdapRepositoryUrlMapper  (RepositoryURL from porxyMapping == null)");
                    }
                    return new LdapRepositoryUrlMapper().getRepositoryURLForRepositoryUniqueID(strRepositoryUniqueId);
                } else {

                    if (log.shouldLog(Level.FINE)) {
                        log.addFine(cnstMethod + "RepositoryUrlMapper called for repID :" + strRepositoryUniqueId + ", use RepositoryURL from porxyMapping :" + strRepositoryURL);
                    }
                    // index 0 holds a plain URL, index 1 a secure one
                    String[] objURLArray = new String[2];
                    // The prefix check is case-sensitive: a URL starting with "https" fills slot 1
                    // and leaves slot 0 null, and any other URL fills slot 0.
                    if (strRepositoryURL.startsWith("https")) {
                        objURLArray[1] = strRepositoryURL;
                    } else {
                        objURLArray[0] = strRepositoryURL;
                    }

                    return objURLArray;
                }
            }
        });

        org.w3c.dom.Document xmlEncounterDocument = null;

        XdsAuditParameter objAuditParameter = new XdsAuditParameter("CDASubmitMergeHandler.retrieveEncounterDocument", null, null, null);

        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.retrieveEncounterDocument");

        // The retrieve relies on the mapper set just above; the returned stream is parsed straight
        // into a DOM.
        InputStream objRetrievedEncounterC32Doc = objStoredQuery.retrieveDocument(objAuditParameter, objEncounterDocItem).getDocumentStream();

        xmlEncounterDocument = XmlCreator.createDocument(objRetrievedEncounterC32Doc);

        if (log.shouldLog(Level.FINEST)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new XmlSerializer().serialize(xmlEncounterDocument, baos);
            log.addFinest(cnstMethod + "--- Encounter Document: --- \n" + baos.toString());
        }

        objTransTimer.stopTimer();

        // A null DOM is turned into the proxy's no-match error instead of being passed to the
        // merge.
        if (xmlEncounterDocument == null) {
            log.addError(cnstMethod + "There is no Encounter Document.");
            throw ProxyException.createProxyErrorNoMatch();
        }

        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.appendC32ToEncounterDocument");

        // The C32 is linked to the encounter document as an append and submitted before the merge.
        // Its response is overwritten further down, so only the replacement's response reaches the
        // caller.
        XdsUtil.setAppend(objC32DocItem, objEncounterDocItem);
        SOAPMessage objRspSoapMsg = new XDSSubmitRequest().sendRequest(
                log,
                objTrans.getEndPoint(),
                objSubSetItem,
                objFolderItem,
                objC32DocItem,
                xmlC32Document);


        objTransTimer.stopTimer();


        // These settings are read only on the merge path.
        String strMergeConfig = getCfgValueStrNotNull("MergeConfiguration");
        String strLanguageCode = getCfgValueStrNotNull("LanguageCode");

        log.addInfo(cnstMethod + "MergeConfiguration=" + strMergeConfig + ", LanguageCode=" + strLanguageCode);

        // The C32 goes first and the encounter document second; this list order is what CdaMerge
        // receives.
        ArrayList<org.w3c.dom.Document> objDocumentList = new ArrayList();
        objDocumentList.add(xmlC32Document);
        objDocumentList.add(xmlEncounterDocument);

        CdaMerge objMerge = new CdaMerge();

        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.mergeC32ToEncounterDocument");

        objMerge.mergeCdaDocuments(objDocumentList, strMergeConfig, strLanguageCode);

        // The merge result is fetched only after mergeCdaDocuments has run on the same CdaMerge
        // instance.
        org.w3c.dom.Document xmlMergedEncounterDocument = objMerge.getMergedDocument();

        objTransTimer.stopTimer();

        if (log.shouldLog(Level.FINEST)) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            new com.lanbelor.xml.writer.XmlSerializer().serialize(xmlMergedEncounterDocument, baos);
            log.addFinest(cnstMethod + "--- Merged Encounter Document: --- \n" + baos.toString());
        }

        objTransTimer = log.addOrCreateTransactionTimer("CDASubmitMergeHandler.replaceEncounterDocument");

        // The replace association must target the encounter document's current UUID, so it is set
        // before the next lines overwrite that UUID.
        XdsUtil.setReplace(objSubSetItemArray.get(0), objEncounterDocItem, objEncounterDocItem.getUUID());

        log.addFine(cnstMethod + "Parent Document: UUID: " + objEncounterDocItem.getUUID() + " UniqueID: " + objEncounterDocItem.getUniqueID());
        // Fresh identifiers let the replacement reuse the encounter metadata while the registry
        // sees a new document replacing the old one.
        objEncounterDocItem.setUUID(XdsUtil.createUUID());
        objEncounterDocItem.setUniqueID(Utilities.generateGUID(new Object()));
        log.addFine(cnstMethod + "Child Document: UUID: " + objEncounterDocItem.getUUID() + " UniqueID: " + objEncounterDocItem.getUniqueID());

        // The merged DOM goes out with the encounter metadata under the same submission set and
        // folder used for the append submit.
        objRspSoapMsg = new XDSSubmitRequest().sendRequest(
                log,
                objTrans.getEndPoint(),
                objSubSetItem,
                objFolderItem,
                objEncounterDocItem,
                xmlMergedEncounterDocument);

        objTransTimer.stopTimer();

        // Only this replacement response is stored as the transaction response.
        objTrans.setRspMessage(objRspSoapMsg);

    }
}
