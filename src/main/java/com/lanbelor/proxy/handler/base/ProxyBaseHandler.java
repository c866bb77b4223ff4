/*
 * Abstract base for proxy handlers that wraps four phase hooks (request, dispatch, response,
 * error) with logging, timing and marking of the transaction's current handler. Each exec method
 * writes an info line, swaps the log's current transaction timer for one keyed by the handler name
 * plus a phase suffix, sets the transaction's actual handler to this object and calls the matching
 * hook. A finally block then clears the actual handler, stops the phase timer and puts the
 * previous timer back. The cast in each exec method means the object must also be a
 * ProxyBaseInjectionHandler, or a ClassCastException is thrown before the hook runs.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

public abstract class ProxyBaseHandler {
    
    public ProxyBaseHandler() throws Exception, ClassNotFoundException {
    }

    /**
     * Phase hooks are reached only through the matching exec method, so they always run with the
     * phase timer active and the transaction pointing at this handler.
     */
    abstract protected boolean handleRq(ProxyTransaction dspInfo,ProxyService service) throws Exception ;
    abstract protected void handleDispatch(ProxyTransaction dspInfo,ProxyService service) throws Exception ;
    abstract protected boolean handleRsp(ProxyTransaction dspInfo,ProxyService service) throws Exception ;
    abstract protected boolean handleError(ProxyTransaction dspInfo,ProxyService service) throws Exception ;

    
    /**
     * The handler name becomes the key of the per-phase timers, so two handlers that return the
     * same name share timers under addOrCreateTransactionTimer.
     */
    abstract public String getHandlerName();
    /**
     * Appears in the exec log lines as the 'method' value.
     */
    abstract public String methodName();
    abstract public String toString();

    @SuppressWarnings("static-access") 
	public boolean execRq(ProxyTransaction proxyTrans,ProxyService service) throws Exception, NoSuchMethodException,NoClassDefFoundError {
        ArchiveLogMessage log = proxyTrans.log();
        log.addInfo("\nProxyBaseHandler, execRq recServ '" + proxyTrans.getReceivingService() + "', proxServ '" + service.getProxyServiceName() + "', method '" + methodName() + "', isRq :'" + proxyTrans.isRq() + "'");
           
        // The current timer is saved so it can be restored afterwards; without this, entries
        // logged after the handler returns would be charged to this handler's request timer.
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer tm = log.addOrCreateTransactionTimer(getHandlerName() + "-RQ");
        log.setTransactionTimer(tm);
        try {
            // This is set before the hook so code called from inside it can reach the running
            // handler through the transaction; the finally block clears it even if the hook or the
            // cast throws.
            proxyTrans.setActualHandler((ProxyBaseInjectionHandler)this);
            return handleRq(proxyTrans,service);
        } finally {
            proxyTrans.setActualHandler(null);
            // The timer is stopped and the outer timer restored in finally, so timing ends and the
            // caller's timer comes back whether the hook returns or throws.
            tm.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

    @SuppressWarnings("static-access")
	public void execDispatch(ProxyTransaction proxyTrans,ProxyService service) throws Exception, NoSuchMethodException,NoClassDefFoundError {
        ArchiveLogMessage log = proxyTrans.log();
        log.addInfo("\nProxyBaseHandler, execDispatch recServ '" + proxyTrans.getReceivingService() + "', proxServ '" + service.getProxyServiceName() + "', method '" + methodName() + "', isRq :'" + proxyTrans.isRq() + "'");
           
            // Same save, swap and restore as for the request phase, with the timer suffix
            // "-DISPATCH".
            TransactionTimer orgTimer = log.getTransactionTimer();
            TransactionTimer tm = log.addOrCreateTransactionTimer(getHandlerName() + "-DISPATCH");
            log.setTransactionTimer(tm);
            try {
                proxyTrans.setActualHandler((ProxyBaseInjectionHandler)this);
                handleDispatch(proxyTrans,service);
            } finally {
                proxyTrans.setActualHandler(null);
                tm.stopTimer();
                log.setTransactionTimer(orgTimer);
            }
        }
    
    @SuppressWarnings("static-access")
	public boolean execRsp(ProxyTransaction proxyTrans,ProxyService service) throws Exception, NoSuchMethodException,NoClassDefFoundError {
        ArchiveLogMessage log = proxyTrans.log();
        log.addInfo("\nProxyBaseHandler, execRsp recServ '" + proxyTrans.getReceivingService() + "', proxServ '" + service.getProxyServiceName() + "', method '" + methodName() + "', isRq :'" + proxyTrans.isRq() + "'");
        
        // Same save, swap and restore, with the timer suffix "-RSP"; the hook's boolean is passed
        // straight back to the caller.
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer tm = log.addOrCreateTransactionTimer(getHandlerName() + "-RSP");
        log.setTransactionTimer(tm);
            try {
                proxyTrans.setActualHandler((ProxyBaseInjectionHandler)this);
                return handleRsp(proxyTrans,service);
            } finally {
                proxyTrans.setActualHandler(null);
                tm.stopTimer();
                log.setTransactionTimer(orgTimer);
            }
        }
    
    @SuppressWarnings("static-access")
	public boolean execError(ProxyTransaction proxyTrans,ProxyService service) throws Exception, NoSuchMethodException,NoClassDefFoundError {
        ArchiveLogMessage log = proxyTrans.log();
        log.addInfo("\nProxyBaseHandler, execError recServ '" + proxyTrans.getReceivingService() + "', proxServ '" + service.getProxyServiceName() + "', method '" + methodName() + "', isRq :'" + proxyTrans.isRq() + "'");
        
        // Same pattern for the error phase, with the timer suffix "-ERROR".
        TransactionTimer orgTimer = log.getTransactionTimer();
        TransactionTimer tm = log.addOrCreateTransactionTimer(getHandlerName() + "-ERROR");
        log.setTransactionTimer(tm);
        try {
            proxyTrans.setActualHandler((ProxyBaseInjectionHandler)this);
            return handleError(proxyTrans,service);
        } finally {
            proxyTrans.setActualHandler(null);
            tm.stopTimer();
            log.setTransactionTimer(orgTimer);
        }
    }

}
