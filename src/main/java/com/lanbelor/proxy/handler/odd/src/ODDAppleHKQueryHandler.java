/*
 * Narrows the general handler's need check. An entry is added only if a PIX query links the
 * request's patient to an id in the domain named by the cdrPatientDomain config value. The handler
 * reads the patient id from the request and queries PIX over the service's connection. It then
 * takes the first id found in that domain, appends it to the document's reference id list as a
 * composite string, and leaves the rest of the decision to the base check with true. It returns
 * false and logs when the request has no patient id or no id turns up in that domain.
 */
package com.lanbelor.proxy.handler.odd.src;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.lanbelor.proxy.util.ProxyPixQ;
import com.lanbelor.proxy.util.XdsUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ODDAppleHKQueryHandler extends ODDGeneralQueryHandler {

	public ODDAppleHKQueryHandler() throws Exception, ClassNotFoundException {
		super();
	}

	@Override
	protected boolean isODDEntryNeeded(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
		trans.log().addInfo("ODDGeneralQueryHandler: start to check if apple deviceID exists for patient ");
		//query PIX (cross-reference patient identifier query) for all domains to get the apple device id back;
		//if an apple device id is found, add it to the oddSubmitEntry as ODD reference id entry

		String patIDCx = XdsUtil.getPatIDFromRq(trans);
		if (patIDCx == null) {
			trans.log().addInfo("ODDGeneralQueryHandler: ignore action '" + trans.getSpecificAction()  + "' because no patientID found in message");			
			return false;
		}
		Hl7PatId patID = Hl7PatId.createHl7PatIdFromXdsPatID(patIDCx);
		// Both application names are "Hl7_App_" followed by the service name.
		HashMap<String, ArrayList<Hl7PatId>> patIds = ProxyPixQ.queryPix(new PixQID(patID), trans.getService().getPixQConnection(), "Hl7_App_" + trans.getService().getProxyServiceName(), "Hl7_App_" + trans.getService().getProxyServiceName(), trans, true, true);
		
		String cdrPatientDomain = getCfgValueStrNotNull("cdrPatientDomain");
		// Map.get returns null when the domain is not among the results, which the following check
		// treats the same as an empty list.
		ArrayList<Hl7PatId> deviceIDs = patIds.get(cdrPatientDomain);
		if (deviceIDs != null && deviceIDs.size() > 0) {
			trans.log().addInfo("ODDGeneralQueryHandler: return appleHK ODD entry for appleDeviceID :" + deviceIDs);
			// Only the first id is used; with two ids found, index 1 is ignored.
			String deviceUserID = deviceIDs.get(0).getPatId();
			// For id "123" this appends "123^^^&unknown&ISO^appleDeviceID^&unknown&ISO". The
			// reference is added before the base check, so it stays on the entry even when that
			// check returns false.
			oddSubmitEntry.getDoc().getReferenceIdList().add(deviceUserID + "^^^&" + "unknown" + "&ISO^" + "appleDeviceID" + "^&" + "unknown" + "&ISO");
			return super.isODDEntryNeededBase(trans, oddSubmitEntry, true);
		}
		else {
			trans.log().addInfo("ODDGeneralQueryHandler: return NO appleHK ODD entry because NO appleDeviceID was found for the patient");
			return false;
		}
	}
}
