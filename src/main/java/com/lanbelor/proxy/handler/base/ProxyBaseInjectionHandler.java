/*
 * Adds configuration to the handler base: a handler is built from a CodeMap, and init reads from
 * it the per-phase content filter maps, display flag, dependency handler, supported services,
 * injection place and execution class, then derives the handler name. filterContent decides
 * whether the handler applies at a transaction pointer (RQ, DISPATCH, RSP, ERROR): it runs that
 * phase's filter map through ProxyContentFilter and then a subclass hook. Static getCI helpers
 * read string, boolean or int values from any CodeMap and either throw or return null or a default
 * when a key or value is missing. init must run before filterContent, getHandlerName or the config
 * getters, because they read fields that init sets.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ProxyBaseInjectionHandler extends ProxyBaseHandler {
    /**
     * Configuration the handler was initialized from; every getCfgValue method reads this map.
     */
    private CodeMap handlerCfgMap = null;

    /**
     * Holds one filter map per phase; init builds it and getContentFilterForTransactionPointer
     * picks from it.
     */
    private ContentFilterContainer contentFilter = null;

    private String injectionPlace = null;

    private String dependencyHandler = null;

    private String codeMapName = null;

    /**
     * The four pointer strings accepted by getContentFilterForTransactionPointer; they match the
     * timer suffixes used by the exec methods in ProxyBaseHandler.
     */
    public final static String BEFORE_RQ = "RQ";

    public final static String DISPATCH_RQ = "DISPATCH";

    public final static String AFTER_RQ = "RSP";

    public final static String ERROR = "ERROR";

    private String className = null;

    /**
     * Built by init as simple class name + "--CmCfg:" + code map name; for example class
     * a.b.FooHandler with map "X_HandlerInjection" gives "FooHandler--CmCfg:X".
     */
    private String handlerName = null;

    private boolean displayInGui = false;

    private String supportedServices;

    private String executionClass = null;

    /**
     * Stays -1 until init stores the index it was given.
     */
    private int index = -1;

    public ProxyBaseInjectionHandler() throws Exception, ClassNotFoundException {
        super();
    }

    /**
     * @return Returns the contentFilter.
     */
    public ContentFilterContainer getContentFilter() {
        return contentFilter;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public ProxyBaseInjectionHandler reInstantiate(ProxyTransaction trans) throws Exception {
        return null;
    }

    public ProxyBaseInjectionHandler reInstantiate4Transaction(ProxyTransaction trans) throws Exception {
        return null;
    }

    /**
     * Copies every config field from orgHandler, then reruns init with the original map. init
     * rebuilds the content filter container and rereads the scalar fields from the map, so values
     * changed on orgHandler through setters, such as injectionPlace, are replaced by what the map
     * holds.
     */
    protected void fill4ReInstantiate(ProxyBaseInjectionHandler orgHandler, ArchiveLogMessage log)
            throws ClassNotFoundException, Exception {
        handlerCfgMap = orgHandler.handlerCfgMap;
        contentFilter = orgHandler.contentFilter;
        injectionPlace = orgHandler.injectionPlace;

        dependencyHandler = orgHandler.dependencyHandler;

        codeMapName = orgHandler.codeMapName;
        className = orgHandler.className;
        handlerName = orgHandler.handlerName;

        displayInGui = orgHandler.displayInGui;
        supportedServices = orgHandler.supportedServices;
        executionClass = orgHandler.executionClass;
        index = orgHandler.index;
        init(orgHandler.handlerCfgMap, index, log);
    }

    public void setContentFilter(ContentFilterContainer contentFilter) {
        this.contentFilter = contentFilter;
    }

    public String getInjectionPlace() {
        return injectionPlace;
    }

    public void setInjectionPlace(String injectionPlace) {
        this.injectionPlace = injectionPlace;
    }

    /**
     * Applies the configured content filter for the given transaction pointer.
     */
    protected boolean handlefilterContent(String transactionPointer, ProxyTransaction trans, ProxyService service)
            throws Exception {
        // Picks the filter map for the pointer, which throws for an unknown pointer, and returns
        // the result of running it through ProxyContentFilter.
        return ProxyContentFilter.filter(getContentFilterForTransactionPointer(transactionPointer), trans, service)
                .result();
    }

    /**
     * Additional handler specific condition, may be overridden by subclasses.
     */
    protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction proxyTrans,
            ProxyService service) throws Exception {
        // Default accepts every transaction; subclasses add their own condition here.
        return true;
    }

    /**
     * Returns true if the content filter and the handler specific condition both accept the transaction.
     */
    public boolean filterContent(String transactionPointer, ProxyTransaction proxyTrans, ProxyService service)
            throws Exception {

        ArchiveLogMessage log = proxyTrans.log();
        // A null service is allowed in this log line and is shown as "nullService".
        log.addInfo("ProxyBaseInjectionHandler, filterContent, transactionPointer '" + transactionPointer
                + "', recServ '" + proxyTrans.getReceivingService() + "', " + "proxServ '"
                + (service == null ? "nullService" : service.getProxyServiceName()) + "', handler ***" + getHandlerName()
                + "***");
        // The subclass condition is checked only when the content filter has already accepted, so
        // it never runs for filtered-out transactions.
        boolean use = handlefilterContent(transactionPointer, proxyTrans, service);
        if (use) {
            use = filterContentHandlerInternal(transactionPointer, proxyTrans, service);
        }
        return use;
    }

    /**
     * Reading the generic key uses the throwing getCIValue form, so a null handlerCfgMap makes
     * init throw before any field is set.
     */
    protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception,
            ClassNotFoundException {
        // specific filters fall back to the generic contentFilter
        CodeMap contentFiltermap = getContentFilter(getCIValue(handlerCfgMap, "contentFilter", false), log,
                "contentFilter");
        // Example: if only "contentFilter" and "contentFilterRSP" are set, RQ, DISPATCH and ERROR
        // use the generic map and RSP its own; if none is set, all four are null. A filter name
        // that names no existing map throws, since getContentFilter asks for an error on a missing
        // map.
        CodeMap contentFiltermapRq = getContentFilter(getCIValue(handlerCfgMap, "contentFilterRQ", false), log,
                "contentFilterRQ");
        if (contentFiltermapRq == null) {
            contentFiltermapRq = contentFiltermap;
        }
        CodeMap contentFiltermapRsp = getContentFilter(getCIValue(handlerCfgMap, "contentFilterRSP", false), log,
                "contentFilterRSP");
        if (contentFiltermapRsp == null) {
            contentFiltermapRsp = contentFiltermap;
        }
        CodeMap contentFiltermapDisp = getContentFilter(getCIValue(handlerCfgMap, "contentFilterDISPATCH", false), log,
                "contentFilterDISPATCH");
        if (contentFiltermapDisp == null) {
            contentFiltermapDisp = contentFiltermap;
        }
        CodeMap contentFiltermapErr = getContentFilter(getCIValue(handlerCfgMap, "contentFilterERROR", false), log,
                "contentFilterERROR");
        if (contentFiltermapErr == null) {
            contentFiltermapErr = contentFiltermap;
        }
        this.handlerCfgMap = handlerCfgMap;
        contentFilter = new ContentFilterContainer(contentFiltermapRq, contentFiltermapDisp, contentFiltermapRsp,
                contentFiltermapErr);

        // replaceAll removes every occurrence of the suffix, so "X_HandlerInjection" becomes "X";
        // a name without the suffix is kept as is.
        codeMapName = handlerCfgMap.getName().replaceAll("_HandlerInjection", "");
        // These reads never throw: a missing key gives null, or false for displayInGui, and only a
        // value equal to "true" in any case sets displayInGui.
        displayInGui = getCIValueBool(getHandlerCfgMap(), "displayInGui");
        dependencyHandler = getCIValue(getHandlerCfgMap(), "dependencyHandler");

        supportedServices = getCIValue(getHandlerCfgMap(), "supportedServices");

        injectionPlace = getCIValue(getHandlerCfgMap(), "injectionPlace");

        executionClass = getCIValue(getHandlerCfgMap(), "executionClass");
        this.index = index;
        // The text after the last dot; for a class without a package, lastIndexOf gives -1 and the
        // whole name is kept.
        className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
        handlerName = className + "--CmCfg:" + codeMapName;
        log.addInfo(toInfoString());
        // The full config map is buffered only at finest level, because building its string is
        // skipped otherwise.
        if (log.shouldLogFinest()) {
            log.bufferTraceMP((getHandlerCfgMap() + ""), "ProxyHandlerConfig");
        }

        if (log.shouldLogFinest()) {
            log.addFinest("ContentFilterContainer RQ :\n" + contentFilter.getInjectionHandlerCfgMapRq() + "");
            log.addFinest("ContentFilterContainer DISPATCH :\n" + contentFilter.getInjectionHandlerCfgMapDisp() + "");
            log.addFinest("ContentFilterContainer RSP :\n" + contentFilter.getInjectionHandlerCfgMapRsp() + "");
        }
    }

    /**
     * Empty hook for subclasses; the base class does nothing here.
     */
    protected void afterProxyInit(ArchiveLogMessage log) throws Exception {

    }

    /**
     * A null or empty filter name returns null without any lookup, which lets init fall back to
     * the generic map; a non-empty name must resolve through the global ProxyCodeMapper or an
     * exception is thrown.
     */
    private CodeMap getContentFilter(String contentFilter, ArchiveLogMessage log, String what) throws Exception {
        CodeMap contentFiltermap = null;
        if (contentFilter != null && contentFilter.length() > 0) {
            contentFiltermap = getCodeMap(com.lanbelor.xds.codes.mapping.ProxyCodeMapper.getCodeMapper(), contentFilter,
                    true);
            if (log.shouldLogFine()) {
                log.addFine("HandlerInjections.add, found contentFilter :" + contentFilter + ", for :" + what);
            }
        } else {
            log.addFine("HandlerInjections.add, found '" + what + "' == NULL :");
        }
        return contentFiltermap;
    }

    /**
     * Looks the key up in the global code mapper from ProxyCodeMapper.
     */
    public static CodeMap getCodeMap(String key, boolean errorIfValueNull) throws Exception {
        return getCodeMap(com.lanbelor.xds.codes.mapping.ProxyCodeMapper.getCodeMapper(), key, errorIfValueNull);
    }

    /**
     * A null mapper always throws; a missing map throws only when errorIfValueNull is true and
     * otherwise returns null.
     */
    public static CodeMap getCodeMap(CodeMapper cma, String key, boolean errorIfValueNull) throws Exception {
        if (cma == null) {
            throw new Exception("HandlerInjectionLoader, getCodeMap, codeMap == null");
        }
        CodeMap cm = cma.getCodeMap(key);
        if (cm == null) {
            if (errorIfValueNull) {
                throw new Exception("HandlerInjectionLoader, Codemap for key '" + key + "' is NULL");
            }
            return null;
        }
        return cm;
    }

    /**
     * Must be called after init, since contentFilter is null before that; a null or unrecognized
     * pointer fails every equals check and reaches the exception.
     */
    protected CodeMap getContentFilterForTransactionPointer(String pointer) throws Exception {
        if (BEFORE_RQ.equals(pointer)) {
            return contentFilter.getInjectionHandlerCfgMapRq();
        }
        if (DISPATCH_RQ.equals(pointer)) {
            return contentFilter.getInjectionHandlerCfgMapDisp();
        }
        if (AFTER_RQ.equals(pointer)) {
            return contentFilter.getInjectionHandlerCfgMapRsp();
        }
        if (ERROR.equals(pointer)) {
            return contentFilter.getInjectionHandlerCfgMapError();
        }
        throw new Exception("ProxyBaseInjectionHandler.getContentFilterForTransactionPointer unknown pointer :"
                + pointer);
    }

    public CodeMap getHandlerCfgMap() {
        return handlerCfgMap;
    }

    public void setHandlerCfgMap(CodeMap handlerCfgMap) {
        this.handlerCfgMap = handlerCfgMap;
    }

    /**
     * Never throws: with the flag false, the only exception left is a null map, which is printed
     * and turned into null, so a missing map, key or value all give null.
     */
    public static String getCIValue(CodeMap cm, String key) {
        try {
            return getCIValue(cm, key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns defValue whenever the value is missing; an empty string is a present value and is
     * returned.
     */
    public String getCfgValueStr(String key, String defValue) {
        String s = getCIValue(getHandlerCfgMap(), key);
        if (s != null)
            return s;
        else
            return defValue;
    }

    /**
     * Uses the throwing lookup, so a null config map raises an exception instead of returning
     * defValue.
     */
    public boolean getCfgValueBool(String key, boolean defValue) throws Exception {
        String s = getCIValue(getHandlerCfgMap(), key, false);
        if (s == null)
            return defValue;
        else
            return Boolean.parseBoolean(s);
    }

    public String getCfgValueStr(String key) {
        return getCIValue(getHandlerCfgMap(), key);
    }

    /**
     * Throws when the key or its value is missing, naming the key and the map.
     */
    public String getCfgValueStrNotNull(String key) throws Exception {
        return getCIValue(getHandlerCfgMap(), key, true);
    }

    public boolean getCfgValueBoolNotNull(String key) throws Exception {
        return getCIValueBool(getHandlerCfgMap(), key, true);
    }

    /**
     * Gives false when the key is missing and also on any lookup error, which is printed.
     */
    public boolean getCfgValueBool(String key) {
        return getCIValueBool(getHandlerCfgMap(), key);

    }

    /**
     * Integer.MIN_VALUE is returned when the key is missing, so callers can tell an unset value
     * from any real setting.
     */
    public int getCfgValueInt(String key) {
        return getCfgValueInt(key, Integer.MIN_VALUE);
    }

    public int getCfgValueInt(String key, int def) {
        return getCIValueInt(getHandlerCfgMap(), key, def);
    }

    public static String getCIValueNotNull(CodeMap cm, String key) throws Exception {
        return getCIValue(cm, key, true);
    }

    /**
     * Wraps the throwing variant; any exception is printed and turned into false.
     */
    public static boolean getCIValueBool(CodeMap cm, String key) {
        try {
            return getCIValueBool(cm, key, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Boolean.parseBoolean means "TRUE" gives true while "yes" or "1" give false.
     */
    public static boolean getCIValueBool(CodeMap cm, String key, boolean errorIfValueNull) throws Exception {
        String s = getCIValue(cm, key, errorIfValueNull);
        if (s == null)
            return false;
        else
            return Boolean.parseBoolean(s);
    }

    /**
     * Any failure, including a non-numeric value, is rethrown as an unchecked RuntimeException
     * that carries only the original message.
     */
    public static int getCIValueInt(CodeMap cm, String key, int def) {
        try {
            return getCIValueInt(cm, key, false, def);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * def covers only a missing value; a present value such as "abc" makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getCIValueInt(CodeMap cm, String key, boolean errorIfValueNull, int def) throws Exception {
        String s = getCIValue(cm, key, errorIfValueNull);
        if (s == null)
            return def;
        else
            return Integer.parseInt(s);
    }

    /**
     * Core lookup for every getter: a null map always throws whatever the flag, while a missing
     * item or a null item value throws only when errorIfValueNull is true and otherwise gives
     * null.
     */
    public static String getCIValue(CodeMap cm, String key, boolean errorIfValueNull) throws Exception {
        if (cm == null) {
            throw new Exception("HandlerInjectionLoader, getValue, codeMap == null");
        }
        CodeItem ci = cm.getCodeItem(key);
        if (ci == null) {
            if (errorIfValueNull) {
                throw new Exception("HandlerInjectionLoader, value(CodeItem) for key '" + key
                        + "' is NULL in codeMap " + cm.getName());
            }
            return null;
        }
        String v = ci.getValue();
        if (v == null) {
            if (errorIfValueNull) {
                throw new Exception("HandlerInjectionLoader, value(getValue) for key '" + key
                        + "' is NULL in codeMap " + cm.getName());
            }
            return null;
        }
        return v;
    }

    public String getDependencyHandler() {
        return dependencyHandler;
    }

    public void setDependencyHandler(String dependencyHandler) {
        this.dependencyHandler = dependencyHandler;
    }

    /**
     * @return the name of the handler config code map without the "_HandlerInjection" suffix
     */
    public String getCmName() {
        // Set by init; null before that.
        return codeMapName;
    }

    public String getClassName() {
        return className;
    }

    public String getHandlerName() {
        return handlerName;
    }

    /**
     * Reports the simple class name, which the exec methods log as the 'method' value.
     */
    public String methodName() {
        return getClassName();
    }

    public String toString() {
        return getHandlerName();
    }

    public String toInfoString() {
        return "******* InjectionHandler '" + handlerName + "'\n" + "\t\t\t\t******* executionClass '"
                + executionClass + "'\n" + "\t\t\t\t******* injectionPlace '" + injectionPlace
                + "', supportedServices '" + supportedServices + "'\n" + "\t\t\t\t******* displayInGui '"
                + displayInGui + "'\n" + "\t\t\t\t******* index '" + index + "', dependencyHandler '"
                + dependencyHandler + "'\n";
    }

    public int getIndex() {
        return index;
    }

    /**
     * Default error hook returns false and does nothing else; subclasses override it to act on
     * errors.
     */
    @Override
    protected boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception {
        return false;
    }

    /**
     * Hands the obligation, request, response and policy set, together with this handler's config
     * map, to the ObligationHandler instance and returns its Document unchanged, which may be
     * null.
     */
    public Document callHandler(String obligation_id, Element obligationElement, SOAPMessage rq, SOAPMessage response,
            Element policySet, ArchiveLogMessage archiveLogMessage, ProxyTransaction trans) throws Exception {
        // gather informations for the handler
        trans.log().addFinest("OBLIGATION: In the inner callHandler");
        ObligationHandler handler = ObligationHandler.getInstance();

        trans.log().addFinest("OBLIGATION: Before calling the handler");

        Document rresList = handler.run(obligation_id, obligationElement, rq, response, policySet, this
                .getHandlerCfgMap(), archiveLogMessage, trans);
        trans.log().addFinest("OBLIGATION: After running the handler");
        if (rresList == null)
            trans.log().addFinest("OBLIGATION: The rresList is null");
        else
            trans.log().addFinest("OBLIGATION: The rrestList is not null");

        return rresList;
    }

}
