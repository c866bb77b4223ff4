/*
 * Variant of the CDA handler that learns the patient from the retrieve request instead of looking
 * it up. It decodes the requested document unique id into a patient id and a reference id,
 * optionally decompressing it with the query handler's compressor. It queries the registry like
 * the parent and keeps only documents whose reference-id list contains that reference id. It then
 * merges the remaining documents through the parent's createCdaFromXdsQResult.
 */
package com.lanbelor.proxy.handler.odd.rep;

import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.src.ODD_NOE_AmbulanzkarteQueryHandler;
import com.lanbelor.proxy.handler.odd.src.StringCompressor;
import com.lanbelor.proxy.handler.xds.XdsQueryRspFilterHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class ODD_NOE_AmbulanzkarteRepositoryHandler extends ODDXdsCdaRepositoryHandler {
	
	public ODD_NOE_AmbulanzkarteRepositoryHandler() throws Exception, ClassNotFoundException {
	}

	@Override
	protected ODDGetAllSnapShotEntry locatePatIdForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)
			throws Exception {
		trans.log().info("ODD_NOE_AmbulanzkarteRepositoryHandler locatePatIdForODDEntry getAllQueryUrl :" + getAllQueryUrl);
		// No lookup happens here; the patient id is filled in later from the requested unique id
		// in retrieveDataForODDEntry.
		return oddEntryBase;
	}

	@Override
	protected ODDGetAllSnapShotEntry retrieveDataForODDEntry(ProxyTransaction trans, ODDGetAllSnapShotEntry oddEntryBase)
			throws Exception {
		String xdsRegUrl = getXdsRegUrlForODDDoc(trans.log());
		trans.log().addInfo("ODD_NOE_AmbulanzkarteRepositoryHandler retrieveDataForODDEntry " + oddEntryBase
				+ "\n\t\t\t\t go on with queryForDocsWithPatID to XdsReg '" + xdsRegUrl + "', useGetAll :" + isUseGetAll());
		
		
		String[] uIds = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), trans.log(), false);
		// With no unique ids in the request, nothing is queried and the entry is returned without
		// a binary document.
		if (uIds != null) {
			if (uIds.length>1) throw new Exception("only one uid is supported in retrieve of ODD");
			
			String receivedUid = uIds[0]; // fetch DocumentUniqueId
			// replaceAll reads root + "." as a regular expression, so every occurrence of the root
			// plus any one character is removed. For example, root 1.2 and uid 1.2.X9 leave X9.
			String receivedRefId = receivedUid.replaceAll(this.getRootForUIDs()+".", ""); // cut off prefix
			// The query handler must be an ODD_NOE_AmbulanzkarteQueryHandler, otherwise the cast
			// throws; a null compressor means the id was not compressed.
			StringCompressor uidCompressor = ((ODD_NOE_AmbulanzkarteQueryHandler)getOddQueryHandlerRef()).uidCompressor();
			if (uidCompressor!=null) {
				receivedRefId = uidCompressor.decompress(receivedRefId); // decompress 
			}
			// The decoded id must be patient id and reference id joined by "|-|". For example,
			// "P1|-|R7" gives patient P1 and reference R7; any other part count is rejected.
			String[] args = receivedRefId.split("\\|-\\|"); // split by separator
			if (args.length!=2) throw new Exception("unable to decode ODD uid");
			
			String patID = args[0];
			oddEntryBase.setPatID(patID);
			receivedRefId = args[1];
			
			
			trans.log().info("receivedUid for ODD is :" + receivedUid + ", receivedRefId :" + receivedRefId + ", patID :" + patID);		
			SOAPMessage queryRsp = ProxyXdsConsumer.instance().queryForDocsWithPatID(oddEntryBase.getPatID(), trans, xdsRegUrl,
					isUseGetAll(), classCodeQueryParameter, docStatus);
			XdsQRspSubRqParser parser = new XdsQRspSubRqParser(queryRsp.getSOAPBody());
			parser.preParseQueryOrRegister(trans.log());
			if (queryRspFilter != null) {
				trans.log().info(
						"ODD_NOE_AmbulanzkarteRepositoryHandler retrieveDataForODDEntry found queryRspFitler - start filtering query result ..");
				new XdsQueryRspFilterHandler().handleCmFilter(queryRspFilter, parser, trans.log());
			}
			
			
			// now reduce to received resultList here
			// iterate through documents of regQuery 
			XdsDocs docs = parser.getDocs();
			// After a removal, i-- makes the next pass look at the same index again, where the
			// following document now sits.
			for (int i=0; i<docs.size(); i++) {
				XdsDoc doc = docs.get(i);
				
				XdsValueStringList refIds = XdsDoc.T_RefIdList.getXValue(doc);
				// Documents with a missing or empty reference-id list are removed, not kept.
				if (refIds!=null && refIds.value()!=null && refIds.value().size()>0) {
					boolean match = false; 
					for (String refID : (ArrayList<String>) (ArrayList) refIds.value()) {
						if (refID.equals(receivedRefId)) match = true;
					}
					
					if (match) {
						trans.log().info("ODD_NOE_AmbulanzkarteRepositoryHandler - refID List match '" + receivedRefId + "' - keep doc '"+ doc.getId() + "'");
					} else {
						trans.log().info("ODD_NOE_AmbulanzkarteRepositoryHandler - refID List does NOT match '" + receivedRefId + "' - remove doc '"+ doc.getId() + "'");
						parser.getDocs().removeXObj(doc, true);
						i--;
					}
				} else {
					trans.log().info("ODD_NOE_AmbulanzkarteRepositoryHandler - refID List is null - remove doc '"+ doc.getId() + "'");
					parser.getDocs().removeXObj(doc, true);
					i--;
				}
			}
	
			
			// Caches the reduced parser only for the query handler's registry, so a later snapshot
			// search sees only the matching documents.
			if (xdsRegUrl.equals(getOddQueryHandlerRef().getXdsRegistryUrl())) {
				oddEntryBase.setGetAllResultParser(parser);
			}
			trans.log().info(
					"ODD_NOE_AmbulanzkarteRepositoryHandler queryForDocsWithPatID result :"
							+ parser.toString(new XdsObjToStringCfg(false, false, true)));	

			
			
			// Unlike the parent, no separate timer is created; the current timer is only saved and
			// restored.
			TransactionTimer tmOrg = trans.log().getTransactionTimer();
			try {
				// The merge still skips the entry's own uid and snapshots among the documents that
				// survived the reference-id filter.
				CdaMerge objCdaMerge = createCdaFromXdsQResult(trans, parser, oddEntryBase);
	
				
				Document doc = objCdaMerge.getMergedDocument();
				objCdaMerge.setEffectiveTime();
				objCdaMerge.setId();
	
				oddEntryBase.setBinaryDoc(ProxyUtil.xmlToByteA(doc));
			} finally {
				trans.log().setTransactionTimer(tmOrg);
			}
		}
		
		return oddEntryBase;
	}
}
