package com.lanbelor.proxy.util;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Static helpers that run a PIX query for a proxy service and pick patient IDs from the response,
 * either all of them or by a configured mode.
 */
public class ProxyPixQ
{
  /**
   * Always sends a new PIX query; this path does not use the transaction cache. The result merges
   * the IDs of all domains into one list.
   */
  public static ArrayList<Hl7PatId> getPIDs(ProxyService proxyService, Hl7PatId patientId, ProxyTransaction dispInfo)
    throws Exception
  {
    ArchiveLogMessage log = dispInfo.log();
    dispInfo.log().startPart(ProxyPixQ.class, "getPIDs" );
    
    log.addInfo("ProxyPixQ.getPIDs: hl7PatId for query :" + patientId);

    // The check runs before any timer is created, so a service without a PIX connection fails
    // before any timing starts.
    if (proxyService.getPixQConnection() == null)
    {
      throw new Exception("ProxyService: getPixQConnection == null for service :" + proxyService);
    }
    TransactionTimer tm1 = log.addOrCreateTransactionTimer("getPIDs");
    Hl7AdapterUtil adaUtil = new Hl7AdapterUtil(log);
    TransactionTimerSwap tms = new TransactionTimerSwap(tm1.addChild("CallAdaUtil.PixQuery"), log);
    // Sending application and facility are both "Hl7_App_" plus the service name; service "XDS1"
    // gives "Hl7_App_XDS1" for both.
    HashMap<String, ArrayList<Hl7PatId>> patIds = adaUtil.queryPix(new PixQID(patientId), 
                                       proxyService.getPixQConnection(), 
                                       "Hl7_App_" + proxyService.getProxyServiceName(), 
                                       "Hl7_App_" + proxyService.getProxyServiceName());
    tms.stopAndReset();
    ArrayList<Hl7PatId> listPatIds = new ArrayList<Hl7PatId>();
    // Duplicates across domains are kept. The order follows HashMap iteration, so it is not
    // stable. An empty map gives an empty list.
    Iterator<ArrayList<Hl7PatId>> it = patIds.values().iterator();
    while (it.hasNext())
    {
      listPatIds.addAll(it.next());
    }
    dispInfo.log().stopActPart();
    return listPatIds;
  }
  
  /**
   * The mode comes from the PI domain string configured for orgID. The PIX response is read from
   * and stored in the transaction cache, so repeated calls in one transaction query only once.
   */
  public static ArrayList<Hl7PatId> getPIDsForPolicySet(ProxyService proxyService, Hl7PatId hl7PatId,
                       String orgID, ProxyTransaction trans)
    throws Exception
  {
    trans.log().startPart(ProxyPixQ.class, "getPIDsForPolicySet");
    ArchiveLogMessage log = trans.log();
    log.addInfo("ProxyPixQ, getPIDsForPolicySet, hl7PatId for query :" + hl7PatId);

    if (proxyService.getPixQConnection() == null)
    {
      throw new Exception("ProxyService, getPixQConnection == null for service :" + proxyService);
    }
    String domainsSearch = ProxyUtil.getPiDomainForOrgID(orgID, log);
    
    HashMap<String, ArrayList<Hl7PatId>> patIds = 
      queryPix(new PixQID(hl7PatId), proxyService.getPixQConnection(), 
        "Hl7_App_" + proxyService.getProxyServiceName(), 
        "Hl7_App_" + proxyService.getProxyServiceName(),
        trans,
        true, // use cached result from transaction
        true  // cache result in transaction
        );

	ArrayList<Hl7PatId> listPatIds = null;
    // find mode
    String mode = getMode(domainsSearch);
    // No known prefix means the default mode from ProxyUtil is used. The search string is replaced
    // by the default only when it is null or equals orgID; otherwise the original string reaches
    // the handler unchanged.
    if (mode == null)
    {
      mode = ProxyUtil.getFindPIDsForLoadPolicyDefaultMode(log);
      if (domainsSearch == null || domainsSearch.equals(orgID))
      {
          log.fine("domainsSearch=null||domainsSearch.equals(orgID) - set default mode as domainSearch :" + mode);
    	  // The default mode string then also serves as the search spec, so it must carry its
    	  // parameters after the prefix, e.g. "DOM_LIST:d1,d2".
    	  domainsSearch = mode;
      }
    }
    log.addFine("ProxyService, getPIDsForPolicySet used mode :" + mode);
    if (mode.startsWith("DOM_TYPE:"))
    {
      listPatIds = getPIDsForDomainType(patIds, domainsSearch, log);
    }
    
    // do the magic based on search mode
    else if (mode.startsWith("QID_DOM_NS_MAP"))
    {
        /*
         * mode = QID_DOM_NS_MAP:xdsID=XdsID
         * will find the ID for the QID in the PIX/PRPA response. 
         * Search the nameSpace for the ID and then search in map xds ... 
         */
        listPatIds = getPIDsForDomainNsMap(hl7PatId, patIds, log);
    }
    else if (mode.startsWith("DOM_LIST:"))
    {
      listPatIds = getPIDsForDomainList(patIds, domainsSearch, log);
    }    
    else if (mode.startsWith("ORGID_XPID_MAP"))
    {
      // Passes the query ID's own domain as the default query domain; an "=" in the spec overrides
      // it.
      listPatIds = getPID_ORGID_XPID_MAP(hl7PatId.getDomainId(), patIds, domainsSearch, log);
    }
    else
    {
      throw new Exception("ProxyService, getPIDsForPolicySet, unsupported mode found :" + mode);
    }
    
    trans.log().stopActPart();
    return listPatIds;
  }

  /**
   * 
   * @param pixQID
   * @param pixQCfg
   * @param sndAppl
   * @param sndFac
   * @param trans
   * @param useCachedResult get domains and Ids from cache
   * @param cacheResult 
   * @return a hashmap with the domain as key, and pids as list
   * @throws Exception
   */
  public static HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID pixQID, 
          SpiritHL7ConnectionCfg pixQCfg, 
          String sndAppl, 
          String sndFac, 
          ProxyTransaction trans,
          boolean useCachedResult,
          boolean cacheResult
  ) throws Exception
  {
    // startPart is paired with stopActPart in the finally block, so the part is closed on a cache
    // hit and on an exception as well.
    trans.log().startPart(ProxyPixQ.class, "queryPix");
    try
    {
      if (useCachedResult) // get result from cache if available
      {
        // The entry is keyed only by the fixed names "PixQ"/"PixQ", not by pixQID or connection.
        // Within one transaction, every cached query therefore returns the first stored response.
        TransactionCacheElement<HashMap<String, ArrayList<Hl7PatId>>> cache =
          (TransactionCacheElement<HashMap<String, ArrayList<Hl7PatId>>>) TransactionCache.getCacheElem(trans, "PixQ", "PixQ");
        // A missing entry or a null element counts as a miss, and the query runs.
        if (cache != null && cache.getElem() != null)
        {
          trans.log().fine( "return PixQuery response from transaction cache" );
          // The cached map instance itself is returned, so later cache hits see any change a
          // caller makes to it.
          return cache.getElem();
        }
      }
  
      Hl7AdapterUtil adaUtil = new Hl7AdapterUtil(trans.log());
      HashMap<String, ArrayList<Hl7PatId>> patIds = adaUtil.queryPix(pixQID, pixQCfg, sndAppl, sndFac);
      // The result is stored only after queryPix returns; an exception leaves the cache untouched.
      if (cacheResult) // store PIX response in transaction cache
      {
        trans.log().fine( "store PixQuery response to transaction cache" );
        TransactionCache.addCacheElem(trans, "PixQ", "PixQ", 
                                           new TransactionCacheElement<HashMap<String, ArrayList<Hl7PatId>>>(patIds) );
      }
      return patIds;
    }
    finally
    {
      trans.log().stopActPart();
    }
  }
  
  /**
   * Returns the bare prefix, or null if none matches or domainsSearch is null.
   */
  private static String getMode(String domainsSearch)
  {
    String mode = null;
    // find mode
    if (domainsSearch == null)
    {
      return null;
    }
    else if (domainsSearch.startsWith("DOM_LIST:"))
    {
      mode = "DOM_LIST:";
    }
    else if (domainsSearch.startsWith("DOM_TYPE:"))
    {
      mode = "DOM_TYPE:";
    }
    else if (domainsSearch.startsWith("QID_DOM_NS_MAP"))
    {
      mode = "QID_DOM_NS_MAP";
    }
    else if (domainsSearch.startsWith("ORGID_XPID_MAP"))
    {
      mode = "ORGID_XPID_MAP";
    }
    return mode;
  }
  
	/**
	 * QID_DOM_NS_MAP:xdsID=XdsID will find the ID for the QID in the PIX/PRPA
	 * response. Search the nameSpace for the ID and use the result from the domain
	 * as return result for this method.
	 * @param hl7PatId
	 * @param patIdsPixQ
	 * @param log
	 * @throws Exception
	 */
	private static ArrayList<Hl7PatId> getPIDsForDomainNsMap(Hl7PatId hl7PatId, HashMap<String, ArrayList<Hl7PatId>> patIdsPixQ, ArchiveLogMessage log)
          throws Exception
	{
	  log.addInfo("ProxyPixQ, getPIDsForDomainNsMap, mode ( QID_DOM_NS_MAP ), queryID :" + hl7PatId);
	
	  // search ns -> find pi-domain -> find domain in patIdsPixQ for domain
	  String searchID = hl7PatId.getPatId() + hl7PatId.getDomainId(); 
	  // IDs are matched on patId concatenated with domainId; ID "123" in domain "1.2" gives
	  // "1231.2".
	  Hl7PatId qIdFromPix = null;
	  
	  ArrayList<Hl7PatId> listIDs = new ArrayList<Hl7PatId>();
	  
	  // break ends only the inner loop. If the ID appears in several domains, the last one visited
	  // in HashMap order is kept.
	  Iterator it = patIdsPixQ.keySet().iterator();
	  while (it.hasNext())
	  {
	    ArrayList<Hl7PatId> l = patIdsPixQ.get(it.next());
	    for (int i = 0; i < l.size(); i++)
	    {
	      Hl7PatId pId = l.get(i);
	      if (searchID.equals(pId.getPatId() + pId.getDomainId()))
	      {
	        if (log.shouldLog(Level.FINE))
	        {
	          log.addFine("ProxyPixQ, getPIDsForDomainNsMap found query ID in result for searchID '" + searchID + "', pId '" + pId + "'");
	        }
	        qIdFromPix = pId;
	        break;
	      }
	    }
	  }
	  if (qIdFromPix == null)
	  {
            throw new Exception("ProxyPixQ, getPIDsForDomainNsMap: queryID not found in PIX_RSP :" + hl7PatId);
	  }
	  if (qIdFromPix.getNameSpace() == null)
	  {
            throw new Exception("ProxyPixQ, getPIDsForDomainNsMap: NameSpace of queryID in PIX_RSP == null:" + qIdFromPix);
	  }
	  String usedDomain = getDomIdForNameSpace(qIdFromPix.getNameSpace());
	  log.addInfo("ProxyPixQ, getPIDsForDomainNsMap found domain '" + usedDomain + "' for NameSpace '" + qIdFromPix.getNameSpace() + "'");
	  // Returns null when the PIX response has no entry for the mapped domain.
	  listIDs = patIdsPixQ.get(usedDomain);
	  
	  if (log.shouldLog(Level.FINE))
	  {
	    log.addFine("ProxyPixQ, getPIDsForDomainNsMap found PIDs for searchID '" + searchID + "', \n" + listIDs);
	  }
	  return listIDs;
	}
	
	/**
	 * "DOM_TYPE:PI,NI" keeps every ID whose domain type is PI or NI. Entries are not trimmed, so
	 * "PI, NI" would look for " NI".
	 */
	private static ArrayList<Hl7PatId> getPIDsForDomainType(HashMap<String, ArrayList<Hl7PatId>> patIdsPixQ, String domainTypes, ArchiveLogMessage log)
	{
	  domainTypes = domainTypes.replaceAll("DOM_TYPE:", "").trim();
	  log.addInfo("ProxyPixQ, getPIDsForDomainType, mode ( DOM_TYPE ), types :" + domainTypes);
	  String[] doms = domainTypes.split(",");
	  ArrayList<Hl7PatId> listIDs = new ArrayList<Hl7PatId>();
	  
	  Iterator it = patIdsPixQ.keySet().iterator();
	  while (it.hasNext())
	  {
	    ArrayList<Hl7PatId> l = patIdsPixQ.get(it.next());
	    for (int i = 0; i < l.size(); i++)
	    {
	      Hl7PatId pId = l.get(i); 
	      
	      for (int j = 0; j < doms.length; j++)
	      {
	        if (doms[j].equals(pId.getDomainType()))
	        {
	          listIDs.add(pId);
	          // Stops after the first matching type, so each ID is added at most once.
	          break;
	        }
	      }
	    }
	  }
	    
	  if (log.shouldLog(Level.FINE))
	  {
	    log.addFine("ProxyPixQ, getPIDsForDomainType found PIDs for types '" + domainTypes + "', \n" + listIDs);
	  }
	  return listIDs;
	}
	
	/**
	 * 1. search name space for domainID ( we also know queryIDDomain ) -> XD/XD*...
	 * 2. find ID list in patIdsPixQ for the queryIDDomain. 
	 * 3. forget IDs that not belong to the NS.
	 * 
	 * mode = "ORGID_XPID_MAP:OID<query domain>=<local domain>"
	 * 
	 * @param queryIDDomain
	 * @param patIdsPixQ
	 * @param domainList
	 * @param log
	 * @throws Exception
	 */
	private static ArrayList<Hl7PatId> getPID_ORGID_XPID_MAP(String queryIDDomain, HashMap<String, ArrayList<Hl7PatId>> patIdsPixQ, String domainList, ArchiveLogMessage log)
	  throws Exception
	{
	  // "ORGID_XPID_MAP:XdsID=NS1" gives query domain "XdsID" and local domain "NS1". Without "=",
	  // the whole rest is the local domain, and the query ID's domain is used. Parts after a
	  // second "=" are ignored.
	  domainList = domainList.replaceAll("ORGID_XPID_MAP:", "").trim();
	  // here it's possible to set another query domain as in PRPA response.
	  if (domainList.indexOf("=") > -1)
  	{
  	  String[] ss = domainList.split("=");
  	  queryIDDomain = ss[0];
  	  domainList = ss[1];
  	}
	  log.addInfo("ProxyPixQ, getPID_ORGID_XPID_MAP, mode ( ORGID_XPID_MAP ), localDomain :" + domainList + ", queryIDDomain :" + queryIDDomain);

	  CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainCodes");
	  if (cm == null)
	  {
	    throw new Exception("ProxyPixQ, getPID_ORGID_XPID_MAP: CodeMap.TYPE_IDDomainCodes is NULL");
	  }
	  
  	// The local domain is the key into IDDomainCodes; its classification is the namespace to keep.
  	CodeItem ci = (CodeItem)cm.get(domainList);
  	if (ci == null)
  	{
  	  throw new Exception("ProxyPixQ, getPID_ORGID_XPID_MAP: PI domain (TYPE_IDDomainCodes) with value :" + domainList + " not found");
  	}
  	ArrayList<Hl7PatId> list = patIdsPixQ.get(queryIDDomain);
  	if (list == null)
  	{
  	  throw new Exception("ProxyPixQ, getPID_ORGID_XPID_MAP: List IDs for query domain '" + queryIDDomain + "' is NULL");
  	}
  	// A copy, so the removals below do not change the PIX map, which may be the cached one.
  	list = new ArrayList<Hl7PatId>(list);
  	String ns = ci.getClassification();
  	for (int i = 0; i < list.size(); i++)
  	{
  	  // IDs with a null namespace never equal ns and are removed.
  	  if (!ns.equals(list.get(i).getNameSpace()))
  	  {
  	    // remove the ID, as the NS is wrong
  	    list.remove(i);
  	    // Steps back so the element shifted into slot i is checked. With [A(ns1), B(ns2), C(ns2)]
  	    // and ns1, B and C are both removed.
  	    i--;
  	  }
  	}
	  
	  return list;
	}
	
	/**
	 * "DOM_LIST:d1,d2" appends the IDs of d1, then d2. Domains absent from the response are
	 * skipped. A domain listed twice adds its IDs twice. Entries are not trimmed.
	 */
	private static ArrayList<Hl7PatId> getPIDsForDomainList(HashMap<String, ArrayList<Hl7PatId>> patIdsPixQ, String domainList, ArchiveLogMessage log)
	{
    domainList = domainList.replaceAll("DOM_LIST:", "").trim();
    log.addInfo("ProxyPixQ, getPIDsForPolicySet, mode ( DOM_LIST ), list :" + domainList);
    String[] doms = domainList.split(",");
    ArrayList<Hl7PatId> listIDs = new ArrayList<Hl7PatId>();
    for (int i = 0; i < doms.length; i++)
    {
      ArrayList list = patIdsPixQ.get(doms[i]);
      if (log.shouldLog(Level.FINEST))
      {
        log.addFinest("ProxyPixQ, getPIDsForDomains for domain '" + doms[i] + "', list :" + list);
      }
      if (list != null)
      {
        listIDs.addAll(list);
      }
    }
    if (log.shouldLog(Level.FINE))
    {
      log.addFine("ProxyPixQ, getPIDsForDomains found PIDs for domain '" + domainList + "', \n" + listIDs);
    }
    return listIDs;
	}
	
	/**
	 * search the domain for the given name space. 
	 * 
	 * @param nameSpace
	 * @throws Exception
	 */
	private static String getDomIdForNameSpace(String nameSpace) throws Exception
	{
	  // Returns the code of the first item whose classification equals nameSpace, in the map's
	  // value order. Throws if none matches.
	  CodeMap cmap = GlobalCodeMapper.getCodeMapper().getCodeMap("IDDomainCodes");
	  if (cmap == null)
	  {
      throw new Exception("ProxyPixQ, getPIDsForDomainNsMap: CodeMap.TYPE_IDDomainCodes is NULL");
	  }
	  Iterator<CodeItem> it = cmap.values().iterator();
	  while (it.hasNext())
	  {
	    CodeItem ci = it.next();
	    String nS = ci.getClassification();
	    if (nS.equals(nameSpace))
	    {
	      return ci.getCode();
	    }
	  }
	  throw new Exception("ProxyPixQ, getDomIdForNameSpace: No Domain found for nameSpace= '" + nameSpace+"' in Map= "+"IDDomainCodes"+" !!!"); 
	}

  /**
   * Prints the split of a sample spec: "XdsID" and "NS1".
   */
  public static void main(String[] args)
  {
    String domainList = "ORGID_XPID_MAP:XdsID=NS1";
    domainList = domainList.replaceAll("ORGID_XPID_MAP:", "").trim();
    if (domainList.indexOf("=") > -1)
    {
      String[] ss = domainList.split("=");
      System.out.println("s 0 :" + ss[0]);
      System.out.println("s 1 :" + ss[1]);
    }
  }
}
