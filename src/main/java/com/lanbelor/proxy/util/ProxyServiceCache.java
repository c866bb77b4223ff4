package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * cache to store the found ProxyService
 * Don't store services where the content Filter was used, the content of the request is required
 * for the decision of the ProxyService!
 */
public class ProxyServiceCache {

  /**
   * Keyed by the transaction's full ID string. A null service can be stored; get then returns
   * null, so a request with no matching service is searched again each time.
   */
  private static HashMap<String, ProxyService> cache = 
    new HashMap<String, ProxyService>();
  
  /**
   * Shared by all threads. Lookups use the read lock; search and insert use the write lock.
   */
  private static ReentrantReadWriteLock lock = 
    new ReentrantReadWriteLock();
  
  /**
   * get the ProxyService according to the ProxyService configuration.
   * First try to get a ProxyService from the internal cache, if this is not successfull search for a service.
   * 
   * If no proxy service was found null is returned, no exception thrown!
   * 
   * 
   * @param dispInfo
   * @param log
   * @return
   * @throws Exception
   */
  public static ProxyService getProxyServiceForRequest(ProxyTransaction dispInfo, ArchiveLogMessage log)
    throws Exception
  {
    // #################    get right transaction timer  ###################
    TransactionTimer orgTimer = log.getTransactionTimer();
    // The method's own timer is made current and restored in the outer finally on every return
    // path.
    TransactionTimer tm = log.addOrCreateTransactionTimer("getProxyServiceForRequest");
    log.setTransactionTimer(tm);
    try {
    
            // #################    read lock  ###################
            lock.readLock().lock();
            
            ProxyService proxyService = null;
            try
            {
              log.addFine("ProxyServiceCache, getProxyServiceForRequest start ");
              proxyService = cache.get(dispInfo.getFullIdString());
              if (proxyService != null)
                {
                    if(log.shouldLogFine()){
                    log.addInfo("ProxyServiceCache, getProxyServiceForRequest, FOUND cached service '" + proxyService.getProxyServiceName() + "'");
                    log.addFine("ProxyServiceCache, getProxyServiceForRequest, service IDString :" + dispInfo.getFullIdString());
                    }
                    // OK, return cached result
                    return proxyService;
                }
            }
            finally
            {
              // The read lock must be released before taking the write lock, because
              // ReentrantReadWriteLock cannot upgrade a read lock and would block forever.
              lock.readLock().unlock();
            }
            
            // #################    write lock, use only an finally construct   ###################
            
              log.addFine("ProxyServiceCache, getProxyServiceForRequest, NO cached service found for transaction, start search service..");
              if(log.shouldLogFine()){
            log.addFine("ProxyServiceCache, getProxyServiceForRequest, service IDString :" + dispInfo.getFullIdString());
              }
            lock.writeLock().lock();
            // Another thread may have filled the entry between the two locks, so the lookup is
            // repeated under the write lock.
            try
            {
              // check again whether the service was found in the meantime by another thread.
              proxyService = cache.get(dispInfo.getFullIdString());
              if (proxyService != null)
                {
                    return proxyService;
                }

              if (log.shouldLogFinest())
            {
              log.addFinest("ProxyServiceCache, getProxyServiceForRequest start to search proxy service for IDString :" + dispInfo.getFullIdString());
            }
            
              // search ProxyService for ProxyTransaction
              HashMap<String, ProxyService> mapServices = ProxyDevice.instance(log).getMapProxyServices();
              // find the proxy service from the config which matches the current request
              Iterator<String> it = mapServices.keySet().iterator();
              // Set when any service with matching basic filters has content filters. The whole
              // decision then stays uncached, even if another service was chosen.
              boolean contentFilterWasUsed = false;
              while (it.hasNext())
              {
                String servName = it.next();
                log.addFine("start filter for service :" + servName);
                ProxyService pService = mapServices.get(servName);
                
                // check all trivial matches first
                if (pService.filterMatches(dispInfo, log) )
                {
                  // check if there is a content filter..
                  boolean found = true;
                  ArrayList<CodeMap> contentFilters = pService.getContentFilter();
                  if ( contentFilters.size() > 0)
                  {   
                    // we have to check all content filters - the current content is given in the ProxyTransaction
                    contentFilterWasUsed = true;
                    for (int i=0; i< contentFilters.size(); i++)
                    {  
                      // All content filters must pass; the first failure rejects the service.
                      boolean res = ProxyContentFilter.filter( contentFilters.get(i), dispInfo, pService ).result();
                      if (!res)
                      {
                        found = false;
                        break;
                      }
                    }
                  }
                  log.addInfo("ProxyServiceCache, getProxyServiceForRequest found matching service :" + pService.toShortString());
                  // Once a service is accepted, any later service whose basic and content
                  // filters both match throws.
                  if (found && proxyService != null)
                  {
                    throw new Exception(
                        "ProxyServiceCache, getProxyServiceForRequest, multiple services found !! first :" + proxyService + 
                                                    "\n next :" + pService);
                  }
                  // OK, think we found the proxyService
                  if (found)
                  {
                      proxyService = pService;
                  }
                }
              }
              // found a proxy service with filters that allways match, 
              // no need to put the content filter stuff in the cache. 
              // the decission does not depend on the content !
              if (!contentFilterWasUsed)
              {
                // proxyService may still be null here.
                cache.put(dispInfo.getFullIdString(), proxyService);
              }
              else
              {
                log.addFine("ProxyServiceCache, contentFilter was used to detect service, unable to cache decision !!" );
              }
              // Returns null when no service matched; no exception is thrown.
              return proxyService;
            }
            finally
            {
              lock.writeLock().unlock();
            }
    } finally {
        tm.stopTimer();
        log.setTransactionTimer(orgTimer);
    }
  }
  
  /**
   * remove all cached entries
   * @param log
   */
  public static void clear(ArchiveLogMessage log)
  {
    // Taking the write lock makes clearing wait for running lookups and searches.
    lock.writeLock().lock();
    try{
        log.addInfo("ProxyServiceCache -> CLEAR");
        cache.clear();
    }finally{
      lock.writeLock().unlock();
    }
  }

  /**
   * Standalone run: reads a query document, wraps it in a SOAP message and prints its AdhocQuery
   * element.
   */
  public static void main(String[] args) throws Exception, ParserConfigurationException
  {
    DOMConfigurator.configureAndWatch("log4j.xml", 60000L);
    Document doc = new XmlReader().read(new File("/Users/user1/Downloads/xdsq.xml"));
    new XmlSerializer().serialize(doc, System.out);
    
    SoapParameter soapParams = 
      new SoapParameter(
          new SoapEndpoint("/Users/user1/Downloads/xds.xml", "prot"), 
          "rqAction", null, "MsgId123", "localhost", null);
    
    SOAPMessage soap = 
      new SoapMessageCreator().createSoap(soapParams, 
              new XmlReader().read(doc.getDocumentElement()));
    
    new ArchiveLogMessage(new Action("test"),"test");
    Element elem = ProxyUtil.getElemFromSoap(soap, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery", true);
    System.out.println("ID :" + elem.getAttribute("id") );
    System.out.println("############################ rootElem");
    System.out.println("############################ rootElem");
    System.out.println("############################ rootElem");
    System.out.println("############################ rootElem");
    new XmlSerializer().serialize(elem, System.out);
  }
}
