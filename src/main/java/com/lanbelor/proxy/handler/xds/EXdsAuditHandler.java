/*
 * Produces audit records for XDS transactions once a response or an error is reached, and throws
 * if invoked on the request or dispatch path. handleRsp and handleError both lead into
 * handleAudit, which builds an EAuditUtil from the handler configuration, the transaction and two
 * logging settings, asks it for the transaction's class code, and picks one of four audit kinds by
 * looking that code up in four configured class-code lists. The lists are checked in the fixed
 * order PS, EP, ED, CONSENT. An unknown or null class code only produces a warning.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.EAuditUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

public class EXdsAuditHandler extends ProxyBaseInjectionHandler 
{
    public EXdsAuditHandler() throws Exception, ClassNotFoundException
    {}
    
    @Override
    protected boolean handleRsp(final ProxyTransaction trans,final ProxyService service ) throws Exception
    {
        handleAudit(trans,service);
        return false;
    }
    /**
     * Expects a ProxyException on the transaction; without one the call is treated as misuse and
     * throws instead of auditing.
     */
    @Override
    public boolean handleError(final ProxyTransaction trans,final ProxyService service) throws Exception
    {
        if (trans.getProxyException() == null) {
            throw new Exception("EXdsAuditHandler handleError was called but trans.getProxyException == NULL :"+trans +"\n service:"+service);
        }
        trans.log().addInfo("EXdsAuditHandler handleError called, start create audit, error :"+trans.getProxyException().getMessage());
        handleAudit(trans, service);
        return false;
    }
    
    public void handleAudit(ProxyTransaction trans, final ProxyService service) throws Exception {
        try{
            final ArchiveLogMessage log = trans.log();
            // A previous error is logged but does not stop the audit, so failed transactions are
            // audited as well.
            if (trans.getProxyException() != null) {
                log.addError("EXdsAuditHandler, found previous Error on transaction :"+trans.getProxyException().getMessage());
            }
            EAuditUtil aUtil = new EAuditUtil(this.getHandlerCfgMap(), trans,getCfgValueBool("SaveSecurityHeaderToFile"),getCfgValueStr("LogHeaderDir"));
            final String classCode = aUtil.getClassCode(trans);
            if (classCode != null) {
                // Each list is searched with indexOf, so the class code counts as listed when it
                // occurs anywhere in the configured string; e.g. with PS_ClassCodes "X1,X2" the
                // code X2 is found at index 3. The first list containing the code wins, so a code
                // present in two lists goes to the earlier one.
                if (getCfgValueStrNotNull("PS_ClassCodes").indexOf(classCode) != -1) {
                    sendPSAudit(aUtil, trans);
                }
                else if (getCfgValueStrNotNull("EP_ClassCodes").indexOf(classCode) != -1) {
                    sendEPAudit(aUtil, trans);
                }
                else if (getCfgValueStrNotNull("ED_ClassCodes").indexOf(classCode) != -1) {
                    sendEDAudit(aUtil, trans);
                }
                else if (getCfgValueStrNotNull("CONSENT_ClassCodes").indexOf(classCode) != -1) {
                    sendConsentAudit(aUtil, trans);
                }
                else {
                    log.addWarn("EXdsAuditHandler unknown classCode :"+classCode+", unable to process audit ....");
                }
            }
            else {
                log.addWarn("EXdsAuditHandler NULL classCode !!!, unable to process audit ....");
            }
        }catch(java.lang.ClassNotFoundException e){
            trans.log().addError("ClassNotFoundException", e);
            throw e;
        }catch(java.lang.NoSuchMethodException e){
            trans.log().addError("ClassNotFoundException", e);
            throw e;
        }catch(java.lang.NoSuchMethodError e){
            trans.log().addError("ClassNotFoundException", e);
            throw e;
        }
    }
    /**
     * This handler serves only the response and error paths, so both request-side entry points
     * throw.
     */
    @Override
    protected void handleDispatch(final ProxyTransaction trans,final ProxyService service ) throws Exception
    {
        throw new Exception("EXdsAuditHandler is a RSP,ERROR handler but handleDispatch was called ProxyService :"+trans +"\n service:"+service);
    }
    @Override
    protected boolean handleRq(final ProxyTransaction trans,final ProxyService service ) throws Exception 
    {
        throw new Exception("EXdsAuditHandler is a RSP,ERROR handler but handleRq was called ProxyService :"+trans +"\n service:"+service);
    }
    
    private void sendPSAudit(final EAuditUtil aUtil, final ProxyTransaction trans) throws Exception,java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        throw new Exception("not impl");
    }
    private void sendEPAudit(final EAuditUtil aUtil, final ProxyTransaction trans) throws Exception,java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        throw new Exception("not impl");
    }
    private void sendEDAudit(final EAuditUtil aUtil, final ProxyTransaction trans) throws Exception,java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        throw new Exception("not impl");
    }
    private void sendConsentAudit(final EAuditUtil aUtil, final ProxyTransaction trans) throws Exception,java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        throw new Exception("not impl");
    }
}
