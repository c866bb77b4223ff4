/*
 * Fetches the document binaries for each document listed in an XDS query response and attaches
 * them to that response. The forwardType cache entry written by an earlier handler picks the case.
 * "Xcf…" skips the handler. "Xca…" reuses the query endpoint. Any other value derives a repository
 * URL, but only when directMapQueryUrl is enabled. The parsed documents are checked against
 * maxAllowedDocs and then retrieved one by one through ProxyXdsConsumer. Each result is wrapped as
 * a SoapAttachment, and the array is handed to the transaction with setAttachs.
 */
package com.lanbelor.proxy.handler.xcf;

import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import javax.activation.DataHandler;

/**
 * query repository for each document item
 */
public class XCFDocRetrieveHandler extends ProxyRspBaseInjectionHandler {

  
  public XCFDocRetrieveHandler() throws Exception, ClassNotFoundException {
    super();
  }

  
  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
    super.init(handlerCfgMap, index, log);
  }

  
  @Override
  protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
    
    ArchiveLogMessage log = trans.log();
    log.fine("XCFDocRetrieveHandler start to parse XDS rsp message");
    
    String queryUrl = trans.getEndPoint().getEndpoint();
    String url = null;
    
    boolean directMapQueryUrl = getCfgValueBool("directMapQueryUrl", false);
    log.info("XCFDocRetrieveHandler - directMapQueryUrl: " + directMapQueryUrl);
    
    @SuppressWarnings("unchecked")
    TransactionCacheElement<String> type = (TransactionCacheElement<String>) TransactionCache.getCacheElem(trans, "XCFTransaction", "forwardType");
    
    // A missing entry, or an entry with a null value, stops the transaction with an exception,
    // because the routing cannot be decided without it.
    if (type == null || type.getElem() == null) {
      throw new Exception("XCFDocRetrieveHandler missing mandatory TransactionCacheElement 'forwardType' from previous handler XCFDispatchHandler");
    }
    
    // The prefix checks are made in order, so a value starting with "Xcf" returns here before the
    // "Xca" check is reached.
    if (type.getElem().startsWith("Xcf")) {
      log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' skip handler retrieve handler");
      return false;
    }
    
    if (type.getElem().startsWith("Xca")) {
      url = queryUrl; 
      log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' use query url '" + queryUrl + "' also for retrieve");
    }
    
    else {
      if (directMapQueryUrl) {
        
        if (queryUrl.indexOf("EldaZo/registry") != -1) {
          log.info("XCFDocRetrieveHandler - directMapQueryUrl: replace ProxyRegUrl with ProxyRepUrl");
          // Example: ".../EldaZo/registry" becomes ".../EldaZo/repository".
          url = queryUrl.replaceAll("EldaZo/registry", "EldaZo/repository");
        }
        
        // This test is run against the original queryUrl, not against url. If both registry
        // patterns appear, this replacement overwrites the EldaZo one. For example,
        // ".../XDS3/registry" becomes ".../XDS3/repository".
        if (queryUrl.indexOf("XDS3/registry") != -1) {
          log.info("XCFDocRetrieveHandler - directMapQueryUrl: replace old RegUrl with RepUrl");
          url = queryUrl.replaceAll("XDS3/registry", "XDS3/repository");
        }
        
        // The configured xdsRepUrl is used only when neither registry pattern matched.
        if (url == null) {
          log.info("XCFDocRetrieveHandler - directMapQueryUrl: load RepUrl from config");
          url = getCfgValueStr("xdsRepUrl");
        }
      }
    }
    
    log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' using URL :" + url);

    // The parser comes from TransactionCache and is built from the response body. The query
    // response is therefore parsed against this transaction.
    XdsQRspSubRqParser rspParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
    
    if (!rspParser.resultFound()) {
      log.warn("XCFDocRetrieveHandler - XdsQRspSubRqParser found NO result !");
      return false;
    }
    
    XdsDocs docs = rspParser.getDocs();
    
    int maxAllowedDocs = getCfgValueInt("maxAllowedDocs", 10);
    
    // With the default limit of 10, a response listing 12 documents fails with a TooManyResults
    // ProxyException before any retrieval starts.
    if (docs.size() > maxAllowedDocs) {
      throw new ProxyException("TooManyResults", "Too many documents found '" + docs.size() + "', XCFRspGW is configured to a limited number of documents '" + maxAllowedDocs + "' in one response");
    }
    
    // The timer name includes the document count, for example
    // "XCFRetrieveDocuments-AddToRsp.docSize.3", so timings are grouped by response size.
    TransactionTimer tm = trans.log().addOrCreateTransactionTimer("XCFRetrieveDocuments-AddToRsp.docSize." + docs.size());
    boolean useEmbeddedAttachment = getCfgValueBool("useEmbeddedAttachment", false);
    
    log.info("XCFDocRetrieveHandler found '" + docs.size() + "' in the XDS query response - start to retrieve binaries - useEmbeddedAttachment for response :" + useEmbeddedAttachment);
    // Slot i in the array matches document i, so the attachments keep the order of the query
    // response.
    SoapAttachment attachs[] = new SoapAttachment[docs.size()];
    
    /* retrieve each document 1 by 1 */
    for (int i = 0; i < docs.size(); i++) {
      XdsDoc doc = docs.get(i);
      
      // The home, repository unique id and document unique id are read from each document's
      // metadata and sent to the chosen URL.
      DocumentResponse rsp = ProxyXdsConsumer.instance().retrieveDoc(trans, url, // url
          XdsDoc.T_Home.getXValue(doc).value(), // home 
          XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(), // repository uid
          XdsDoc.T_UniqueID.getXValue(doc).value()); // doc uid
      
      
      if (log.shouldLogFine()) {
        log.fine("XCFDocRetrieveHandler - retrieved doc uid :" + rsp.getDocumentUID() + ", mime :" + rsp.getMimeType());
      }
      
      // The MIME type is used both for the data source and for the attachment. The content id is
      // the document UID inside angle brackets, for example "<1.2.3>". The useEmbeddedAttachment
      // flag is passed through to each attachment.
      attachs[i] = new SoapAttachment(new DataHandler(new ByteArrayDataSource(rsp.getDocumentStream(), rsp.getMimeType())), rsp.getMimeType(), "<" + rsp.getDocumentUID() + ">", "urn:ihe:iti:xds-b:2007", "Document", useEmbeddedAttachment, "ExtrinsicObject", "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");
    }
    
    trans.setAttachs(attachs);
    
    tm.stopTimer();
    return false;
  }
}
