/*
 * Routes a cross-community query to a destination chosen by the request's home community ID. The
 * destination comes from CmCountryAccess, tried with and without the "urn:oid:" prefix. If that
 * fails, a configured HCID list can map the request to the transaction's current endpoint. The
 * destination's prefix picks the route. Registry and XCA routes rewrite the query into a
 * FindDocuments query and dispatch it under a temporarily swapped action, while an "XcfRspGw:"
 * route forwards the request unchanged. Every successful route stores a "forwardType" in the
 * transaction cache, and XCFDocRetrieveHandler later reads it to decide how to retrieve documents.
 */
package com.lanbelor.proxy.handler.xcf;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.handler.xds.XdsQueryArgumentModifyHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.ProxyAction;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XCFDispatchHandler  extends ProxyDispatchBaseInjectionHandler {
	public XCFDispatchHandler() throws Exception, ClassNotFoundException {
		super();
	}

	protected void init(CodeMap handlerCfgMap,int index, ArchiveLogMessage log ) throws Exception {
		super.init(handlerCfgMap, index, log);
		
	}
	
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		
		// parse the query request
		XdsQRqParser parser = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(),trans);
		
		
		//read home from qrequest
		XdsValueString home = XdsQFindDocs.T_Home.getXValue(parser.getXdsQRq().getqRq());
		if (home.value() == null) {
			throw new ProxyException("MissingHomeCommunityID","awaiting home value but received null");
		}
		// replaceAll strips every occurrence, so "urn:oid:1.2.3" becomes "1.2.3".
		String homeWhitoutURN = home.value().replaceAll("urn:oid:",""); 
		log.addInfo("XCFDispatchHandler - received HomeCommunityID '" + home.value() + "' - start to find destination for HCID");
		
		String dstUrl = null;
		
		log.addFine("XCFDispatchHandler - try to find destination URL with CmCountryAccess.getCfgForIdent with key 'XcfRspGw' and ident '" + home.value() + "'");
		// The first lookup uses the HCID exactly as received, under config key "XcfRspGw".
		dstUrl = CmCountryAccess.getCfgForIdent(home.value(),"XcfRspGw");
		if (dstUrl == null) {
			log.addFine("XCFDispatchHandler - destination URL is still null - try CmCountryAccess.getCfgForIdent with key 'XcfRspGw' and ident without urn:oid: '" + homeWhitoutURN + "'");
			dstUrl = CmCountryAccess.getCfgForIdent(homeWhitoutURN,"XcfRspGw");
		}
		else
			log.addInfo("XCFDispatchHandler - use destination URL '" + dstUrl + "' from CmCountryAccess.getCfgForIdent - including urn:oid:");
		
		if (dstUrl == null) {
			log.addFine("XCFDispatchHandler - destination URL is still null - try to match received HCID against 'valid_HCIDsDefaultDestination'");
			// The list is split on commas without trimming, and each entry is compared exactly
			// against both HCID forms; in "1.2.3, 4.5.6" the second entry is " 4.5.6" and does not
			// match "4.5.6".
			String defaultDstHcids = getCfgValueStr("valid_HCIDsDefaultDestination");
			if (defaultDstHcids != null) {
				String[] defaultDstHcidsA = defaultDstHcids.split(",");
				for (int i=0;i<defaultDstHcidsA.length;i++) {
					if (defaultDstHcidsA[i].equals(home.value()) || defaultDstHcidsA[i].equals(homeWhitoutURN)) {
						// A match routes to the transaction's current endpoint; the loop keeps
						// running, but any further match sets the same value.
						dstUrl = trans.getEndPoint().getEndpoint();
						log.addInfo("XCFDispatchHandler - use default destination URL '" + dstUrl + "' - HCID matched against 'valid_HCIDsDefaultDestination' ");
					}
				}
			}
		}
		else
			log.addInfo("XCFDispatchHandler - use destination URL '" + dstUrl + "' from CmCountryAccess.getCfgForIdent excluding urn:oid:");
		

		
		if (dstUrl == null) {
			throw new ProxyException("XDSUnknownCommunity","the received HomeCommunityID '" + home.value() + "' is not known to the community of the XCFRspGW '" + trans.getRqUrl() + "'" );
		}
		else if (dstUrl.startsWith("http") || dstUrl.startsWith("XdsRegistry:") || dstUrl.startsWith("XcaInitGw:") || dstUrl.startsWith("XcaRspGw:") ) {
			// The default action is RegistryStoredQuery; only the "XcaRspGw:" route replaces it
			// with CrossGatewayQuery.
			ProxyAction action = ProxyUtil.getAction("urn:ihe:iti:2007:RegistryStoredQuery");
			if (dstUrl.startsWith("XdsRegistry:") || dstUrl.startsWith("http")) {
				dstUrl = dstUrl.replaceAll("XdsRegistry:","");
				TransactionCache.addCacheElem(trans, "XCFTransaction","forwardType", new TransactionCacheElement<String>("XdsRegistry"));
			}
			else if (dstUrl.startsWith("XcaRspGw:")) {
				dstUrl = dstUrl.replaceAll("XcaRspGw:","");
				TransactionCache.addCacheElem(trans, "XCFTransaction", "forwardType",new TransactionCacheElement<String>("XcaRspGw"));
				action = ProxyUtil.getAction("urn:ihe:iti:2007:CrossGatewayQuery");
			}
			else if (dstUrl.startsWith("XcaInitGw:")) {
				dstUrl = dstUrl.replaceAll("XcaInitGw:","");
				TransactionCache.addCacheElem(trans, "XCFTransaction", "forwardType",new TransactionCacheElement<String>("XcaInitGw"));
			}
			else if (dstUrl.startsWith("XcaRspGw:")) {
				TransactionCache.addCacheElem(trans, "XCFTransaction", "forwardType",new TransactionCacheElement<String>("XcaRspGw"));
				dstUrl = dstUrl.replaceAll("XcaRspGw:","");
				action = ProxyUtil.getAction("urn:ihe:iti:2007:CrossGatewayQuery");
			}
			// The endpoint must be set before forwardToXds, which logs and dispatches to
			// trans.getEndPoint().
			service.setNewEndPointForTransaction(trans, dstUrl,log);
			forwardToXds(trans, service,parser,action);
		}
		else if (dstUrl.startsWith("XcfRspGw:")) {
			// Only the prefix is stripped; this route skips the FindDocuments conversion and keeps
			// the transaction's current action.
			dstUrl = dstUrl.replaceAll("XcfRspGw:","");
			service.setNewEndPointForTransaction(trans, dstUrl,log);
			TransactionCache.addCacheElem(trans, "XCFTransaction","forwardType", new TransactionCacheElement<String>("XcfRspGw"));
			forwardToXcfGw(trans, service);
		}
		else {
			// A destination with any other prefix, for example "ftp:" or "XcfInitGw:", ends here.
			throw new Exception("unknown url syntax :"+dstUrl);
		}
	}
												   
	/**
	 * Dispatches the request as it stands to the endpoint already set on the transaction.
	 */
	private void forwardToXcfGw(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		log.addInfo("XCFDispatchHandler - forwardToXcfGw - URL '" + trans.getEndPoint().getEndpoint() + "' - call ProxyDispatcher.dispatchRq");
		ProxyDispatcher.dispatchRq(service, trans, log);
	}
	
	private void forwardToXds(ProxyTransaction trans, ProxyService service,XdsQRqParser parser, ProxyAction action) throws Exception {
		ArchiveLogMessage log = trans.log();
		log.addInfo("XCFDispatchHandler - forwardToXds - registry URL '" + trans.getEndPoint().getEndpoint() + "' - start to convert XCFQuery to XDS query - usedRqAction :" + action.getRqAction() + " / RspAction :" + action.getRspAction());
		
		// The conversion edits the parsed query elements in place, before the request is
		// dispatched.
		convertToXdsFindDocs(parser, trans);
		
		// The original action is saved and restored in finally, so later handlers see it even if
		// the dispatch throws.
		ProxyAction orgAction = trans.getAction();
		try {
			trans.setAction(action);
			ProxyDispatcher.dispatchRq(service, trans, log);
		}
		finally {
			trans.setAction(orgAction);
		}
	}
	
	/**
	 * Turns the received query element into a FindDocuments stored query. It sets returnType to
	 * LeafClass, replaces the query id, drops the "home" attribute and adds a document status only
	 * when none was sent.
	 */
	private void convertToXdsFindDocs(XdsQRqParser parser,ProxyTransaction trans) throws Exception {
		XdsObjBase objBase = parser.getXdsQRq().getqRq();
		Element elem = objBase.getXmlRef();
		
		// set return type to LeafClass
		NodeList rspOpt = ((Element)elem.getParentNode()).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "ResponseOption");
		if (rspOpt != null && rspOpt.getLength() > 0) {
			Element rspOptElement = (Element) rspOpt.item(0);
			trans.log().fine("XCFDispatchHandler - convertToXdsFindDocs, set returnType to :LeafClass");
			rspOptElement.setAttribute("returnType", "LeafClass");
		}
		else {
			trans.log().warn("XCFDispatchHandler - convertToXdsFindDocs, ResponseOption element not found");
		}
		
		// set id to FindDocuments
		trans.log().fine("XCFDispatchHandler - convertToXdsFindDocs, set id of AdhocQuery to FindDocuments :urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
		elem.setAttribute("id","urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");
		
		// remove home
		trans.log().fine("XCFDispatchHandler - convertToXdsFindDocs, remove HCID 'home' from AdhocQuery");
		elem.removeAttribute("home");
		
		// check if docStatus is provided, if not insert the configured status
		XdsValueStringList receivedDocStatus = XdsQFindDocs.T_DocumentStatus.getXValue(parser.getXdsQRq().getqRq());
		// A status counts as missing when the value object is null, its list is null or the list
		// is empty. The configured default, or Approved plus Deprecated, is then added as
		// "$XDSDocumentEntryStatus" via XdsQueryArgumentModifyHandler.addAttribute.
		if (receivedDocStatus == null || receivedDocStatus.value() == null || receivedDocStatus.value().size() == 0) {
			String docStatus = getCfgValueStr("XDSDocumentEntryStatus", "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved,urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated");
			trans.log().fine("XCFDispatchHandler - convertToXdsFindDocs, NO doc status in received request add from CFG :" + docStatus);
			XdsQueryArgumentModifyHandler.addAttribute(elem, "$XDSDocumentEntryStatus",docStatus, parser,trans.log());	            
		}
	}
}
