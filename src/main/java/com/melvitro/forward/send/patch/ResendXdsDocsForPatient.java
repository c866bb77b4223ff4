/*
 * Copies every document a patient has in one XDS registry and repository to another XDS
 * destination. All the work happens in the constructor, in this order: check the adapter
 * configuration, query the patient's content, group it into submission sets, repair author
 * metadata, then send. Each submission set is retrieved into temporary files and sent, and after
 * every set is done, deprecated documents are sent again one at a time as separate storno
 * submissions. Progress is recorded per submission set and per storno document in the forward
 * object's timeline, so a rerun skips work that already succeeded. Send errors that are ignored
 * are remembered, and the last one is thrown only after everything has been tried.
 */
package com.melvitro.forward.send.patch;

import com.lanbelor.adapter.config.SpiritResendAdapter;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.util.SubmissionSetHolder;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.retrieve.LdapRepositoryUrlMapper;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.io.retrieve.RepositoryUrlMapper;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.melvitro.adapter.xds.XdsRepAdapterHandler;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.NanoTimerMap;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * resends all docs for a patient from one IHE repository to another IHE repository.
 */
public class ResendXdsDocsForPatient {

    /**
     * Consumer-side configuration used to build the stored query; it is set by checkAdapterCfg,
     * which has to run before the query is created.
     */
    private SpiritXdsConsumerRegistryConnectionCfg xdsConsCfg = null;
    private BrineZaConnectionCfg xdsSrcCfg = null;
    /**
     * Institution value to look for and its replacement, taken from the adapter's comma-separated
     * setting; rplcStr stays null when no replacement is configured, and checkAutoInst then does
     * nothing.
     */
    private String rplcStr = null;
    private String rplcStrWith = null;
    /**
     * Audit parameters built once for the patient and reused for the query, every retrieve and
     * every send.
     */
    private XdsAuditParameter audtiP = null;
    private ArchiveLogMessage log = null;
    private SpiritResendAdapter adapter = null;
    /**
     * Collects the named timings of each phase; the constructor's finally block copies them into
     * the transaction timer.
     */
    private NanoTimerMap nanoTimerMap = new NanoTimerMap(true);
    /**
     * Static, so all instances share one directory, and each construction points it at the
     * directory of its own adapter.
     */
    private static File tmpFileDir = null;
    private HashMap<String, DocumentItem> mapStornoDone = new HashMap<String, DocumentItem>();
    private ForwardObj obj = null;
    /**
     * Holds the latest non-null result of XdsRepAdapterHandler.handleError; it is checked only
     * once all submissions and stornos have been attempted.
     */
    private Exception lastIgnoreError = null;

    /**
     *
     * @param obj forward object holding the dto with the patient id and the log
     * @throws Exception on configuration problems or if an ignored send error occurred
     */
    public ResendXdsDocsForPatient(ForwardObj obj) throws Exception {
    	this.obj = obj;
    	log = obj.getLog();
        // The whole resend is timed as a single transaction, and the finally block closes it on
        // success, on early return and on exception.
        TransactionTimer t = log.addOrCreateTransactionTimer("ResendXdsDocsForPatient");
        try {
            checkAdapterCfg(obj.getDto());

            log.addInfo("ResendAllXdsDocs ... start select docs , createDummyToken :" + adapter.getDummyTokenCfg());

            long stop = System.currentTimeMillis();
            nanoTimerMap.startTimer("CreateStoredQuery");

            // The stored query is built over SOAP 1.2 and carries an assertion from the adapter's
            // dummy-token configuration.
            XdsStoredQuery stQ = SpiritXdsConsumerConnectionCfgBase.createXdsStoredQuery(xdsConsCfg, "SOAP 1.2 Protocol", MXUADummyTokenHolder.instnace().getDummyAssertion(adapter.getDummyTokenCfg(), log));
            // Chooses the repository address for each retrieve. A configured remote URL replaces
            // the lookup for every repository unique id, and otherwise LDAP resolves it.
            stQ.setRepositoryUrlMapper(new RepositoryUrlMapper() {
                    @Override
                        public String[] getRepositoryURLForRepositoryUniqueID(String repositoryUniqueId) throws RepositoryUniqueIdMappingAccessException, RepositoryUniqueIdMappingException {
                        // A value made only of blanks counts as unset, so the LDAP lookup is used
                        // in that case.
                        if (adapter.getRemoteRepUrl() != null && adapter.getRemoteRepUrl().trim().length() != 0) {
                            if (log.shouldLog(Level.FINE)) {
                                log.addFine("ResendAllXdsDocs, RepostiryUrlMapper called for repositoryUniqueId :" + repositoryUniqueId + ", cfg remoteRepUrl is NOT null, return cfgURL :" + adapter.getRemoteRepUrl());
                            }
                            String[] myUrls = new String[2];
                            if (adapter.getRemoteRepUrl().startsWith("https")) {
                                myUrls[0] = null;
                                myUrls[1] = adapter.getRemoteRepUrl();
                            } else {
                                myUrls[0] = adapter.getRemoteRepUrl();
                                myUrls[1] = null;
                            }
                            return myUrls;
                        } else {
                            if (log.shouldLog(Level.FINE)) {
                                log.addFine("ResendAllXdsDocs, RepostiryUrlMapper called for repositoryUniqueId :" + repositoryUniqueId + ", cfg remoteRepUrl IS NULL null, call LdapRepositoryUrlMapper to get URL");
                            }
                            return new LdapRepositoryUrlMapper().getRepositoryURLForRepositoryUniqueID(repositoryUniqueId);
                        }
                    }
                });
            // The audit parameters have to exist before the query below, because getAllForPatient
            // takes them.
            audtiP = createXdsAuditParameter(obj.getDto().getPatUid());
            nanoTimerMap.stopTimer("CreateStoredQuery");
            nanoTimerMap.startTimer("getAllForPatient");
            log.addInfo("query for patient :" + obj.getDto().getPatUid());
            PatientContent patContent = null;
            // If the placeholder comes back unchanged, the variable is undefined and every status
            // is queried. Any defined value, whatever it is, restricts documents, folders and
            // submission sets to the Approved status.
            if (CfgMapper.rplc("$RESEND_ONLY_APPROVED_DOCS").equals("$RESEND_ONLY_APPROVED_DOCS")) {
                patContent = stQ.getAllForPatient(audtiP, obj.getDto().getPatUid(), Identifier.Status_All, Identifier.Status_All, Identifier.Status_All, null, null, false);
            } else {
                log.addInfo("ResendAllXdsDocs found '$RESEND_ONLY_APPROVED_DOCS' use only approved status for docs, folders, subsets");
                patContent = stQ.getAllForPatient(audtiP, obj.getDto().getPatUid(), new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, 
                        new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, null, null, false);
            }
            nanoTimerMap.stopTimer("getAllForPatient");
            log.addInfo("ResendAllXdsDocs get PatientContent from XdsStoredQuery in :" + (System.currentTimeMillis() - stop));
            // No content means nothing is sent and the constructor returns normally; no exception
            // is raised.
            if (patContent == null) {
                log.addWarn("NO docs for pat found : " + obj.getDto().getPatUid());
                return;
            }
            nanoTimerMap.startTimer("createSubSetHolder");
            SubmissionSetHolder subSetHolder = new SubmissionSetHolder();
            subSetHolder.addPatContent(patContent, log);
            // The institution replacement runs on every document before the author fallback below,
            // so when a replacement is configured, a document that has no author throws in
            // checkAutoInst and stops the whole resend.
            Iterator<String> it = subSetHolder.getAllDocs().keySet().iterator();
            while (it.hasNext()) {
                checkAutoInst(subSetHolder.getAllDocs().get(it.next()));
            }
            // Second pass. A document with no authors gets one author: its legal authenticator, or
            // the literal "^Unknown" if there is none.
            it = subSetHolder.getAllDocs().keySet().iterator();
            while (it.hasNext()) {
                DocumentItem item = subSetHolder.getAllDocs().get(it.next());
                if (item.getAuthor() == null || item.getAuthor().size() == 0) {
                    if (item.getLegalAuthenticator() != null) {
                        List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
                        // Only the person field is filled; the first and third constructor
                        // arguments are left null.
                        author.add(new AuthorMetadata(null, item.getLegalAuthenticator(), null));
                        item.setAuthor(author);
                        log.addInfo("ResendAllXdsDocs AuthorPerson == null - set LegalAuthenticator '" + item.getLegalAuthenticator() + "' from docItem to AuthorPerson of docItem");
                        // The submission set's author list is replaced with the same person too,
                        // so a set shared by several documents gets the value from whichever of
                        // them is handled last.
                        if (item.getSubmissionSet() != null) {
                            log.addInfo("ResendAllXdsDocs AuthorPerson == null - set LegalAuthenticator '" + item.getLegalAuthenticator() + "' from docItem to AuthorPerson of subSet");
                            author = new ArrayList<AuthorMetadata>();
                            author.add(new AuthorMetadata(null, item.getLegalAuthenticator(), null));
                            item.getSubmissionSet().setAuthor(author);
                        }
                    } else {
                        List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
                        author.add(new AuthorMetadata(null, "^Unknown", null));
                        item.setAuthor(author);
                        log.addInfo("ResendAllXdsDocs AuthorPerson == null & LegalAuthenticator == null - set  '^UnknownUnknown' to AuthorPerson of docItem");
                        if (item.getSubmissionSet() != null) {
                            author = new ArrayList<AuthorMetadata>();
                            author.add(new AuthorMetadata(null, "^Unknown", null));
                            item.getSubmissionSet().setAuthor(author);
                            log.addInfo("ResendAllXdsDocs AuthorPerson == null & LegalAuthenticator == null - set  '^UnknownUnknown' to AuthorPerson of subSet");
                        }
                    }
                }
            }
            // Sorting happens after the metadata has been fixed and before sending, so the
            // submissions are handled in the order the holder sets.
            subSetHolder.sortSubSets(log);
            nanoTimerMap.stopTimer("createSubSetHolder");
            log.addInfo("SubSetHolder for PatContent :" + subSetHolder);
            handleSubSetHolder(subSetHolder, stQ);
            // Wrapping the saved error makes the forward job fail even though the other
            // submissions and stornos were still sent.
            if (lastIgnoreError != null) {
                throw new Exception(lastIgnoreError);
            }
        } finally {
            // The per-phase timings are attached before the transaction timer stops, so they are
            // included in what it records.
            nanoTimerMap.setNanoTimerMapToTransactionTimer(t);
            t.stopTimer();
        }
    }

    /**
     * Replaces the author institution on the document and on its submission set when the first
     * institution entry equals rplcStr, and puts the single replacement value in place of the
     * whole list. Both author lists must hold exactly one author, or an exception is thrown; for
     * example, two document authors with rplcStr set aborts the run.
     */
    private void checkAutoInst(DocumentItem item) throws Exception {
        if (rplcStr == null) {
            return;
        }
        List<AuthorMetadata> autoIns = item.getAuthor();
        List<AuthorMetadata> autoInsSS = item.getSubmissionSet().getAuthor();
        // The document's submission set is read without a null check, so this method expects every
        // document to belong to a set.
        if (autoIns != null && autoIns.size() == 1 && autoInsSS != null && autoInsSS.size() == 1) {
            for (AuthorMetadata documentAuthor : autoIns) {
                // Only entry 0 is compared. If the institution is the second entry of the list, it
                // is left unchanged.
                if (documentAuthor.getAuthorInstitution() != null && !documentAuthor.getAuthorInstitution().isEmpty()
                        && rplcStr.equals(documentAuthor.getAuthorInstitution().get(0))) {
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("replace DAI :" + documentAuthor.getAuthorInstitution().get(0) + " ... with :" + rplcStrWith);
                    }
                    List<String> documentInstitution = new ArrayList<String>();
                    documentInstitution.add(rplcStrWith);
                    documentAuthor.setAuthorInstitution(documentInstitution);
                }
            }
            for (AuthorMetadata submissionAuthor : autoInsSS) {
                if (submissionAuthor.getAuthorInstitution() != null && !submissionAuthor.getAuthorInstitution().isEmpty()
                        && rplcStr.equals(submissionAuthor.getAuthorInstitution().get(0))) {
                    if (log.shouldLog(Level.FINE)) {
                        log.addFine("replace SSAI :" + submissionAuthor.getAuthorInstitution().get(0) + " ... with :" + rplcStrWith);
                    }
                    List<String> submissionInstitution = new ArrayList<String>();
                    submissionInstitution.add(rplcStrWith);
                    submissionAuthor.setAuthorInstitution(submissionInstitution);
                }
            }
        } else {
            throw new Exception("getAuthorInstitution == null or len != 1 ??");
        }
    }

    /**
     * Loads and validates the adapter named in the dto and fills the configuration fields. It has
     * to run first, because the query, the audit parameters and the sends all read the adapter.
     */
    private void checkAdapterCfg(ForwardDto dto) throws Exception {
        nanoTimerMap.startTimer("GetConfig for adapter");
        // The cast assumes the named adapter is a resend adapter; any other adapter type fails
        // here with a ClassCastException.
        adapter = (SpiritResendAdapter) DcmDeviceCfg.getInstance().getAdapter(dto.getServiceCfgName());
        if (adapter == null) {
            throw new Exception("ResendXdsDocsForPatient with name '" + dto.getServiceCfgName() + "' NOT FOUND !, list adapters :" + DcmDeviceCfg.getInstance().getListAdapterCfgs());
        }
        if (log.shouldLog(Level.FINE)) {
            log.addFine("ResendXdsDocsForPatient start ... usedAdapter: " + adapter.getAdapterName());
        }
        xdsConsCfg = adapter.getXdsConsumerCfg();
        if (xdsConsCfg == null) {
            throw new Exception("ResendXdsDocsForPatient xdsConsumerCfg == null :" + adapter);
        }
        if (log.shouldLog(Level.FINE)) {
            log.addFine("ResendXdsDocsForPatient, xdsConsumerCfg: " + xdsConsCfg);
        }
        xdsSrcCfg = adapter.getXdsSourceCfg();
        if (xdsSrcCfg == null) {
            throw new Exception("ResendXdsDocsForPatient xdsSrcCfg == null :" + adapter);
        }
        // A patient id that is null or only blanks stops the run before any directory is created
        // or any query is made.
        if (dto.getPatUid() == null || dto.getPatUid().trim().length() == 0) {
            throw new Exception("ResendXdsDocsForPatient PatID == null !");
        }
        // Temporary documents go into a directory per adapter under the XDM export directory,
        // created if it does not exist.
        tmpFileDir = new File(DcmDeviceCfg.getInstance().getFQXdmExportDir(), "ResendXdsDocs_" + adapter.getAdapterName());
        tmpFileDir.mkdirs();
        if (adapter.getInstitutionRplcStr() != null && adapter.getInstitutionRplcStr().trim().length() > 0) {
            String[] rplcS = adapter.getInstitutionRplcStr().split(",");
            // Exactly two parts are needed: "A,B" replaces A with B, while "A,B,C" or "A" throws.
            // "A," also throws, because split drops the trailing empty part.
            if (rplcS.length != 2) {
                throw new Exception("ResendAllXdsDocs rplcStr not ok :" + adapter.getInstitutionRplcStr());
            }
            rplcStr = rplcS[0];
            rplcStrWith = rplcS[1];
        }
        if (log.shouldLog(Level.FINE)) {
            log.addFine("ResendAllXdsDocs ... rplcStr: " + rplcStr + ", rplcStrWith :" + rplcStrWith);
        }
        nanoTimerMap.stopTimer("GetConfig for adapter");
    }

    /**
     * Two passes over the sorted submissions. The first pass sends every set with its retrieved
     * documents. The second pass sends each deprecated document that needs a storno as a
     * submission of its own. All regular sends therefore finish before any storno is sent.
     */
    private void handleSubSetHolder(SubmissionSetHolder subSetHolder, XdsStoredQuery stQ) throws Exception {
        log.addInfo("handleSubSetHolder, subset size :" + subSetHolder.getSubmissions().size());
        SubmissionSetHolder.Submissions subSets = subSetHolder.getSubmissions();
        for (int i = 0; i < subSets.size(); i++) {
            SubmissionSetHolder.Submission sub = subSets.getListSubmissions().get(i);
            log.addInfo("handleSubSetHolder, start to submit subSet :" + sub.toString());
            // The timeline key combines a fixed prefix with the submission set UUID, so a set that
            // was sent successfully earlier is neither retrieved nor sent again.
            if (!obj.getTimeLine().isDone("ResendXdsDocsForPatient" + "ssItem_" + sub.getSs().getUUID())) {
                SourceDocument[] srcDocs = retrieveDocs(sub, stQ);
                Exception e = sendSubSet(sub, srcDocs, sub.getDocumentMetadataConverted(), "_docs");
                if (e == null) {
                    // The key is added only when no ignored error came back, so a set that failed
                    // is tried again on the next run.
                    obj.getTimeLine().addTimeLineInfo("ResendXdsDocsForPatient" + "ssItem_" + sub.getSs().getUUID(), null);
                } else {
                    log.addError("ignore error found, do not set timeLine to is DONE == TRUE");
                }
            } else {
                log.addWarn("FQ-TimeLine for -> ResendXdsDocsForPatient" + "ssItem_" + sub.getSs().getUUID()+ ", already done !!, do not handle again ");
            }
        }
        subSets = subSetHolder.getSubmissions();
        for (int i = 0; i < subSets.size(); i++) {
            SubmissionSetHolder.Submission sub = subSets.getListSubmissions().get(i);
            // The storno candidates are chosen before prepareDocsForStorno changes the submission,
            // so the choice is based on the documents as they were queried.
            ArrayList<DocumentItem> listStornoDocs = getDocsForStorno(sub);
            sub.prepareDocsForStorno(log, "stornoSlave");
            for (int j = 0; j < listStornoDocs.size(); j++) {
                // Storno progress is keyed by document unique id rather than by submission set, so
                // each storno document is tracked on its own.
                if (!obj.getTimeLine().isDone("ResendXdsDocsForPatientStorno_" + listStornoDocs.get(j).getUniqueID())) {
                    // Stornos send metadata only; with null source documents, no content is
                    // deleted afterwards.
                    Exception e = sendSubSet(sub, null, new DocumentItem[]{listStornoDocs.get(j)}, "_storno");
                    if (e == null) {
                        obj.getTimeLine().addTimeLineInfo("ResendXdsDocsForPatientStorno_" + listStornoDocs.get(j).getUniqueID(), null);
                    } else {
                        log.addError("ignore error found, do not set timeLine to is DONE == TRUE");
                    }
                } else {
                    log.addWarn("FQ-TimeLine for -> ResendXdsDocsForPatientStorno_" + listStornoDocs.get(j).getUniqueID() + ", already done !!, do not handle again ");
                    
                }
            }
            // The submission's documents are restored after its stornos, including when some of
            // the storno sends returned an ignored error.
            sub.reverseStornoDocsToOrig(log, "stornoSlave");
        }
    }

    /**
     * sends one submission set, the document status is cleared while sending and restored afterwards,
     * temporary source documents are deleted in any case.
     *
     * @param sub submission to send
     * @param srcDocs retrieved source documents, may be null
     * @param dm document metadata to send
     * @param what suffix for the timer name
     * @return the error returned by XdsRepAdapterHandler.handleError for an ignored send error, otherwise null
     * @throws Exception on problems outside of the send itself
     */
	private Exception sendSubSet(SubmissionSetHolder.Submission sub, SourceDocument[] srcDocs, DocumentMetadata[] dm, String what) throws Exception {
    	
    	// Holds each document's original status, in the same order as dm, so that status can be
    	// cleared for the send and put back afterwards.
    	ArrayList<String> status = new ArrayList<String>();
    	Exception e;
    	
        int i;
        try {
            nanoTimerMap.startTimer("SendSubSet" + what);
            FolderMetadata fme = sub.getFirstFolderMetadataConverted();
        	// dm is treated as DocumentItem throughout, so callers must pass query result items
        	// and not plain metadata.
        	for (int k = 0; k < dm.length; k++) {
        		status.add(((DocumentItem)dm[k]).getDocumentStatus());
        		((DocumentItem)dm[k]).setDocumentStatus(null);
        	}
            // Any folder of the submission is flagged to be created again at the destination.
            if (fme != null) {
                fme.setCreateFolder(true);
            }
            // A submission that has no folder, no documents and no metadata but does have an
            // association is rebuilt as a folder whose UUID is the association source, holding one
            // document that points to the association target as its parent.
            if (fme == null && (srcDocs == null || srcDocs.length == 0) && (dm == null || dm.length == 0) && sub.getListAssocs().size() > 0) {
                log.addInfo("Found Submission only with assoc !, create FolderMetadata !");
                if (sub.getListAssocs().size() > 1) {
                    throw new Exception("Found Submission only with assoc, but assoc size > 1");
                }
                // Because no statuses were saved for this dm, the restore loops below do nothing
                // for the created placeholder.
                fme = new FolderMetadata();
                fme.setUUID(sub.getListAssocs().get(0).getSource());
                DocumentMetadata dmData = new DocumentMetadata();
                dmData.setParentDocumentID(sub.getListAssocs().get(0).getTarget());
                dm = new DocumentMetadata[]{dmData};
            }
            MetadataCreator mc = new MetadataCreator(dm, sub.getSs(), fme);
            SOAPMessage msg = null;
            Exception eSnd = null;
            try {
                // Builds the submission metadata, sends it with the source documents to the
                // adapter's source configuration, then formats the SOAP response and checks it. A
                // failure in any of these steps ends up in the catch below.
                msg = new XdsSrcSender(log, adapter.getDummyTokenCfg()).send(audtiP, mc.create(), (SourceDocumentItem[]) (Object) srcDocs, adapter.getXdsSourceCfg());
                nanoTimerMap.stopTimer("SendSubSet" + what);
                nanoTimerMap.startTimer("SendSubSet.FormatSoapRsp");
                String rspStr = XdsSrcSender.formatSoapMsg(msg, log);
                nanoTimerMap.stopTimer("SendSubSet.FormatSoapRsp");
                nanoTimerMap.startTimer("SendSubSet.CheckRsp");
                XdsSrcSender.checkXdsRsp(rspStr, log, adapter.getXdsSourceCfg());
                nanoTimerMap.stopTimer("SendSubSet.CheckRsp");
            } catch (Exception E) {
                log.addError("Error sendSubSet ", E);
                // handleError decides what a send failure means. If it returns null, the failure
                // is dropped completely. Otherwise the returned error is stored for the
                // constructor and returned, so the caller does not mark this item as done.
                eSnd = XdsRepAdapterHandler.handleError(log, E, true);
                if (eSnd == null) {
                    log.addError("XdsRepAdapterHandler.handleError returned NULL -> completely ignore error ! ", E);
                } else {
                    log.addError("XdsRepAdapterHandler.handleError returned NOT NULL -> save last ignore error ! ", E);
                    lastIgnoreError = eSnd;
                }
            }
            // Only errors from the inner send block become a return value. Failures outside it
            // reach the outer catch and are thrown on.
            e = eSnd;
        } catch (Throwable e1) {
        	// only the documents whose status was saved above are restored
        	for (int k = 0; k < status.size(); k++) {
        		((DocumentItem)dm[k]).setDocumentStatus(status.get(k));
        	}
            // Even on unexpected failures, the temporary files are removed and the open timers are
            // closed before the original Throwable is thrown again.
            nanoTimerMap.startTimer("SendSubSet.DelteTmpDocs");
            for (int j = 0; srcDocs != null && j < srcDocs.length; j++) {
                log.addFine("handleSubSetHolder, delete srcDoc " + srcDocs[j].getDocument().getAbsolutePath());
                srcDocs[j].getDocument().delete();
            }
            nanoTimerMap.stopTimer("SendSubSet.DelteTmpDocs");
            // stopTimerIfNotStopped is needed because the inner block may have failed before it
            // stopped these timers.
            nanoTimerMap.stopTimerIfNotStopped("SendSubSet" + what);
            nanoTimerMap.stopTimerIfNotStopped("SendSubSet.FormatSoapRsp");
            nanoTimerMap.stopTimerIfNotStopped("SendSubSet.CheckRsp");
            throw e1;
        }
    	// Normal path: the saved statuses are written back, so the later storno selection still
    	// sees the Deprecated status.
    	for (i = 0; i < status.size(); i++) {
    		((DocumentItem)dm[i]).setDocumentStatus(status.get(i));
    	}
        // Each temporary file is deleted right after its submission is sent, so retrieved content
        // stays on disk only while its own set is being handled.
        nanoTimerMap.startTimer("SendSubSet.DelteTmpDocs");
        for (int j = 0; srcDocs != null && j < srcDocs.length; j++) {
            log.addFine("handleSubSetHolder, delete srcDoc " + srcDocs[j].getDocument().getAbsolutePath());
            srcDocs[j].getDocument().delete();
        }
        nanoTimerMap.stopTimer("SendSubSet.DelteTmpDocs");
        nanoTimerMap.stopTimerIfNotStopped("SendSubSet" + what);
        nanoTimerMap.stopTimerIfNotStopped("SendSubSet.FormatSoapRsp");
        nanoTimerMap.stopTimerIfNotStopped("SendSubSet.CheckRsp");
        return e;
    }

    /**
     * Picks the deprecated documents of a submission that need a separate storno. A document is
     * skipped if another document replaces it through RPLC. It is chosen if it is itself an RPLC
     * replacement. Otherwise it is chosen unless hasParentWithRplcChild finds a replacing
     * ancestor. Documents that are not deprecated are never chosen.
     */
    private ArrayList<DocumentItem> getDocsForStorno(SubmissionSetHolder.Submission sub) {
        ArrayList<DocumentItem> docsForStorno = new ArrayList<DocumentItem>();
        ArrayList<DocumentItem> listDocs = sub.getListDocs();
        for (int index = 0; index < listDocs.size(); index++) {
            DocumentItem doc = listDocs.get(index);
            // This is a substring test, so any status URN that contains "Deprecated" counts.
            if (doc.getDocumentStatus().indexOf("Deprecated") != -1) {
                if (hasRplcChild(doc)) {
                    log.addInfo("checkStornos, DOC has RPLC relation, no storno needed, UniqueID :" + doc.getUniqueID() + ", UUID :" + doc.getUUID());
                } else {
                    if (isRplcRel(doc)) {
                        log.addInfo("\ncheckStornos, IS RPLC and depricated ################################## STORNO NEEDED ################################## fro doc: \n" + sub.docToString(doc));
                        docsForStorno.add(doc);
                    } else {
                        if (hasParentWithRplcChild(doc)) {
                            log.addInfo("checkStornos, DOC has parent with RPLC child, no storno needed, UniqueID :" + doc.getUniqueID() + ", UUID :" + doc.getUUID());
                        } else {
                            log.addInfo("\ncheckStornos, ################################## STORNO NEEDED ################################## fro doc: \n" + sub.docToString(doc));
                            docsForStorno.add(doc);
                        }
                    }
                }
            } else {
                log.addInfo("checkStornos, DOC is NOT Deprecated, no storno needed, UniqueID :" + doc.getUniqueID() + ", UUID :" + doc.getUUID());
            }
        }
        return docsForStorno;
    }

    /**
     * True if any direct child document is linked to its parent by RPLC; grandchildren are not
     * checked.
     */
    private boolean hasRplcChild(DocumentItem docItem) {
        List<DocumentItem> childs = docItem.getChildDocuments();
        for (DocumentItem child : childs) {
            if (isRplcRel(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the parent chain while each link is an RPLC relation and returns true at the first
     * parent that has an RPLC child. The walk stops at the first link that is not RPLC or at a
     * document without a parent.
     */
    private boolean hasParentWithRplcChild(DocumentItem docItem) {
        if (isRplcRel(docItem) && docItem.getParentDocument() != null) {
            if (hasRplcChild(docItem.getParentDocument())) {
                return true;
            }
            return hasParentWithRplcChild(docItem.getParentDocument());
        }
        return false;
    }

    /**
     * Recognises RPLC written either as a bare word in any case or as an ebRS or IHE
     * association-type URN. For example, "urn:ihe:iti:2007:AssociationType:RPLC" is cut to "RPLC"
     * and matches, its XFRM form is cut to "XFRM" and does not match, and null is false.
     */
    private boolean isRplcRel(DocumentItem docItem) {
        String parRel = docItem.getParentDocumentRelationship();
        String parRelCutted = parRel;
        if (parRel != null) {
            // Only these two prefixes are cut at the last colon. Any other URN must equal RPLC as
            // a whole to match.
            if (parRel.startsWith("urn:oasis:names:tc:ebxml-regrep:AssociationType:") || parRel.startsWith("urn:ihe:iti:2007:AssociationType:")) {
                parRelCutted = parRelCutted.substring(parRelCutted.lastIndexOf(":") + 1, parRelCutted.length());
            }
            if (parRel.equalsIgnoreCase("RPLC") || parRelCutted.equalsIgnoreCase("RPLC")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves each document of the submission into its own temporary file and wraps it as a
     * source document whose id is the document's UUID. Entry j of the result matches entry j of
     * the submission's document list, which is the order sendSubSet expects.
     */
    private SourceDocument[] retrieveDocs(SubmissionSetHolder.Submission sub, XdsStoredQuery stQ) throws Exception {
        log.addInfo("\n");
        log.addInfo("retrieveDocs, for submission :" + sub.toString());
        // An empty submission gives an empty array, and sendSubSet deletes nothing for it.
        SourceDocument[] sourceDocs = new SourceDocument[sub.getListDocs().size()];
        for (int j = 0; j < sub.getListDocs().size(); j++) {
            nanoTimerMap.startTimer("RetrieveDocs");
            DocumentItem dItem = sub.getListDocs().get(j);
            long stop = System.currentTimeMillis();
            if (log.shouldLog(Level.FINE)) {
            	log.addFine("retrieveDocs, start to retrieveDoc, " + sub.docToString(dItem).trim());
            }
            // The retrieve uses the repository mapper that was set in the constructor to find the
            // document's address.
            InputStream in = stQ.retrieveDocument(audtiP, dItem).getDocumentStream();
            FileOutputStream out = null;
            try {
                // A GUID in the file name keeps files unique within the directory, which every
                // instance shares.
                File f = new File(tmpFileDir, "tmpDoc_" + Utilities.generateGUID(new Object()) + ".adapterDoc");
                out = new FileOutputStream(f);
                copyInOut(in, out);
                // The false flag is passed as it stands; sendSubSet later deletes the file through
                // getDocument.
                SourceDocument srcDoc = new SourceDocument(f, dItem, false);
                srcDoc.setDocumentID(dItem.getUUID());
                sourceDocs[j] = srcDoc;
                if (log.shouldLog(Level.FINE)) {
                    log.addFine("retrieveDocs, retrievedDoc DocByteLen :" + f.length() + " read in :" + (System.currentTimeMillis() - stop));
                }
            } finally {
                nanoTimerMap.stopTimer("RetrieveDocs");
                // Streams are closed in the finally block even if the copy fails. The timer is
                // stopped there too, so each retrieve is timed by itself.
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
        return sourceDocs;
    }

    /**
     * The device is the adapter name; user id and name are fixed values, and the patient is the
     * one being resent.
     */
    private XdsAuditParameter createXdsAuditParameter(String patId) {
        String device = adapter.getAdapterName();
        String user_id = "jdoe";
        String user_name = "jdoe";
        return new XdsAuditParameter(device, user_id, user_name, patId);
    }

    /**
     * copy in to out
     * @param in
     * @param out
     * @throws IOException 
     */
    static public void copyInOut(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 2048 bytes until end of stream. Neither stream is closed here,
        // so that stays with the caller.
        byte[] buffer = new byte[2048];
        int readL = 0;
        while ((readL = in.read(buffer)) != -1) {
            out.write(buffer, 0, readL);
        }
    }

    /**
     * Only sets up log4j from log4j.xml, reloading it every 60 seconds; no resend is started.
     */
    public static void main(String[] args) throws Exception {
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);
    }
}
