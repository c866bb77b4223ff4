package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.proxy.ProxyCachDto;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * check the unique id from the RetrieveDocumentSetRequestType and inject <br />
 * the homeCommunityId if in DocumentUniqueIdListCache a entry with the <br />
 * same uid and a homeCommunityId InjectHCID is found. <br />
 * 
 * to check the DocumentUniqueIdListCache entries to inject the HCID in a RetrieveDocumentSetRequest :
 * <pre>
 * 
 * &lt;service class="com.lanbelor.proxy.handler.xds.XdsToXcaHandler" handleOnMsgType="IGNORE"&gt;
 * 
 * &lt;cfg name="usedXdsAttributeCacheHandler" value="DocumentUniqueIdListCache"/&gt;
 * 
 * &lt;cfg name="scheme" value="eHCSC"/&gt;
 * &lt;cfg name="serverName" value="xds.example"/&gt;
 * &lt;cfg name="serverPort" value="80"/&gt;
 * &lt;cfg name="servicePath" value="/axis2/services/xdsService"/&gt;
 * 
 * &lt;/service&gt;
 * </pre>
 * 
 * Config parameters :
 * usedXdsAttributeCacheHandler - to set a XdsAttributeCacheHandler to get the attributes<br />
 * overwriteHcID - replace an already present homeCommunityId (default false)<br />
 * 
 * @see XdsUtil#getAttributeCacheForUIDs
 */
public class XdsToXcaHandler extends ProxyRqBaseInjectionHandler {

	public XdsToXcaHandler() throws Exception, ClassNotFoundException {
	}
	
	@Override
	public boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		ArchiveLogMessage log = trans.log();
		
		String action = trans.getAction().getRqAction();
		// Case-insensitive substring test: any action containing "retrieve" is processed, and
		// every other action passes through unchanged.
		if (action.toLowerCase().indexOf("retrieve")==-1) {
			if (log.shouldLogFine()) {
				log.fine("XdsToXcaHandler - Action '" + trans.getAction().getRqAction() + "' is NO RETRIEVE transaction - do nothing...");
			}
			return false;
		}
		
		String[] uids = XdsUtil.getUniqueIdsFromRetrieveRq(trans.getRqMessage(), log, false);
		
		// extract ProxyCachDto :
		ArrayList<ProxyCachDto> listCache = (ArrayList) XdsUtil.getAttributeCacheForUIDs(uids,
			getCIValue(getHandlerCfgMap(), "usedXdsAttributeCacheHandler"), false, trans);
		
		// The default of false keeps homeCommunityIds already present in the request.
		final boolean overwriteHcID = getCfgValueBool("overwriteHcID", false);
		
		NodeList documentRequests = XdsUtil.getDocumentRetrieveRequest(trans.getRqMessage(), log, false);
		int len = documentRequests.getLength();
		log.info("XdsToXcaHandler - DocumentRetrieveRequest.length :" +len
			+ ", DocumentUniqueIdListCache.length :" + listCache.size());
		
		for (int i=0; i<len; i++) {
			Element elem = (Element) documentRequests.item(i);
			String oldUid = XdsUtil.getUniqueId(elem, log);
			String hcID = XdsUtil.getHCID(elem, log);
			log.fine("XdsToXcaHandler - found hcID '" + hcID + "' for docUniqueId :" + oldUid);
			// A missing or blank homeCommunityId is always filled; a present one is replaced only
			// when overwriteHcID is set.
			if (hcID==null || hcID.trim().length()<=0 || overwriteHcID) {
				String newHcID = getHcIDForUid(oldUid, listCache);
				log.info("XdsToXcaHandler - set new_HCID '" + newHcID + "' for old_HCID '" + hcID + "' for docUniqueId :" + oldUid);
				XdsUtil.setHCIDtoRetrieveRq(elem, newHcID);
			} else {
				log.info("XdsToXcaHandler - found hcID '" + hcID + "' for docUniqueId :" + oldUid
					+ ", and overwriteHcID == false - do NOT change HomeCommunityId");
			}
		}
		// Every path returns false, the same as the early exit; the request is changed in place
		// through the elements.
		return false;
	}
	
	/**
	 * Returns the homeCommunityId (index 6) of the first cache entry whose docUniqueId (index 3)
	 * equals uid. It throws if an entry checked before the match lacks either value, or if nothing
	 * matches, so one unknown uid aborts handling of the whole request.
	 */
	public String getHcIDForUid(String uid, ArrayList<ProxyCachDto> listCache) throws Exception {
		for (int i=0; i<listCache.size(); i++) {
			ProxyCachDto cache = listCache.get(i);
			// index 3 : docUniqueId
			String uid2 = (String) cache.getDtoValue(3);
			if (uid2==null) {
				throw new Exception("XdsToXcaHandler - docUniqueId in ProxyCachDto is null :"+cache);
			}
			// index 6 : homeCommunityId
			String HcID = (String) cache.getDtoValue(6);
			if (HcID==null) {
				throw new Exception("XdsToXcaHandler - HC_ID in ProxyCachDto is null :"+cache);
			}
			if (uid2.equals(uid))
				return HcID;
		}
		throw new Exception("XdsToXcaHandler - NO HC_ID found for docUniqueId :" + uid +", ProxyCachDtos :" + listCache);
	}
}
