/*
 * Routes XDS SOAP requests through a central initiating gateway. Retrieve actions, and queries
 * that carry no patient ID, are forwarded to a configured URL built from the request's home
 * community ID. Patient-ID queries first ask PIX for cross-referenced IDs and filter them by skip
 * lists, domain patterns, ID types or an ID pattern. They then run one query per kept ID through
 * XdsSQThread and merge the answers into a single AdhocQueryResponse with an overall status and
 * partial errors. init must run before handleDispatch, because it fills the URLs and filters that
 * dispatch reads.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.XdsQueryRqParser;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsPartialError;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.util.HtmlStringMapper;
import com.lanbelor.xml.reader.XmlReader;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps its routing configuration in instance fields that init sets; it also sets threadedQuery
 * and mergePIDs, which are declared outside this class.
 */
public class XdsCentralInitGwHandler extends XdsAffDomDocCollector {
    /**
     * Base URL for retrieve forwarding; the mapped home community ID is appended after a slash.
     */
    private String xdsRepoUrl = null;
    /**
     * Base URL for query forwarding and for each per-domain patient-ID query.
     */
    private String xdsUrl = null;
    /**
     * Both lists hold regular expressions that are applied with String.matches, so a pattern must
     * match the whole domain ID; null means the filter is off.
     */
    private List<String> xdsDomains, xdsSkipDomains = null;
    /**
     * Compared against the ID type of a domain's first PIX result; null disables the filter.
     */
    private Set<String> xdsIdTypes = null;
    private String xdsIDRegEx = null;
    /**
     * Defaults to true in init; when set, the answering domain's home community ID is written into
     * query responses.
     */
    private boolean addHCID = false;

    public XdsCentralInitGwHandler() throws Exception, ClassNotFoundException {
        super();
    }
    
    /**
     * Each list setting is split on commas with no trimming, so "a, b" yields the entries "a" and
     * " b", and the space is part of the second pattern.
     */
    protected void init(final CodeMap handlerCfgMap, final int index, final ArchiveLogMessage log) throws Exception {
    	super.init(handlerCfgMap, index, log);
    	xdsRepoUrl = getCfgValueStrNotNull("xdsRepoUrl");
    	xdsUrl = getCfgValueStrNotNull("xdsUrl");
    	threadedQuery = getCfgValueBool("threadedQuery", true);
    	mergePIDs = getCfgValueBool("mergePIDs");
    	addHCID = getCfgValueBool("addHCID", true);

    	xdsIDRegEx = getCfgValueStr("xdsIdRegEx", null);
    	String domainTypes = getCfgValueStr("xdsIdTypes", null);
    	if (domainTypes != null) {
    		final String[] types = domainTypes.split(",");
    		xdsIdTypes = new HashSet<String>();
        	for (final String type : types) {
        		xdsIdTypes.add(type);
        	}
    	}
    	String domainsStr = getCfgValueStr("xdsDomains", null);
    	if (domainsStr != null) {
    		final String[] domains = domainsStr.split(",");
    		xdsDomains = new ArrayList<String>();
        	for (final String domain : domains) {
    			xdsDomains.add(domain);        		
        	}
    	}
    	domainsStr = getCfgValueStr("xdsSkipDomains", null);
    	if (domainsStr != null) {
    		final String[] domains = domainsStr.split(",");
    		xdsSkipDomains = new ArrayList<String>();
        	for (final String domain : domains) {
    			xdsSkipDomains.add(domain);        		
        	}
    	}
    }
    
    protected void handleDispatch(final ProxyTransaction trans, final ProxyService service) throws Exception {
        // An action counts as a query if it contains "Query" or "Find" or ends in "Fetch"; for
        // example "RegistryStoredQuery" takes the query path.
        boolean isQuery =
                	trans.getAction().getRqAction().contains("Query") ||
                	(trans.getAction().getRqAction().endsWith("Fetch")) ||
                	(trans.getAction().getRqAction().contains("Find"))
                ;
        if (!isQuery) {
        	// Every other action must contain "Retrieve", such as "RetrieveDocumentSet", or the
        	// request is rejected before anything is sent.
        	if (!trans.getAction().getRqAction().contains("Retrieve")) {
        		throw new ProxyException("InitGwUnsupportedAction", "NO query and no retrieve action '" + trans.getAction().getRqAction() + "'", trans.getRqUrl(), ProxyException.level_ERROR);
        	}
        	// get the home community id from the retrieve request and redirect message to configured gateway URL
            String hcID = XdsUtil.getHCID(trans.getRqMessage().getSOAPBody(), trans.log());
        	// A null or blank home community ID is rejected, since the target URL cannot be built
        	// without it.
        	if (hcID == null || hcID.trim().length() == 0) {
        		trans.log().warn("XDSMissingHomeCommunityId for action :" + trans.getAction().getRqAction() +
        				", unable to dispatch retrieve transaction");               
                throw new ProxyException("XDSMissingHomeCommunityId", "A value for the homeCommunityId is required and has not been specified", trans.getRqUrl(), ProxyException.level_ERROR);
        	}
            // The ID goes through XdsSetHomeUrlHandler's mapping, then the URL goes through its
            // replacement; with xdsRepoUrl "R" and a mapped ID "H" the URL starts as "R/H".
            hcID = XdsSetHomeUrlHandler.mapHCID(hcID, trans, this);
        	String url = xdsRepoUrl + "/" + hcID;
            url = XdsSetHomeUrlHandler.rplcUrl(url, trans, this);
			trans.log().info("XdsCentralInitGwHandler retrieve with homeCommunityID :" + hcID + ", forward to URL '" + url + "'");
        	// Forwarding uses SOAP 1.2 with the transaction's assertions for a null key; the
        	// remote answer becomes this transaction's response unchanged.
        	trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(url, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
        	ProxyDispatcher.dispatchRq(service, trans, trans.log());
        	return;
        }
        // A null result means the query has no patient ID and falls through to the home-community
        // forwarding below.
        String xdsID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log());
        if(xdsID != null) {
			trans.log().info("XdsCentralInitGwHandler for PatientID query :" + xdsID + ", threadedQuery :" + threadedQuery + ", mergePIDs :" + mergePIDs);
			final Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(xdsID);
			// The PIX result maps each domain ID to the patient IDs known in that domain.
			final HashMap<String, ArrayList<Hl7PatId>> patIds =
					ProxyPixQ.queryPix(new PixQID(patID), trans.getService().getPixQConnection(),
							"Hl7_App_" + trans.getService().getProxyServiceName(),
							"Hl7_App_" + trans.getService().getProxyServiceName(), trans, true, true);
           	// Opened here and closed at the stopActPart after the domain loop.
           	trans.log().startPart(this.getClass(), "findQueryDomains");
        	final List<Hl7PatId> ids = new ArrayList<Hl7PatId>();
           	Iterator<String> it = patIds.keySet().iterator();
           	// Each request may add its own comma-separated regex skip list as the HTTP parameter
           	// "skipDomains"; an empty value skips nothing.
           	final String skipDomainsStr = trans.getHttpRequest().getParameter("skipDomains");
           	String[] domains2Skip = new String[0];
           	if (skipDomainsStr != null && skipDomainsStr.length() > 0) {
           		domains2Skip = skipDomainsStr.split(",");
           	}
			trans.log().info("XdsCentralInitGwHandler queryPIX, found '" + patIds.size() + "' different domains, having '" + domains2Skip.length + "' domains to skip");
           	// Filters run in a fixed order for each domain: request skip list, configured skip
           	// list, whole-domain include by xdsDomains, include by the first ID's type, and
           	// finally a per-ID regex. A domain matching none of these contributes no IDs.
           	while(it.hasNext()) {
           		String domain = it.next();
           		boolean match = false;
           		for(String domain2Skip : domains2Skip) {
           			if (domain.matches(domain2Skip)) {
           				if (trans.log().shouldLogFine()) {
           					trans.log().fine("XdsCentralInitGwHandler - skip domain '" + domain2Skip + "' found, do not perform query for the remote skip domain :" + domain);
           				}
           				match = true;
           				break;
           			}
           		}
           		if (!match && xdsSkipDomains != null) {
               		for (String domainRegEx : xdsSkipDomains) {
               			if (domain.matches(domainRegEx)) {
               				if (trans.log().shouldLogFine()) {
               					trans.log().fine("XdsCentralInitGwHandler - skip domain '" + domainRegEx + "' found, do not perform query for the configured skip domain :" + domain);
               				}
               				match = true;
               				break;
               			}
               		}
           		}
           		if (match) {
           			continue;
           		}
           		// Skipped domains never reach this point, so their IDs are never queried even if a
           		// later include rule would match them.
           		final List<Hl7PatId> domainIds = patIds.get(domain);
           		if (xdsDomains != null) {
               		for (String domainRegEx : xdsDomains) {
               			if (domain.matches(domainRegEx)) {
               				if (trans.log().shouldLogFine()) {
               					trans.log().fine("XdsCentralInitGwHandler domain '" + domain + "' is matching configured xdsDomain '" + domainRegEx + "' - use PIDs of domain for XDS queries");
               				}
               				ids.addAll(domainIds);
               				match = true;
               				break;
               			}
               		}
               		
           		}
           		if (match) {
           			continue;
           		}
        		// Only the first ID's type decides for the whole domain, so this requires the
        		// domain's list to be non-empty, as get(0) on an empty list throws.
        		if (xdsIdTypes != null && xdsIdTypes.contains(domainIds.get(0).getPatIdType())) {
           			if (trans.log().shouldLogFine()) {
           				trans.log().fine("XdsCentralInitGwHandler domain '" + domain + "' is matching configured xdsIdType '" + xdsIdTypes + "' - use PIDs of domain for XDS queries");
           			}
           			ids.addAll(domainIds);
           			continue;
        		}
        		// Unlike the rules above, this keeps only the individual IDs whose value matches
        		// xdsIDRegEx, not the whole domain.
        		if (!match && xdsIDRegEx != null && xdsIDRegEx.length() > 0) {
        			for (final Hl7PatId id : domainIds) {
        				if (id.getPatId().matches(xdsIDRegEx)) {
           					if (trans.log().shouldLogFine()) {
           						trans.log().fine("XdsCentralInitGwHandler ID '" + id.getPatId() + "' is matching configured xdsIDRegEx '" + xdsIDRegEx + "' - use ID '" + id.toShortString() + "' " +
           								" for XDS queries");
           					}
        					ids.add(id);
        				}
        			}        			
        		}	
           	}
           	trans.log().stopActPart();
           	// The original query ID is passed along so each query can have it replaced in the
           	// request body. With an empty ID list, no threads run and the merged response gets no
           	// status attribute.
           	queryAndCollect(trans, ids, xdsID);
           	return;
        }

		trans.log().info("XdsCentralInitGwHandler for NON PatientID query :" + xdsID + ", threadedQuery :" + threadedQuery + ", mergePIDs :" + mergePIDs);
    	// get the home community id from the query and redirect message to configured gateway URL	    
        String hcID = XdsQueryRqParser.getQueryHCID(trans.getRqMessage(), trans.log());
    	if (hcID == null || hcID.trim().length() == 0) {
    		trans.log().warn("XDSMissingHomeCommunityId for action :" + trans.getAction().getRqAction() +
    				", unable to dispatch retrieve transaction");               
            throw new ProxyException("XDSMissingHomeCommunityId", "A value for the homeCommunityId is required and has not been specified", trans.getRqUrl(), ProxyException.level_ERROR);
    	}
        hcID = XdsSetHomeUrlHandler.mapHCID(hcID, trans, this);
        String url = xdsUrl + "/" + hcID;
        url = XdsSetHomeUrlHandler.rplcUrl(url, trans, this);
		trans.log().info("XdsCentralInitGwHandler for NON PatientID query with homeCommunityID :" + hcID + ", forward to URL '" + url + "'");
    	trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(url, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
    	ProxyDispatcher.dispatchRq(service, trans, trans.log());
    	// Runs only after dispatch has filled the response; setRspChanged marks the edited body.
    	if (addHCID) {
    		trans.log().startPart(this.getClass(), "setHCID");
    		XdsUtil.setHCIDToQueryResponse(trans.getRspMessage().getSOAPBody(), hcID, trans.log());
    		trans.setRspChanged(true);
    		trans.log().stopActPart();
    	}
    }
    
    /**
     * Builds one rewritten request and one XdsSQThread per ID, waits for them in list order, and
     * then replaces the transaction's response with the merged result.
     */
    private void queryAndCollect(final ProxyTransaction trans, final List<Hl7PatId> ids, final String queryPatId) throws Exception {
		trans.log().startPart(this.getClass(), "queryDestinations(" + ids.size() + ")");
		trans.log().info("XdsCentralInitGwHandler queryAndCollect - queries to perform :" + ids.size());
		final ArrayList<XdsAffDomDocCollector.XdsSQThread> threads = new  ArrayList<XdsAffDomDocCollector.XdsSQThread>();
		Document body = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true));
    	// The original and each replacement ID pass through the same mapToHtml, so the search text
    	// and its substitute take the same form in the serialized body.
    	final String urlRplc = HtmlStringMapper.mapToHtml(queryPatId);

		for(Hl7PatId id : ids) {
			String xdsPatIDOrg = id.createXdsPatId();
	    	String xdsPatID = HtmlStringMapper.mapToHtml(xdsPatIDOrg);
			String domain = id.getDomainId();
    		domain = XdsSetHomeUrlHandler.mapHCID(domain, trans, this);
    		String url = xdsUrl + "/" + domain;
    		url = XdsSetHomeUrlHandler.rplcUrl(url, trans, this);
    		trans.log().fine("XdsAffDomDocCollector queryAndCollect rpcl '" + url +"' with '" + xdsPatID +"'");
    		// The body is serialized, every occurrence of the original ID is replaced with this
    		// domain's ID, and the result is re-parsed, so each thread gets its own document.
    		addDestination(trans, xdsPatIDOrg, threads, new XmlReader().read(ProxyUtil.xmlToString(body).replace(urlRplc, xdsPatID)), url, id.getDomainId());
		}

		trans.log().fine("XdsCentralInitGwHandler queryAndCollect waitForResultAndCollect...");

        DocumentBuilderFactory document_factory = DocumentBuilderFactoryImpl.newInstance();
        document_factory.setNamespaceAware(true);
		// A fresh namespace-aware AdhocQueryResponse in the ebXML query 3.0 namespace becomes the
		// root that every thread's results are collected into.
		final Element adhocQueryRsp = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse", null).getDocumentElement();
		boolean error = false, success = false;
		trans.log().startPart(this.getClass(), "waitForThreadResult");
		final List<XdsPartialError> errors = new ArrayList<XdsPartialError>();
		for (int i = 0; i < threads.size(); i++) {
			final XdsAffDomDocCollector.XdsSQThread sqThread = threads.get(i);
			// A thread that raised an error adds only a partial error with code
			// XDSUnavailableCommunity and skips collection and status counting.
			sqThread.waitForResult(); // blocking wait
			if (sqThread.rsp.error != null) {
	    		error = true;
				errors.add(new XdsPartialError(sqThread.rsp.error.getMessage(), ProxyUtil.stacktraceToString(sqThread.rsp.error), "XDSUnavailableCommunity", "Error", trans.getRqUrl()));
				continue;
			} 
			
			if (sqThread.rsp.soapRsp != null && addHCID) {
	    		trans.log().startPart(this.getClass(), "setHCID");
				// The home community ID written into each answer is the domain of the patient ID
				// that thread queried.
				final String homeDomain = Hl7PatId.createHl7PatIdFromXdsPatID(sqThread.patID).getDomainId();
				XdsUtil.setHCIDToQueryResponse(sqThread.rsp.soapRsp.getSOAPBody(), homeDomain, trans.log());
	    		trans.log().stopActPart();
			}
			collectResult(adhocQueryRsp, sqThread, trans.log(), queryPatId);
			String status = sqThread.rsp.status;
			// A missing status is turned into a string containing "Failure", so it counts as an
			// error.
			if (status == null) {
				status = "Failure->statusIsNullInRsp";
			}
			trans.log().fine("XdsAffDomDocCollector queryAndCollect status '" + status + "' for PID '" + sqThread.patID + "'");
			// "Partial" is tested first, because "PartialSuccess" also contains "Success" and
			// would otherwise count as a plain success.
			if (status.indexOf("Partial") != -1) {
				success = true;
				error = true;
			} else if (status.indexOf("Success") != -1) {
				success = true;
			} else if (status.indexOf("Failure") != -1) {
				error = true;
			}
		}
		// Closes "waitForThreadResult" and then "queryDestinations", in reverse order of opening.
		trans.log().stopActPart();
		trans.log().stopActPart();
		trans.log().startPart(this.getClass(), "createCollectedSoapRsp");
		// With two threads, one reporting Success and one throwing, both flags are true and the
		// status is PartialSuccess. If neither flag is set, no status attribute is written.
		if (!error && success) {
			trans.log().info("XdsAffDomDocCollector queryAndCollect 'NO error' and 'success' Rsp found, set status 'Success'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		} else if (error && success) {
			trans.log().info("XdsAffDomDocCollector queryAndCollect 'error' and 'success' Rsp found, set status 'PartialSuccess'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");				
		} else if (error && !success) {
			trans.log().info("XdsAffDomDocCollector queryAndCollect 'error' and 'NO success' Rsp found, set status 'Failure'");
			adhocQueryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");				
		}
		final SoapParameter soapParams = new SoapParameter(new SoapEndpoint(trans.getRqUri(), trans.getEndPoint().getProtocol()),
				trans.getAction().getRspAction(), null, null, null, null);
		// The merged document replaces the original response; the request URI and the endpoint
		// protocol describe the reply, and the action is the response action.
		trans.setRspMessage(new SoapMessageCreator().createSoap(soapParams, adhocQueryRsp.getOwnerDocument()));
		// Partial errors can only be attached after the new response message exists.
		for (final XdsPartialError e : errors) {
			XdsUtil.addPartialError(trans.getRspMessage(), trans.getAction(), e, trans.log());
		}
		trans.log().stopActPart();
	}

    /**
     * Each sub-transaction shares the parent's log, service, HTTP request, original request
     * message and message ID. Only the endpoint differs, and the rewritten body is handed to the
     * thread separately. Threads are named by list index and domain, so the third destination in
     * domain "D" is "2_D".
     */
    private void addDestination(final ProxyTransaction trans, final String xdsID, final ArrayList<XdsAffDomDocCollector.XdsSQThread> threads,
    		final Document body, final String url, final String domain) throws Exception {
    	final ProxyTransaction XdsQTrans = new ProxyTransaction(trans.log(), trans.getService().getProxyServiceType(), trans.getReadableAction(),
    			trans.getRqMessage(), trans.getHttpRequest(),  trans.getAction().getRqAction(), trans.getSndMsgID());
    	XdsQTrans.setService(trans.getService());
    	XdsQTrans.setUsedSoapEndPoint(new SoapSecurityEndpoint(url, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
    	threads.add(new XdsAffDomDocCollector.XdsSQThread(xdsID, body, XdsQTrans, threads.size() + "_" + domain));
        trans.log().fine("ADD XDS query destination '" + url + "' with patID '" + xdsID + "'");
    }

}
