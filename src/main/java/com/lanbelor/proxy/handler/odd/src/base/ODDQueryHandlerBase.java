/*
 * Builds an on-demand document (ODD) entry for the patient found in an XDS query exchange, decides
 * whether it is needed, submits it to the registry or builds only its metadata, appends its
 * objects to the query response, and finally runs a configured response filter handler. handleRsp
 * fixes that order by calling the abstract steps, and the protected methods ending in Base hold
 * shared implementations of them. Values read in init (metadata code map, UID root, domain regex,
 * registry URL, repository UID) are instance state used by every step. afterProxyInit must run
 * after init so the filter handler can be resolved by its configured name.
 */
package com.lanbelor.proxy.handler.odd.src.base;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.handler.odd.base.CodeMap2XdsMetadata;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * <b>ODDQueryHandlerBase </b> implementation of
 * {@link ProxyRspBaseInjectionHandler} to create a new ODD entry......
 * </p>
 * 
 * <p>
 * Available config parameters.........
 * </p>
 * 
 * <blockquote>
 * <table border="1" width="75%" cellspacing="0"
 * cellpadding="4" align="left" bgcolor="#F0F0F0">
 * <tr>
 * <td align="left" valign="top" width="10%">
 * <b>parameter </b></td>
 * <td align="left" valign="top" width="15%">
 * <b>default </b></td>
 * <td align="left" valign="top" width="75%">
 * <b>description </b></td>
 * </tr>
 * <tr>
 * <td align="left" valign="top" width="10%">
 * xdsQueryRspFilterHandler</td>
 * <td align="left" valign="top" width="15%">
 * null (unspecified)</td>
 * <td align="left" valign="top" width="75%">
 * The name of the {@link ProxyBaseInjectionHandler} used to
 * filter the query response. This filter is executed after
 * the ODD entry was added to the response.</td>
 * </tr>
 * </table>
 * </blockquote>
 */
public abstract class ODDQueryHandlerBase extends ProxyRspBaseInjectionHandler {

    /** the metadata CodeMap for the ODD submission set and document */
    private CodeMap cmMetadata = null;

    /**
     * UID root from the required key rootForODDUIDs, passed to CodeMap2XdsMetadata when metadata
     * is built and to ODDUtil.isMyEntry when existing response documents are checked.
     */
    private String rootForODDUIDs = null;
    /**
     * Read from the config key xdsDomainID, not xdsDomainIDRegEx. It is applied with
     * String.matches, so it must match the whole patient ID and not just a part of it.
     */
    private String xdsDomainIDRegEx = null;

    /**
     * Target registry for the entry; also the key used to fetch the transaction's assertions in
     * createNewODDEntryBase.
     */
    private String xdsRegistryUrl = null;
    /**
     * Repository unique ID written into the ODD document metadata and compared against each
     * response document's RepositoryUniqueId in isODDEntryNeededBase.
     */
    private String xdsRepUID = null;

    /**
     * Handler name as configured; init turns a blank value into null so afterProxyInit skips the
     * lookup.
     */
    private String xdsQueryRspFilterHandlerStr = null;

    /**
     * When true, handleRsp never calls submitODDEntry and the entry's metadata XML is built
     * locally instead, unless skipMetadataCreation is also set.
     */
    private boolean onlyVirtualODDEntry =false;

    /** set by subclasses that build the ODD metadata themselves in addODDEntryToQueryRsp: no virtual ODD XML is created here */
    protected boolean skipMetadataCreation = false;

    /**
     * Summary of the configuration built once in init and repeated in the info log at the start of
     * every handleRsp call.
     */
    private String cfgInfoStr = null;

    /**
     * Resolved from xdsQueryRspFilterHandlerStr in afterProxyInit; stays null when no name is
     * configured, and filterQueryRspBase then does nothing.
     */
    private ProxyBaseInjectionHandler xdsQueryRspFilterHandler = null;

    /**
     * All setup happens in init and afterProxyInit; the constructor only allows reflective
     * creation.
     */
    public ODDQueryHandlerBase() throws Exception, ClassNotFoundException {}

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
        // The superclass must be initialised first, because getHandlerCfgMap and the getCfgValue
        // helpers used below read what it sets up.
        super.init(handlerCfgMap, index, log);
        // The metadataMap entry names a CodeMap; it is fetched with getCIValueNotNull from the
        // handler config map and then loaded through getCodeMap with the flag true.
        this.cmMetadata = getCodeMap(getCIValueNotNull(getHandlerCfgMap(), "metadataMap"), true);
        this.rootForODDUIDs = getCfgValueStrNotNull("rootForODDUIDs");
        this.xdsDomainIDRegEx = getCfgValueStrNotNull("xdsDomainID");
        this.xdsRegistryUrl = getCfgValueStrNotNull("xdsRegistryUrl");
        this.xdsRepUID = getCfgValueStrNotNull("xdsRepUID");
        this.onlyVirtualODDEntry = getCfgValueBool("onlyVirtualODDEntry");

        this.xdsQueryRspFilterHandlerStr = getCfgValueStr("xdsQueryRspFilterHandler");
        // Maps whitespace-only values to null, so a config such as "xdsQueryRspFilterHandler = '
        // '" counts as unset rather than as a name that is then not found.
        if (xdsQueryRspFilterHandlerStr != null && xdsQueryRspFilterHandlerStr.trim().length() == 0)
            xdsQueryRspFilterHandlerStr = null;
        cfgInfoStr = 
                "\n          rootForODDUIDs :"+rootForODDUIDs+
                "\n          xdsDomainIDRegEx :"+xdsDomainIDRegEx+
                "\n          xdsRegistryUrl :"+xdsRegistryUrl+
                "\n          xdsRepUID :"+xdsRepUID+
                "\n          onlyVirtualODDEntry :"+onlyVirtualODDEntry+
                "\n          xdsQueryRspFilterHandler :"+xdsQueryRspFilterHandlerStr;
        log.addInfo("ODDQueryHandlerBase init "+cfgInfoStr);
        if (log.shouldLogFine()) {
            log.addFine("cmMetadata :" + cmMetadata);
        }
    }

    @Override
    protected void afterProxyInit(ArchiveLogMessage log) throws Exception {
        // Handler injections are looked up through ProxyDevice here rather than in init, and the
        // superclass hook runs first.
        super.afterProxyInit(log);
        if (xdsQueryRspFilterHandlerStr != null) {
            HandlerInjection hi = ProxyDevice.instanceNullAble().getHandlernjections()
                    .getHandlerInjectionWithName(xdsQueryRspFilterHandlerStr);
            // An unknown name throws at this point, so a misspelled filter handler fails during
            // proxy setup instead of being silently skipped on each response.
            if (hi == null) {
                throw new Exception("ODDQueryHandlerBase afterProxyInit with name '" + xdsQueryRspFilterHandlerStr
                        + "' NOT found");
            }
            xdsQueryRspFilterHandler = hi.getNotNullHandler();
        }
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
        // The log's current timer is saved because each step below installs its own; the finally
        // block puts the saved one back even when a step throws.
        TransactionTimer orgTimer = trans.log().getTransactionTimer();
        try {
            TransactionTimer tm = trans.log().addOrCreateTransactionTimer("createNewODDEntry");
            trans.log().info("ODDQueryHandlerBase handleRsp start, cfgInfoStr :"+cfgInfoStr);
            // The entry is always built first, because isODDEntryNeeded compares its metadata key
            // and patient ID against the response and the store.
            ODDSubmitEntry oddSubmitEntry = createNewODDEntry(trans);
            tm.stopTimer();
            tm = trans.log().addOrCreateTransactionTimer("ODDQueryHandlerBase.isOddEntryNeeded");
            boolean isODDEntryNeeded = isODDEntryNeeded(trans, oddSubmitEntry);
            tm.stopTimer();
            if (isODDEntryNeeded) {
                if (trans.log().shouldLogFine()) {
                    trans.log().fine("ODDQueryHandlerBase handleRsp isODDEntryNeeded == TRUE, onlyVirtualODDEntry == "+onlyVirtualODDEntry);
                }
                // Three paths: submit to the registry; build the XML locally with
                // MetadataOnDemandCreator; or, when onlyVirtualODDEntry and skipMetadataCreation
                // are both true, do neither and leave the metadata to the subclass's
                // addODDEntryToQueryRsp.
                if (!onlyVirtualODDEntry) {
                    //submit the new ODDEntry to XdsRegistry
                    trans.log().info("ODDQueryHandlerBase handleRsp onlyVirtualODDEntry == FALSE, start to submitODDEntry");
                    tm = trans.log().addOrCreateTransactionTimer("ODDQueryHandlerBase.submitODDEntry");
                    // Making the step timer current lets the log inside submitODDEntry count
                    // toward this step.
                    trans.log().setTransactionTimer(tm);
                    // The returned entry replaces the local one, so the later steps work with
                    // whatever submitODDEntry hands back.
                    oddSubmitEntry = submitODDEntry(trans, oddSubmitEntry);
                    tm.stopTimer();
                }else if (!skipMetadataCreation) {
                    //       only a virtual ODDEntry is created, nothing is submitted to the registry
                    trans.log().info("ODDQueryHandlerBase handleRsp onlyVirtualODDEntry == TRUE, DO NOT submit ODDEntry, return only virtual ODDEntry !");
                    tm = trans.log().addOrCreateTransactionTimer("ODDQueryHandlerBase.createODDXML");
                    trans.log().setTransactionTimer(tm);
                    // Builds the metadata document from the entry's document and submission set
                    // metadata, with null as the third argument, without any registry call.
                    Document doc = new MetadataOnDemandCreator(oddSubmitEntry.getDoc(), oddSubmitEntry.getSs(), null).create();
                    tm.stopTimer();
                    if (trans.log().shouldLogFinest()) {
                        trans.log().finest("ODDQueryHandlerBase handleRsp VirtualODDEntry :\n"+ProxyUtil.xmlToString(doc));
                    } 
                    // addODDEntryToQueryRspBase throws when this document is null, so this path
                    // must set it before that step.
                    oddSubmitEntry.setMetadataDocRq(doc);
                }
                //      =============================  add the resulting ODD Entry to the queryRsp ==============================
                tm = trans.log().addOrCreateTransactionTimer("ODDQueryHandlerBase.addODDEntryToQueryRsp");
                trans.log().setTransactionTimer(tm);
                addODDEntryToQueryRsp(trans, oddSubmitEntry);
                tm.stopTimer();
                //      ==================================== filter the result  ===============================================
                tm = trans.log().addOrCreateTransactionTimer("ODDQueryHandlerBase.filterQueryRsp");
                trans.log().setTransactionTimer(tm);
                // Filtering runs only after the ODD objects are in the response, so the filter
                // handler sees them too.
                filterQueryRsp(trans, oddSubmitEntry);
                tm.stopTimer();
            } else {
                trans.log().info("ODDQueryHandlerBase handleRsp isODDEntryNeeded == FALSE, do nothing !");
            }
        } finally {
            trans.log().setTransactionTimer(orgTimer);
        }
        // Returns false on every path that does not throw, whether or not an entry was added.
        return false;
    }
    
    /**
     * create the new ODD entry for the patient of the transaction
     */
    protected abstract ODDSubmitEntry createNewODDEntry(ProxyTransaction trans) throws Exception;
    /**
     * create the new ODD entry, the patID is taken from the query response or,
     * if none matches the xdsDomain, from the query request
     */
    protected ODDSubmitEntry createNewODDEntryBase(ProxyTransaction trans) throws Exception {
        // Patient ID search order: response documents, then response submission sets, then the
        // request. The first ID that matches xdsDomainIDRegEx wins. Example: with documents
        // carrying IDs A (no match) and B (match), B is used along with B's source patient ID and
        // info.
        trans.log().addInfo("ODDQueryHandlerBase createNewODDEntry, search for patId in XDS submitRq or queryRsp");
        //      ================= HACK to take the PATID from RSP or from RQ if RSP is empty ==========
        String patID = null, srcPatId = null;
        List<String> srcInfo = null;
        //      =========== take the patId from queryRsp
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(
                trans.getRspMessage().getSOAPBody(), trans);
        XdsDocs docs = parser.getDocs();
        // Any document without a patient ID throws at once, even when a later document would have
        // matched the domain.
        for (int i = 0; i < docs.size(); i++) {
            XdsValueString strVal = XdsDoc.T_PatId.getXValue(docs.get(i));
            if (strVal == null || strVal.value() == null) {
                throw new Exception("ODDQueryHandlerBase.createNewODDEntry NULL PatID found in doc :\n"
                        + docs.get(i).toString(new XdsObjToStringCfg(true, false, true)));
            }
            // A non-matching ID resets patID to null, so the loop goes on to the next document.
            patID = isPatIdDomainMatching(strVal.value(), trans.log()) ? strVal.value() : null;
            if (patID != null) {
                //  get SourcePatID, SourcePatInfo if found
                strVal = XdsDoc.T_SourcePatientId.getXValue(docs.get(i));
                // Source patient ID and source patient info come only from the matching document;
                // when the ID is found in a submission set or in the request, both stay null.
                if (strVal != null && strVal.value() != null)
                    srcPatId = strVal.value();
                XdsValueStringList strList = XdsDoc.T_SourcePatientInfo.getXValue(docs.get(i));
                if (strList != null && strList.value() != null)
                    srcInfo = strList.value();
                if (patID != null) {
                    trans.log().addInfo(
                            "ODDQueryHandlerBase createNewODDEntry, take patId '" + patID
                                    + "' from queryRsp XdsDoc :" + docs.get(i).getId());
                    break;
                }
            }
        }
        // This is reached only when no response document matched; a submission set without a
        // patient ID throws as well.
        if (patID == null) {
            XdsSubSets subSets = parser.getSubsets();
            for (int i = 0; i < subSets.size(); i++) {
                XdsValueString strVal = XdsSubSet.T_PatId.getXValue(subSets.get(i));
                if (strVal == null || strVal.value() == null) {
                    throw new Exception("ODDQueryHandlerBase.createNewODDEntry NULL PatID found in subSet :\n"
                            + subSets.get(i).toString(new XdsObjToStringCfg(true, false, true)));
                }
                patID = isPatIdDomainMatching(strVal.value(), trans.log()) ? strVal.value() : null;
                if (patID != null) {
                    trans.log().addInfo(
                            "ODDQueryHandlerBase createNewODDEntry, take patId '" + patID
                                    + "' from queryRsp XdsSubSet :" + subSets.get(i).getId());
                    break;
                }
            }
        }
        if (patID == null) {
            trans.log().addWarn(
                    "ODDQueryHandlerBase createNewODDEntry, patId from queryRSP is NULL, try to get PatID from queryRQ");
            // The request ID must also pass the domain regex; a non-matching or null ID falls
            // through to the exception below.
            patID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), trans.log());
            if (!isPatIdDomainMatching(patID, trans.log())) {
                patID = null;
            }
        }
        if (patID == null) {
            throw new Exception(
                    "ODDQueryHandlerBase.createNewODDEntry NO PatID found in queryRQ and RSP which matches the XdsDomainRegEx :"
                            + getXdsDomainIDRegEx());
        }
        trans.log().addInfo("ODDQueryHandlerBase createNewODDEntry, found patID :" + patID);
        // Submission set and document metadata both come from the same metadata CodeMap and UID
        // root, and both use the chosen patient ID.
        SubmissionSetMetadata ssm = CodeMap2XdsMetadata.mapSubSet(cmMetadata, patID, rootForODDUIDs);
        DocumentMetadataIntegrated dm = CodeMap2XdsMetadata.mapDoc(cmMetadata, patID, srcPatId, srcInfo,
                rootForODDUIDs, xdsRepUID);
        // The assertions stored for the registry URL are kept with the entry;
        // createNewODDEntryWithArgumentsBase passes null here instead.
        return new ODDSubmitEntry(ssm, dm, xdsRegistryUrl, trans.getAssertionsFor(xdsRegistryUrl));
    }

    /**
     * check if the ODD entry is needed,.....................
     * return FALSE if
     * the ODD_FilterRQ returns false
     * the ODD_FilterRSP returns false
     * the received document key from XDS equals the newODD entry key
     * an ODD entry already exists in the ODDPIDStore
     * @param trans
     * @param oddSubmitEntry
     * @return TRUE if NO entry is found in the XDS reponse
     * @throws Exception
     */
    protected abstract boolean isODDEntryNeeded(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception;
    /**
     * check if the ODD entry is needed,.....................
     * return FALSE if
     * the ODD_FilterRQ returns false
     * the ODD_FilterRSP returns false
     * the received document key from XDS equals the newODD entry key
     * an ODD entry already exists in the ODDPIDStore
     * @param trans
     * @param oddSubmitEntry
     * @param checkIfObjTypeODDs
     * @return TRUE if NO entry is found in the XDS reponse
     * @throws Exception
     */
    protected boolean isODDEntryNeededBase(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry, boolean checkIfObjTypeODDs) throws Exception {
        //      ====  ODD FILTER ON REQUEST ====================
        CodeMap cmRqFilter = getCodeMap(getCfgValueStr("ODDFilterRQ"), false);
        // The filter map name is read from config on every call, not cached. An unset name gives a
        // null map, and that check is skipped.
        if (cmRqFilter != null) {
            // The checks return false in this order: request filter, response filter, an approved
            // own ODD with the same key, and an existing store file. True is returned only when
            // all of them pass.
            if (ProxyContentFilter.filter(cmRqFilter, trans, trans.getService()).result() == false) {
                trans.log().info("ODDQueryHandlerBase isOddEntryNeeded == FALSE (ODDFilterRQ returned false)");
                return false;
            }
        }
        if (trans.log().shouldLogFine()) {  
            trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded ODDFilterRQ "+(cmRqFilter == null ? "is null" : "returned TRUE "));
        }
        //      ====  ODD FILTER ON RESPONSE ===================
        CodeMap cmRspFilter = getCodeMap(getCfgValueStr("ODDFilterRSP"), false);
        if (cmRspFilter != null) {
            if (ProxyContentFilter.filter(cmRspFilter, trans, trans.getService()).result() == false) {
                trans.log().info("ODDQueryHandlerBase isOddEntryNeeded == FALSE (ODDFilterRSP returned false)");
                return false;
            }
        }
        // The key is built once from the new entry and compared against the key of each approved
        // own document in the loop below.
        String keyOddSubmitEntry = createKeyFromOddSubmitEntry(oddSubmitEntry);
        if (trans.log().shouldLogFine()) {  
            trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded ODDFilterRSP "+(cmRspFilter == null ? "is null" : "returned TRUE "));
            trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded start to search if ODD entry already exists in the RSP");
        }

        //      ===============  check if an ODD is found ========================================================
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
        XdsDocs docs = parser.getDocs();
        for (int i=0;i<docs.size();i++) {
            XdsDoc doc = docs.get(i);
            String status = XdsDoc.T_Status.getXValue(doc).value();
            // Matched case-insensitively as a substring, so a status such as
            // urn:oasis:names:tc:ebxml-regrep:StatusType:Approved passes. Deprecated or other
            // documents are skipped.
            if (status.toLowerCase().indexOf("approved") == -1) {
                trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded, this is NOT an approved doc (no valid ODD), ignore '"+doc.getId());
                continue;
            }
            // Only documents that ODDUtil.isMyEntry accepts, judged by repository UID, UID root,
            // unique ID and object type (the last only when checkIfObjTypeODDs is set), are
            // compared by key.
            boolean isMyODD = ODDUtil.isMyEntry(getXdsRepUID(),
                    XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(), getRootForODDUIDs(), 
                    XdsDoc.T_UniqueID.getXValue(doc).value(), XdsDoc.T_ObjectType.getXValue(doc).value(),
                    checkIfObjTypeODDs, trans.log());
            trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded isMyODD == "+isMyODD);
            if (isMyODD == false) {
                trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded IS NOT MyODDEntry........ continue...");
                continue;
            }
            //       #####################  this is an old ODDEntry -> check the key ##############################
            String keyDoc = createKeyFromXdsDoc(doc);
            if (trans.log().shouldLogFine()) {
                trans.log().fine("ODDQueryHandlerBase isOddEntryNeeded check receivedDocKey '"+keyDoc+"' against ODDSubmitEntryKey '"+keyOddSubmitEntry+"'");
            }
            // Both key builders write the same labels in the same field order, so an existing own
            // ODD with equal codes gives an identical string and no new entry is made.
            if (keyDoc.equals(keyOddSubmitEntry)) {
                trans.log().info("ODDQueryHandlerBase isOddEntryNeeded == FALSE " +
                        "(RspDocKey equals keyOddSubmitEntry->ODD doc already exists in RSP) return false");
                return false;
            }
        }
        //      ###################  here we check the ODD doc store ##############################################
        File f = getODDStoreDir(oddSubmitEntry.getDoc().getPatientID());
        if (f.exists()) {
            trans.log().info("ODDQueryHandlerBase isOddEntryNeeded == FALSE "+
                    "(file exists in ODDQueryHandlerPIDStore) return false, file :"+f.getAbsolutePath());
            return false;
        }
        trans.log().info("ODDQueryHandlerBase isOddEntryNeeded == TRUE "+
                "(ODD doc NOT found in RSP, rspSize:"+docs.size()+")");
        return true;
    }
    /**
     * create the new ODD entry from request arguments
     * @param log
     * @param patID
     * @param srcPatID
     * @param famName
     * @param givenName
     * @param bDate
     * @return  the resulting {@link ODDSubmitEntry}
     * @throws Exception
     */
    public abstract ODDSubmitEntry createNewODDEntryWithArguments(ArchiveLogMessage log, String patID, String srcPatID, String famName, String givenName, String bDate) throws Exception;
    /**
     * create the new ODD entry from request arguments
     * @param log
     * @param patID
     * @param srcPatID
     * @param famName
     * @param givenName
     * @param bDate
     * @return  the resulting {@link ODDSubmitEntry}
     * @throws Exception
     */
    protected ODDSubmitEntry createNewODDEntryWithArgumentsBase(ArchiveLogMessage log, String patID, String srcPatID, String famName, String givenName, String bDate) throws Exception {
        // Builds an entry without a transaction, so the patient ID is taken as given and not
        // checked against the domain regex.
        log.addInfo("ODDQueryHandlerBase createNewODDEntryWithArguments "+
                " patID :"+patID+
                ", srcPatID :"+srcPatID+
                ", famName :"+famName+
                ", givenName :"+givenName+
                ", bDate :"+bDate);
        SubmissionSetMetadata ssm = CodeMap2XdsMetadata.mapSubSet(cmMetadata, patID, rootForODDUIDs);
        List<String> patientInfo = new ArrayList<String>();
        // Source patient info is written as PID-style strings. For example, famName Doe and
        // givenName Jan give "PID-5|Doe^Jan". A null argument is concatenated as the text "null".
        patientInfo.add("PID-3|"+srcPatID);
        patientInfo.add("PID-5|"+famName+"^"+givenName);
        patientInfo.add("PID-7|"+bDate);

        DocumentMetadataIntegrated dm = CodeMap2XdsMetadata.mapDoc(cmMetadata, patID, srcPatID, patientInfo,
                rootForODDUIDs, xdsRepUID);
        // Null assertions, because there is no transaction to take them from.
        return new ODDSubmitEntry(ssm, dm, xdsRegistryUrl, null);
    }
    /**
     * submit an ODDEntry to the registry
     * @param trans
     * @param submitEntry
     * @return the submitted ODD entry
     * @throws Exception
     */
    public abstract ODDSubmitEntry submitODDEntry(ProxyTransaction trans, ODDSubmitEntry submitEntry) throws Exception;
    /**
     * submit an ODDEntry to the registry
     * @param trans
     * @param submitEntry
     * @return the submitted ODD entry
     * @throws Exception
     */
    protected ODDSubmitEntry submitODDEntryBase(ProxyTransaction trans, ODDSubmitEntry submitEntry) throws Exception {
        // The user and ID array comes from the transaction's assertion; its second and first
        // elements go into the audit parameter in that order, together with the document's patient
        // ID.
        String[] usrAndID = ODDUtil.getUserAndIDFromAssertion(trans);
        // A new ODDSrcRq performs the submission for each call, and its returned entry becomes the
        // result.
        return new ODDSrcRq().processODDSubmit(trans.log(), submitEntry,
                new XdsAuditParameter("SubmitODDEntry", usrAndID[1], usrAndID[0], submitEntry.getDoc().getPatientID()));
    }
    /**
     * add the created ODD entry to the query response
     * @param trans
     * @param oddSubmitEntry
     * @throws Exception
     */
    protected abstract void addODDEntryToQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception;
    /**
     * add the created ODD entry to the query response
     * @param trans
     * @param oddSubmitEntry
     * @throws Exception
     */
    protected void addODDEntryToQueryRspBase(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
        // Looks for a RegistryObjectList anywhere in the response body in the ebRIM 3.0 namespace;
        // only the first one found is used.
        NodeList nl = trans.getRspMessage().getSOAPBody().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
        Element registryObjectList = null;
        if (nl != null && nl.getLength() > 0) {
            trans.log().info("ODDQueryHandlerBase addODDEntryToQueryRspBase RegistryObjectList found use it");
            registryObjectList = (Element)nl.item(0);
        }else {
            trans.log().info("ODDQueryHandlerBase addODDEntryToQueryRspBase NO RegistryObjectList found (NO query result) add new one");
            // An empty query result may have no list; a new one is created in the response's own
            // document and appended directly to the SOAP body element.
            registryObjectList =  trans.getRspMessage().getSOAPBody().getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
            trans.getRspMessage().getSOAPBody().appendChild(registryObjectList);
        }
        //      ==================  get the Metadata xml of the ODD entry and add it to the query response xml ===============================================
        Document oddXml = oddSubmitEntry.getMetadataDocRq();
        if (oddXml == null) {
            throw new Exception("ODDQueryHandlerBase.addODDEntryToQueryRspBase oddSubmitEntry.getMetadataDocRq == NULL");
        }
        // A document with no child nodes has no document element to parse, so it is rejected
        // before the parser is built.
        if (oddXml.getChildNodes().getLength() == 0) {
            throw new Exception("ODDQueryHandlerBase.addODDEntryToQueryRspBase oddSubmitEntry.getMetadataDocRq NO ChildNodes found in XML");
        }
        trans.log().info("ODDQueryHandlerBase addODDEntryToQueryRspBase parse ODD MetadataDocRq and add SubSets,Docs and assocs to the XdsQueryRsp");
        // The ODD metadata is parsed separately from the response, so its submission sets,
        // documents and associations can be copied over as parsed objects.
        XdsQRspSubRqParser parser =new  XdsQRspSubRqParser(oddXml.getDocumentElement());
        parser.preParseQueryOrRegister(trans.log());
        // Appended in this order, submission sets, documents and then associations, after any
        // objects already in the list.
        addXdsObjToXml(trans, registryObjectList, parser.getSubsets());
        addXdsObjToXml(trans, registryObjectList, parser.getDocs());
        addXdsObjToXml(trans, registryObjectList, parser.getAssocs());
    }
    /**
     * filter the query response with the configured xdsQueryRspFilterHandler
     * @param trans
     * @param oddSubmitEntry
     * @throws Exception
     */
    protected abstract void filterQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception;
    /**
     * filter the query response with the configured xdsQueryRspFilterHandler
     * @param trans
     * @param oddSubmitEntry
     * @throws Exception
     */
    protected  void filterQueryRspBase(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
        // A null handler means none was configured; it is resolved once in afterProxyInit.
        if (xdsQueryRspFilterHandler == null) {
            trans.log().info("ODDQueryHandlerBase filterQueryRspBase xdsQueryRspFilterHandler == NULL, unable to filter RSP");
            return;
        }
        // A handler that is also in the service's after-request handler list is not run here, and
        // a warning is logged.
        if (trans.getService().getListAfterRqHandler().contains(xdsQueryRspFilterHandler)) {
            trans.log().warn("ODDQueryHandlerBase filterQueryRspBase xdsQueryRspFilterHandler '"+xdsQueryRspFilterHandler.getHandlerName()+
                    "' also found in ListAfterRqHandler of service :"+trans.getService().getProxyServiceName()+
                    ", DO NOT use HANDLER, skipping filterQueryRspBase");
            return;
        }
        // filterContent on "RSP" decides whether the handler applies to this transaction; execRsp
        // is called only when it returns true.
        boolean filterResult = xdsQueryRspFilterHandler.filterContent("RSP", trans, trans.getService());
        trans.log().info("ODDQueryHandlerBase filterQueryRspBase xdsQueryRspFilterHandler '"+
                xdsQueryRspFilterHandler.getHandlerName()+"' filterContent returned :"+filterResult);
        if (filterResult == false) {
            if (trans.log().shouldLogFine()) {
                trans.log().fine("ODDQueryHandlerBase filterQueryRspBase xdsQueryRspFilterHandler '"+
                        xdsQueryRspFilterHandler.getHandlerName()+"' filterContent returned FALSE DO NOT use HANDLER, skipping filterQueryRspBase");
            }
            return;
        }
        trans.log().info("ODDQueryHandlerBase filterQueryRspBase execute xdsQueryRspFilterHandler '"+
                xdsQueryRspFilterHandler.getHandlerName()+"'");
        xdsQueryRspFilterHandler.execRsp(trans, trans.getService());
    }

    /**
     * Copies each parsed object's XML node into the response list. Finest and fine log levels
     * produce the same dump of the container.
     */
    private void addXdsObjToXml(ProxyTransaction trans, Element registryObjectList, XdsContainerBase<?> container) {
        if (trans.log().shouldLogFinest()) {
            trans.log().finest("ODDQueryHandlerBase addXdsObjToXml :"+
                    container.toString(
                            new XdsObjToStringCfg(true, false, true)));
        }else if (trans.log().shouldLogFine()) {
            trans.log().fine("ODDQueryHandlerBase addXdsObjToXml :"+
                    container.toString(
                            new XdsObjToStringCfg(true, false, true)));
        }
        for (int i=0;i<container.size();i++) {
            XdsObjBase obj = (XdsObjBase)container.get(i);
            trans.log().info("ODDQueryHandlerBase addXdsObjToXml :"+obj.getClass().getName()+" ("+obj.getId()+")");
            // The nodes belong to the ODD metadata document, so they are deep-copied with
            // importNode. A direct appendChild across DOM documents raises WRONG_DOCUMENT_ERR.
            registryObjectList.appendChild(registryObjectList.getOwnerDocument().importNode(obj.getXmlRef(), true));
        }
    }
    /**
     * check if the given patID matches the xdsDomain regex
     * @param patID
     * @param log
     * @return TRUE if the patID matches
     */
    public boolean isPatIdDomainMatching(String patID, ArchiveLogMessage log) {
        // A null ID never matches, and this branch writes no log. Non-null IDs must match the
        // whole regex because String.matches is used.
        if (patID == null) {
            return false;
        }
        if (patID.matches(xdsDomainIDRegEx)) {
            log.info("ODDQueryHandlerBase isPatIDDomainMatching == TRUE, patID :"+patID+", xdsDomainIDRegEx :"+xdsDomainIDRegEx);
            return true;
        }
        log.info("ODDQueryHandlerBase isPatIDDomainMatching == FALSE, patID :"+patID+", xdsDomainIDRegEx :"+xdsDomainIDRegEx);
        return false;
    }



    /**
     * Key format: "Label:value," for each present field in a fixed order, leaving out absent
     * fields and keeping the trailing comma. Example: class code X, MIME type text/xml and event
     * codes a and b give "ClassCode:X,MimeType:text/xml,EventCode:a,EventCode:b,".
     */
    private String createKeyFromOddSubmitEntry(ODDSubmitEntry oddSubmitEntry) {
        String key ="";
        if (oddSubmitEntry.getDoc().getClassCode() != null) {
            key+="ClassCode:"+oddSubmitEntry.getDoc().getClassCode().getNodeRepresentation()+",";
        }
        if (oddSubmitEntry.getDoc().getMimeType() != null) {
            key+="MimeType:"+oddSubmitEntry.getDoc().getMimeType().getMimeType()+",";
        }
        if (oddSubmitEntry.getDoc().getFormatCode() != null) {
            key+="FormatCode:"+oddSubmitEntry.getDoc().getFormatCode().getNodeRepresentation()+",";
        }
        if (oddSubmitEntry.getDoc().getHealthcareFacilityCode() != null) {
            key+="HealthcareFacilitycode:"+oddSubmitEntry.getDoc().getHealthcareFacilityCode().getNodeRepresentation()+",";
        }
        List<IHEClassification> eCodes = oddSubmitEntry.getDoc().getEventCode();
        // Event codes add one segment each in list order, so the same codes in a different order
        // give a different key.
        for (int i=0;eCodes != null && i< eCodes.size();i++) {
            key+="EventCode:"+eCodes.get(i).getNodeRepresentation()+",";
        }
        return key;
    }

    /**
     * Builds the same key format from a parsed response document, reading each value through its
     * XdsDoc accessor; the MIME type uses the plain string value.
     */
    public String createKeyFromXdsDoc(XdsDoc doc) throws Exception {
        String key ="";
        XdsValueClassification classCode = XdsDoc.T_ClassCode.getXValue(doc);
        if (classCode != null) {
            key+="ClassCode:"+classCode.getNodeRepresentation()+",";
        }
        XdsValueString mimeType = XdsDoc.T_MimeType.getXValue(doc);
        if (mimeType != null) {
            key+="MimeType:"+mimeType.value()+",";
        }
        XdsValueClassification formatCode = XdsDoc.T_FormatCode.getXValue(doc);
        if (formatCode != null) {
            key+="FormatCode:"+formatCode.getNodeRepresentation()+",";
        }
        XdsValueClassification healthTypeCode = XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc);
        if (healthTypeCode != null) {
            key+="HealthcareFacilitycode:"+healthTypeCode.getNodeRepresentation()+",";
        }
        XdsValueClassificationList evnetCode =  XdsDoc.T_EventCode.getXValue(doc);
        if (evnetCode.value() != null) {
            for (int i=0;i<evnetCode.value().size();i++) {
                key+="EventCode:"+evnetCode.value().get(i).getNodeRepresentation()+",";
            }
        }
        return key;
    }
    /**
     * @return the rootForODDUIDs
     */
    public String getRootForODDUIDs() {
        return rootForODDUIDs;
    }
    /**
     * @return the xdsDomainIDRegEx
     */
    public String getXdsDomainIDRegEx() {
        return xdsDomainIDRegEx;
    }
    /**
     * @return the cmMetadata
     */
    public CodeMap getCmMetadata() {
        return cmMetadata;
    }
    /**
     * @return the xdsRepUID
     */
    public String getXdsRepUID() {
        return xdsRepUID;
    }
    /**
     * @return the xdsRegistryUrl
     */
    public String getXdsRegistryUrl() {
        return xdsRegistryUrl;
    }
    /**
     * @return the cfgInfoStr
     */
    public String getCfgInfoStr() {
        return cfgInfoStr;
    }
    /**
     * Initialised when the object is constructed, before init runs. It is looked up through
     * ProxyCodeMapper with both arguments set to ODDQueryHandlerPIDStore.
     */
    private File ODDQueryHandlerPIDStore=ProxyCodeMapper.instance().getPropFile("ODDQueryHandlerPIDStore","ODDQueryHandlerPIDStore");

    /**
     * One file per handler and patient. For example, code map name oddA and patient ID 123 give a
     * child named "oddA_123" under the store. The patient ID goes into the file name unchanged,
     * and only the caller checks whether the file exists.
     */
    public File getODDStoreDir(String patID) {
        return new File(ODDQueryHandlerPIDStore,getCmName()+"_"+patID);
    }
}
