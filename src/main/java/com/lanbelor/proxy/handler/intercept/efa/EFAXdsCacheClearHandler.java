/*
 * Clears cached patient data in EFAPatientCache when a request changes registry content. handleRq
 * looks for Register, Update or Delete in the request action and hands matching requests to
 * clearCache4. Delete requests clear each object UUID read from the SOAP body. Other matching
 * requests are parsed for one patient ID, and that patient's cache entry is cleared.
 */
package com.lanbelor.proxy.handler.intercept.efa;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.util.XdsUtil;

import java.util.List;

public class EFAXdsCacheClearHandler extends ProxyRqBaseInjectionHandler  {
	

	
	public EFAXdsCacheClearHandler() throws Exception {
		super();
		
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)	throws Exception {
		// register, update and delete requests invalidate the cached patient data
		if ((trans.getAction().getRqAction().indexOf("Register")!=-1)
			|| (trans.getAction().getRqAction().indexOf("Update")!=-1)
			|| (trans.getAction().getRqAction().indexOf("Delete")!=-1)) {
			
			clearCache4(trans, service);
			
		}
		
		// The cache is cleared only as a side effect. The result is false whether or not the
		// action matched.
		return false;
	}


	/**
	 * The Delete test runs first, so an action containing both "Register" and "Delete" takes the
	 * UUID branch. The method is static, so it can be called without a handler instance.
	 */
	public static void clearCache4(ProxyTransaction trans, ProxyService service) throws Exception {
		
		trans.log().info("EFAXdsCacheClearHandler - handle :" +trans.getAction().getRqAction());

		if (trans.getAction().getRqAction().indexOf("Delete")!=-1) {
			
			List<String> toDelete = XdsUtil.getUUIDsFromDeleteRq(trans.getRqMessage().getSOAPBody());
			trans.log().info("EFAXdsCacheClearHandler - found :" +toDelete.size() + " ObjectRefs");
			
			for (String uuid : toDelete) {
				EFAPatientCache.instance().clearID(uuid, trans.log());
			}
		} else {
			XdsQRspSubRqParser parser = new XdsQRspSubRqParser(trans.getRqMessage().getSOAPBody());
			parser.preParseQueryOrRegister(trans.log());
			String patID = null;
			// Only the first object of the first non-empty list is read, in the order submission
			// sets, then documents, then folders. For example, a request with no submission set
			// and two documents uses the first document's patient ID.
			if (parser.getSubsets().size() > 0) {
				patID = XdsSubSet.T_PatId.getXValue(parser.getSubsets().get(0)).value();
			} else if (patID == null && parser.getDocs().size() > 0) {
				patID = XdsDoc.T_PatId.getXValue(parser.getDocs().get(0)).value();
			} else if (patID == null && parser.getFodlers().size() > 0) {
				patID = XdsFolder.T_PatID.getXValue(parser.getFodlers().get(0)).value();
			}
			
			if (patID != null) {
				EFAPatientCache.instance().clearPatient(patID, trans.log());
			} else {
				trans.log().warn("EFAXdsCacheClearHandler - NO patID found for " +trans.getAction().getRqAction());
			}
		}		
	}

}
