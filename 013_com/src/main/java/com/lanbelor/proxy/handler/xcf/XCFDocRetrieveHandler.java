/*
 * Fetches the binaries of every document listed in a query response and attaches them to the
 * transaction. It first reads the "forwardType" that XCFDispatchHandler stored in the transaction
 * cache, and that value decides whether the handler runs and which retrieve URL it uses. It then
 * takes the parsed response from TransactionCache and checks the document count against
 * "maxAllowedDocs". Each document is retrieved through ProxyXdsConsumer, and the results are set
 * on the transaction as one SOAP attachment array. Every return path returns false.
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

public class XCFDocRetrieveHandler extends ProxyRspBaseInjectionHandler {

	public XCFDocRetrieveHandler() throws Exception, ClassNotFoundException {
		super();
	}

	protected void init(CodeMap handlerCfgMap,int index, ArchiveLogMessage log ) throws Exception {
		super.init(handlerCfgMap, index, log);
	}
	
	protected boolean  handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		
		ArchiveLogMessage log = trans.log();
		log.fine("XCFDocRetrieveHandler start to parse XDS rsp message");
		String queryUrl = trans.getEndPoint().getEndpoint();
		String url = null;
		
		// XCFDispatchHandler.handleDispatch writes this entry under group "XCFTransaction"; if it
		// is absent, that handler did not set a route for this transaction.
		TransactionCacheElement<String> type = (TransactionCacheElement<String>)TransactionCache.getCacheElem(trans,"XCFTransaction","forwardType");
		if (type == null || type.getElem() == null) {
			throw new Exception("XCFDocRetrieveHandler missing mandatory TransactionCacheElement 'forwardType' from previous handler XCFDispatchHandler");
		}
		else {
			// "XcfRspGw" matches this branch and skips retrieval; "XcaRspGw" and "XcaInitGw" take
			// the next branch; "XdsRegistry" falls through to the config check.
			if (type.getElem().startsWith("Xcf")) {
				// no more XCF transactions
				log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' skip handler retrieve handler");
				return false;
			}
			else if (type.getElem().startsWith("Xca")) {
				// direct forwarding
				url = queryUrl;
				log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' use query url '" + queryUrl + "' also for retrieve");
			}
			else if (getCfgValueBool("directMapQueryUrl",false)) {
				// direct forwarding - if the xds repository is on the same side the /registry should be replaced with /repository
				if (queryUrl.indexOf("EldaZo/registry") != -1) {
					url = queryUrl.replaceAll("EldaZo/registry", "EldaZo/repository");
				}
				// Both checks read the original queryUrl, so if both substrings occur, the second
				// rewrite replaces the first result.
				if (queryUrl.indexOf("XDS3/registry") != -1) {
					url = queryUrl.replaceAll("XDS3/registry", "XDS3/repository");
				}

			}
			log.info("XCFDocRetrieveHandler - forwardType is '" + type.getElem() + "' using URL :" + url);
		}

		XdsQRspSubRqParser rspParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(),trans);
		
		if (!rspParser.resultFound()) {
			log.warn("XCFDocRetrieveHandler - XdsQRspSubRqParser found NO result !");
			return false;
		}
		
		XdsDocs docs = rspParser.getDocs();
		// The limit defaults to 10, so a response with 11 documents throws "TooManyResults" before
		// any retrieve call is made.
		if (docs.size() > getCfgValueInt("maxAllowedDocs",10)) {
			throw new ProxyException("TooManyResults","Too many documents found '" + docs.size() + "', XCFRspGW is configured to a limited number of documents '" + getCfgValueInt("maxAllowedDocs",10) + "' in one response");
		}
		// The timer name carries the document count; for example, 3 documents gives
		// "XCFRetrieveDocuments-AddToRsp.docSize.3".
		TransactionTimer tm = trans.log().addOrCreateTransactionTimer("XCFRetrieveDocuments-AddToRsp.docSize." + docs.size());
		boolean useEmbeddedAttachment = getCfgValueBool("useEmbeddedAttachment",false);
		
		log.info("XCFDocRetrieveHandler found '" + docs.size() + "' in the XDS query response - start to retrieve binaries - useEmbeddedAttachment for response :"+useEmbeddedAttachment);
		// Slot i receives the attachment for document i, so attachments keep the response's
		// document order.
		SoapAttachment[] attachs = new SoapAttachment[docs.size()];
		DocumentResponse rsp;
		for (int i=0;i<docs.size();i++) {
			XdsDoc doc = (XdsDoc)docs.get(i);
			
			// Each document is fetched with its own home, repository unique id and unique id
			// values, one call per document.
			rsp = ProxyXdsConsumer.instance().retrieveDoc(trans, url/*XDS repository URL*/, XdsDoc.T_Home.getXValue(doc).value(), XdsDoc.T_RepositoryUniqueId.getXValue(doc).value(), XdsDoc.T_UniqueID.getXValue(doc).value());
			if (log.shouldLogFine()) {
				log.fine("XCFDocRetrieveHandler - retrieved doc uid :" + rsp.getDocumentUID() + ", mime :" + rsp.getMimeType());
			}
			// The content id wraps the document UID in angle brackets (UID "1.2.3" gives
			// "<1.2.3>"), and the retrieved mime type serves both the data source and the
			// attachment.
			attachs[i] = new SoapAttachment(new DataHandler(new ByteArrayDataSource(rsp.getDocumentStream(), rsp.getMimeType())),rsp.getMimeType(),"<" + rsp.getDocumentUID() + ">","urn:ihe:iti:xds-b:2007","Document",useEmbeddedAttachment,"ExtrinsicObject","urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");
		}
		
		// Attachments are set only after every retrieve succeeded, so an exception on any document
		// leaves none set.
		trans.setAttachs(attachs);
		tm.stopTimer();
		return false;
	}
	
}
