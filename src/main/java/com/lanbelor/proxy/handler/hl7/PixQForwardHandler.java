package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;

import org.w3c.dom.Element;

/*
 * example handler cfg:
 * <pre><![CDATA[
 * <handler class="com.lanbelor.proxy.handler.hl7.PixQForwardHandler">
            <active String="false" type="boolean"/>
            
            <handlerLogin String="false" type="boolean"/>
            
            <cfg type="CodeMap">
                <destinations String="http://mpi.example:9999/services/hl7v3feed" type="String"/>
            </cfg>
            
        </handler>
 * ]]></pre>
 * 
 * Overrides the method shouldQueryNext from PDQForwardHandler, which iterates over multiple destinations.
 * The sourceSystem can use this to forward a pixQ to multiple destinations.
 * 
 * Different to PDQForwardHandler the iteration (linear forward over multiple destinations) is continued
 * as long as the response detail code is "204", which means PatientID not found.
 */
public class PixQForwardHandler extends PDQForwardHandler
{
    
    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
    {
        // Reuses the PDQ setup but logs under this handler's name.
        super.init(handlerCfgMap, index, "PixQForwardHandler", log);
    }

    public PixQForwardHandler() throws Exception, ClassNotFoundException
    {
        // Only the PIX query action is forwarded. Other actions are dispatched normally, to the
        // first endpoint when several are given, and handleRsp ignores them.
        this.accptedActions = new HashMap();
        this.accptedActions.put("urn:hl7-org:v3:PRPA_IN201309UV02", null);
    }

    /**
     * This reverses the PDQ rule: the next destination is queried only when the detail code is
     * "204". Any other outcome, including a found id or another error, stops the loop.
     */
    @Override
    protected boolean shouldQueryNext(ProxyTransaction trans) throws Exception
    {
        Element rootElem = trans.getRootElemFromRsp();

        // The response is evaluated by the PIX query response handler, which supplies the detail
        // code checked below.
        ProxyRspEvaluation rsp = ProxyRspHandler.evaluateRsp("Hl7V3PixQRspHandler", rootElem, trans.log());

        if (rsp.getDetailCode() != null && rsp.getDetailCode().equals("204"))
        {
            trans.log().info(this.handlerName + " shouldQueryNext - The Query response returned code '204:PatientID not found' - do query next destinations");
            return true;
        }

        trans.log().info(this.handlerName + " shouldQueryNext - The Query response did not return '204:PatientID not found' - do NOT query next destinations");
        return false;
    }
}
