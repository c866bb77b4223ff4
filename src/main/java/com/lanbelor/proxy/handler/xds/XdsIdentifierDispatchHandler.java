/*
 * Picks a target endpoint for an XDS request from an identifier found in the request, then lets a
 * callback adjust the action around the outgoing call. handleRq extracts the identifier in one of
 * three configured ways and derives a configuration name from the receiving service type. It then
 * looks up the dispatch URL for that identifier and switches the transaction's endpoint. When a
 * mapped service is configured or the service is one of the two gateway proxies, it registers an
 * inner callback. That callback swaps query and retrieve actions before dispatch, restores them
 * and the response's addressing Action afterwards, and fills empty home attributes in the
 * response.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.XdsContentFilter;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.util.ProxyAction;
import com.lanbelor.proxy.util.ProxyFilterCmAccess;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.BaseFilterCmAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsIdentifierDispatchHandler extends ProxyRqBaseInjectionHandler
{
	/**
	 * Identifier lookup built in init and read both by handleRq and by the inner callback through
	 * the enclosing instance, so it stays null until init has run.
	 */
	private BaseFilterCmAccess cmAccess = null;
	
	public XdsIdentifierDispatchHandler() throws Exception, ClassNotFoundException
	{
		super();
	}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
	{
		super.init(handlerCfgMap, index, log);
		this.cmAccess = new ProxyFilterCmAccess(this);
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
	{
		ArchiveLogMessage log = trans.log();
		
		log.addInfo("XdsIdentifierDispatchHandler start for action :" + trans.getAction().getRqAction());
		
		// A null value and the literal "ID" both select the message-identifier route; a value
		// starting with "XDS_" reads parsed XDS metadata; anything else is treated as a path
		// expression.
		String sPath = this.getCfgValueStr("dispatchIdentifierPath", null);
		String searchValue = null;
		
		if (sPath == null || sPath.equals("ID"))
		{
			log.addInfo("XdsIdentifierDispatchHandler using getIdentFromRqMessage to get searchValue - sPahth is :" + sPath);
			searchValue = XdsUtil.getIdentFromRqMessage(trans, true);		
		}
		else
		{
			if (sPath.startsWith("XDS_"))
			{
				// special prefix - access XdsTypes
				String orgPath = sPath;
				// The parser is obtained through the transaction cache for the request's SOAP body
				// rather than built here.
				XdsQRspSubRqParser qP = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
				// Keeps only the text after the first colon; without a colon indexOf gives -1, so
				// the whole path, prefix included, is kept.
				sPath = sPath.substring(sPath.indexOf(":")+1, sPath.length());
				
				String key = sPath;
				String secondKey = null;
				
				if (sPath.indexOf("_") != -1)
				{
					// also a second key might be set -> separate both with _
					secondKey = sPath.substring(key.indexOf("_")+1, sPath.length());
					// The split is on the first underscore: "XDS_DOC:a_b" gives key "a" and
					// secondKey "b", while a path without an underscore leaves secondKey null.
					key = sPath.substring(0, sPath.indexOf("_"));
				}
				// Only the "XDS_SS" prefix selects submission sets; every other "XDS_" prefix
				// reads the documents.
				if (orgPath.startsWith("XDS_SS"))
				{
					searchValue = XdsContentFilter.getSingleValueForContainer(qP.getSubsets(), key, secondKey, log);
				}
				else
				{
					searchValue = XdsContentFilter.getSingleValueForContainer(qP.getDocs(), key, secondKey, log);				
				}
			}
			else
			{
				// xPath
				searchValue = ProxyUtil.getSPathValue(trans, trans.getRootElemFromRq(), sPath);
			}
		}
		
		// Without an identifier the transaction keeps its default endpoint and no callback is
		// registered.
		if (searchValue == null)
		{
			log.addInfo("XdsIdentifierDispatchHandler, no identifier found, do not change default endPoint");
			return false;
		}
		else
		{
			// Removes every "Proxy" occurrence from the service type, so "XcaInitGwProxy" yields
			// "XcaInitGw" and the configuration key "map.XcaInitGw".
			String orgService = service.getProxyServiceType().replaceAll("Proxy", "");
			String mappedService = this.getCfgValueStr("map."+orgService);
			
			// special case -> use XdsRepository CFG for retrieve NOT XdsRegistry
			if (mappedService != null && mappedService.equals("XdsRegistry") && trans.getAction().getRqAction().indexOf("Retrieve") != -1)
			{
				// Applies only when the mapping names XdsRegistry; any request action containing
				// "Retrieve" then uses the repository configuration instead.
				mappedService = "XdsRepository";
				log.addFine("XdsIdentifierDispatchHandler, is Retrieve transaction -> use XdsRepository NOT XdsRegistry as mappedService !! ");
			}
			

			log.addInfo("XdsIdentifierDispatchHandler, found searchValue :" + searchValue + ", receivingService :" + orgService + ", mappedService :" + mappedService);
			
			// use the specified mapped service or if not set the original one
			String usedCfgName = (mappedService != null) ? mappedService : orgService; 
			// The URL is looked up for the identifier under the mapped name, or under the
			// receiving service name when no mapping exists.
			String xdsDispatchUrl = this.cmAccess.getCfgForIdent(searchValue, usedCfgName);
			
			if (this.getCfgValueBool("setTransactionReceivingCountry", false))
			{
				// The receiving country is the group the same lookup assigns to the identifier.
				trans.setReceivingCountry(this.cmAccess.getGroupForIdent(searchValue));
			}

			
			log.addInfo("XdsIdentifierDispatchHandler, found xdsDispatchUrl :" + xdsDispatchUrl + ", for identifier :" + searchValue + ", and cfg key :" + usedCfgName);
			
			if (xdsDispatchUrl == null)
			{
				// A found identifier with no configured URL fails the request instead of falling
				// back to the default endpoint.
				throw new Exception("XdsIdentifierDispatchHandler NO XdsDispatchUrl found for identifier :" + searchValue + ", and cfg key :" + usedCfgName);
			}
			
			// change endpoint --> normal situation
			service.setNewEndPointForTransaction(trans, xdsDispatchUrl, log);
			
			// only add the callback if a mapped service is configured or the service is an init or responding gateway
			if (mappedService == null && (!service.getProxyServiceType().equals("XcaInitGwProxy")) && (!service.getProxyServiceType().equals("XcaRspGwProxy")))
			{
				log.addFine("XdsIdentifierDispatchHandler DO NOT addDispatchCallBack -> mappedService == NULL and NO Init or Rsp GW !!!");
				
			}
			else
			{
				// For gateway proxies mappedService may be null here, which makes the callback
				// skip the action swap but still fill home attributes.
				trans.addDispatchCallBack(new XdsIdentifierDispatcherCallBack(orgService, mappedService, searchValue));
			}

			return false;
		}
		
	}
	

	/**
	 * Per-transaction callback; orgAction and newAction carry state from beforeDispatch to
	 * afterDispatch, so beforeDispatch must run first.
	 */
	class XdsIdentifierDispatcherCallBack extends ProxyDispatchCallBack
	{
		private String orgService = null;
		private String mappedService = null;
		private String searchIdent = null;
		
		private ProxyAction orgAction = null;
		/**
		 * Stays null when no mapping applies, which afterDispatch uses to decide whether anything
		 * must be restored.
		 */
		private ProxyAction newAction = null;
		
		
		public XdsIdentifierDispatcherCallBack(String orgService, String mappedService, String searchIdent) throws Exception
		{
			this.orgService = orgService;
			this.mappedService = mappedService;
			this.searchIdent = searchIdent;
		}

		@Override
		public boolean beforeDispatch(ProxyTransaction trans) throws Exception 
		{
			ArchiveLogMessage log = trans.log();
			
			log.addFine("XdsIdentifierDispatcherCallBack beforeDispatch START ");
			
			
			// Saved even without a mapping, because checkHomeComm parses the response with it.
			this.orgAction = trans.getAction();
			
			// change the Action if a mappedService (CFG) is set
			
			if (this.mappedService != null)
			{
				// Suffix matching swaps local and cross-gateway forms: stored query and
				// cross-gateway query map to each other, as do document-set retrieve and
				// cross-gateway retrieve; any other action leaves newAction null and the
				// transaction action unchanged.
				if (this.orgAction.getRqAction().endsWith("RegistryStoredQuery"))
				{
					this.newAction = ProxyUtil.getAction("urn:ihe:iti:2007:CrossGatewayQuery");
				}
				else if (this.orgAction.getRqAction().endsWith("RetrieveDocumentSet"))
				{
					this.newAction = ProxyUtil.getAction("urn:ihe:iti:2007:CrossGatewayRetrieve");
				}
				else if (this.orgAction.getRqAction().endsWith("CrossGatewayRetrieve"))
				{
					this.newAction = ProxyUtil.getAction("urn:ihe:iti:2007:RetrieveDocumentSet");
				}
				else if (this.orgAction.getRqAction().endsWith("CrossGatewayQuery"))
				{
					this.newAction = ProxyUtil.getAction("urn:ihe:iti:2007:RegistryStoredQuery");
				}

				if (this.newAction != null)
				{
					log.addInfo("XdsIdentifierDispatcher beforeDispatch -> mappedService from '" + this.orgService + "/" + this.orgAction.getRqAction() + "' TO '" + this.mappedService + "/" + this.newAction.getRqAction() +"'");

					trans.setAction(this.newAction);
				}
			}

			log.addFine("XdsIdentifierDispatcherCallBack beforeDispatch END ");
			
			return false;
		}

		@Override
		public void afterDispatch(ProxyTransaction trans) throws Exception
		{
			ArchiveLogMessage log = trans.log();
			
			log.addFine("XdsIdentifierDispatcherCallBack afterDispatch START ");
			
			if (this.newAction != null)
			{
				log.addInfo("XdsIdentifierDispatcher afterDispatch -> setProxyAction back to " + this.orgService + "/" + this.orgAction.getRspAction() + "' FROM '" + mappedService + "/" + this.newAction.getRspAction() +"'");

				// The original action is restored before the response is touched, even when no
				// response arrived.
				trans.setAction(this.orgAction);
				
				// the rspMessage is null if an error happened --> do not try to replace
				if (trans.getRspMessage() != null)
				{
					// change sourceAction in sourceMessage to be able to answer
					NodeList nl = trans.getRspMessage().getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action");
					// Only the first WS-Addressing Action header is rewritten, to the original
					// action's response action, so the reply matches what the client sent.
					if (nl != null && nl.getLength() > 0)
					{
						log.addInfo("XdsIdentifierDispatcher afterDispatch -> setSOAPAction back to " + this.orgAction.getRspAction() + "' FROM '" + nl.item(0).getTextContent() + "'");
						nl.item(0).setTextContent(this.orgAction.getRspAction());					
					}

					
				}
				else
				{
					// this might happen, if an error occurred and the service is not reached
					log.addWarn("XdsIdentifierDispatcher afterDispatch getRspMessage == NULL, error happened :" + 
									((trans.getProxyException() != null) ? "true->" + trans.getProxyException().getMessage() : "false"));
				}
				
			}
			else
			{
				log.addFine("XdsIdentifierDispatcher afterDispatch -> NO action mapping was performed ......");
			}
			
			// check if homecomm exists in the response, if the value is empty --> set data from CFG

			this.checkHomeComm(trans);

			log.addFine("XdsIdentifierDispatcherCallBack afterDispatch END ");
			

		}

		@Override
		public String getName() {
			return "XdsIdentifierDispatcherCallBack";
		}
		
		
		private void checkHomeComm(ProxyTransaction trans) throws Exception
		{
			ArchiveLogMessage log = trans.log();
			// The home community ID is looked up for the same identifier under the "HCID" key on
			// every call.
			String hcID = XdsIdentifierDispatchHandler.this.cmAccess.getIdentForIdent(this.searchIdent, "HCID");
			
			trans.log().info("XdsIdentifierDispatcherCallBack checkHomeComm - hcid from CFG :" + hcID);
			
			// the rspMessage is null if an error happened --> do not try to replace
			if (trans.getRspMessage() != null)
			{
			
				// The response root is located using the original action saved in beforeDispatch.
				NodeList sourceRegistryObjectList = getRegistryObjectList(ProxyUtil.getRootElemFromSoapRsp(trans.getRspMessage(), this.orgAction, true));

				if (sourceRegistryObjectList.getLength() == 0)
				{
					return;
				}

				// Only the first RegistryObjectList found is processed; an empty result returns
				// above without changes.
				Node RegistryObjectList = sourceRegistryObjectList.item(0);

				// check exist. elems (ExtrinsicObject|RegistryPackage|ObjectRef)
				for (Node child = RegistryObjectList.getFirstChild(); child != null;
						child = child.getNextSibling())
				{
					// Only direct children are checked; name containment also matches prefixed
					// names such as rim:ExtrinsicObject, while text nodes, named "#text", never
					// match, so the Element casts below hold.
					if (child.getNodeName().contains("ExtrinsicObject") || child.getNodeName().contains("RegistryPackage") || child.getNodeName().contains("ObjectRef"))
					{
						String homeFromMsg = ((Element) child).getAttribute("home");
						// DOM getAttribute returns an empty string for an absent attribute, so
						// this covers missing and empty home values alike; existing values are
						// never overwritten.
						if (homeFromMsg == null || homeFromMsg.length() == 0)
						{
							log.addFine("XdsIdentifierDispatcher afterDispatch -> checkHomeComm SET HCID '" + hcID + "' for elem(id) :" + ((Element) child).getAttribute("id"));
							((Element) child).setAttribute("home", hcID);
						}
						else
						{
							log.addFine("XdsIdentifierDispatcher afterDispatch -> checkHomeComm DO NOT change HCID '" + homeFromMsg + "' from MSG for elem(id) :" + ((Element) child).getAttribute("id"));
						}
					}
				}
			}
			else
			{
				// this might happen, if an error occurred and the service is not reached
				log.addWarn("XdsIdentifierDispatcher afterDispatch checkHomeComm getRspMessage == NULL, error happened :" + 
								((trans.getProxyException() != null) ? "true->" + trans.getProxyException().getMessage() : "false"));				
			}
		}

		private NodeList getRegistryObjectList(Element AdhocQueryRequest)
		{
			// Searches all descendants in the ebRIM 3.0 namespace, so the list is found at any
			// depth below the root.
			return AdhocQueryRequest.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		}

		@Override
		public boolean callAfterDispatchOnError() 
		{
			// Asks for afterDispatch to run after a failed dispatch too, which is why
			// afterDispatch and checkHomeComm both guard against a null response message.
			return true;
		}
		
		
	}
}
