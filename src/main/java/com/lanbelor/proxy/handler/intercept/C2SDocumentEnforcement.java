package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response-side handler that groups documents by matching policy and removes from the message
 * every document that a policy evaluation intercepts.
 */
public class C2SDocumentEnforcement extends XdsInterceptHandler {

	public C2SDocumentEnforcement() throws Exception, ClassNotFoundException { }

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service)
			throws Exception {
		throw new Exception("Not implemented");

	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)
			throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service)
			throws Exception {
			ArchiveLogMessage log = trans.log();
		log.addFinest("C2SDocumentEnforcement: hit a response");
		// Retrieve is checked first, so an action containing both "retrieve" and "query" follows
		// the retrieve path.
		if (trans.getAction().getRqAction().toLowerCase().contains("retrieve")) {
			log.addFinest("I hit a retrieve");
			enforceRetrieve(trans);
		} else if (trans.getAction().getRqAction().toLowerCase()
				.contains("query")) {
			log.addFinest("C2SDocumentEnforcement: I hit a query, now calling the enforcequery");
			enforceQuery(trans);

		} else {
			log.addWarn("I have an unsupported action: " + trans.getAction().getRqAction());
		}

		return false;
	}

	/**
	 * Queries the metadata of the documents named in a retrieve request and
	 * enforces the matching policies against them
	 * 
	 * @param trans
	 * @throws Exception
	 */
	private void enforceRetrieve(ProxyTransaction trans) throws Exception {

		// A retrieve request carries only document unique ids. Their metadata is fetched by a
		// registry query so the policies can be matched against it.
		String[] array = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), false);

		SOAPMessage bodyOfQueryRsp = new ProxyXdsConsumer().queryForDocsWithUIDsCached(
																ProxyUtil.stringArrToString(array), trans, null);

		XdsQRspSubRqParser parser = new XdsQRspSubRqParser(bodyOfQueryRsp.getSOAPBody());
		parser.preParseQueryOrRegister( trans.log() );
		XdsDocs docs = parser.getDocs();

		ArchiveLogMessage log = trans.log();
		log.addFinest("C2SDocuemntEnforcement: in enforceRetrieve");

		HashMap<String, Object> mapToPassToXACMLRequest = new HashMap<String, Object>();
		HashMap <String,PolicyAndDocContainer> policyIdMap = new HashMap<String, PolicyAndDocContainer>();

		log.addFinest("C2SDocumentEnforcement: calling the loopOverDocuments");
		C2SDocumentLooper looper = new C2SDocumentLooper(log);
		// Fills policyIdMap with one entry per policy, each holding that policy and its matching
		// documents. The retrieve path passes true as the last flag, the query path passes false.
		looper.loopOverDocuments(trans, mapToPassToXACMLRequest, docs, policyIdMap,
								 getCIValue(this.getHandlerCfgMap(), "policyCombiningAlgorithm"), 
							     getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY"),
								 getCIValue(this.getHandlerCfgMap(), "PIXServer"),
								 getCIValue(this.getHandlerCfgMap(), "consent2shareDomainValue"),
								 true);

		enforcePolicyAgainstDocumentMetadata(policyIdMap, trans, mapToPassToXACMLRequest);

		// A denied document was detached from the query response above. Its DocumentResponse, and
		// the MIME part that this refers to, are taken out of the retrieve response.
		SOAPMessage rsp = trans.getRspMessage();
		NodeList docRsps = rsp.getSOAPBody().getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
		for (int i = docRsps.getLength() - 1; i >= 0; i--) {
			Element docRsp = (Element) docRsps.item(i);
			String uid = docRsp.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId").item(0).getTextContent().trim();
			for (XdsDoc doc : docs) {
				if (doc.getXmlRef().getParentNode() == null && uid.equals(XdsDoc.T_UniqueID.getXValue(doc).value())) {
					NodeList include = docRsp.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
					if (include.getLength() > 0) {
						MimeHeaders contentId = new MimeHeaders();
						contentId.addHeader("Content-ID", "<" + URLDecoder.decode(((Element) include.item(0)).getAttribute("href").replaceFirst("^cid:", ""), "UTF-8") + ">");
						rsp.removeAttachments(contentId);
					}
					docRsp.getParentNode().removeChild(docRsp);
					break;
				}
			}
		}
	}


	/**
	 * Gets a docs object from an XDSb query response message and enforces
	 * the matching policies against them
	 * 
	 * @param trans
	 * @throws SOAPException
	 * @throws Exception
	 */
	private void enforceQuery(ProxyTransaction trans) throws SOAPException,
			Exception {
		ArchiveLogMessage log = trans.log();
		log.addFinest("C2SDocumentEnforcement: instantiating a responseParser");

		XdsQRspSubRqParser responseParser =  TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);

		log.addFinest("C2SDocumentEnforcement: Obtaining the DOCS");
		XdsDocs docs = responseParser.getDocs();

		log.addFinest("C2SDocumentEnforcement: checking for an assertion: a NullPointer can come here");
		HashMap<String, Object> mapToPassToXACMLRequest = new HashMap<String, Object>();
		HashMap <String,PolicyAndDocContainer> policyIdMap = new HashMap<String, PolicyAndDocContainer>();

		log.addFinest("C2SDocumentEnforcement: calling the loopOverDocuments");

		C2SDocumentLooper looper = new C2SDocumentLooper(log);
		looper.loopOverDocuments(trans, mapToPassToXACMLRequest, docs, policyIdMap,
				                 getCIValue(this.getHandlerCfgMap(), "policyCombiningAlgorithm"), 
			                     getCfgValueStr("polRepCfgInstance", "SPIRIT_POLICY_REPOSITORY"),
				                 getCIValue(this.getHandlerCfgMap(), "PIXServer"),
				                 getCIValue(this.getHandlerCfgMap(), "consent2shareDomainValue"),
				                 false);
		
		
		enforcePolicyAgainstDocumentMetadata(policyIdMap, trans, mapToPassToXACMLRequest);

	}

	/*
	 * This method will take the idpolicymap, and will loop over for each policy, enforce the policy against the metadata for the documents
	 */
	private void enforcePolicyAgainstDocumentMetadata(
			HashMap<String, PolicyAndDocContainer> policyIdMap,
			ProxyTransaction trans,
			HashMap<String, Object> mapToPassToXACMLRequest) throws Exception {

		//now we need to iterate over our map. calling one xacml deed for each. 
		//each xacml decider call requires one policy set, and a list of metadata that should live within an array.
		Set<Map.Entry<String, PolicyAndDocContainer>> entrySet= policyIdMap.entrySet();
		// Each map entry is evaluated separately. An empty map means no evaluation and no document
		// is removed.
		Iterator<Map.Entry<String, PolicyAndDocContainer>> entrySetIterator= entrySet.iterator();
		int i=0;

		//this is where we call the xacml decision procedure, for every entry within 
		// the hasmap, which maps a policy to all documents that match the policy
		while(entrySetIterator.hasNext()){
			Map.Entry<String, PolicyAndDocContainer> singleItem = entrySetIterator.next();

			//constructor with soapmap
			XdsInterceptUtil interceptUtil = new XdsInterceptUtil( proxySoapActionToXACMLActionMap , trans);

			//set policy
			Element policy = singleItem.getValue().getPolicy();
			// A fresh XdsInterceptUtil per policy keeps resources from one policy out of the next
			// evaluation. The XACML request map, by contrast, is shared across all iterations.
			interceptUtil.setPolicy(policy);

			int size =singleItem.getValue().getDocList().size();
			trans.log().addFinest("Looping in the query for the following documents ( "+size+")");
			for( int j=0; j<size;j++ ) {
				trans.log().addFinest("     Document ID: "+ singleItem.getValue().getDocList().get(j).getId());
			}


			//set resource list
			super.createResourceList( singleItem.getValue().getDocList(), interceptUtil, trans.log());

			//put boolean value of use saml attributes true
			mapToPassToXACMLRequest.put("usingOnlySAMLAttributesForXACMLRequest","true");

			//xacml deed call
			interceptResourceList(trans, interceptUtil, mapToPassToXACMLRequest);

			// Counts evaluated policies for the log line below.
			i++;
		}
		trans.log().addFinest("Looped "+i+"times");

	}

	@Override
	protected boolean handleOneInterceptedResource(InterceptorResource resource, ArchiveLogMessage log) throws Exception {

		// Detaches the document's element from its parent node, so it disappears from the message
		// DOM. The parent must be an Element, otherwise the cast fails.
		Element parent = (Element) resource.getResource().getParentNode();
		parent.removeChild(resource.getResource());
		System.out.println("Removed document from the resource: "+resource.getResourceID());
		log.addFinest("Removed document from the resource: "+resource.getResourceID());
		return false;
	}

}
