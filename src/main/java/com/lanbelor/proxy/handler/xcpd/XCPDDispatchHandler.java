/*
 * Fans an HL7 v3 patient discovery query out to several destination groups and merges their
 * answers into one query response. handleDispatch asks getDestinationsGroups for the target
 * groups; if there are none, the request goes through the normal single dispatch path. Otherwise
 * it builds one XCPDQThread per group, each with its own parsed copy of the request. Each thread
 * picks a forwarding method from the endpoint type and stores an XCPDThreadQueryResult. The
 * handler then waits on each thread in turn, copies every returned subject into a fresh response
 * document, sets the query and acknowledgement codes and wraps the document in a SOAP 1.2 message.
 */
package com.lanbelor.proxy.handler.xcpd;

import com.lanbelor.proxy.cfg.ProxySecurityEndpoint;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.ServiceDestination;
import com.lanbelor.proxy.cfg.SpiritWSSecurityEndpoint;
import com.lanbelor.proxy.cfg.XCPDSecurityEndpoint;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.hl7.Hl7ErrorCallBackHandler;
import com.lanbelor.proxy.sws.SWSCallbackXCPD;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dispatch handler that replaces single-destination forwarding whenever the configuration resolves
 * one or more destination groups for the incoming request.
 */
public class XCPDDispatchHandler extends ProxyDispatchBaseInjectionHandler {
    /**
     * The expression nodes are static but are rebuilt by every constructor call, so all instances
     * share the nodes created last; only cNodeSubject is read by the handler methods.
     */
    private static CNode cNodeSubject = null;
    private static CNode cnodeLivingSubjectIdValue = null;
    private static CNode cNodeQueryAck = null;
    private static CNode queryAckRspCode = null;

    public XCPDDispatchHandler() throws Exception, ClassNotFoundException {
        super();
        // Selects the subject elements of a response's controlActProcess;
        // addSubjectsToControlActProcess matches these against each group's result.
        cNodeSubject = new CNode(new CExpression(
                "v3:PRPA_IN201306UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/subject"));
        cNodeQueryAck = new CNode(
                new CExpression(
                        "v3:PRPA_IN201306UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/queryAck"));
        cnodeLivingSubjectIdValue = new CNode(
                new CExpression(
                        "v3:PRPA_IN201305UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/queryByParameter/parameterList/livingSubjectId/value"));
        queryAckRspCode = new CNode(
                new CExpression(
                        "v3:PRPA_IN201305UV02[@xmlns:v3='urn:hl7-org:v3']/controlActProcess/queryAck/queryResponseCode/[@code]"));

    }

    /**
     * Either hands the transaction to ProxyDispatcher unchanged or performs the full fan-out and
     * sets the merged SOAP response on the transaction itself.
     */
    @Override
    protected void handleDispatch(ProxyTransaction trans, ProxyService service)
            throws Exception {
        ArchiveLogMessage log = trans.log();
        log.addInfo("XCPDDispatchHandler start for action :"
                + trans.getAction().getRqAction());

        Element rootElemRq = trans.getRootElemFromRq();
        // An empty list here means no fan-out: a missing dispatch path, or a missing identifier
        // when the default destination is allowed.
        ArrayList<String> groups = getDestinationsGroups(trans, rootElemRq);
        if (groups.size() == 0) {
            log.addInfo("XCPDDispatchHandler did not find any groups - process normal with - ProxyDispatcher.dispatchRq");
            ProxyDispatcher.dispatchRq(service, trans, log);
        } else {
            // Serialises the request once so each group can be given an independent DOM parsed
            // from the same bytes.
            byte[] rq = ProxyUtil.xmlToByteA(new XmlReader().read(trans
                    .getRootElemFromRq()));

            TransactionTimerSwap tmProcess = new TransactionTimerSwap(
                    "processXCPD.destinationCount :" + groups.size(), log);
            TransactionTimer tmProcessAll = tmProcess.getTransTimer();

            // The XCPDQThread constructor starts or runs the query itself, so by the end of this
            // loop every group's query is either in flight or already finished.
            ArrayList<XCPDQThread> threads = new ArrayList<XCPDDispatchHandler.XCPDQThread>();
            for (int i = 0; i < groups.size(); i++) {

                // Each group gets its own parsed Document because forwardXcpd rewrites sender and
                // receiver ids in place, which would otherwise leak between groups.
                byte[] bb = new byte[rq.length];
                System.arraycopy(rq, 0, bb, 0, rq.length);

                threads.add(new XCPDQThread(new XmlReader().read(bb), trans,
                        groups.get(i), tmProcessAll));
            }

            // ------------------------------------------------------------------
            // create a new Response
            // ----------------------------------------------------------------------
            Document rsp = HL7V3Util.createXCPDRspXml(trans.getRqMessage(),
                    null, trans.getSndAddress(), trans.getAction(),
                    trans.getSndMsgID(), log);

            // The response is built from the request template; controlActProcess and queryAck are
            // looked up so subjects can be inserted before queryAck and result counts appended
            // inside it.
            Element controlActProcess = XmlInspector
                    .getSpecificElementByName(rsp.getDocumentElement(),
                            "controlActProcess",
                            "urn:hl7-org:v3");
            Element queryAck = XmlInspector.getSpecificElementByName(
                    controlActProcess, "queryAck",
                    "urn:hl7-org:v3");
            // The acknowledgement typeCode is kept so it can be switched to AE further down when
            // no group answered.
            Element ack = XmlInspector.getSpecificElementByName(
                    rsp.getDocumentElement(), "acknowledgement",
                    "urn:hl7-org:v3");
            Element ackTypeCode = XmlInspector.getSpecificElementByName(ack,
                    "typeCode", "urn:hl7-org:v3");

            // exe gathers one warning per failed group; its first failure creates it and later
            // failures are added to it.
            ProxyException exe = null;
            int cntSubjects = 0;
            // Stays true only while every group fails; a single group with a response element
            // clears it, even if that response holds no subjects.
            boolean allErrors = true;
            for (int i = 0; i < threads.size(); i++) {
                XCPDQThread sqThread = threads.get(i);
                // Blocks until this group's run has finished; groups are waited on in list order,
                // so the total wait is bounded by the slowest group.
                sqThread.waitForResult();
                // A missing response element marks a failed group, whose stored exception supplies
                // the message for the warning.
                if (sqThread.rsp.rootElemRsp == null) {
                    if (exe == null) {
                        exe = new ProxyException("ERR-XCPD-FW",
                                "failed to forward to group '" + sqThread.group
                                        + "', Err:"
                                        + sqThread.rsp.error.getMessage(),
                                sqThread.group, ProxyException.level_WARN);
                    } else {
                        exe.addException("ERR-XCPD-FW",
                                "failed to forward to group '" + sqThread.group
                                        + "', Err:"
                                        + sqThread.rsp.error.getMessage(),
                                sqThread.group, ProxyException.level_WARN,
                                sqThread.rsp.error);
                    }
                } else {
                    allErrors = false;
                    // The returned count is the number of matched subjects, including any that
                    // were skipped for having no child nodes.
                    cntSubjects += addSubjectsToControlActProcess(
                            controlActProcess, queryAck, sqThread, log);
                }
            }
            // A partial failure does not abort the response; the collected warnings are handed to
            // an error callback on the transaction instead.
            if (exe != null) {
                log.addWarn("XCPDDispatchHandler for XCPD found - add Hl7ErrorCallBackHandler");
                trans.addRspCallBack(new Hl7ErrorCallBackHandler(exe));
            }
            Element RspCode = XmlInspector.getSpecificElementByName(queryAck,
                    "queryResponseCode", "urn:hl7-org:v3");

            // Example: three groups, two failing and one returning two subjects, gives OK with a
            // total of 2; all three failing gives QE; all answering with no subjects gives NF.
            if (cntSubjects == 0 && exe != null) {
                RspCode.setAttribute("code", "QE");
            } else if (cntSubjects == 0) {
                RspCode.setAttribute("code", "NF");
            } else {
                RspCode.setAttribute("code", "OK");
            }

            // Total and current quantities are the same subject count, and remaining is fixed at 0
            // because all results are returned in this single response.
            Element e = XmlCreator.appendElementNS(queryAck,
                    "urn:hl7-org:v3", "resultTotalQuantity");
            e.setAttribute("value", cntSubjects + "");

            e = XmlCreator.appendElementNS(queryAck,
                    "urn:hl7-org:v3", "resultCurrentQuantity");
            e.setAttribute("value", cntSubjects + "");

            e = XmlCreator.appendElementNS(queryAck,
                    "urn:hl7-org:v3", "resultRemainingQuantity");
            e.setAttribute("value", "0");

            // AE is set only when every group failed; mixed outcomes keep the typeCode from the
            // response template.
            if (allErrors) {
                ackTypeCode.setAttribute("code", "AE");
            }
            // Closes the fan-out timer before the SOAP build, which is measured by its own timer.
            tmProcess.stopAndReset();

            TransactionTimer tm = log
                    .addOrCreateTransactionTimer("XCPDDispatchHandler.createSoapRSP");
            
            // The response is addressed back to the sender with the action's response action and
            // the sender's message id, using SOAP 1.2.
            SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(),
                    "SOAP 1.2 Protocol"), trans.getAction().getRspAction(), null,
                    trans.getSndMsgID(),
                    null, null);
            SOAPMessage soapMsg = new SoapMessageCreator().createSoap(
                    soap_parameter, rsp);
            
            // Setting the response here is what lets the caller skip normal forwarding for this
            // transaction.
            trans.setRspMessage(soapMsg);
            tm.stopTimer();

        }
    }

    /**
     * Imports the subjects of one group's response into the merged document, each placed just
     * before queryAck so the subjects precede it in controlActProcess.
     */
    private int addSubjectsToControlActProcess(Element controlActProcess,
                                               Element queryAck, XCPDQThread thread, ArchiveLogMessage log)
            throws Exception {

        // Full response dumps at finest level are written only for results not fetched by
        // forwardXcpd, since isSoap is set only there.
        if (!thread.isSoap && log.shouldLogFinest()) {
            log.addFinest("XCPDDispatchHandler addSubjectsToControlActProcess result from group "
                    + thread.group);
            log.addFinest(ProxyUtil.elemToString(thread.rsp.rootElemRsp));
        }
        ArrayList<Node> subjects = XmlInspector.compareNodes(
                thread.rsp.rootElemRsp, cNodeSubject);
        log.addInfo("XCPDDispatchHandler addSubjectsToControlActProcess for group "
                + thread.group + ", subjects.size :" + subjects.size());

        for (int i = 0; i < subjects.size(); i++) {
            NodeList nl = subjects.get(i).getChildNodes();
            // Subjects without child nodes are logged and left out, but still counted in the
            // returned size.
            if (nl != null && nl.getLength() != 0) {
                // importNode with deep copy is required because the subject belongs to another
                // group's document and cannot be inserted into this one directly.
                Element elem = (Element) controlActProcess.getOwnerDocument()
                        .importNode(subjects.get(i), true);
                controlActProcess.insertBefore(elem, queryAck);

            } else {
                log.addWarn("XCPDDispatchHandler addSubjectsToControlActProcess for group "
                        + thread.group
                        + ", subject has no child nodes, do NOT add it");
            }
        }
        return subjects.size();
    }

    /**
     * Resolves the configured dispatchIdentifierPath into destination group names; an empty result
     * sends the request to the transaction's default endpoint.
     */
    private ArrayList<String> getDestinationsGroups(ProxyTransaction trans,
                                                    Element rootElemRq) throws Exception {
        ArrayList<String> groups = new ArrayList<String>();
        String sPath = getCfgValueStr("dispatchIdentifierPath", null);
        // No configured path means no fan-out at all; the method falls through and returns the
        // empty list.
        if (sPath == null) {
            trans.log()
                    .info("getDestinationsGroups 'dispatchIdentifierPath' is null - use default endpoint :"
                            + trans.getEndPoint());

        } else {
            // COUNTRY reads the country straight from the request, while any other value except *
            // is treated as a path whose value is mapped to a country.
            if (sPath.equals("COUNTRY")) {
                String country = HL7V3Util.getCountryFromXCPDRq(trans);
                if (country == null) {
                    boolean useDefaultDestinationIfDispatchIndentifierIsNull = getCfgValueBool(
                            "useDefaultDestinationIfDispatchIndentifierIsNull",
                            true);
                    trans.log()
                            .info("getDestinationsGroups 'dispatchIdentifierPath' country but identifer == null, useDefaultDestinationIfDispatchIndentifierIsNull :"
                                    + useDefaultDestinationIfDispatchIndentifierIsNull);
                    // With the default setting of true, an unknown country returns at once so the
                    // default endpoint is used; false sends the query to every configured group
                    // instead.
                    if (useDefaultDestinationIfDispatchIndentifierIsNull) {
                        return groups;
                    } else {
                        getAllDestinationGroups(groups, trans);
                    }

                } else {
                    groups.add(country);
                }
                trans.log()
                        .info("getDestinationsGroups dispatchIdentifierPath is COUNTRY - use getCountryFromXCPDRq :"
                                + groups);

            } else if (sPath.equals("*")) {
                // A * path queries every group that has an XcpdRspGw entry.
                getAllDestinationGroups(groups, trans);

            } else {

                // The path value is looked up in the request through ProxyUtil, and a null result
                // is handled by the same default-or-all rule as the COUNTRY case.
                String identifier = ProxyUtil.getSPathValue(trans, rootElemRq,
                        sPath);
                if (identifier == null) {
                    boolean useDefaultDestinationIfDispatchIndentifierIsNull = getCfgValueBool(
                            "useDefaultDestinationIfDispatchIndentifierIsNull",
                            true);
                    trans.log()
                            .info("getDestinationsGroups 'dispatchIdentifierPath' SPath but identifer == null, useDefaultDestinationIfDispatchIndentifierIsNull :"
                                    + useDefaultDestinationIfDispatchIndentifierIsNull);
                    if (useDefaultDestinationIfDispatchIndentifierIsNull) {
                        return groups;
                    } else {
                        getAllDestinationGroups(groups, trans);
                    }

                } else {
                    // A value that maps to no country is a hard failure: an exception rather than
                    // a fallback to the default endpoint.
                    String country = CmCountryAccess
                            .getCountryForIdent(identifier);
                    if (country == null) {
                        throw new Exception("NO entry found for identifier '"
                                + identifier + "' in MSCfg");
                    }
                    groups.add(country);
                }
                trans.log().info(
                        "getDestinationsGroups dispatchIdentifierPath is '"
                                + sPath + "' - use groups :" + groups);
            }
        }
        return groups;
    }

    /**
     * Appends to the caller's list, in the iteration order of the filtered map, the group of every
     * code map whose name matches .*Identifiers and which has an XcpdRspGw value.
     */
    private void getAllDestinationGroups(ArrayList<String> groups,
                                         ProxyTransaction trans) throws Exception {
        LinkedHashMap<String, CodeMap> cMapper = GlobalCodeMapper
                .getCodeMapper()
                .getFilteredCodeMaps(
                        new String[]{".*Identifiers"})
                .getMapCodes();

        for (Iterator<String> it = cMapper.keySet().iterator(); it.hasNext(); ) {
            CodeMap cm = cMapper.get(it.next());
            String url = CmCountryAccess.getCfgForCountry(cm.getGroup(),
                    "XcpdRspGw");
            // Groups without an XcpdRspGw value are skipped, since run needs that value to resolve
            // the group's endpoint.
            if (url != null) {
                groups.add(cm.getGroup());
            } else {
                trans.log()
                        .fine("getDestinationsGroups dispatchIdentifierPath is * - do not use group '"
                                + cm.getGroup()
                                + "' because XcpdRspGw value is NULL ");
            }

        }
        trans.log().info("getDestinationsGroups dispatchIdentifierPath is * - use :"
                + groups);
    }

    /**
     * Runs one group's query, either on its own thread or inline in the constructor, and hands the
     * outcome to the waiting handler through rsp.
     */
    class XCPDQThread extends Thread {
        /**
         * run holds the write lock for the whole query, so a read lock taken in waitForResult can
         * only be acquired after rsp has been set.
         */
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private ProxyTransaction trans = null;
        /**
         * Creation time of the thread object, used only to log elapsed milliseconds at the end of
         * run and of waitForResult.
         */
        private long stop = System.currentTimeMillis();
        private Document rootRq = null;
        /**
         * Set inside run only after the write lock is taken, so once waitForResult sees true the
         * lock is either held or already released.
         */
        private boolean started = false;
        /**
         * Holds an error or a response element, never both; it is written in run and read by the
         * handler after waitForResult returns.
         */
        private XCPDThreadQueryResult rsp = null;
        private String group = null;
        private TransactionTimer tmmy = null;
        /**
         * True only when the result came through forwardXcpd, which controls the finest-level dump
         * of the response.
         */
        private boolean isSoap = false;

        private XCPDQThread(Document rootRq, ProxyTransaction trans,
                            String group, TransactionTimer tmRoot) throws Exception {
            super();
            // threadedQuery defaults to true; when false the query runs inline here, so the
            // handler's loop queries the groups one after another.
            boolean threadedQuery = getCfgValueBool("threadedQuery", true);
            this.tmmy = tmRoot.addChild("process GROUP :" + group);
            this.group = group;
            trans.log().fine(
                    "XCPDDispatchHandler.XCPDQThread.create For Group :"
                            + group + ", run threadedQuery :" + threadedQuery);
            this.trans = trans;
            this.rootRq = rootRq;
            // Sets the receiving country on the shared transaction, so after the loop it holds the
            // group of the last thread created.
            trans.setReceivingCountry(group);
            if (threadedQuery) {
                start();
            } else {
                run();
            }
        }

        /**
         * Resolves the group's gateway URL and HCID, builds an endpoint and forwards according to
         * its type; any exception becomes an error result instead of escaping the thread.
         */
        @Override
        public void run() {
            trans.log().info(
                    "XCPDDispatchHandler.XCPDQThread.run start For Group :"
                            + group);
            // The lock is taken before started is set, which is the order waitForResult relies on
            // to avoid reading rsp too early.
            lock.writeLock().lock();
            started = true;
            try {
                String url = CmCountryAccess.getCfgForCountry(group,
                        "XcpdRspGw");
                String hcID = CmCountryAccess.getIdentForCountry(group, "HCID");

                SoapSecurityEndpoint newEndpoint = ServiceDestination
                        .getEndpoint(trans.getEndPoint(), url, trans.log());

                trans.log().info(
                        "XCPDDispatchHandler.XCPDQThread.run get URL For Group :"
                                + group + ", URL :" + url + ", hcID :" + hcID
                                + " endpointClass :" + newEndpoint.getClass());

                // The endpoint types are checked in this order and the first match wins; any type
                // not listed here throws and is caught below as a failed group.
                if (newEndpoint instanceof XCPDSecurityEndpoint) {
                    // use xcpd as soap then use a soap call
                    rsp = forwardXcpd(newEndpoint, rootRq);

                } else if (newEndpoint instanceof V2PDQCallBack) {
                    rsp = forwardPDQV2(newEndpoint, rootRq, hcID);

                } else if (newEndpoint instanceof SpiritWSSecurityEndpoint) {
                    rsp = wsPDQ(newEndpoint, rootRq, hcID);

                } else if (newEndpoint instanceof ProxySecurityEndpoint) {
                    rsp = forwardXcpd(newEndpoint, rootRq);

                } else {
                    throw new Exception(
                            "XCPDDispatchHandler.XCPDQThread - unsupported EndPointType :"
                                    + newEndpoint);
                }
            } catch (Exception e) {
                // The group's failure is logged and stored as the result, so the handler records a
                // warning instead of the whole dispatch failing.
                trans.log().addError(
                        "XCPDDispatchHandler.XCPDQThread.run ERROR for For Group :"
                                + group + "'" + e.getMessage(), e);
                rsp = new XCPDThreadQueryResult(e);
            } finally {
                trans.log().info(
                        "XCPDDispatchHandler.XCPDQThread.run end for For Group :"
                                + group + ", release writeLock, after:"
                                + (System.currentTimeMillis() - this.stop));
                // Releasing the write lock in finally is what frees waitForResult, on success and
                // on failure alike.
                lock.writeLock().unlock();
            }
        }

        /**
         * Waits in 10 ms sleeps until run has taken the write lock, then takes and releases the
         * read lock, which blocks until run releases the write lock; the group timer is stopped
         * afterwards.
         */
        private void waitForResult() throws InterruptedException {
            trans.log()
                    .info("XCPDDispatchHandler.XCPDQThread.getResult start run For Group :"
                            + group + ", acquiring readLock");
            if (!started) {
                while (!started) {
                    trans.log()
                            .info("XCPDDispatchHandler.XCPDQThread.getResult thread For Group :"
                                    + group
                                    + " NOT started, wait to acquiring readLock");
                    Thread.currentThread();
                    Thread.sleep(10);
                }
            }
            // The read lock itself is not needed after this point; taking it only proves the write
            // lock is free and rsp is set.
            lock.readLock().lock();
            trans.log().info(
                    "XCPDDispatchHandler.XCPDQThread.getResult end run For Group :"
                            + group + ", realease readLock after:"
                            + (System.currentTimeMillis() - this.stop));
            lock.readLock().unlock();
            tmmy.stopTimer();
        }

        /**
         * Hands the request element and the group's HCID to SWSCallbackXCPD; the endpoint is used
         * only in the log line.
         */
        private XCPDThreadQueryResult wsPDQ(
                SoapSecurityEndpoint newEndpoint,
                Document rootRq,
                String hcID) throws Exception {
            trans.log().info(
                    "XCPDDispatchHandler.XCPDQThread (" + group
                            + ") - wsPDQ to :" + newEndpoint.getEndpoint());

            Document xmlDoc = new SWSCallbackXCPD()
                    .handleRq(
                            trans.getService(),
                            trans,
                            rootRq.getDocumentElement(),
                            false,
                            hcID,
                            trans.log());

            return new XCPDThreadQueryResult(xmlDoc.getDocumentElement());
        }

        /**
         * Same pattern as wsPDQ, but the endpoint itself acts as the V2PDQCallBack that turns the
         * v3 query into a response document.
         */
        private XCPDThreadQueryResult forwardPDQV2(
                SoapSecurityEndpoint newEndpoint,
                Document rootRq,
                String hcID) throws Exception {
            trans.log().info(
                    "XCPDDispatchHandler.XCPDQThread (" + group
                            + ") - forwardPDQV2 to :"
                            + newEndpoint.getEndpoint());

            Document xmlDoc = ((V2PDQCallBack) newEndpoint)
                    .handleRq(
                            trans.getService(),
                            trans,
                            rootRq.getDocumentElement(),
                            false,
                            hcID,
                            trans.log());

            return new XCPDThreadQueryResult(xmlDoc.getDocumentElement());
        }

        /**
         * Sends the request as SOAP to the resolved endpoint and returns the root element of the
         * SOAP response body.
         */
        private XCPDThreadQueryResult forwardXcpd(
                SoapSecurityEndpoint newEndpoint,
                Document rootRq) throws Exception {
            this.isSoap = true;
            // Sender and receiver ids are rewritten in this group's own copy of the request before
            // it is wrapped in SOAP.
            setSndRecAppFac(rootRq.getDocumentElement(), trans.log(), group);
            trans.log().info(
                    "XCPDDispatchHandler.XCPDQThread (" + group
                            + ") - forwardXcpd to :"
                            + newEndpoint.getEndpoint());
            SOAPMessage rq = ProxyUtil.createSoapRq(newEndpoint, trans,
                    rootRq, null);
            // The timeout is looked up per endpoint URL and service type, and the call is timed
            // under this group's child timer.
            SOAPMessage soapRsp = new ProxyCall(
                    trans,
                    newEndpoint.getEndpoint(),
                    rq,
                    trans.log(),
                    ProxyUtil.getTimeout(newEndpoint.getEndpoint(), trans.log(),
                            trans.getService().getProxyServiceType()))
                    .rq("url:" + newEndpoint.getEndpoint(), tmmy);
            trans.log().addFine(
                    "ProxyDispatcher, dispatchRq, ProxyRequest finished !");

            return new XCPDThreadQueryResult(ProxyUtil.getRootElemFromSoapRsp(
                    soapRsp, trans.getAction(), true));
        }

        /**
         * Replaces the receiver ids with the destination country's values and the sender ids with
         * the home country's values, each unless the matching Keep flag is set.
         */
        private void setSndRecAppFac(Element rootElemBody, ArchiveLogMessage log,
                                     String country) throws Exception {

            boolean KeepOrgReceiverInfo = getCfgValueBool("KeepOrgReceiverInfo");
            boolean KeepOrgSenderInfo = getCfgValueBool("KeepOrgSenderInfo");
            String homeCountry = CmCountryAccess.getHomeCountry();
            log.fine("XCPDDispatchHandler KeepOrgReceiverInfo :"
                    + KeepOrgReceiverInfo + ", receiving country '" + country
                    + "', KeepOrgSenderInfo :" + KeepOrgSenderInfo
                    + ", homeCountry :" + homeCountry);

            // The device id prefers DeviceID over HCID; the organisation id prefers
            // RepresentedOrgID, then DeviceID, then HCID.
            if (!KeepOrgReceiverInfo) {
                setRecSndDevice(rootElemBody, log, "receiver", true,
                        getValueFromMapping(country, "DeviceID,HCID"));
                setRecSndDevice(
                        rootElemBody,
                        log,
                        "receiver",
                        false,
                        getValueFromMapping(country,
                                "RepresentedOrgID,DeviceID,HCID"));
            }
            if (!KeepOrgSenderInfo) {
                setRecSndDevice(rootElemBody, log, "sender", true,
                        getValueFromMapping(homeCountry, "DeviceID,HCID"));
                setRecSndDevice(
                        rootElemBody,
                        log,
                        "sender",
                        false,
                        getValueFromMapping(homeCountry,
                                "RepresentedOrgID,DeviceID,HCID"));
            }
        }

        /**
         * Tries the comma-separated keys in order and returns the first non-null entry; for
         * example "RepresentedOrgID,DeviceID,HCID" with only DeviceID configured returns DeviceID,
         * and with none configured returns null.
         */
        private String getValueFromMapping(String country, String key)
                throws Exception {
            String[] keyChain = key.split(",");
            for (int i = 0; i < keyChain.length; i++) {
                String val = CmCountryAccess.getIdentForCountry(country,
                        keyChain[i]);
                if (val != null)
                    return val;
            }
            return null;
        }

        /**
         * For every descendant v3 element named elem, sets root either on its device ids or on its
         * representedOrganization ids, writing the same value everywhere.
         */
        private void setRecSndDevice(Element rootElemBody,
                                     ArchiveLogMessage log, String elem, boolean id, String value)
                throws Exception {

            NodeList nlElem = rootElemBody.getElementsByTagNameNS(
                    "urn:hl7-org:v3", elem);
            if (nlElem != null) {
                int len = nlElem.getLength();
                for (int i = 0; i < len; i++) {
                    Element e = (Element) nlElem.item(i);
                    // getElementsByTagNameNS returns all descendant ids, so the parent check
                    // limits changes to ids directly under a device element.
                    if (id) {
                        NodeList ids = e.getElementsByTagNameNS(
                                "urn:hl7-org:v3", "id");
                        for (int a = 0; a < ids.getLength(); a++) {
                            if (((Element) ids.item(a)).getParentNode()
                                    .getLocalName().equals("device")) {
                                log.info("XCPDDispatchHandler set 'urn:hl7-org:v3/"
                                        + elem
                                        + "/device/id@root' TO '"
                                        + value
                                        + "', old :"
                                        + ((Element) ids.item(a))
                                        .getAttribute("root"));
                                ((Element) ids.item(a)).setAttribute("root",
                                        value);
                            }
                        }

                    } else {
                        // The ids are taken from every representedOrganization anywhere inside
                        // elem, not only those under the current device.
                        NodeList devices = e.getElementsByTagNameNS(
                                "urn:hl7-org:v3", "device");
                        for (int j = 0; j < devices.getLength(); j++) {
                            NodeList representedOrganizations = e
                                    .getElementsByTagNameNS(
                                            "urn:hl7-org:v3",
                                            "representedOrganization");

                            for (int a = 0; a < representedOrganizations
                                    .getLength(); a++) {
                                NodeList ids = ((Element) representedOrganizations
                                        .item(a)).getElementsByTagNameNS(
                                        "urn:hl7-org:v3", "id");
                                for (int b = 0; b < ids.getLength(); b++) {
                                    log.info("XCPDDispatchHandler set 'urn:hl7-org:v3/"
                                            + elem
                                            + "/device/asAgent/representedOrganization/id@root' TO '"
                                            + value
                                            + "', old :"
                                            + ((Element) ids.item(b))
                                            .getAttribute("root"));
                                    ((Element) ids.item(b)).setAttribute("root",
                                            value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Outcome of one group's query; exactly one field is set, depending on which constructor was
     * used.
     */
    class XCPDThreadQueryResult {
        private Exception error = null;
        private Element rootElemRsp = null;

        /**
         * Failure result; rootElemRsp stays null, which the handler treats as the signal of a
         * failed group.
         */
        public XCPDThreadQueryResult(Exception error) {
            super();
            this.error = error;
        }

        /**
         * Success result, holding the root of the group's HL7 v3 response that subjects are read
         * from.
         */
        public XCPDThreadQueryResult(Element rootElemRsp) throws Exception {
            super();
            this.rootElemRsp = rootElemRsp;
        }

    }
}
