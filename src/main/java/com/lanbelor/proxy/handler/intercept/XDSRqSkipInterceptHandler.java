/*
 * Enforces the cached policy set on an incoming request. When access is denied, it either answers
 * the request with a register success response or stops it with a fault. handleRq wraps the
 * request in a single resource and runs the base handler's enforce on it. It then reads
 * IgnoreInsufficientRightsError and usedFault from the handler configuration to pick the outcome.
 * It works only on requests; the dispatch and response hooks throw.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.interceptor.resources.InterceptorResourceList;
import com.lanbelor.interceptor.resources.XACMLAttribute;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.security.PolicyResolverHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class XDSRqSkipInterceptHandler extends ProxyInterceptBaseHandler
{
    public XDSRqSkipInterceptHandler() throws Exception, ClassNotFoundException
    {
        super();
    }

    @Override
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
    {
        super.init(handlerCfgMap, index, log);
        log.addInfo("XDSRqSkipInterceptHandler init, CFG :" + cfgToString());
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
    {
        ArchiveLogMessage log = trans.log();
        log.addInfo("XDSRqSkipInterceptHandler start to handle for RqAction :" +
                trans.getAction().getRqAction());
        // Maps the transaction's SOAP action to the XACML action that keys the resource list
        // below.
        XdsInterceptUtil interceptUtil = new XdsInterceptUtil(proxySoapActionToXACMLActionMap, trans);
        TransactionTimer tmen = log.addOrCreateTransactionTimer("XDSRqSkipInterceptHandler.EnforcePolicySet(" +
                ProxyDevice.instance(log).getUsedEnforcementImpl() + ")");
        log.setTransactionTimer(tmen);
        log.addInfo("XDSRqSkipInterceptHandler start to interceptResourceList for action '" +
                trans.getAction().getRqAction() + "' and URL :" + trans.getEndPoint().getEndpoint());
        // The policy set is read from the transaction cache under policyTransCacheGroup rather
        // than resolved here.
        Element policySet = PolicyResolverHandler.getSinglePolicyFromTransactionCache(trans, policyTransCacheGroup);
        InterceptorResourceList resList = new InterceptorResourceList(interceptUtil.getAction());
        ArrayList<XACMLAttribute> attributes = new ArrayList<XACMLAttribute>();
        // The resource carries an empty attribute list and is the only entry in resList.
        InterceptorResource res = new InterceptorResource(null, "XDSRqSkipInterceptHandler", "SOAP_ACTION_RQ",
                attributes);
        log.addInfo("XDSRqSkipInterceptHandler start enforce resource :\n" + res);
        resList.put(res.getResourceID(), res);
        // enforce records the decision on res, which isAllowed reads below.
        enforce(trans, policySet, resList, validateSchema);
        log.addFine("XDSRqSkipInterceptHandler, enforcePolicySet end");
        log.addInfo("XDSRqSkipInterceptHandler end enforce resource :\n" + res);
        boolean IgnoreInsufficientRightsError = getCfgValueBool("IgnoreInsufficientRightsError");
        // Defaults to AccessDenied when not configured.
        String usedFault = getCfgValueStr("usedFault", "AccessDenied");
        if(!res.isAllowed())
        {// not allowed: either answer with a success response or raise the configured fault
            if(IgnoreInsufficientRightsError)
            {
                // Returning true after setting the response answers the request with a success
                // message instead of raising a fault.
                trans.setRspMessage(XdsUtil.createXDSRegisterSuccessRsp(trans));
                return true;
            }
            else if (usedFault.equals("InsufficientRights"))
            {
                throw ProxyException
                .createProxyErrorInsufficientRights(
                    "XDSRqSkipInterceptHandler enfocement outcome -> NO forward to URL :" +
                    trans.getEndPoint().getEndpoint());
            }
            else if (usedFault.equals("AccessDenied"))
            {
                throw ProxyException
                .createProxyErroNotAllowed(
                    "XDSRqSkipInterceptHandler enfocement outcome -> NO forward to URL :" +
                    trans.getEndPoint().getEndpoint());
            }
            else
            {
                // Any other usedFault value is passed unchanged as the fault name.
                throw new ProxyException(
                        usedFault,
                        "XDSRqSkipInterceptHandler enfocement outcome -> NO forward to URL :" +
                        trans.getEndPoint().getEndpoint());
            }
        }
        tmen.stopTimer();
        // Returned when access is allowed.
        return false;
    }

    @Override
    protected void handleDispatch(final ProxyTransaction trans, final ProxyService service) throws Exception
    {
        // This handler acts on requests only, so a dispatch call fails at once.
        throw new Exception(
                "RqActionInterceptHandler is a RQ handler but handleDispatch was called! ProxyService :" +
                trans + "\n service:" + service);
    }

    @Override
    protected boolean handleRsp(final ProxyTransaction trans, final ProxyService service) throws Exception
    {
        // Likewise, a response-phase call fails at once.
        throw new Exception(
                "RqActionInterceptHandler is a RQ handler but handleRsp was called! ProxyService :" +
                trans + "\n service:" + service);
    }
}
