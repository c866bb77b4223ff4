/*
 * Answers an XDS query across several affinity domains or routes a request to one home community.
 * When the request names a patient id, the handler asks PIX for that patient's ids in every
 * domain. It then starts one thread per configured group and mapped id against that group's
 * responding gateway and merges all returned registry objects into one AdhocQueryResponse with a
 * combined status. It caches that response and stamps it with this handler's home community id and
 * the queried patient id. Without a patient id, it finds the original home community in the cache
 * by document id, rewrites the home ids in the request and redirects the endpoint. Within
 * handleDispatch, queryAndCollect must set the response message before cacheQueryResponse and
 * changeMetadata read it.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiThread;
import com.lanbelor.generalpurpose.utils.thread.MultiThreadContainer;
import com.lanbelor.proxy.cache.ProxyCacheDbManag;
import com.lanbelor.proxy.cache.ProxyXdsCacheResourceDto;
import com.lanbelor.proxy.cfg.ProxyDevice;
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
import com.lanbelor.proxy.util.ProxyFilterCmAccess;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsPartialError;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.BaseFilterCmAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.util.HtmlStringMapper;
import com.lanbelor.xml.reader.XmlReader;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsMultiAffDomDocCollector extends ProxyDispatchBaseInjectionHandler {

	/**
	 * Upper bound handed to MultiThreadContainer. It stays 0 until init reads it from config,
	 * where it defaults to 10.
	 */
	private int maxParallelThreads = 0; 
	/**
	 * When true, setMetadata overwrites the patient id value of returned documents, subsets and
	 * folders with the queried id, so results from all domains appear under one patient.
	 */
	private boolean mergePIDs = true; 
	/**
	 * Home community id written into every merged object and HomeCommunityId element. It is
	 * required config, read with getCfgValueStrNotNull.
	 */
	private String hcid;
	/**
	 * Filtered code-map access used to list groups and to resolve each group's gateway URL and XDS
	 * domain, and each home id's gateway.
	 */
	private BaseFilterCmAccess cmAccess;

	/**
	 * Does no setup; every field that handleDispatch depends on is filled by init.
	 */
	public XdsMultiAffDomDocCollector() throws Exception, ClassNotFoundException {
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
		super.init(handlerCfgMap, index, log); 
		maxParallelThreads = getCfgValueInt("maxParallelThreads", 10); 
		mergePIDs = getCfgValueBool("mergePIDs", true);
		hcid = getCfgValueStrNotNull("hcid");
		cmAccess = new ProxyFilterCmAccess(this);
	}
	
	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception { 
		// The PIX connection is checked before the branch, so even a request that is only routed
		// fails without it.
		if(trans.getService().getPixQConnection() == null) {
			throw new Exception("XdsMultiAffDomDocCollector handleDispatch, PixQConnectionCfg == null");
		}
		
		//get XDSPid from body 
		String xdsID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log()); 
		trans.log().info("XdsMultiAffDomDocCollector handleDispatch for XdsPID :"+xdsID+", maxParallelThreads :"+maxParallelThreads+", mergePIDs :"+mergePIDs); 
		
		//if xds id not found just route msg
		HashMap<String, ArrayList<Hl7PatId>> patIds = null; 
		// A found patient id selects the community fan-out; otherwise the request is treated as
		// one aimed at a single home community and is only routed.
		if(xdsID != null) {
			//do community query 
			
			//1.) PIX-Q all domains/HCID's to get corresponding PIDs 		
			TransactionTimerSwap tms = new TransactionTimerSwap("getPidsForDomainFromPIX", trans.log());
			Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(xdsID);
			// The returned map is keyed by domain, and queryAndCollect matches those keys against
			// each group's XDS_DOMAIN identifier.
			patIds = ProxyPixQ.queryPix(
					new PixQID(patID), 
					trans.getService().getPixQConnection(), 
					"Hl7_App_"+trans.getService().getProxyServiceName(), 
					"Hl7_App_"+trans.getService().getProxyServiceName(), 
					trans, 
					true, 
					true);
			trans.log().info("XdsMultiAffDomDocCollector getPidsForDomain, found '"+patIds.size()+"' different domain");
			tms.stopAndReset();
						
			//2.) prepare and collect messages 
			queryAndCollect(trans, patIds, xdsID);
			
			//3.) cache Query response 
			cacheQueryResponse(trans); 
			
			//4.) modify the incomming query response -> FOUND metadata 
			changeMetadata(trans, xdsID); 
		}
		else {
			//route the message to the home community of the requested document
			prepareRouteMessage(trans); 
			// Sends to the endpoint that prepareRouteMessage has just replaced, with the home ids
			// already rewritten in the request body.
			ProxyDispatcher.dispatchRq(service, trans, trans.log()); 
		}
	}
	
	/**
	 * Fans the query out to every group that has a gateway URL and at least one PIX id in its
	 * domain, waits for all threads, and stores the merged SOAP response on the transaction.
	 */
	private void queryAndCollect(ProxyTransaction trans, HashMap<String, ArrayList<Hl7PatId>> patIds, String xdsID) throws Exception {
		CodeMapper identifierMap = cmAccess.getFilteredCodeMapperIdent();
		Iterator<String> it = identifierMap.getMapCodes().keySet().iterator();
		
		//create threads container
		MultiThreadContainer<Object, ThreadRsp> threadContainer = new MultiThreadContainer<>(
				"XdsMultiAffDomDocCollector", maxParallelThreads);
		
		//copy input message 
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("createDuplicatableMessageBody"); 
		// The request body is serialized once. Each thread later parses its own copy in which
		// every occurrence of the mapped query id is replaced by the mapped target id. Mapping
		// both ids the same way keeps that plain string replace consistent with how the id appears
		// in the serialized XML.
		String urlRplc = HtmlStringMapper.mapToHtml(xdsID);
		Document body = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true));
		String bodyStr = ProxyUtil.xmlToString(body);
		tm.stopTimer(); 

		
		//prepare threads now to all destinations
		tm = trans.log().addOrCreateTransactionTimer("collectDestinationsAndStartThreads");
		while(it.hasNext()) { 
			CodeMap cm = (CodeMap) identifierMap.getMapCodes().get(it.next());
			String group = cm.getGroup(); 
			// Fallback group is the code name up to its last underscore: "SITE_A_2" gives
			// "SITE_A", and a name without an underscore is used unchanged.
			if(group == null) {
				//no GROUP detected - use TYPE part 
				group = cm.getName(); 
				if(group.indexOf("_") != -1) {
					group = cm.getName().substring(0, cm.getName().lastIndexOf("_"));
				}
			}
			trans.log().finest("XdsMultiAffDomDocCollector queryAndCollect start to handle group :"+group);
			
			String rspGwUrl = cmAccess.getCfgForGroup(group, "XcaRspGw");
			// A group without XcaRspGw produces no thread and is only logged.
			if(rspGwUrl == null) {
				trans.log().fine("XdsMultiAffDomDocCollector queryAndCollect XcaRspGw is null in Identifier and CFG map - ignore group :"+group);
				continue;
			}
			
			String xdsDomain = cmAccess.getIdentForGroup(group, "XDS_DOMAIN"); 
			// Several groups may share one domain, and each of them then gets its own threads for
			// the same ids.
			ArrayList<Hl7PatId> ids = patIds.get(xdsDomain);
			if(ids == null || ids.size() == 0) {
				trans.log().info("XdsMultiAffDomDocCollector queryAndCollect NO PIDs found for domain '"+xdsDomain+"' and group '"+group+"', do not use this destination");
			}
			else {
				trans.log().info("XdsMultiAffDomDocCollector queryAndCollect FOUND PIDs for domain '"+xdsDomain+"' and group '"+group+"', start threads now");
				// One thread per id: a domain with two ids yields two requests to the same
				// gateway. Each thread starts in its constructor, so work begins while the loop is
				// still running.
				for (Hl7PatId id : ids) { 
					String xid = id.createXdsPatId();
					threadContainer.add(new XdsMultiAffDomDocCollectorThreadImpl(group, rspGwUrl, xid, 
							new XmlReader().read(bodyStr.replace(urlRplc, HtmlStringMapper.mapToHtml(xid))) , trans));
				}
			}
		}		
		tm.stopTimer(); 
		
		//wait for all threads to finish
		trans.log().info("XdsMultiAffDomDocCollector queryAndCollect all thread started - count :"+threadContainer.size()+", start to wait for results");
		// Blocks until every started thread has finished, so the rsp and error fields read
		// afterwards are final.
		threadContainer.waitForAll();

		// Counts threads, not groups, so groups that were skipped for lack of a URL or ids all
		// lead to this exception.
		if(threadContainer.size() == 0) {
			throw new Exception("XdsMultiAffDomDocCollector - NO configured destination found for CfgMarker: "+
					cmAccess.getCfgMarker()+", IdentMarker :"+cmAccess.getIdentMarker());
		}
		
		trans.log().info("XdsMultiAffDomDocCollector queryAndCollect all threads finshed - start to handle response - thread Container Info :"+threadContainer.toString());
		Element adhocQueryRsp = collectResponses(threadContainer, trans, xdsID); 
		
		//create the response now and attache to the trans
		tm = trans.log().addOrCreateTransactionTimer("reCreateSoapMessage");
		// The response is built for the original request URI and protocol with the action's
		// response action. cacheQueryResponse and changeMetadata later read it through
		// trans.getRspMessage().
		SoapParameter soapParams = new SoapParameter(
				new SoapEndpoint(trans.getRqUri(), trans.getEndPoint().getProtocol()), 
				trans.getAction().getRspAction(),
				null, null, null, null);
		trans.setRspMessage(new SoapMessageCreator().createSoap(soapParams, adhocQueryRsp.getOwnerDocument()));
		tm.stopTimer(); 
	}
	
	/**
	 * Builds a separate transaction that reuses the original request but carries the
	 * RegistryStoredQuery action. It hands the merged response to the cache handler named by
	 * usedXdsAttributeCacheHandler and fails if that handler is not found.
	 */
	private void cacheQueryResponse(ProxyTransaction trans) throws Exception {
		ProxyTransaction XdsQTrans = new ProxyTransaction(trans.log(), trans.getService().getProxyServiceType(), trans.getReadableAction(),
				trans.getRqMessage(), trans.getHttpRequest(), "urn:ihe:iti:2007:RegistryStoredQuery",
				trans.getSndMsgID());
		XdsAttributeCacheHandler chacheHandler = (XdsAttributeCacheHandler) ProxyDevice.instance(trans.log()).getHandlernjections()
			.getHandlerInjection(getCfgValueStrNotNull("usedXdsAttributeCacheHandler")).getHandler();
		if (chacheHandler == null) {
			throw new Exception("XdsMultiAffDomDocCollector - usedXdsAttributeCacheHandler NOT found :" + 
					getCfgValueStrNotNull("usedXdsAttributeCacheHandler"));
		}
		chacheHandler.handle(XdsQTrans, trans.getRspMessage(), true, true); 		
	}
	
	/**
	 * Merges each thread's registry objects into a fresh response root and derives one overall
	 * status from the error and success flags. It also attaches a partial-error callback when any
	 * thread failed.
	 */
	private Element collectResponses(MultiThreadContainer<Object, ThreadRsp> threadContainer, ProxyTransaction trans, String xdsID) throws Exception {
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("queryAndCollect.size("+threadContainer.size()+")");
		DocumentBuilderFactory document_factory = DocumentBuilderFactoryImpl.newInstance();
		document_factory.setNamespaceAware(true);
		// A new namespace-aware document whose root is AdhocQueryResponse in the ebXML query 3.0
		// namespace. collectResponse creates its RegistryObjectList on first use.
		Element adhocQueryRsp = document_factory.newDocumentBuilder().getDOMImplementation()
				.createDocument("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse", null)
				.getDocumentElement();
		// error marks any failed or partial source and success marks any source that returned
		// results. Together they select the status at the end.
		boolean error = false; 
		boolean success = false; 
		XdsPartialErrorCallBackHandler partErrorCallBack = new XdsPartialErrorCallBackHandler(); 
		
		for (Iterator iterator = threadContainer.iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			BaseMultiThread<Object, ThreadRsp> t = (BaseMultiThread<Object, ThreadRsp>) iterator.next();
			XdsMultiAffDomDocCollectorThreadImpl thread = (XdsMultiAffDomDocCollectorThreadImpl) t; 
			
			trans.log().info("XdsMultiAffDomDocCollectorThreadImpl '"+thread.name+"' for PID :"+thread.pid+
					", url :"+thread.url+" - timeExec :"+thread.getTimeExec()+", releaseTime :"+thread.getTimeRelease());
			
			// A thread that threw contributes no objects, only an UnavailableCommunity partial
			// error and the error flag.
			if(thread.getError() != null) {
				//error case - create new XdsPartialError and add to the trans (belonging to the thread)
				trans.log().addError("CommunityAccessError '"+thread.name+"' for PID :"+thread.pid+
						", url :"+thread.url+", Error :"+thread.getError().getMessage(), thread.getError());
				partErrorCallBack.addError(new XdsPartialError(
						thread.getError().getMessage(), 
						ProxyUtil.stacktraceToString(thread.getError()), 
						"UnavailableCommunity", 
						"Error", trans.getRqUrl()));
				error = true; 
				continue;
			}
			
			//parse and fill
			collectResponse(adhocQueryRsp, thread, trans.log(), xdsID); 
			
			// A missing status counts as failure because the placeholder contains "Failure".
			String status = thread.rsp.status; 
			if(status == null) {
				status = "Failure->statusIsNullInRsp";
			}
			trans.log().fine("XdsMultiAffDomDocCollector queryAndCollect status '"+status+"' for PID '"+thread.pid+"'");
			// Partial is tested first because "PartialSuccess" also contains "Success"; in the
			// reverse order a partial source would count as a clean success.
			if(status.indexOf("Partial") != -1) {
				success = true; 
				error = true; 
			}
			else if(status.indexOf("Success") != -1) {
				success = true; 
			}
			else if(status.indexOf("Failure") != -1) {
				error = true; 
			}
		}//all threads 
		
		// The callback is attached only when at least one thread threw, so clean responses carry
		// no partial errors.
		if(partErrorCallBack.getPartErrors().size() > 0) {
			trans.log().warn("XdsMultiAffDomDocCollector queryAndCollect having '"+partErrorCallBack.getPartErrors().size()+
					"' partial errors - add XdsPartialErrorCallBackHandler");
			trans.addRspCallBack(partErrorCallBack);
		}
		
		//1.) error == false and success == true SUCCESS
		//2.) error == true and success == true PARTIAL
		//3.) error == true and success == false FAILURE
		if(!error && success) {
			// Example: one Success, one Failure and one thrown thread set both flags and give
			// PartialSuccess. If every status matched no keyword, both flags stay false and no
			// status attribute is set.
			trans.log().info("XdsMultiAffDomDocCollector queryAndCollect 'NO error' and 'success' Rsp found, set status 'Success'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		}
		else if(error && success) {
			trans.log().info("XdsMultiAffDomDocCollector queryAndCollect 'error' and 'success' Rsp found, set status 'PartialSuccess'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
		}
		else if(error && !success) {
			trans.log().info("XdsMultiAffDomDocCollector queryAndCollect 'error' and 'NO success' Rsp found, set status 'Failure'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
		} 
		tm.stopTimer(); 
		return adhocQueryRsp; 
	}
	
	
	/**
	 * Parses one thread's SOAP body and appends imported copies of its subsets, documents, folders
	 * and associations to the single RegistryObjectList under the merged root, in that order.
	 */
	private void collectResponse(Element msgRoot, XdsMultiAffDomDocCollectorThreadImpl thread, ArchiveLogMessage log, String queryPatId) throws Exception {
		NodeList nl = msgRoot.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		Element registryObjectList = null;
		// The first call creates the list and later calls find it, so objects from every thread
		// end up in one list.
		if(nl != null && nl.getLength() > 0) {
			log.info("XdsMultiAffDomDocCollector collectResult RegistryObjectList found use it");
			registryObjectList = (Element)nl.item(0); 
		}
		else {
			log.info("XdsMultiAffDomDocCollector collectResult NO RegistryObjectList found (NO query result) add new one");			
			registryObjectList = msgRoot.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList"); 
			msgRoot.appendChild(registryObjectList);
		}

		//parsedQrsp 
		log.info("XdsMultiAffDomDocCollector collectResult parseRsp and add SubSets, Docs and assocs to the XdsQueryRsp for PID :");
		// rsp is set here because exec assigns it before returning, and threads with an error
		// never reach this method.
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(thread.rsp.soapRsp.getSOAPBody());
		parser.preParseQueryOrRegister(log);
		
		//add 
		addXdsObjToXml(log, registryObjectList, parser.getSubsets());
		addXdsObjToXml(log, registryObjectList, parser.getDocs());
		addXdsObjToXml(log, registryObjectList, parser.getFodlers());
		addXdsObjToXml(log, registryObjectList, parser.getAssocs());
	}
	
	/**
	 * importNode with deep copy is needed because the parsed objects belong to each thread's
	 * response document. DOM rejects appending a node from another document.
	 */
	private void addXdsObjToXml(ArchiveLogMessage log, Element registryObjectList, XdsContainerBase<?> container) throws Exception {
		log.info("XdsMultiAffDomDocCollector collectResult addXdsObjToXml :"+container.getName()+", size :"+container.size());
		for (int i = 0; i < container.size(); i++) {
			XdsObjBase obj = (XdsObjBase) container.get(i);
			log.fine("XdsMultiAffDomDocCollector collectResult addXdsObjToXml :"+obj.getClass().getName()+" ("+obj.getId()+")");
			registryObjectList.appendChild(registryObjectList.getOwnerDocument().importNode(obj.getXmlRef(), true));
		}
	}
	
	/**
	 * Reparses the merged response already on the transaction and rewrites it in place.
	 * HomeCommunityId elements and every object's home attribute get hcid, and patient ids get the
	 * query id when merging is on.
	 */
	private void changeMetadata (ProxyTransaction trans, String queryPID) throws Exception { 
		//get and parse rsp 
		Element body = trans.getRspMessage().getSOAPBody(); 
		setNewRetrieveHcID(body, hcid, trans.log());
		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(body);
		parser.preParseQueryOrRegister(trans.log());
		setMetadata(parser.getDocs(), XdsDoc.T_PatId, queryPID, trans, "XdsDoc");
		setMetadata(parser.getSubsets(), XdsSubSet.T_PatId, queryPID, trans, "XdsSubset");
		setMetadata(parser.getFodlers(), XdsFolder.T_PatID, queryPID, trans, "XdsFolder");
		// Associations pass no patient-id tag, so setMetadata only replaces their home attribute.
		setMetadata(parser.getAssocs(), null, queryPID, trans, "Assocs");
	}
	
	/**
	 * Replaces the text of every HomeCommunityId element in the XDS-b namespace found under the
	 * given body.
	 */
	private void setNewRetrieveHcID (Element body, String newHcID, ArchiveLogMessage log) {
		NodeList nl = body.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
		int len = nl.getLength(); 
		// The length is read once; changing text content does not alter which elements the list
		// holds.
		for (int i = 0; i < len; i++) {
			Element e = (Element) nl.item(i);
			log.fine("XdsMultiAffDomDocCollector - setNewRetrieveHcID (HomeCommunityId) from '"+e.getTextContent()+"' TO '"+newHcID+"'");
			e.setTextContent(newHcID);			
		}
	}

	/**
	 * Sets the home attribute of every AdhocQuery element under the body, which is the query-side
	 * place for the community id.
	 */
	private void setNewQueryHcID (Element body, String newHcID, ArchiveLogMessage log) {
		NodeList nl = body.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "AdhocQuery");
		int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			Element e = (Element) nl.item(i);
			log.fine("XdsMultiAffDomDocCollector - setNewQueryHcID (home) from '" + e.getAttribute("home") + "' TO '"
					+ newHcID + "'");
			e.setAttribute("home", newHcID);
		}
	}

	
	/**
	 * The home attribute is always replaced. The patient id value is replaced only when a tag is
	 * given, mergePIDs is on and the object actually has that value.
	 */
	private void setMetadata(XdsContainerBase<?> container, XdsTagString tagPatId, String queryPID, ProxyTransaction trans, String type) throws Exception { 
		boolean fine = trans.log().shouldLogFine(); 
		for (int i = 0; i < container.size(); i++) {
			XdsObjBase obj = (XdsObjBase) container.get(i);
			
			//always replace home id 
			if(fine) trans.log().fine("XdsMultiAffDomDocCollector - setMetadata (home) for '"+obj.getClass().getName()+"' (home) from '"+obj.getXmlRef().getAttribute("home")+"' TO '"+hcid+"'");
			obj.getXmlRef().setAttribute("home", this.hcid);
			
			// Example: a document returned by domain B under its own patient id gets its value
			// attribute set to the original query id.
			if(tagPatId != null && mergePIDs == true) {
				XdsValueString patIDValue = tagPatId.getXValue(obj);
				if(fine) trans.log().fine("XdsMultiAffDomDocCollector setMetadata addXdsObjToXml mergePIDs == true, set :"+tagPatId+" TO queryPatId :"+queryPID+", orgPatId :"+patIDValue);
				if(patIDValue != null) {
					((Element)patIDValue.getXmlRef()).setAttribute("value", queryPID);
				}
			}
		}
	}
	
	/**
	 * Resolves the original home community from cached ids, looks up that home's XcaRspGw URL,
	 * writes the home id back into the request and points the endpoint at the URL.
	 */
	private void prepareRouteMessage(ProxyTransaction trans) throws Exception { 
		String orignalHome = getHomeForID(trans);
		trans.log().info("XdsMultiAffDomDocCollector routeMessage using orignalHome '"+orignalHome+"'");
		
		//use home id to get the destination EP
		String dispatchUrl = cmAccess.getCfgForIdent(orignalHome, "XcaRspGw");
		trans.log().info("XdsMultiAffDomDocCollector routeMessage to URL '"+dispatchUrl+"' using orignalHome '"+orignalHome+"'");
		// A blank URL is rejected like null, so the request is never sent to an empty endpoint.
		if(dispatchUrl == null ||
				dispatchUrl.trim().length() == 0) {
			throw new Exception("XdsMultiAffDomDocCollector - dispatchUrl is null - for orignalHome :"+orignalHome);
		}
		
		//set org home id into message 
		setNewRetrieveHcID(trans.getRqMessage().getSOAPBody(), orignalHome, trans.log());
		// Both the retrieve-style HomeCommunityId text and the query-style home attribute are set,
		// so either request form carries the original home id.
		setNewQueryHcID(trans.getRqMessage().getSOAPBody(), orignalHome, trans.log());
		
		//update endpoint
		trans.getEndPoint().setEndpoint(dispatchUrl);
	}
	
	/**
	 * Tries the id sources in a fixed order: retrieve DocumentUniqueIds, then
	 * $XDSDocumentEntryEntryUUID, then $XDSDocumentEntryUniqueId, then $uuid. Only the first value
	 * of the first source found is looked up, and having none fails the request.
	 */
	private String getHomeForID (ProxyTransaction trans) throws Exception { 
		Element rootElem = ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true);
		
		//try to get some information for rout
		//1.) UID		
		String[] uids = XdsUtil.getUniqueIdsFromRetrieveRq(
				trans.getRqMessage(), 
				trans.log(), 
				true); 
		String orignalHome = null; 
		// A retrieve for several documents is routed only by its first unique id. Both unique-id
		// lookups share one tag number and both UUID lookups share another.
		if(uids != null && uids.length > 0) {
			trans.log().info("XdsMultiAffDomDocCollector routeMessage - using <DocumentUniqueId> '"+uids[0]+"'");
			orignalHome = getHomeFromCache(3, uids[0], "UniqueID", trans.log()); 
		}
		else {			
			//2.) UUID
			ArrayList<String> ids = XdsUtil.getSlotValue(rootElem, "$XDSDocumentEntryEntryUUID", trans.log());
			if(ids.size() > 0) {
				trans.log().info("XdsMultiAffDomDocCollector routeMessage - using <XDSDocumentEntryEntryUUID> '"+ids.get(0)+"'");
				orignalHome = getHomeFromCache(1, ids.get(0), "UUID", trans.log());
			}
			else {
				//3.) UniqueID
				ids = XdsUtil.getSlotValue(rootElem, "$XDSDocumentEntryUniqueId", trans.log());
				if(ids.size() > 0) {
					trans.log().info("XdsMultiAffDomDocCollector routeMessage - using <XDSDocumentEntryUniqueId> '"+ids.get(0)+"'");
					orignalHome = getHomeFromCache(3, ids.get(0), "UniqueID", trans.log());
				}
				else {
					//4.) generic $uuid slot
					ids = XdsUtil.getSlotValue(rootElem, "$uuid", trans.log());
					if(ids.size() > 0) {
						trans.log().info("XdsMultiAffDomDocCollector routeMessage - using <uuid> '"+ids.get(0)+"'");
						orignalHome = getHomeFromCache(1, ids.get(0), "UUID", trans.log());
					}
					else {
						//throw exception
						throw new Exception("XdsMultiAffDomDocCollector - unsupported query - unable to discover any ID to route the message \n"+ProxyUtil.elemToString(rootElem));
					}
				}
			}
		}
		
		// Reached only if a lookup returned null, since getHomeFromCache throws on a missing entry
		// or a blank home.
		if(orignalHome == null) {
			throw new Exception("XdsMultiAffDomDocCollector - orignalHomeID is null - unable to route the message \n"+ProxyUtil.elemToString(rootElem));
		}
		return orignalHome; 
	}
	
	/**
	 * Returns the home id of the first matching cache entry. An empty result or a blank home id
	 * raises an exception instead of returning null.
	 */
	private String getHomeFromCache(int IDTag, String id, String idTagName, ArchiveLogMessage log) throws Exception { 
		log.info("XdsMultiAffDomDocCollector getHomeFromCache - start to handle tag '"+idTagName+"' and ID :"+id);
		ArrayList<ProxyCachDto> cacheDtos = ProxyCacheDbManag.instance().getPorxyCacheDtos(
				IDTag, id, ProxyXdsCacheResourceDto.getDtoCrea(), log); 
		if(cacheDtos == null || cacheDtos.size() == 0) {
			throw new Exception("XdsMultiAffDomDocCollector getHomeFromCache - NO cache entry found for tag '"+idTagName+"' and ID :"+id);
		}
		
		// This local hcid shadows the field of the same name; the field is not changed here.
		String hcid = ((ProxyXdsCacheResourceDto)cacheDtos.get(0)).getHcID();
		if(hcid == null || hcid.trim().length() == 0) {
			throw new Exception("XdsMultiAffDomDocCollector getHomeFromCache - NO home value found for cache entry with tag '"+idTagName+"' and ID :"+id);
		}
		return hcid; 
	}
	
	
	
	/**
	 * One worker per group and patient id. It holds its own parsed request body and, after
	 * running, the response that collectResponses reads.
	 */
	class XdsMultiAffDomDocCollectorThreadImpl extends BaseMultiThread<Object, ThreadRsp> {
		private String url; 
		private String name; 
		private String pid; 
		private ProxyTransaction trans; 
		private Document bodyQ;
		private ThreadRsp rsp;

		public XdsMultiAffDomDocCollectorThreadImpl(String name, String url, String pid, Document bodyQ, ProxyTransaction trans) {
			// Thread name is the group and target id joined by an underscore; the request object
			// passed on is null.
			super(name + "_" + pid, null, false);
			this.trans = trans;
			this.url = url;
			this.pid = pid;
			this.name = name;
			this.bodyQ = bodyQ; 
			// start() comes last so every field is assigned before exec can run on the new thread.
			start(); 
		}

		@Override
		public ThreadRsp exec(Object nullRq) throws Throwable {
			trans.log().info("XdsMultiAffDomDocCollectorThreadImpl start for '"+this.name+"', PatID :"+pid+", url :"+url);
			SOAPMessage rq = ProxyUtil.createSoapRq(
					new SoapSecurityEndpoint (this.url, "SOAP 1.2 Protocol",
							trans.getEndPoint().getSecurityTokens()), trans, bodyQ, null);
			SOAPMessage soapRsp = new ProxyCall(
					this.trans, 
					this.url, 
					rq, 
					this.trans.log(), 
					ProxyUtil.getTimeout(this.url, this.trans.log(), this.trans.getService().getProxyServiceType())
			).rq("url:"+this.url+", patID:"+this.pid); 

			//parse result
			Element rootElem = ProxyUtil.getRootElemFromSoapRsp(soapRsp, this.trans.getAction(), false);
			String status = null; 
			if(rootElem != null) {
				status = rootElem.getAttribute("status");
			}
			else {
				// A missing response root yields an "Error:..." status. It contains none of
				// Partial, Success or Failure, so collectResponses leaves both flags unchanged for
				// it.
				status = "Error:"+this.trans.getAction().getRootElemRsp()+" elem NOT found";
			}
			this.rsp = new ThreadRsp(soapRsp, status); 
			return this.rsp; 
		}		
	}
	
	/**
	 * Carries one gateway's SOAP response and its status text. The "notSet" default is always
	 * overwritten by the constructor.
	 */
	class ThreadRsp {
		private SOAPMessage soapRsp = null; 
		private String status = "notSet";
		
		public ThreadRsp(SOAPMessage soapRsp, String status) { 
			super();
			this.soapRsp = soapRsp;
			this.status = status;
		}
	}
}
