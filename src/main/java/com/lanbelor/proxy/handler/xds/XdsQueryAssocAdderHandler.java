/*
 * Extends a FindDocuments stored-query response with the associations of the documents it
 * returned. handleRsp filters by action name and by the request's query id, then groups document
 * entry ids by home community id. For each group, getAssocsFromXdsReg sends an associations stored
 * query to the transaction's endpoint and returns the answer's SOAP body. Associations parsed from
 * it are imported into the response document and appended beside the documents, after which the
 * cached response parser is cleared. SpiritWSSecurityEndpoint targets and responses without
 * documents are left unchanged.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.SpiritWSSecurityEndpoint;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsAssocs;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.query.io.XdsConsumerRequest;
import com.lanbelor.xds.query.stored.XdsDocumentEntryQuery;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsQueryAssocAdderHandler extends ProxyRspBaseInjectionHandler {
	
	public XdsQueryAssocAdderHandler() throws Exception, ClassNotFoundException {
		super();
	}

	// Adds the associations of the found documents to a FindDocuments response
	@Override
	protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		// The action only has to contain "Query" or "CrossGatewayFetch" somewhere in its text to
		// pass.
		if (trans.getAction().getRqAction().indexOf("Query") == -1 && trans.getAction().getRqAction().indexOf("CrossGatewayFetch") == -1) {
			log.addFine("XdsQueryAssocAdderHandler NOT used for action (this is NO XdsQuery transaction) :"+trans.getAction().getRqAction());
		} else {
			log.addInfo("XdsQueryAssocAdderHandler start for action :"+trans.getAction().getRqAction());
			XdsQRqParser parserRq = TransactionCache.getXdsMParserQRq(trans.getRqMessage().getSOAPBody(), trans);			 
			// The request parser is only used to read the stored-query id, which must be the
			// FindDocuments id.
			if ("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d".equals(parserRq.getXdsQRq().getqRqID())) {
				if (trans.getEndPoint() instanceof SpiritWSSecurityEndpoint) {
					if (log.shouldLogFine()) {
						log.addFine("XdsQueryAssocAdderHandler FOUND SpiritWSSecurityEndpoint, unable to query for assocs .....");
					}
				} else {
					XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(),trans);
					XdsDocs docs = parser.getDocs();
					log.addFine("XdsQueryAssocAdderHandler FOUND FindDocuments request, start to add assocs to RSP, docSize :"+docs.size());
					if (docs.size() > 0) {
						
						
						
						
						// add assocs, document uuids grouped by home community id
						HashMap<String, ArrayList<String>> mapHcidDocUUIDs = new HashMap<String, ArrayList<String>>();
						// oneDoc ends as the last document, and all associations are appended to
						// that document's parent, the node holding the entries.
						XdsDoc oneDoc = null;
						for (int i = 0; i < docs.size(); i++) {
							XdsDoc doc = docs.get(i);
							oneDoc = doc;
							String hcid = XdsDoc.T_Home.getXValue(doc).value();
							// A missing home community id is grouped under the text "null" and
							// turned back into a real null before the registry call.
							if (hcid == null) {
								hcid = "null";
							}
							String uuid = XdsDoc.T_ID.getXValue(doc).value();
							ArrayList<String> listUUids = mapHcidDocUUIDs.get(hcid);
							if (listUUids == null) {
								listUUids = new ArrayList<String>();
								mapHcidDocUUIDs.put(hcid, listUUids);
							}
							listUUids.add(uuid);
						}
						Iterator<String> it = mapHcidDocUUIDs.keySet().iterator();
						while (it.hasNext()) {
							String hcid = it.next()+"";
							ArrayList<String> uuids = mapHcidDocUUIDs.get(hcid); 
							if (hcid.equals("null")) {
								hcid = null;
							}
							log.addInfo("XdsQueryAssocAdderHandler getAssocsFromXdsReg, \nuuids :"+uuids+", \nhcID :"+hcid);
							// One registry call per community group: three documents, two from one
							// community and one without an id, give two calls, the second with
							// hcID null.
							Element elemAssocs = getAssocsFromXdsReg(trans, uuids.toArray(new String[uuids.size()]), hcid);
							
							// A fresh parser is used here because this body is the registry's
							// separate answer, not the transaction's response.
							XdsQRspSubRqParser parserAssocs = new XdsQRspSubRqParser(elemAssocs);
							parserAssocs.preParseQueryOrRegister(log);
							XdsAssocs assocs = parserAssocs.getAssocs();
							
							log.addFine("XdsQueryAssocAdderHandler found assocs :"+assocs.size());
							
							for (int i = 0; i < assocs.size(); i++) {
								Element elemAssoc = assocs.get(i).getXmlRef();
								
								// The association belongs to the answer's document, so it is
								// deep-imported first; appending a node from another document
								// fails in DOM.
								elemAssoc = (Element) oneDoc.getXmlRef().getParentNode().getOwnerDocument().importNode(elemAssoc, true);
								
								oneDoc.getXmlRef().getParentNode().appendChild(elemAssoc);
								
								if (log.shouldLogFinest()) {
									log.addFinest("XdsQueryAssocAdderHandler add Assoc '"+assocs.get(i).toString(new XdsObjToStringCfg(true,false,true)));
								} else if (log.shouldLogFine()) {
									log.addFine("XdsQueryAssocAdderHandler add Assoc '"+assocs.get(i).getId()+" / "+XdsAssoc.T_ASSOC_TYPE.getXValue(assocs.get(i))+"' to RSP");
								}
							}
						}
						log.addFinest("XdsQueryAssocAdderHandler call TransactionCache.clearXdsMParserQRspSubRq");
						// The cached response parser was built before the associations were added,
						// so it is cleared.
						TransactionCache.clearXdsMParserQRspSubRq(trans);
					} else {
						if (log.shouldLogFine()) {
							log.addFine("XdsQueryAssocAdderHandler FOUND NO DOCS, unable to add assocs .....");
						}
					}
				}
			} else {
				if (log.shouldLogFine()) {
					log.addFine("XdsQueryAssocAdderHandler NO FindDocuments request, unable to add assocs .....");
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Builds an associations query for the given ids and community, sends it to the transaction's
	 * own endpoint and returns the answer's SOAP body, timing the call under
	 * "getAssocsFromXdsReg".
	 */
	private Element getAssocsFromXdsReg(ProxyTransaction trans, String[] uuids, String hcID) throws Exception {
		trans.log().addInfo("XdsQueryAssocAdderHandler getAssocsFromXdsReg for hcID '"+hcID+"' from url :"+trans.getEndPoint());
		ArchiveLogMessage log = trans.log();
		TransactionTimer tm = log.addOrCreateTransactionTimer("getAssocsFromXdsReg");
		XdsConsumerRequest consRq = new XdsConsumerRequest();
		ByteArrayOutputStream out = null;
		// At FINEST level the consumer request is given an in-memory stream for its log output.
		if (log.shouldLog(Level.FINEST)) {
			out = new ByteArrayOutputStream();
			consRq.setLogOutputStream(out);
		}
		XdsDocumentEntryQuery deq = XdsDocumentEntryQuery.getInstance();
		Document query = deq.getAssociations(uuids,null,null,hcID);
		
		SOAPMessage assocs = consRq.storedQuery(new XdsAuditParameter("ProxyXdsStoredQGetAssocs"
				, null, null, null), query, trans.getEndPoint());
		tm.stopTimer();
		return assocs.getSOAPBody();
	}

}
