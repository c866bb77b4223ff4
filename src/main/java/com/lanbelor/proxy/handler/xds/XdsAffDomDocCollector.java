/*
 * Answers an XDS registry stored query for a patient by sending it once for each identifier that a
 * PIX cross-reference query links to that patient, then merging the answers into one response.
 * handleDispatch reads the patient ID from the request, getPidsForDomain asks PIX and picks the
 * IDs to use, and queryAndCollect sends one rewritten copy of the query per ID through
 * XdsSQThread. Each thread stores a QueryResult; the caller waits on the threads in list order,
 * and collectResult copies their errors and registry objects into one AdhocQueryResponse whose
 * status is derived from all results. When no ID is found, the request falls back to the normal
 * dispatcher.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tags.XdsTagString;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.util.HtmlStringMapper;
import com.lanbelor.xml.reader.XmlReader;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsAffDomDocCollector  extends ProxyDispatchBaseInjectionHandler

{ 
 
	/**
	 * When true, each query runs on its own thread; when false, it runs inside the XdsSQThread
	 * constructor, so queries are sent one after another.
	 */
	protected boolean threadedQuery; 
	/**
	 * When true, the patient ID of returned submission sets, documents and folders is overwritten
	 * with the ID from the original query, so the merged response shows one patient.
	 */
	protected boolean mergePIDs				= 	false;
	/**
	 * Regular expression matched against the domain keys of the PIX answer; null means only IDs of
	 * the query's own domain are used.
	 */
	private   String  pidFilter     		=   null;
	
    public  XdsAffDomDocCollector()   throws Exception , ClassNotFoundException
    {  
    } 

    
    /**
     * Reads the handler settings after the base init; threadedQuery defaults to true when it is
     * not configured.
     */
    @Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log)
    	throws Exception  
    { 
		super.init(handlerCfgMap, index, log); 
    	pidFilter    = getCfgValueStr("pidFilter");
    	threadedQuery = getCfgValueBool("threadedQuery", true);
    	mergePIDs     = getCfgValueBool("mergePIDs"); 
	}  
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) 
			throws Exception 
	{ 
		// A PIX connection is required, because every request that carries a patient ID goes
		// through a PIX query first.
		if(trans.getService().getPixQConnection() == null)
    		throw new Exception("XdsAffDomDocCollector handleDispatch, PixQConnectionCfg == null");
		String   xdsID = 
    		XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log());
    	
    	trans.log().info("XdsAffDomDocCollector handleDispatch for XdsPID :"+xdsID+
    		", threadedQuery :"+threadedQuery+", mergePIDs :"+mergePIDs);
    	ArrayList<Hl7PatId> pids    = null;
    	
    	if(xdsID != null) 
    		pids = getPidsForDomain(trans,xdsID);
    	else 
    	{
    		if(trans.log().shouldLogFine())
    			trans.log().fine("XdsAffDomDocCollector handleDispatch, XdsPID == NULL use ProxyDispatcher.dispatchRq");
    	}
    	// Covers three cases: no patient ID in the request, a PIX answer without the wanted domain
    	// (the map lookup gives null), and a filter that matched no domain.
    	if(pids == null || pids.size() == 0)	// if no pids found call the default dispatcher 
    	{ 
    		trans.log().info("XdsAffDomDocCollector handleDispatch NO PIDs found for XdsID :"+xdsID+" in PIX :"+
    				trans.getService().getPixQConnection().getConnCfgName()+", call normal ProxyDispatcher.dispatchRq ."); 
    		ProxyDispatcher.dispatchRq(service, trans, trans.log());
    	} 
    	else									// if PIDs found for the domain/server call it
    		queryAndCollect(trans,pids, xdsID);
	} 
	/**
	 * Asks PIX for all identifiers linked to the patient and selects some of them; the PIX answer
	 * is a map keyed by domain ID.
	 */
	private ArrayList<Hl7PatId> getPidsForDomain(ProxyTransaction trans, String xdsID)
				throws Exception 
	{ 
		TransactionTimerSwap tms = new TransactionTimerSwap("getPidsForDomainFromPIX",trans.log());
		Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(xdsID);
		HashMap<String,ArrayList<Hl7PatId>> patIds = 
			ProxyPixQ.queryPix( new PixQID(patID), 
							trans.getService().getPixQConnection(),
							"Hl7_App_"+trans.getService().getProxyServiceName(),
							"Hl7_App_"+trans.getService().getProxyServiceName(),
							trans,true,true);
		ArrayList<Hl7PatId> pidsForDomain = new ArrayList<Hl7PatId>();
		if(pidFilter == null)
		{
			trans.log().info("XdsAffDomDocCollector getPidsForDomain, found domains '"+patIds.size()+"' for patient :" +
					xdsID+", start to sortout for domain '"+patID.getDomainId()+"' - pidIDFilter is NULL");
				
			// May yield null when PIX returned no IDs for the query's domain; the caller treats
			// null like an empty list.
			pidsForDomain = patIds.get(patID.getDomainId());
		}
		else
		{
			Iterator<String> it = patIds.keySet().iterator(); 
			while(it.hasNext())
			{
				String domain = it.next(); 
				// String.matches requires the whole domain key to match the pattern, not just a
				// part of it; the IDs of all matching domains are joined into one list.
				if(domain.matches(pidFilter))
				{
					trans.log().fine("add PIDs of domain domain '"+ domain+"' - matching pidIDFilter :"+pidFilter);
					pidsForDomain.addAll(patIds.get(domain));
				}
				else
					trans.log().fine("skip PIDs of domain domain '"+ domain+"' - NOT matching pidIDFilter :"+pidFilter);
						
			}
		} 
		trans.log().info("XdsAffDomDocCollector getPidsForDomain, found PIDs '"+
				(pidsForDomain == null ? "null" : pidsForDomain.size())+
				"' for query domain :"+patID.getDomainId()+", pidIDFilter :"+pidFilter);
		tms.stopAndReset();
		return pidsForDomain;
	}  
	
	private void queryAndCollect(ProxyTransaction trans, 
								 ArrayList<Hl7PatId> pids, 
								 String queryPatId) throws Exception
	{ 
		SoapSecurityEndpoint endPoint =trans.getEndPoint();
		trans.log().info("XdsAffDomDocCollector queryAndCollect, found XdsIDs '"+pids.size()+", query WSE :"+endPoint.getEndpoint());
		TransactionTimerSwap tmAll = 
			new TransactionTimerSwap("queryAndCollect.size("+pids.size()+")",trans.log());
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("start threads");
		ArrayList<XdsSQThread> threads = new ArrayList<XdsSQThread>(); 
		// The query body is parsed once here and serialized again for each PID below, so each
		// thread gets its own independent DOM.
		Document body = new XmlReader ().read(
				ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true)); 
		trans.log().info("XdsAffDomDocCollector queryAndCollect start queryThreads, size :"+pids.size());
		// Both the query ID and each PID pass through the same mapping, so the text search and its
		// replacement use the same form. Every occurrence of the query ID string in the serialized
		// body is replaced, not only the patient ID slot.
		String urlRplc = HtmlStringMapper.mapToHtml(queryPatId);
		for(int i=0; i<pids.size(); i++)
		{
			String xdsPatIDOrg = pids.get(i).createXdsPatId();
			String xdsPatID = HtmlStringMapper.mapToHtml(xdsPatIDOrg);
			trans.log().fine("XdsAffDomDocCollector queryAndCollect rpcl '"+urlRplc+"' with '"+xdsPatID+"'");
			// The log prefix joins the loop index and the domain, e.g. '0_domA' and '1_domA', so
			// log parts stay apart even when two PIDs share a domain.
			threads.add(new XdsSQThread( xdsPatIDOrg,
									new XmlReader ().read(
										ProxyUtil.xmlToString(body).replace(urlRplc, xdsPatID) ), 
									trans,
									i+"_"+pids.get(i).getDomainId())); 
		}  
		tm.stopTimer();
		trans.log().info("XdsAffDomDocCollector queryAndCollect waitForResultAndCollect, size :"+pids.size());
		tm = trans.log().addOrCreateTransactionTimer("queryAndCollect.waitForResultAndCollect.size("+pids.size()+")");
		// Namespace awareness is set so the new root element carries the ebXML query namespace;
		// the document created here owns every node merged in later.
		DocumentBuilderFactory document_factory = DocumentBuilderFactoryImpl.newInstance();
		document_factory.setNamespaceAware(true);
		Element adhocQueryRsp =
			document_factory.newDocumentBuilder().getDOMImplementation().
				createDocument("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse", null).
					getDocumentElement();
		boolean error = false;
		boolean success = false;
		// Threads are waited on in list order; with threadedQuery a slow first query delays
		// collecting, but the other queries still run meanwhile.
		for(int i=0; i<threads.size(); i++)
		{
			XdsSQThread sqThread = threads.get(i);
			sqThread.waitForResult();
			// Results are collected before the error check and even for failed threads, so the
			// RegistryObjectList exists after the first pass.
			collectResult(adhocQueryRsp,sqThread,trans.log(), queryPatId);
			if(sqThread.rsp.error != null)
				error = true;
			else
			{
				String status = sqThread.rsp.status;
				if(status == null)
					status = "Failure->statusIsNullInRsp";
				trans.log().fine("XdsAffDomDocCollector queryAndCollect status '"+status+"' for PID '"+
						sqThread.patID+"'");
				// Partial is checked first because PartialSuccess also contains Success; a partial
				// result counts as both. An empty status (getAttribute returns an empty string for
				// a missing attribute) matches no branch and sets neither flag.
				if(status.indexOf("Partial") != -1)
				{
					success = true;
					error = true;
				}
				else if(status.indexOf("Success") != -1)
					success = true;
				else if(status.indexOf("Failure") != -1)
					error = true;
			}
		}
		// Example: statuses Success, Failure, Success set both flags and give PartialSuccess. If
		// no flag was set, for instance because every status was unrecognised, no status attribute
		// is written.
		if(!error && success)
		{
			trans.log().info(
					"XdsAffDomDocCollector queryAndCollect 'NO error' and 'success' Rsp found, set status 'Success'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		}
		else if(error && success)
		{
			trans.log().info(
					"XdsAffDomDocCollector queryAndCollect 'error' and 'success' Rsp found, set status 'PartialSuccess'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
		}
		else if(error && !success)
		{
			trans.log().info(
					"XdsAffDomDocCollector queryAndCollect 'error' and 'NO success' Rsp found, set status 'Failure'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
		}

		tm.stopTimer();
		tm = trans.log().addOrCreateTransactionTimer("reCreateSoapMessage");
		// send rsp back
		SoapParameter soapParams = 
			new SoapParameter(
				new SoapEndpoint(
						trans.getRqUri(),
						trans.getEndPoint().getProtocol()),
						trans.getAction().getRspAction(), 
						null, null, null, null);
		trans.setRspMessage( 
			new SoapMessageCreator().createSoap(soapParams, adhocQueryRsp.getOwnerDocument()));
		tm.stopTimer();
		tmAll.stopAndReset(); 
	}
	/**
	 * Merges one thread's answer into msgRoot. It reuses or creates the single RegistryObjectList,
	 * copies any RegistryError elements into a RegistryErrorList, and then imports the parsed
	 * objects. For a failed thread, which has no soapRsp, it only makes sure the list exists.
	 */
	synchronized void collectResult(Element msgRoot, 
						            XdsSQThread sqThread, 
						            ArchiveLogMessage log, 
						            String queryPatId) throws Exception 
	{
		Element registryObjectList = null;
		NodeList nl = 
			msgRoot.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", 
										   "RegistryObjectList");
		if(nl != null && nl.getLength() > 0)
		{
			log.info("XdsAffDomDocCollector collectResult RegistryObjectList found use it");
			registryObjectList = (Element)nl.item(0);
		}
		else
		{
			log.info("XdsAffDomDocCollector collectResult NO RegistryObjectList found (NO query result) add new one");
			registryObjectList = 
					msgRoot.getOwnerDocument().createElementNS(
									"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
									"RegistryObjectList");
			msgRoot.appendChild(registryObjectList);
		}
		log.info("XdsAffDomDocCollector collectResult parseRsp and add SubSets, Docs and assocs to the XdsQueryRsp" +
				" for PID :"+queryPatId);
		if(sqThread.rsp != null && sqThread.rsp.soapRsp != null)
		{
			NodeList errors = 
				sqThread.rsp.soapRsp.getSOAPBody().getElementsByTagNameNS(
					"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", 
					"RegistryError");
			if(errors != null && errors.getLength() > 0)
			{
				NodeList errorsNew = 
					msgRoot.getElementsByTagNameNS(
						"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", 
						"RegistryErrorList");
				Element registryErrorList = null;
				if(errorsNew == null || errorsNew.getLength() == 0)
				{
					registryErrorList = 
							msgRoot.getOwnerDocument().createElementNS(
								"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0",
								"RegistryErrorList");
					// Inserting the list before the object list keeps errors ahead of the objects
					// in the merged response; later threads append to this same list.
					msgRoot.insertBefore(registryErrorList, registryObjectList);
				}
				else
					registryErrorList = (Element)errorsNew.item(0);
					
				int len = errors.getLength();
				log.warn("received '"+len+"' RegistryErrors from :"+sqThread.trans.getEndPoint().getEndpoint());
				for(int i=0; i<len; i++)
				{
					Element elem =  (Element)errors.item(i);
					// importNode makes a deep copy owned by the response document, because nodes
					// from the thread's SOAP message belong to another document.
					registryErrorList.appendChild(
							registryErrorList.getOwnerDocument().importNode(elem, true));
				}
			}
			XdsQRspSubRqParser parser = 
				new XdsQRspSubRqParser(sqThread.rsp.soapRsp.getSOAPBody());
			// Pre-parsing fills the subset, document, folder and association containers that are
			// read below.
			parser.preParseQueryOrRegister(log); 
			addXdsObjToXml(log,registryObjectList,parser.getSubsets(),XdsSubSet.T_PatId, queryPatId);
			addXdsObjToXml(log,registryObjectList,parser.getDocs(),XdsDoc.T_PatId, queryPatId);
			addXdsObjToXml(log,registryObjectList,parser.getFodlers(),XdsFolder.T_PatID, queryPatId);
			// Associations get no patient ID tag, so mergePIDs never rewrites them.
			addXdsObjToXml(log,registryObjectList,parser.getAssocs(),null, queryPatId);
		} 
	}
	/**
	 * Appends a deep copy of each object in the container to the RegistryObjectList. With
	 * mergePIDs, the patient ID is rewritten on the source element before the import, so the copy
	 * carries the query ID in place of the original.
	 */
	private void addXdsObjToXml(ArchiveLogMessage log, 
							Element 			  registryObjectList, 
							XdsContainerBase<?>   container,
							XdsTagString 		  tagPatId,
							String queryPatId) throws Exception  
	{
		log.info("XdsAffDomDocCollector collectResult addXdsObjToXml :"+container.getName()+", size :"+container.size());
		for(int i=0; i<container.size(); i++)
		{
			XdsObjBase obj = (XdsObjBase)container.get(i);
			log.fine("XdsAffDomDocCollector addXdsObjToXml :"+obj.getClass().getName()+" ("+obj.getId()+")");
			if(mergePIDs)
				if(tagPatId != null)
				{
					XdsValueString patIDValue = tagPatId.getXValue(obj);
					if(log.shouldLogFine())
						log.fine("XdsAffDomDocCollector"+
								" addXdsObjToXml mergePIDs == true, set :"+tagPatId+" TO queryPatId :"+queryPatId+
								", orgPatId :"+patIDValue);
					// Objects without a patient ID value are copied unchanged.
					if(patIDValue != null)
					{
						log.fine("OldXmlRef.getAttri :"+((Element)patIDValue.getXmlRef()).getAttribute("value"));
						((Element)patIDValue.getXmlRef()).setAttribute("value",queryPatId);
						log.fine("NewXmlRef.getAttri :"+((Element)patIDValue.getXmlRef()).getAttribute("value"));
					}
				}
			registryObjectList.appendChild(
				registryObjectList.getOwnerDocument().importNode(obj.getXmlRef(), true));
		}
	} 

	/**
	 * Runs one query for one PID and hands its QueryResult to the waiting caller. run holds the
	 * write lock for the whole call. waitForResult waits until run has set started and then takes
	 * the read lock, which blocks until the write lock is released.
	 */
	class XdsSQThread extends Thread
	{
		private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		String  		patID     = null;
		private ProxyTransaction  trans     = null;
		/**
		 * Set at construction and used only for elapsed-time values in the logs.
		 */
		private long    stop      = System.currentTimeMillis();
		private Document bodyQ     = null;
		QueryResult		 rsp       = null;
		private boolean  started   = false; 
		private STL      stlThread = null;
		private String   name      = null;
		private SOAPMessage   rq   = null;
			 		 	  
		XdsSQThread(String patID, 
					Document bodyQ, 
					ProxyTransaction trans, 
					String log4jPrefix) throws Exception 
		{ 
			stlThread = trans.log().stl().stlForThread("Query",log4jPrefix);
			stlThread.debug("XdsAffDomDocCollector.XdsSQThread["+hashCode()+"].create for PID :"+patID+
					", run threadedQuery :"+threadedQuery+", mergePIDs :"+mergePIDs+
					", endpoint :"+trans.getEndPoint().getEndpoint());
					
			this.patID = patID;
			this.trans = trans;
			this.bodyQ = bodyQ;
			this.name = log4jPrefix;
			stlThread.info("XdsAffDomDocCollector.XdsSQThread create SoapMessage request ");
			
			// The SOAP request is built in the constructor, before the thread starts, and it
			// targets the transaction's endpoint.
			rq =  ProxyUtil.createSoapRq(trans.getEndPoint(),trans, bodyQ, null);
			
			// Without threading, run completes here, so started is already true and the lock is
			// free by the time waitForResult is called.
			if(threadedQuery)
				this.start();
			else
				run();
		}
		@Override
		public void run() 
		{
			stlThread.info("XdsAffDomDocCollector.XdsSQThread.run start for PID :"+patID);
			// The lock is taken before started is set, so a waiter that sees started as true
			// cannot get the read lock until the result is stored.
			lock.writeLock().lock();
			started = true;
			stlThread.startPart("XdsSQThread",name);
			try 
			{
				stlThread.debug("ProxyDispatcher, dispatchRq, create new ProxyRequest"); 
				ArchiveLogMessage log = new ArchiveLogMessage(stlThread);
				SOAPMessage soapRsp = new ProxyCall(
										trans,
										trans.getEndPoint().getEndpoint(), 
										rq,
										log, 
										ProxyUtil.getTimeout(trans.getEndPoint().getEndpoint(),log, 
													trans.getService().getProxyServiceType())).
																		rq("url:"+trans.getEndPoint().getEndpoint()+", patID:"+patID);
				stlThread.debug("ProxyDispatcher, dispatchRq, ProxyRequest finished !");
				rsp = new QueryResult(soapRsp,trans);
			} 
			catch (Exception e) 
			{
				stlThread.error("XdsAffDomDocCollector.XdsSQThread.run ERROR for PID '"+patID+"'"+e.getMessage(),e);
				// A failed call or a failed response parse still stores a result, so the caller
				// counts this PID as an error instead of reading a missing result.
				rsp = new QueryResult(e);
			}
			finally {
				stlThread.info(
					"XdsAffDomDocCollector.XdsSQThread.run end for PID :"+patID+
					", release writeLock, after:"+(System.currentTimeMillis()-stop));
				// Unlocking in finally releases the waiter even when the call or the result
				// parsing throws.
				lock.writeLock().unlock();
				stlThread.stopActPart();
				stlThread.commitCatched();
			}
		}
	 	void waitForResult() throws Exception
		{
			trans.log().info(
				"XdsAffDomDocCollector.XdsSQThread.getResult start run for PID :"+patID+", acquiring readLock");
			// Polls every 10 ms until run has begun; taking the read lock earlier could succeed
			// before run holds the write lock and return without a result.
			if(!started)
			{
				while(!started)
				{
					stlThread.info(
						"XdsAffDomDocCollector.XdsSQThread.getResult thread for PID :"+patID+" NOT started, wait to acquiring readLock");
					Thread.currentThread().sleep(10);
				}
			}
			lock.readLock().lock();
			trans.log().info(
				"XdsAffDomDocCollector.XdsSQThread.getResult end run for PID :"+patID+
				", realease readLock after:"+(System.currentTimeMillis()-stop));
			lock.readLock().unlock();
		} 
	}
	/**
	 * Holds either the exception of a failed call or the SOAP response together with its status
	 * attribute. The status comes from the response root element; if that element is missing, the
	 * status starts with 'Error:' and names the expected element.
	 */
	class QueryResult
	{
		Exception    error   = null;
		SOAPMessage      soapRsp = null;
		private Element      rootElem = null;
		String          status = "notSet";
			 
		public QueryResult(Exception error) 
		{
			this.error = error;
			this.status = "error";
		}
		public QueryResult(SOAPMessage soapRsp, ProxyTransaction trans) throws Exception 
		{
			this.soapRsp = soapRsp;
			rootElem = ProxyUtil.getRootElemFromSoapRsp(soapRsp, trans.getAction(),false);
			if(rootElem != null)
				status = rootElem.getAttribute("status");
			else
				status = "Error:"+trans.getAction().getRootElemRsp()+" elem NOT found";
			
		}
	}
}
