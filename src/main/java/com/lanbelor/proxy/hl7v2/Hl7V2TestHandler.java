/*
 * Stamps MSH-3-1 with the state and configuration name, on the incoming message in RQ state or on
 * the outgoing message in RSP state, and logs the encoded message. RQ returns null; RSP returns
 * the outgoing message.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

public class Hl7V2TestHandler extends Hl7V2BaseHandler {
	
	@Override
	public Message handleMessage(Hl7V2NettyMessage message, HandlerState state) throws Exception {
		message.log().info(message.logPrefix() + "Hl7V2TestHandler start to process message for state '" + state +"' for handler :" + this.getCfg().getName());
		
		if(state == HandlerState.RQ) {
			// Example: state RQ with configuration name T1 gives RQ_T1.
			message.getTerser().set("MSH-3-1", state+ "_" + this.getCfg().getName());
			message.log().info(message.logPrefix() + " IN message :\n" + message.encode(message.getInMsg()));
			return null;
		} else if(state == HandlerState.RSP) {
			final Terser terser = new Terser(message.getOutMsg());
			terser.set("MSH-3-1", state+ "_" + this.getCfg().getName());
			message.log().info(message.logPrefix() + " OUT message :\n" + message.encode(message.getOutMsg()));
			return message.getOutMsg();
		}
		return null;
	}

}
