/*
 * Holds the configuration of one proxy service: its type and name, a ServiceDestination, optional
 * request filters, an optional HL7 PIX query connection, and four handler lists with their
 * configuration strings. filterMatches decides whether an incoming ProxyTransaction belongs to
 * this service. It builds a regular expression from the non-blank filters and matches it against
 * the transaction's values. The endpoint methods create a SoapSecurityEndpoint from the
 * destination on first use and cache it on the transaction itself, so each transaction keeps its
 * own endpoint built from its assertions and HTTP request. getServiceCfg resolves a CodeMap by
 * service name, then by service type.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * SPIRIT Proxy
 */
public class ProxyService {

  private String                      proxyServiceName                = null;

  private ServiceDestination          destination                     = null;

  // the filter ...
  private String                      filterReceivingService          = null;

  /**
   * Each filter field holds a raw regular-expression fragment. A null or blank value means
   * filterMatches does not check that request value at all.
   */
  private String                      filterRequestAction             = null;

  private String                      filterRspAction                 = null;

  private String                      filterRemoteAddress             = null;

  private String                      filterRemoteHost                = null;

  private String                      filterServletPath               = null;

  private String                      filterRequestUri                = null;

  /**
   * filterMatches checks this filter first, ahead of all the others.
   */
  private String                      filterSpecAction                = null;

  // an optional PIX/ PXD connection
  private SpiritHL7ConnectionCfg      pixQConnection                  = null;

  // the service type and the optional name of the pixQ connection
  private String                      proxyServiceType                = null;
  /**
   * When this is null or "no_connection", no lookup is done and pixQConnection keeps its current
   * value.
   */
  private String                      pixQCfg                         = null;

  /**
   * These four strings start empty rather than null. This class only stores and returns them, and
   * nothing here fills the handler lists from them.
   */
  private String                      listBeforeRqHandlerStr          = "";
  private String                      listAfterRqHandlerStr           = "";
  private String                      listDispatchHandlerStr          = "";
  private String                      listErrorHandlerStr             = "";

  /**
   * Starts as an empty list; setContentFilter replaces the whole list, including with null.
   */
  private ArrayList<CodeMap>          contentFilter                   = new ArrayList<CodeMap>();

  /**
   * The getters return these lists themselves, not copies, so callers add handlers by changing the
   * returned list; the fields are never reassigned.
   */
  private ArrayList<ProxyBaseInjectionHandler>        listBeforeRqHandler             = new ArrayList<ProxyBaseInjectionHandler>();
  private ArrayList<ProxyBaseInjectionHandler>        listAfterRqHandler              = new ArrayList<ProxyBaseInjectionHandler>();
  private ArrayList<ProxyBaseInjectionHandler>        listDispatchHandler             = new ArrayList<ProxyBaseInjectionHandler>();
  private ArrayList<ProxyBaseInjectionHandler>        listErrorHandler                = new ArrayList<ProxyBaseInjectionHandler>();

  /**
   * construktor
   * <p>
   * Resolves the configured pixQ connection unless pixQCfg is null or "no_connection".
   * @throws Exception if the named pixQ connection is not found
   */
  public ProxyService(String proxyServiceType, String proxyServiceName, ServiceDestination destination, 
                      String pixQCfg,
                      String filterReceivingService, String filterRequestAction, String filterRspAction, String filterRemoteAddress, String filterRemoteHost, 
                      String filterServletPath, String filterRequestUri, String filterSpecAction,
                      ArchiveLogMessage log
                      )throws Exception{
    // details
    this.proxyServiceType      = proxyServiceType;    
    // The log parameter is accepted but not used while the constructor runs.
    this.proxyServiceName      = proxyServiceName;
    // the destination
    this.destination           = destination;
    // the filter
    this.filterReceivingService= filterReceivingService;
    this.filterRequestAction   = filterRequestAction;
    this.filterRspAction       = filterRspAction;
    this.filterRemoteAddress   = filterRemoteAddress;
    this.filterRemoteHost      = filterRemoteHost;
    this.filterServletPath     = filterServletPath;
    this.filterRequestUri      = filterRequestUri;
    this.filterSpecAction      = filterSpecAction;
    // for direkt Lookup requests
    this.pixQCfg               = pixQCfg;
    
    // get the configured pixQ Connection
    if (pixQCfg != null && !pixQCfg.equals("no_connection")){
      // Looks the name up in the HL7 connection map and casts the result. An unknown name throws,
      // so a service with a real connection name cannot be built without its connection.
      pixQConnection = ((SpiritHL7ConnectionCfg)AdapterValuesLoaderFac.getMapHl7Connections(true).get(pixQCfg));
      if (pixQConnection == null)
        throw new Exception("ProxyService, pixQConnection with name '" + pixQCfg + "' NOT found !");
    }
  }

  /** 
   * set the pixQCfg for the service
   * @throws Exception 
   */
  public void setPixQConnection(String conCfg)throws Exception{
    // pixQCfg is assigned before the lookup. If the lookup throws, pixQCfg already holds the new
    // name while pixQConnection keeps its previous value.
    pixQCfg = conCfg;
    // get the configured pixQ Connection
    if (pixQCfg != null && !pixQCfg.equals("no_connection")){
      pixQConnection = ((SpiritHL7ConnectionCfg)AdapterValuesLoaderFac.getMapHl7Connections(true).get(pixQCfg));
      if( pixQConnection == null)
        throw new Exception("ProxyService, pixQConnection with name '" + pixQCfg + "' NOT found !");
    }
  }
  
  /**
   * @return a short toString
   */
  public String toShortString(){
    // Name and type only, for single-line log messages.
    return "ProxyService :" + this.proxyServiceType + " / " + proxyServiceName;
  }  
  
  
  /**
   * @return config string
   */
  @Override
  public String toString(){
    // Dereferences destination, so this throws NullPointerException when destination is null.
    return "ProxyService :" + this.proxyServiceType + " / " + proxyServiceName + "\n"
        + "\t\t" + this.destination.toString() + "\n"
        + "\t\tfilterReceivingService :" + this.filterReceivingService + ", filterRequestAction :" + this.filterRequestAction + ", filterRspAction :" + this.filterRspAction     
        + ", filterRemoteAddress :" + this.filterRemoteAddress + ", filterRemoteHost :" + this.filterRemoteHost      
        + ", filterServletPath :" + this.filterServletPath + ", filterRequestUri :" + this.filterRequestUri   
        + "\n,listBeforeRqHandler :" + this.listBeforeRqHandler  + "\n,listAfterRqHandler :" + this.listAfterRqHandler 
        + "\n,listErrorHandler :" + this.listErrorHandler
        + "\n, pixQCfg :" + this.pixQCfg
        ;
        
  }

  // --------------------- the lists ------------------------------


  public ArrayList<ProxyBaseInjectionHandler> getListBeforeRqHandler() {
    // Returns the live list; changes made by the caller affect this service.
    return listBeforeRqHandler;
  }

  public ArrayList<ProxyBaseInjectionHandler> getListAfterRqHandler() {
    return listAfterRqHandler;
  }

  public ArrayList<ProxyBaseInjectionHandler> getListErrorHandler() {
    return listErrorHandler;
  }

  public ArrayList<ProxyBaseInjectionHandler> getListDispatchHandler() {
    return listDispatchHandler;
  }

  // --------------------- the filter methods -----------------------------------

  /**
   * true if the parameter in dspInfo matches the filter configuration<br>
   * The configured filters are joined into a regular expression that is matched against the joined request values
   * @param dspInfo
   * @return 
   */
  public boolean filterMatches(ProxyTransaction dspInfo, ArchiveLogMessage log){
    // Start time in milliseconds; the final FINE log reports the elapsed time against it.
    long stop = System.currentTimeMillis();
    
   // build the configured filter string<br>
   // prepare the requester values according to the configured filter
    String fitlerStr = "";
    // The value string is built in parallel with the filter regex. In both, each part begins with
    // the same quoted label in the same fixed order. In the value string each part also ends with
    // '#', and the filter part carries the raw regex. Because the result uses a full match, the
    // filter must also consume that '#'. Example: with only filterRemoteHost "myhost.*" the regex
    // is 'RemoteHost'myhost.* and the value is 'RemoteHost'myhost.local#, which matches because
    // ".*" swallows the '#'. The filter "myhost\.local" would fail. With no filters both strings
    // are empty and every transaction matches.
    String valueStr  = "";
    
    // trim() means a filter of only spaces is treated as unset and adds nothing to either string.
    if (filterSpecAction != null && filterSpecAction.trim().length() > 0){
      fitlerStr += "'SpecificAction'" + filterSpecAction;
      valueStr  += "'SpecificAction'" + dspInfo.getSpecificAction() + "#";
    }
    
    if (filterReceivingService != null && filterReceivingService.trim().length() > 0){
      fitlerStr += "'ReceivingService'" + filterReceivingService;
      valueStr  += "'ReceivingService'" + dspInfo.getReceivingService() + "#";
    }
    
    if (filterRequestAction != null && filterRequestAction.trim().length() > 0){
      fitlerStr += "'RequestAction'" + filterRequestAction;
      // Strips the prefix so the filter is written against the short action name. For example,
      // urn:ihe:iti:2007:RegistryStoredQuery becomes RegistryStoredQuery. Actions with any other
      // prefix keep their full text.
      valueStr  += "'RequestAction'" + 
                            dspInfo.getAction().getRqAction().replace("urn:ihe:iti:2007:","") + "#";
    }

    if (filterRspAction != null && filterRspAction.trim().length() > 0){
      fitlerStr += "'RspAction'" + filterRspAction;
      valueStr  += "'RspAction'" + 
                            dspInfo.getAction().getRspAction().replace("urn:ihe:iti:2007:","") + "#";
    }

    if (filterRemoteAddress != null && filterRemoteAddress.trim().length() > 0){
      fitlerStr += "'RemoteAddress'" + filterRemoteAddress;
      valueStr  += "'RemoteAddress'" + dspInfo.getSndAddress() + "#";
    }

    if (filterRemoteHost != null && filterRemoteHost.trim().length() > 0){
      fitlerStr += "'RemoteHost'" + filterRemoteHost;
      valueStr  += "'RemoteHost'" + dspInfo.getSndHost() + "#";
    }

    if (filterServletPath != null && filterServletPath.trim().length() > 0){
      fitlerStr += "'ServletPath'" + filterServletPath;
      valueStr  += "'ServletPath'" + dspInfo.getServletPath() + "#";
    }

    if (filterRequestUri != null && filterRequestUri.trim().length() > 0){
      fitlerStr += "'RequestUri'" + filterRequestUri;
      valueStr  += "'RequestUri'" + dspInfo.getRqUri() + "#";
    }

    if (log.shouldLog(Level.FINE))
      log.addFine("ProxyService.filterMatches, fitlerStr '" + fitlerStr + "'");
    if (log.shouldLog(Level.FINE))    
      log.addFine("ProxyService.filterMatches, valueStr  '" + valueStr + "'");
    
    // The pattern is compiled on every call. A filter that is not a valid regex makes
    // Pattern.compile throw PatternSyntaxException out of this method.
    Pattern p = Pattern.compile(fitlerStr);
    Matcher m = p.matcher(valueStr);
    
    if (log.shouldLog(Level.FINE)){
      boolean found = false;
      // debug output of all partial matches
      while (m.find()) {
        log.addFine("ProxyService.filterMatches, I found the text '" + m.group() + "' starting at index '" + m.start() + "' and ending at index '" + m.end() + "'");
        found = true;
      }
      if (!found){
        log.addFine("ProxyService.filterMatches, string does not match regEx");
      }
    }
    
    boolean matches = false;
    // This is a whole-string match, not a search, so every labelled part of the value string must
    // be covered by the regex.
    matches = m.matches();

    if (log.shouldLog(Level.FINE)){
    log.addFine(  "ProxyService.filterMatches, filter matches :" + matches
                + ",\nfitlerStr '" + fitlerStr + "'"
                + "\nvalueStr '" + valueStr + "'"
                + "\ndone match in :" + (System.currentTimeMillis() - stop)
                );
    }
    return matches;
  }
  
  // ------------------------------------------------------------------------
  
  public String getProxyServiceName() {
    return proxyServiceName;
  }

  public void setProxyServiceName(String proxyServiceName) {
    this.proxyServiceName = proxyServiceName;
  }

  /**
   * Package-private, so only classes in this package can swap the destination after construction.
   */
  void setDestination(ServiceDestination destination) {
    this.destination = destination;
  }

  public ServiceDestination getDestination() {
    return destination;
  }

  public String getFilterReceivingService() {
    return filterReceivingService;
  }

  public void setFilterReceivingService(String filterReceivingService) {
    this.filterReceivingService = filterReceivingService;
  }

  public String getFilterRequestAction() {
    return filterRequestAction;
  }

  public void setFilterRequestAction(String filterRequestAction) {
    this.filterRequestAction = filterRequestAction;
  }

  public String getFilterRspAction() {
    return filterRspAction;
  }

  public void setFilterRspAction(String filterRspAction) {
    this.filterRspAction = filterRspAction;
  }

  public String getFilterRemoteAddress() {
    return filterRemoteAddress;
  }

  public void setFilterRemoteAddress(String filterRemoteAddress) {
    this.filterRemoteAddress = filterRemoteAddress;
  }

  public String getFilterRemoteHost() {
    return filterRemoteHost;
  }

  public void setFilterRemoteHost(String filterRemoteHost) {
    this.filterRemoteHost = filterRemoteHost;
  }

  public String getFilterServletPath() {
    return filterServletPath;
  }

  public void setFilterServletPath(String filterServletPath) {
    this.filterServletPath = filterServletPath;
  }

  public String getFilterRequestUri() {
    return filterRequestUri;
  }

  public void setFilterRequestUri(String filterRequestUri) {
    this.filterRequestUri = filterRequestUri;
  }

  public SpiritHL7ConnectionCfg getPixQConnection() {
    return pixQConnection;
  }

  public String getProxyServiceType() {
    return proxyServiceType;
  }

  public void setProxyServiceType(String proxyServiceType) {
    this.proxyServiceType = proxyServiceType;
  }

  public String getListBeforeRqHandlerStr() {
    return listBeforeRqHandlerStr;
  }

  public void setListBeforeRqHandlerStr(String listBeforeRqHandlerStr) {
    this.listBeforeRqHandlerStr = listBeforeRqHandlerStr;
  }

  public String getListAfterRqHandlerStr() {
    return listAfterRqHandlerStr;
  }

  public void setListAfterRqHandlerStr(String listAfterRqHandlerStr) {
    this.listAfterRqHandlerStr = listAfterRqHandlerStr;
  }

  public String getListDispatchHandlerStr() {
    return listDispatchHandlerStr;
  }

  public String getListErrorHandlerStr() {
    return listErrorHandlerStr;
  }

  public void setListErrorHandlerStr(String listErrorHandlerStr) {
    this.listErrorHandlerStr = listErrorHandlerStr;
  }

  public void setListDispatchHandlerStr(String listDispatchHandlerStr) {
    this.listDispatchHandlerStr = listDispatchHandlerStr;
  }

  
  /*
   * get/ set the content filter
   */
  public ArrayList<CodeMap> getContentFilter() {
    return contentFilter;
  }

  public void setContentFilter(ArrayList<CodeMap> contentFilter) {
    this.contentFilter = contentFilter;
  }

  public String getPixQCfg() {
    return pixQCfg;
  }

  /**
   * get the SoapSecurityEndPoint<br>
   * <li>If it doesnt yet exist, it will be creates i necessary. <br>
   * <li>It will be enabled with the set SecurityToken.<br>
   * <li>Created on first usage
   * @param trans
   * @return 
   * @throws Exception 
   */
  public SoapSecurityEndpoint getEndPointForTransaction(ProxyTransaction trans, ArchiveLogMessage log)throws Exception{
    
    // On first use the endpoint is built from this service's destination, using the transaction's
    // assertions and HTTP request, and stored on the transaction. Later calls reuse it until it is
    // set back to null.
    if (trans.getEndPointNullAble() == null){
      trans.setUsedSoapEndPoint(destination.reNewSoapEndPoint(trans.getAssertions(), trans.getHttpRequest(), log));
    }
    return trans.getEndPointNullAble();
  }
  
  
  /**
   * allows for reConfig of a dedicated Transaction to another endpoint<br>
   * @param trans
   * @param url
   * @throws Exception if url is null or empty
   */
  public void setNewEndPointForTransaction(ProxyTransaction trans, String url, ArchiveLogMessage log)throws Exception{
    // A null or empty URL is rejected before any endpoint is created.
    if (url == null || url.length() == 0)
      throw new Exception("unalbe to setNewEndPointForTransaction '" + url + "'");
    // create new with given url
    trans.setUsedSoapEndPoint(new ServiceDestination(null,url, log).reNewSoapEndPoint(trans.getAssertions(), trans.getHttpRequest(), log));
  }
  

  /**
   * Clearing first forces getEndPointForTransaction to rebuild from this service's destination.
   * This also replaces an endpoint that was set through setNewEndPointForTransaction.
   */
  public SoapSecurityEndpoint reNewEndPointForTransaction(ProxyTransaction trans, ArchiveLogMessage log)throws Exception{
    // set null -> and force renewed creation for the next use
    trans.setUsedSoapEndPoint(null);
    // now get new -> implict force renewed !
    return getEndPointForTransaction(trans, log);
    
  }

  /**
   * re configure the SoapSecurityEndpoint with new assertions (from the received transaction)<br>
   * After invocation the endpoint for the transaction is enabled with the given assertions
   * @param assertions
   * @param trans
   * @throws Exception 
   */
  public void reNewAssertionsForTransaction(Element[] assertions, ProxyTransaction trans, ArchiveLogMessage log)throws Exception{
    // The assertions are stored on the transaction first, so a newly created endpoint is built
    // with them. The setSecurityTokens call then applies them to an endpoint that already existed
    // too.
    trans.setAssertions(assertions);
    getEndPointForTransaction(trans, log).setSecurityTokens(assertions);
  }


  /**
   * get the Service Configuration
   * <p>
   * serviceName first, then the service type!
   * @return
   */
  public CodeMap getServiceCfg()throws Exception{
    // The name-specific map wins, and the type map is used only when no map exists for the name.
    CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap(proxyServiceName);
    if (cm == null){
      cm = ProxyCodeMapper.getCodeMapper().getCodeMap(proxyServiceType);
    }
    // secure return a value
    if (cm  == null)
      cm = new CodeMap();
    
    // Never null: when neither name nor type has a map, a fresh empty CodeMap is returned.
    return cm;
  }
}
