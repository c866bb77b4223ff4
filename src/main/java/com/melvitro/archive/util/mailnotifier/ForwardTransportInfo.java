/*
 * Writes the same transfer report as StoreTransportInfo, but under the action name
 * StoreForwardTransportInfo, for forwarded transfers.
 */
package com.melvitro.archive.util.mailnotifier;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.notification.archive.store.StoreInfoHandler;

public class ForwardTransportInfo extends StoreTransportInfo{

  @Override
	public void logInfo(StoreInfoHandler storeInfoHandler,String called,String calling,ArchiveLogMessage log) {
    action = "StoreForwardTransportInfo";
    super.logInfo(storeInfoHandler, called, calling, log);
	}

}
