/*
 * Forwards every Tidy parser message to the debug log, writing the message text and then its
 * column as two separate entries.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.jtidy;

import org.apache.log4j.Logger;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;

public class JTidyMsgListener implements TidyMessageListener {
	
	private static final Logger sysLog = Logger.getLogger("JTidyMsgListener");

	@Override
	public void messageReceived(TidyMessage msg) {
		sysLog.debug(msg.getMessage());
		sysLog.debug(msg.getColumn());
	}
}
