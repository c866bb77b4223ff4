/*
 * Routes XDS requests arriving at a local gateway to local or central registry and repository
 * endpoints, or sends a patient-ID query to both and merges the answers. init reads the endpoint
 * URLs, the local domain and the local home community ID from the handler configuration, and it
 * must run before handleDispatch uses them. handleDispatch forwards actions that are not queries
 * straight on: retrieves go to the local or central repository depending on their home community
 * ID, and everything else goes to the local registry. Queries that carry a patient ID go through
 * queryAndCollect. It builds one XdsSQThread per destination via addDestination, merges their
 * results into a single AdhocQueryResponse, derives an overall status and attaches per-destination
 * errors. Queries without a patient ID are routed by home community ID alone.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.XdsQueryRqParser;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsPartialError;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.reader.XmlReader;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The threadedQuery and mergePIDs fields set in init are not declared here, so they come from
 * XdsAffDomDocCollector, as does collectResult used while merging.
 */
public class XdsLocalToCentralInitGwHandler extends XdsAffDomDocCollector {

    /**
     * Local domain ID. A patient ID containing it between two ampersands is also queried locally.
     * It is passed to the central registry as the skipDomains parameter.
     */
    private String localXdsDomains = null;
    /**
     * Home community ID compared by exact string equality to decide local versus central routing,
     * and optionally written into local query responses.
     */
    private String localHCID = null;
    private String localXdsUrl = null;
    private String localXdsRepoUrl = null;
    private String centralXdsRepoUrl = null;
    /**
     * The only endpoint read as optional, defaulting to null. When it is null, patient-ID queries
     * skip the central destination entirely.
     */
    private String centralXdsUrl = null;
    /**
     * Defaults to true. When set, local query responses get the local home community ID stamped in
     * before they reach the caller or the merge.
     */
    private boolean addLocalHCID = false;

    /**
     * Standard constructor!
     * 
     * @throws Exception If Class could not instantiated!
     * @throws ClassNotFoundException If Class could not instantiated!
     */
    public XdsLocalToCentralInitGwHandler() throws Exception, ClassNotFoundException {
        super();
    }

    /**
     * This function initializes the handler by values from the config xml file.
     */
    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
        super.init(handlerCfgMap, index, log);
        // Values read with getCfgValueStrNotNull are required configuration. The optional values
        // use a default passed in the call.
        localXdsDomains = this.getCfgValueStrNotNull("localXdsDomains");
        localHCID = this.getCfgValueStrNotNull("localHCID");
        localXdsUrl = this.getCfgValueStrNotNull("localXdsUrl");
        localXdsRepoUrl = this.getCfgValueStrNotNull("localXdsRepoUrl");
        centralXdsRepoUrl = this.getCfgValueStrNotNull("centralXdsRepoUrl");
        centralXdsUrl = this.getCfgValueStr("centralXdsUrl", null);
        threadedQuery = this.getCfgValueBool("threadedQuery", true);
        mergePIDs = this.getCfgValueBool("mergePIDs");
        addLocalHCID = this.getCfgValueBool("addLocalHCID", true);
    }

    /**
     * This function dispatches the given transaction to the defined web service.
     */
    @Override
    protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
        // handle no query call
        boolean isQuery = trans.getAction().getRqAction().contains("Query") ||
                trans.getAction().getRqAction().endsWith("Fetch") ||
                trans.getAction().getRqAction().contains("Find");
        // The query test is a substring check on the request action. For example,
        // "urn:ihe:iti:2007:RegistryStoredQuery" contains "Query" and counts as a query.
        // "urn:ihe:iti:2007:RetrieveDocumentSet" matches none of the three tests and falls into
        // the Retrieve branch.
        if (!isQuery) {
            if (trans.getAction().getRqAction().contains("Retrieve")) {
                String hcID = XdsUtil.getHCID(trans.getRqMessage().getSOAPBody(), trans.log());
                trans.log().info("XdsLocalToCentralInitGwHandler retrieve with homeCommunityID :" + hcID);
                // A missing home community ID is treated like the local one and goes to the local
                // repository. Only a non-null ID that differs from localHCID is sent to the
                // central repository.
                if (hcID != null && !hcID.equals(localHCID)) {
                    trans.log().fine("XdsLocalToCentralInitGwHandler retrieve with homeCommunityID '" + hcID + "' - forward to centralRepository");
                    trans.setUsedSoapEndPoint(
                            new SoapSecurityEndpoint(centralXdsRepoUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
                    ProxyDispatcher.dispatchRq(service, trans, trans.log());
                } else {
                    if (hcID == null) {
                        trans.log().fine("XdsLocalToCentralInitGwHandler retrieve with null homeCommunityID - forward to localRepository");
                    } else {
                        trans.log().fine("XdsLocalToCentralInitGwHandler retrieve with local homeCommunityID - forward to localRepository");
                    }
                    trans.setUsedSoapEndPoint(
                            new SoapSecurityEndpoint(localXdsRepoUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
                    ProxyDispatcher.dispatchRq(service, trans, trans.log());
                }
            } else {
                // Any other non-query action, for example a register or submit, is forwarded
                // unchanged to the local registry URL.
                trans.log().info("XdsLocalToCentralInitGwHandler action '" + trans.getAction().getRqAction() + "' is NO query and no retrieve action - forward to localXdsUrl :"
                        + localXdsUrl);
                trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(localXdsUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
                ProxyDispatcher.dispatchRq(service, trans, trans.log());
            }
            // Every non-query path has already dispatched at this point, so returning keeps the
            // query handling below from sending the request a second time.
            return;
        }
        // try to get PatientID
        String xdsID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log());
        // A patient ID makes the request a fan-out query. Without one, a single destination is
        // picked by home community ID further down.
        if (xdsID != null) {
            trans.log().info("XdsLocalToCentralInitGwHandler for PatientID query :"
                    + xdsID + ", localXdsDomains :" + localXdsDomains + ", localHCID :"
                    + localHCID + ", threadedQuery :" + threadedQuery + ", mergePIDs :" + mergePIDs);
            // 1.3.6.1.4.1.21367.13.40.340&^1.3.6.1.4.1.21367.13.20.2000
            if (xdsID.indexOf("&" + localXdsDomains + "&") != -1) {
                trans.log().info("query local AND central with domain :" + localXdsDomains);
                // call local and central
                queryAndCollect(trans, xdsID, true, true);
            } else {
                trans.log().info("query ONLY central with domain :" + localXdsDomains);
                // call only central
                queryAndCollect(trans, xdsID, false, true);
            }
        } else {
            trans.log().info("XdsLocalToCentralInitGwHandler for NON PatientID query localXdsDomains :"
                    + localXdsDomains + ", localHCID :" + localHCID + ", threadedQuery :" + threadedQuery + ", mergePIDs :" + mergePIDs);
            // no PatientID request => use homeCommunityId
            String hcID = XdsQueryRqParser.getQueryHCID(trans.getRqMessage(), trans.log());
            trans.log().info("XdsLocalToCentralInitGwHandler for NON PatientID query with homeCommunityID :" + hcID);
            // This follows the same rule as retrieves: a null or equal home community ID stays
            // local, and any other ID goes to the central registry.
            if (hcID != null && !hcID.equals(localHCID)) {
                trans.log().fine("XdsLocalToCentralInitGwHandler for NON PatientID query with homeCommunityID '" + hcID + "' - forward to centralRegistry");
                trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(centralXdsUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
                ProxyDispatcher.dispatchRq(service, trans, trans.log());
            } else {
                if (hcID == null) {
                    trans.log().fine("XdsLocalToCentralInitGwHandler for NON PatientID query with null homeCommunityID - forward to localRegistry");
                } else {
                    trans.log().fine("XdsLocalToCentralInitGwHandler for NON PatientID query with local homeCommunityID");
                }
                trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(localXdsUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
                ProxyDispatcher.dispatchRq(service, trans, trans.log());
                // now add local HCID into response content
                if (addLocalHCID) {
                    trans.log().startPart(getClass(), "setHCID");
                    XdsUtil.setHCIDToQueryResponse(trans.getRspMessage().getSOAPBody(), localHCID, trans.log());
                    trans.log().stopActPart();
                }
            }
        }
    }

    /**
     * Internal function, to filter the correct query domains for the found xdsID (PatientID)! <br>
     * Start central query!
     * 
     * @param trans The transaction to filter!
     * @param xdsID The found PatientID to filter domains!
     * @param queryLocal If the local domain should be queried!
     * @param queryRemote If the remote domains should be queried!
     * @throws Exception If something fails!
     */
    private void queryAndCollect(ProxyTransaction trans, String xdsID, boolean queryLocal, boolean queryRemote) throws Exception {
        trans.log().startPart(getClass(), "queryDestinations");
        trans.log().info("XdsLocalToCentralInitGwHandler queryAndCollect queryLocal :" + queryLocal + ", queryRemote :" + queryRemote);
        // query all and wait for finish
        ArrayList<XdsSQThread> threads = new ArrayList<XdsSQThread>();
        // create local query for PID xdsID
        if (queryLocal) {
            // Each destination parses its own copy of the request root element, so the local and
            // central threads never share one DOM document.
            Document body = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true));
            addDestination(trans, xdsID, xdsID, threads, body, localXdsUrl, "local");
        }
        if (queryRemote && centralXdsUrl != null) {
            // 1.3.6.1.4.1.21367.13.40.340&^1.3.6.1.4.1.21367.13.20.2000
            Document body = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true));
            String url = centralXdsUrl + "?skipDomains=" + localXdsDomains;
            addDestination(trans, xdsID, xdsID, threads, body, url, "central");
        }
        // wait for result and collect
        trans.log().fine("XdsLocalToCentralInitGwHandler queryAndCollect waitForResultAndCollect...");
        // A namespace-aware builder creates an empty AdhocQueryResponse in the ebXML query
        // namespace. Every successful thread result is merged into this element.
        DocumentBuilderFactory document_factory = DocumentBuilderFactoryImpl.newInstance();
        document_factory.setNamespaceAware(true);
        Element adhocQueryRsp = document_factory.newDocumentBuilder().getDOMImplementation()
                .createDocument("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse", null).getDocumentElement();
        boolean error = false;
        boolean success = false;
        trans.log().startPart(getClass(), "waitForThreadResult");
        List<XdsPartialError> errors = new ArrayList<XdsPartialError>();
        // Threads are processed in the order they were added. Whenever queryLocal is true, index 0
        // is therefore the local query, which the HCID step below relies on.
        for (int i = 0; i < threads.size(); i++) {
            XdsSQThread sqThread = threads.get(i);
            // wait
            sqThread.waitForResult();
            // handle thread error
            if (sqThread.rsp.error != null) {
                error = true;
                // A failing destination does not abort the loop. Its exception becomes an
                // XdsPartialError coded XDSUnavailableCommunity, located at the request URL, and
                // the remaining threads are still collected.
                errors.add(new XdsPartialError(sqThread.rsp.error.getMessage(), ProxyUtil.stacktraceToString(sqThread.rsp.error),
                        "XDSUnavailableCommunity", "Error", trans.getRqUrl()));
            } else {
                // set local HomeCommunityID in the response of the local query, which is always added first
                if (queryLocal && i == 0 && sqThread.rsp.soapRsp != null) {
                    // The local home community ID is stamped before collectResult runs, so the
                    // merged response carries it for local entries.
                    if (addLocalHCID) {
                        trans.log().startPart(getClass(), "setHCID");
                        XdsUtil.setHCIDToQueryResponse(sqThread.rsp.soapRsp.getSOAPBody(), localHCID, trans.log());
                        trans.log().stopActPart();
                    }
                }
                collectResult(adhocQueryRsp, sqThread, trans.log(), xdsID);
                // check status
                String status = sqThread.rsp.status;
                // A missing status is replaced with a value containing "Failure", so the
                // destination counts as an error.
                if (status == null) {
                    status = "Failure->statusIsNullInRsp";
                }
                trans.log().fine("XdsAffDomDocCollector queryAndCollect status '" + status + "' for PID '" + sqThread.patID + "'");
                // "Partial" is tested first because "PartialSuccess" also contains "Success". That
                // status sets both flags. A status matching none of the three words leaves both
                // flags unchanged.
                if (status.indexOf("Partial") != -1) {
                    success = true;
                    error = true;
                } else if (status.indexOf("Success") != -1) {
                    success = true;
                } else if (status.indexOf("Failure") != -1) {
                    error = true;
                }
            }
        }
        // This closes the waitForThreadResult log part. The following stopActPart closes
        // queryDestinations, which was opened at the start of the method.
        trans.log().stopActPart();
        // after all is collected => set status
        trans.log().stopActPart();
        trans.log().startPart(getClass(), "createCollectedSoapRsp");
        // When both flags stay false, no status attribute is written. That happens when there were
        // no destinations at all, for example no local query and a null centralXdsUrl, or when no
        // status was recognised.
        if (!error && success) {
            trans.log().info("XdsAffDomDocCollector queryAndCollect 'NO error' and 'success' Rsp found, set status 'Success'");
            adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
        } else if (error && success) {
            trans.log().info("XdsAffDomDocCollector queryAndCollect 'error' and 'success' Rsp found, set status 'PartialSuccess'");
            adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
        } else if (error && !success) {
            trans.log().info("XdsAffDomDocCollector queryAndCollect 'error' and 'NO success' Rsp found, set status 'Failure'");
            adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
        }
        // create new SOAP Message
        SoapParameter soapParams = new SoapParameter(new SoapEndpoint(trans.getRqUri(), trans.getEndPoint().getProtocol()), trans.getAction().getRspAction(),
                null, null, null, null);
        // The transaction response is replaced by a new SOAP message wrapping the merged document.
        // It uses the request URI, the endpoint protocol and the response action.
        trans.setRspMessage(new SoapMessageCreator().createSoap(soapParams, adhocQueryRsp.getOwnerDocument()));
        // add errors to SOAP
        for (XdsPartialError e : errors) {
            // Errors are added only after setRspMessage, because addPartialError edits whatever
            // response message the transaction currently holds.
            XdsUtil.addPartialError(trans.getRspMessage(), trans.getAction(), e, trans.log());
        }
        trans.log().stopActPart();
    }

    /**
     * Internal function, to add a new destination to query! If add fails, the error will be thrown.
     * 
     * @param trans The transaction to get the necessary data!
     * @param queryPatId The PatientID to query!
     * @param xdsID The domain PatientID to query!
     * @param threads The collect result threads with destinations to query for result!
     * @param body The SOAP document to filter the query parameter!
     * @param url The url to query!
     * @param name The name for querying!
     * @throws Exception If add the destination failed or something other failed!
     */
    private void addDestination(ProxyTransaction trans, String queryPatId, String xdsID, ArrayList<XdsSQThread> threads, Document body, String url, String name)
            throws Exception {
        // Each destination gets its own ProxyTransaction that shares the original log, service,
        // request message, HTTP request and sender message ID, but has its own endpoint. Threads
        // can therefore be dispatched independently of the caller's transaction.
        ProxyTransaction XdsQTrans = new ProxyTransaction(trans.log(), trans.getService().getProxyServiceType(), trans.getReadableAction(),
                trans.getRqMessage(), trans.getHttpRequest(), trans.getAction().getRqAction(), trans.getSndMsgID());
        XdsQTrans.setService(trans.getService());
        XdsQTrans.setUsedSoapEndPoint(new SoapSecurityEndpoint(url, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
        // The thread receives the separately parsed body and the new transaction. Its name,
        // "local" or "central", identifies the destination.
        threads.add(new XdsSQThread(xdsID, body, XdsQTrans, name));
        trans.log().fine("ADD XDS query destination '" + url + "' with patID '" + xdsID);
    }
}
