/*
 * Forwards a query to several destinations in turn and stops as soon as a response is an error or
 * names at least one patient. Control comes in one of two ways. handleDispatch runs the chain
 * itself when the transaction endpoint holds comma-separated destinations and the action is
 * accepted. Otherwise handleRsp runs it over the configured "destinations" after a normal dispatch
 * whose response had no patients. Whichever path starts the chain sets the transaction property
 * "PDQForwardDone", so the other skips it. queryNext replaces the endpoint for each destination,
 * and shouldQueryNext and accptedActions are the points a subclass overrides to change when the
 * chain continues.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// the destination may also come from trans.getEndPoint(), which can hold multiple comma separated endpoints
public class PDQForwardHandler extends ProxyRspBaseInjectionHandler
{
    /**
     * Prefix for every log line; the four-argument init lets a subclass set its own name, while
     * the three-argument init sets "PDQForwardHandler".
     */
    protected String handlerName = null;
    /**
     * Only the keys (request actions) are consulted; while it is null every action counts as
     * accepted, and a subclass fills it to restrict forwarding.
     */
    protected HashMap<String, String> accptedActions = null;

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
    {
        super.init(handlerCfgMap, index, log);
        this.handlerName = "PDQForwardHandler";
    }

    protected void init(CodeMap handlerCfgMap, int index, String handlerName, ArchiveLogMessage log) throws Exception, ClassNotFoundException
    {
        super.init(handlerCfgMap, index, log);
        this.handlerName = handlerName;
    }

    public PDQForwardHandler() throws Exception, ClassNotFoundException
    {
    }

    @Override
    protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
    {
        trans.log().fine(handlerName + " handleDispatch start");

        // A comma in the endpoint marks several destinations, for example "a,b"; a single endpoint
        // gives index -1 below.
        String endpoints = trans.getEndPoint().getEndpoint();

        boolean actionAccepted = true;
        if (this.accptedActions != null) actionAccepted = this.accptedActions.containsKey(trans.getAction().getRqAction());

        int index = endpoints.indexOf(",");

        if (actionAccepted && index != -1)
        {
            trans.log().fine(handlerName + " handleDispatch found multiple destinations '" + endpoints + "' call queryNext from handleDispatch");
            // Set before querying so that handleRsp, which runs later for the same transaction,
            // sees the flag and does not start a second chain.
            trans.setProxyTransProps("PDQForwardDone", new TransactionCacheElement(new Boolean(true)));
            queryNext(trans, endpoints);    
        }
        else
        {
            trans.log().fine(handlerName + " handleDispatch found single destination '" + endpoints + "' call normal ProxyDispatcher.dispatchRq - actionAccepted for forward :" + actionAccepted);

            if (!actionAccepted && index != -1)
            {
                // action not accepted, no forward, NOT call queryNext (multiple endpoints...)
                trans.log().fine(handlerName + " handleDispatch action not accepted but multiple destinations found - use first destination for normal dispatchRq");
                // Without forwarding only the first entry is used, so "a,b" is dispatched to "a"
                // alone instead of to the whole comma-separated string.
                trans.getService().setNewEndPointForTransaction(trans, endpoints.split(",")[0], trans.log());
            }

            ProxyDispatcher.dispatchRq(service, trans, trans.log());
        }
    }

    @Override
    protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
    {
        // The chain already ran in handleDispatch, whose last response is the one kept.
        if (trans.getProxyTransProp("PDQForwardDone") != null)
        {
            trans.log().fine(handlerName + " handleRsp - PDQForward already done in handleDispatch - skip handleRsp");
            return false;
        }

        if (this.accptedActions != null && !this.accptedActions.containsKey(trans.getAction().getRqAction()))
        {
            trans.log().fine(handlerName + " handleRsp action not accepted - do nothing");
            return false;
        }

        trans.log().fine(handlerName + " handleRsp start");

        // Marked before any further query, so re-entry for the same transaction returns at the
        // check above.
        trans.setProxyTransProps("PDQForwardDone", new TransactionCacheElement(new Boolean(true)));

        // Decides on the response of the normal dispatch; when it already holds patients or an
        // error, no configured destination is contacted.
        if (!shouldQueryNext(trans)) return false;

        // A missing "destinations" entry reaches queryNext as null and makes it throw.
        queryNext(trans, getCfgValueStr("destinations", null));

        // Returns false on every path, whether or not destinations were queried.
        return false;
    }

    // ignoreErrors: regular expression of errors which are ignored in queryNext()
    private void queryNext(ProxyTransaction trans, String destinationsS) throws Exception
    {
        // A regular expression matched against the whole "exceptionClassName_message" string, for
        // example ".*ConnectException.*" matches "java.net.ConnectException_Connection refused";
        // when it is null every failure is rethrown at once.
        String ignoreErrors = getCfgValueStr("ignoreErrors", null);

        trans.log().info(handlerName + " queryNext - destinations '" + destinationsS + "' - ignoreErrors :" + ignoreErrors);

        if (destinationsS == null) throw new Exception("NO destinations found in handlerCfg");

        // Split without trimming, so a space after a comma stays part of the next destination.
        String[] destinations = destinationsS.split(",");
        boolean oneSuccess = false;
        Exception error = null;

        for (int i = 0 ; i < destinations.length ; i++)
        {
            trans.log().info(handlerName + " queryNext setNewEndPoint to '" + destinations[i] + "' and start dispatchRq ");

            // Each destination replaces the transaction endpoint. After the loop, the endpoint is
            // that of the last destination tried, the response that of the last one that answered.
            trans.getService().setNewEndPointForTransaction(trans, destinations[i], trans.log());

            // reset the response before each query until one query succeeded; after that the last
            // successful response is kept in case the next destination fails with an ignored error
            if (!oneSuccess) trans.setRspMessage(null);

            try
            {
                ProxyDispatcher.dispatchRq(trans.getService(), trans, trans.log());
                // Only reached when dispatchRq returned without throwing; from here on the
                // response is no longer cleared before later queries.
                oneSuccess = true;
            } catch (Exception e) {
                error = e;
                
                // A null message becomes the text "null", which the ignoreErrors pattern must
                // allow for.
                String errorStr = e.getClass().getName() + "_" + e.getMessage();

                if (ignoreErrors != null && errorStr.matches(ignoreErrors))
                {
                    trans.log().warn(handlerName + " queryNext failed for destination :" + destinations[i] + " - errorStr :" + errorStr + ", matches ignoreErrors :" + ignoreErrors + ", ignore Error and try next destination ");
                    // An ignored failure skips the shouldQueryNext check and moves straight to the
                    // next destination; the exception is kept in error.
                    continue;
                }
                else
                {
                    trans.log().error(handlerName + " queryNext failed for destination :" + destinations[i] + " - errorStr :" + errorStr + ", does NOT matches ignoreErrors :" + ignoreErrors + ", throw ERROR");
                    throw e;
                }
            }

            // The response just received decides whether to stop; stopping keeps it as the
            // transaction response.
            if (!shouldQueryNext(trans))
            {
                if (!oneSuccess && error != null)
                {
                    trans.log().error(handlerName + " NO success query done and error NOT is null - throw error :" + error.getMessage());
                    throw error;
                }

                return;
            }
        }

        // Reached when the list is exhausted; if every destination failed with an ignored error,
        // the last such exception is thrown rather than returning with no response.
        if (!oneSuccess && error != null)
        {
            trans.log().error(handlerName + " NO success query done and error NOT is null - throw error :" + error.getMessage());
            throw error;
        }
    }

    /**
     * Stops the chain on an error response or when at least one patient is present; only a clean
     * response with zero patients sends the query on.
     */
    protected boolean shouldQueryNext(ProxyTransaction trans) throws Exception
    {
        Element rootElem = trans.getRootElemFromRsp();
        // Evaluation uses the "Hl7V3FeedFqHandler" rules; PixQForwardHandler overrides this method
        // with other rules.
        ProxyRspEvaluation rsp = ProxyRspHandler.evaluateRsp("Hl7V3FeedFqHandler", rootElem, trans.log());

        if (rsp.isError())
        {
            trans.log().info(handlerName + " shouldQueryNext - The Query response includes errors \'" + rsp + "\' - do not forward to next destination - return original response");
            return false;
        }

        if(trans.log().shouldLogFine()) trans.log().fine(handlerName + " shouldQueryNext - ProxyRspEvaluation '" + rsp + "'");

        ArrayList<Node> patients = getPatientsInRsp(rootElem);

        if (patients.size() > 0)
        {
            trans.log().info(handlerName + " shouldQueryNext - The Query response includes \'" + patients.size() + "\' patients - do not query next destination...");
            return false;
        }

        trans.log().info(handlerName + " shouldQueryNext - The Query response includes '" + patients.size() + "' patients - do query next destinations");

        return true;
    }

    protected ArrayList<Node> getPatientsInRsp(Element rootElem) throws Exception
    {
        // Path is relative to the response root and selects every patient under
        // controlActProcess/subject/registrationEvent/subject1; an empty result means no patient
        // matched.
        String sPath = "./controlActProcess[@xmlns=\'urn:hl7-org:v3\']/subject/registrationEvent/subject1/patient";
        CNode objCNode = new CNode(new CExpression(sPath));

        return XmlInspector.compareNodes(rootElem, objCNode);
    }
}
