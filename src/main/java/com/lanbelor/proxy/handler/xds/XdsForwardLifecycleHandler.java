/*
 * Rewrites the association references of a register or update document-set request so they point
 * at the entry ids used by a secondary destination. handleRq gathers the source and target entry
 * UUIDs of the request's associations, as chosen per relation type by config. It queries the
 * primary destination for those UUIDs, then queries the secondary destination by the uniqueIDs the
 * primary returns. It then edits each association's sourceObject/targetObject attribute in the
 * request DOM. An optional code-map filter on either response can stop the mapping; handleRq then
 * sets a register-success response and returns true, otherwise it returns false.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsAssocs;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class XdsForwardLifecycleHandler extends ProxyRqBaseInjectionHandler {

	public XdsForwardLifecycleHandler() throws Exception, ClassNotFoundException {
	}

	@Override
	protected boolean filterContentHandlerInternal(String tn, ProxyTransaction trans, ProxyService service) throws Exception {
		String action = trans.getAction().getRqAction();
		// Plain substring match, so any request action containing either word selects this
		// handler, whatever comes before or after it.
		boolean x = action.indexOf("RegisterDocumentSet") != -1 || action.indexOf("UpdateDocumentSet") != -1;
		trans.log().addFine("XdsForwradLifecycleHandler - filterContentHandlerInternal rqAction is :" + action + " - use this handler :" + x);
		return x;
	}

	@Override
	public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		log.addInfo("XdsForwradLifecycleHandler start for action :" + trans.getAction().getRqAction());

		// The parser comes from the transaction cache, and its association objects hold references
		// into the request's own XML, so later attribute changes edit the outgoing request itself.
		XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
		parser.mapRelations(trans.log());
		XdsAssocs assocs = parser.getAssocs();
		XdsQRspSubRqParser primaryParser;

		log.addInfo("XdsForwradLifecycleHandler having '" + assocs.size() + "' potential assocs to map relation UUIDs");
		ArrayList<String> UUIDsToQueryFromPrim = getUUIDsToQueryFromPrimaryDestination(assocs, log);

		// An empty list means no association had a config entry, or none had a "urn:uuid:" id; the
		// request is then left unchanged and false is returned.
		if (UUIDsToQueryFromPrim.size() > 0) {
			primaryParser = queryPrimaryXds(log, UUIDsToQueryFromPrim, trans, parser);
			// A null parser here only comes from the primary exclusion filter; a count mismatch
			// throws instead.
			if (primaryParser == null) {
				log.info("XdsForwradLifecycleHandler - cancel transaction because of primary metadata filter");
				trans.setRspMessage(XdsUtil.createXDSRegisterSuccessRsp(trans));
				return true;
			}

			XdsQRspSubRqParser secondaryParser = null;
			secondaryParser = querySecondaryXds(log, primaryParser, trans, parser);
			if (secondaryParser == null) {
				log.info("XdsForwradLifecycleHandler - cancel transaction because of secondary metadata filter");
				trans.setRspMessage(XdsUtil.createXDSRegisterSuccessRsp(trans));
				return true;
			}

			// Must run after both queries, because each mapping step needs the primary doc's
			// uniqueID and the secondary doc with that same uniqueID.
			mapUUIDs(parser, primaryParser, secondaryParser, trans);
			// Drops the cached request parser after its associations have been rewritten.
			TransactionCache.clearXdsMParserQRspSubRq(trans);
		} else {
			log.addWarn("XdsForwradLifecycleHandler NO uuid found to query primiry destination");
		}
		return false;
	}

	private XdsQRspSubRqParser queryPrimaryXds(ArchiveLogMessage log, ArrayList<String> UUIDsToQueryFromPrim, ProxyTransaction trans, XdsQRspSubRqParser parser) throws Exception {
		// The query uses the UUID argument and leaves the uniqueID argument null;
		// querySecondaryXds does the reverse.
		String uuidString = ProxyUtil.arrListToString(UUIDsToQueryFromPrim);
		SOAPMessage rsp;
		log.addInfo("XdsForwradLifecycleHandler/primary/UUID - having '" + UUIDsToQueryFromPrim.size() + "' - UUIDs to query primary destination :" + uuidString);
		rsp = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(null, uuidString, trans, getCfgValueStr("primaryDestination", null));

		XdsQRspSubRqParser qRspParserPrimary = new XdsQRspSubRqParser(rsp.getSOAPBody());
		qRspParserPrimary.preParseQueryOrRegister(log);

		XdsDocs docs = qRspParserPrimary.getDocs();
		log.addInfo("XdsForwradLifecycleHandler/primary/UUID - got '" + docs.size() + "' document metadata from primary desitination");

		// One doc is expected per queried UUID, e.g. 3 queried and 2 received throws unless
		// ignoreNotFoundUUID is true. addUUID removes duplicates so this count can match.
		if (docs.size() != UUIDsToQueryFromPrim.size()) {
			log.warn("XdsForwradLifecycleHandler/primary/UUID - did not receive all metadata from primary destination - queried :" + UUIDsToQueryFromPrim.size() + ", received :" + docs.size());
			// The empty branch means the handler goes on with the partial result, and unmatched
			// associations are then left unmapped by mapUUIDs.
			if (getCfgValueBool("ignoreNotFoundUUID", false)) {
			} else {
				throw new Exception("XdsForwradLifecycleHandler/primary/UUID - did not receive all metadata from primary destination - queried :" + UUIDsToQueryFromPrim.size() + ", received :" + docs.size());
			}
		}

		// filter check primary
		String filterMapKey = getCfgValueStr("primaryExclutionFilter", null);
		if (filterDoc(parser, qRspParserPrimary, filterMapKey, trans) == false) {
			return null;
		}
		return qRspParserPrimary;
	}

	/**
	 * Returns false as soon as any rule in the code map rejects any request document, and true
	 * when no map key is configured or no rule fires. Each map key is a metadata tag and its value
	 * is the mode, "equals" or "notequals", compared without regard to case. Any other mode value
	 * never rejects.
	 */
	private boolean filterDoc(XdsQRspSubRqParser parser, XdsQRspSubRqParser compareParser, String filterMapKey, ProxyTransaction trans) throws Exception {
		// filter check
		if (filterMapKey != null && filterMapKey.trim().length() > 0) {
			// get CodeMap
			CodeMap codeMap_filter = getCodeMap(filterMapKey, true);
			Iterator<String> it = codeMap_filter.keySet().iterator();
			while (it.hasNext()) {
				CodeItem ci = codeMap_filter.getCodeItem(it.next());
				for (XdsDoc doc_orgRegister : parser.getDocs()) {
					// Request and response docs are paired by uniqueID, not entry UUID, because
					// the secondary destination's ids differ from those in the request.
					XdsDoc docPrim = compareParser.getDocs().doc4UID(XdsDoc.T_UniqueID.getXValue(doc_orgRegister).value());
					// Stays null when the response has no doc with that uniqueID. Then an "equals"
					// rule never fires, while a "notequals" rule always fires, because
					// str1.equals(null) is false.
					String str0 = null;
					if (docPrim != null) {
						XdsValue<?> xm0 = docPrim.getValue(ci.getKey());
						if (xm0 instanceof XdsValueString) {
							str0 = ((XdsValueString) xm0).value();
						} else if (xm0 instanceof XdsValueDate) {
							str0 = ((XdsValueDate) xm0).getValueStr();
						} else if (xm0 instanceof XdsValueClassification) {
							str0 = ((XdsValueClassification) xm0).getNodeRepresentation();
						} else {
							throw new Exception("value :" + xm0.getClass().getName() + ", are not supported");
						}
					}
					XdsValue<?> xm1 = doc_orgRegister.getValue(ci.getKey());
					String str1 = null;
					if (xm1 instanceof XdsValueString) {
						str1 = ((XdsValueString) xm1).value();
					} else if (xm1 instanceof XdsValueDate) {
						str1 = ((XdsValueDate) xm1).getValueStr();
					} else if (xm1 instanceof XdsValueClassification) {
						str1 = ((XdsValueClassification) xm1).getNodeRepresentation();
					} else {
						throw new Exception("value :" + xm1.getClass().getName() + ", are not supported");
					}

					// Example: the rule key is a tag with mode "equals", the request value is "A"
					// and the response value is "A", so the forward is skipped. With "notequals",
					// the values "A" and "B" skip it.
					if (ci.getValue().toLowerCase().equals("equals") && str1.equals(str0)) {
						trans.log().info("XdsForwradLifecycleHandler/filterDoc - Skip forward because of value equals for tag :" + ci.getKey() + ", and value :" + str0);
						return false;
					}
					if (ci.getValue().toLowerCase().equals("notequals") && !str1.equals(str0)) {
						trans.log().info("XdsForwradLifecycleHandler/filterDoc - Skip forward because of value equals for tag :" + ci.getKey() + ", valueFromQuery :" + str0 + ", valueReceived :" + str1);
						return false;
					}

				}
			}
		}
		return true;
	}

	/**
	 * Runs only after the primary query passed its filter; the uniqueIDs it sends come from the
	 * primary response, not from the request.
	 */
	private XdsQRspSubRqParser querySecondaryXds(ArchiveLogMessage log, XdsQRspSubRqParser primaryParser, ProxyTransaction trans, XdsQRspSubRqParser parser) throws Exception {
		// 2.stage secondary
		List<String> uniqueIDs = primaryParser.getDocs().tagList(XdsDoc.T_UniqueID);
		String uidString = ProxyUtil.arrListToString(uniqueIDs);
		log.addInfo("XdsForwradLifecycleHandler/secondary/uniqueID - having '" + uniqueIDs.size() + "' - uniqueIDs to query secondary destination :" + uidString);
		SOAPMessage rsp = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(uidString, null, trans, getCfgValueStr("secondaryDestination", null));

		XdsQRspSubRqParser qRspParserSecondary = new XdsQRspSubRqParser(rsp.getSOAPBody());
		qRspParserSecondary.preParseQueryOrRegister(log);

		XdsDocs docs = qRspParserSecondary.getDocs();
		log.addInfo("XdsForwradLifecycleHandler/secondary/uniqueID - got '" + docs.size() + "' document metadata from secondary desitination");

		// Same count rule as the primary stage, switched off here by ignoreNotFoundUniqueID.
		if (docs.size() != uniqueIDs.size()) {
			log.warn("XdsForwradLifecycleHandler/secondary/uniqueID - did not receive all metadata from primary secondary - queried :" + uniqueIDs.size() + ", received :" + docs.size());
			if (getCfgValueBool("ignoreNotFoundUniqueID", false)) {
			} else {
				throw new Exception("XdsForwradLifecycleHandler/secondary/uniqueID - did not receive all metadata from secondary destination - queried :" + uniqueIDs.size() + ", received :" + docs.size());
			}
		}
		// filter check secondary
		String filterMapKey = getCfgValueStr("secondaryExclutionFilter", null);
		// The secondary filter compares the original request docs against the secondary response,
		// not against the primary one.
		if (filterDoc(parser, qRspParserSecondary, filterMapKey, trans) == false) {
			return null;
		}
		return qRspParserSecondary;
	}

	/**
	 * Example: an association with sourceObject "urn:uuid:A"; primary doc A has uniqueID U; the
	 * secondary doc with uniqueID U has id "urn:uuid:B"; the attribute becomes "urn:uuid:B".
	 * Source and target are handled on their own, so one end may be mapped while the other is left
	 * as it was.
	 */
	private void mapUUIDs(XdsQRspSubRqParser orgRqParser, XdsQRspSubRqParser primaryParser, XdsQRspSubRqParser secondaryParser, ProxyTransaction trans) throws Exception {
		XdsDoc sourceDoc;
		XdsDoc targetDoc;
		String uid;
		XdsDoc docOfSecondaryDst;
		XdsAssocs assocs = orgRqParser.getAssocs();
		for (XdsAssoc assoc : assocs) {

			if (trans.log().shouldLogFinest()) {
				trans.log().addFinest("XdsForwradLifecycleHandler/mapUUID - handleAssoc '"+ assoc );			
			}

			// Ends not in the primary response were not queried, for example symbolic ids or
			// relation types without config, and stay untouched.
			sourceDoc = primaryParser.getDocs().doc4UUID(assoc.sourceUUID());
			if (sourceDoc != null) {
				trans.log().addFine("XdsForwradLifecycleHandler/mapUUID/source - sourceDoc '" + sourceDoc.getId() + "' found in primary destination");
				uid = XdsDoc.T_UniqueID.getXValue(sourceDoc).value();
				docOfSecondaryDst = secondaryParser.getDocs().doc4UID(uid);
				if (docOfSecondaryDst == null) {
					trans.log().warn("XdsForwradLifecycleHandler/mapUUID/source - doc UUID '" + sourceDoc.getId() + "' found in primary destination but uniqueID '" + uid + "' not found in secondary destination");
				} else {
					Element assocElem = assoc.getXmlRef();
					trans.log().info("XdsForwradLifecycleHandler/mapUUID/source - change sourceObject value from '" + assoc.sourceUUID() + "' TO '" + docOfSecondaryDst.getId() + "'");				
					// Writes the raw id value into the DOM attribute; the request parser's own
					// association object is not updated.
					assocElem.setAttribute("sourceObject", docOfSecondaryDst.getId().value());
				}
			} else {
				trans.log().addFine("XdsForwradLifecycleHandler/mapUUID/source - sourceObject '" + assoc.sourceUUID() + "' not found / searched in primary destination - skip mapping of UUIDs");
			}

			targetDoc = primaryParser.getDocs().doc4UUID(assoc.targetUUID());
			if (targetDoc != null) {
				trans.log().addFine("XdsForwradLifecycleHandler/mapUUID/target - targetDoc '" + targetDoc.getId() + "' found in primary destination");
				uid = XdsDoc.T_UniqueID.getXValue(targetDoc).value();
				docOfSecondaryDst = secondaryParser.getDocs().doc4UID(uid);
				if (docOfSecondaryDst == null) {
					trans.log().warn("XdsForwradLifecycleHandler/mapUUID/target - doc UUID '" + targetDoc.getId() + "' found in primary destination but uniqueID '" + uid + "' not found in secondary destination");
					// Only skips the rest of this association, which is just the target rewrite;
					// the source rewrite above has already been applied.
					continue;
				}
				Element assocElem = assoc.getXmlRef();
				trans.log().info("XdsForwradLifecycleHandler/mapUUID/target - change targetObject value from '" + assoc.targetUUID() + "' TO '" + docOfSecondaryDst.getId() + "'");				
				assocElem.setAttribute("targetObject", docOfSecondaryDst.getId().value());
			} else {
				trans.log().addFine("XdsForwradLifecycleHandler/mapUUID/target - targetObject '" + assoc.targetUUID() + "' not found / searched in primary destination - skip mapping of UUIDs");
			}
		}
	}

	/**
	 * The config entry is looked up by the association's relation type. A value containing
	 * "source" and/or "target", found as a substring in any case, selects those ends, so "Target"
	 * queries only the target. An empty value, or no entry while useAllAssocs is true, selects
	 * both ends. No entry and useAllAssocs false skips the association.
	 */
	private ArrayList<String> getUUIDsToQueryFromPrimaryDestination(XdsAssocs assocs, ArchiveLogMessage log) throws Exception {
		ArrayList<String> UUIDsToQueryFromPrim = new ArrayList<String>();
		for (XdsAssoc assoc : assocs) {

			if (log.shouldLogFine()) {
				log.addFine("XdsForwradLifecycleHandler handle assocs: " + assoc);
			}
			String cfg = getCfgValueStr(assoc.relationType(), null);
			boolean useAllAssocs = getCfgValueBool("useAllAssocs", false);
			if (cfg == null && useAllAssocs == false) {
				log.addInfo("XdsForwradLifecycleHandler found << NO >> config for assocType " + assoc.relationType());
			} else {
				log.addInfo("XdsForwradLifecycleHandler found config for assocType " + assoc.relationType());
				// A non-empty value that holds neither word adds no UUID for that association.
				if (cfg != null && cfg.length() > 0) {
					boolean querySource = (cfg.toLowerCase().indexOf("source") != -1);
					boolean queryTarget = (cfg.toLowerCase().indexOf("target") != -1);
					if (querySource) {
						addUUID(assoc, UUIDsToQueryFromPrim, false, log);
					}
					if (queryTarget) {
						addUUID(assoc, UUIDsToQueryFromPrim, true, log);
					}
				} else {
					log.addInfo("XdsForwradLifecycleHandler found NO configMap ref for assocType '" + assoc.relationTypeToString()
							+ "' - use source and target to query UUIDs from primary destination");
					addUUID(assoc, UUIDsToQueryFromPrim, false, log);
					addUUID(assoc, UUIDsToQueryFromPrim, true, log);
				}
			}
		}

		return UUIDsToQueryFromPrim;
	}

	/**
	 * Only ids with the "urn:uuid:" prefix are added, and each only once, keeping first-seen
	 * order. Other ids are logged and left out of the query, so mapUUIDs later leaves them
	 * unchanged.
	 */
	private void addUUID(XdsAssoc assoc, ArrayList<String> list, boolean handleTarget, ArchiveLogMessage log) throws Exception {
		if (handleTarget) {
			log.addInfo("XdsForwradLifecycleHandler add target " + assoc.targetUUID() + " to query UUIDs from primary destination");			
			String target = assoc.targetUUID();
			if (target.startsWith("urn:uuid:")) {
				if (list.contains(target) == false) {
					list.add(target);
				}
			} else {
				log.warn("XdsForwradLifecycleHandler target UUID :" + target + ", is no valid UUID - unable to handle");				
			}
		} else {
			log.addInfo("XdsForwradLifecycleHandler add source " + assoc.sourceUUID() + " to query UUIDs from primary destination");			
			String source = assoc.sourceUUID();
			if (source.startsWith("urn:uuid:")) {
				if (list.contains(source) == false) {
					list.add(source);
				}
			} else {
				log.warn("XdsForwradLifecycleHandler source UUID :" + source + ", is no valid UUID - unable to handle");				
			}
		}
	}

}
