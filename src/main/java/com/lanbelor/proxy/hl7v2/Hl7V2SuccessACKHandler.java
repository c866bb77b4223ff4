/*
 * Answers every message with an ACK built locally from the message's own header fields, without
 * forwarding the message anywhere.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;

public class Hl7V2SuccessACKHandler extends Hl7V2BaseHandler {
	
	@Override
	public Message handleMessage(Hl7V2NettyMessage message, HandlerState state) throws Exception {
		if(message.log().shouldLogFine()) message.log().fine(message.logPrefix() + "Hl7V2SuccessACKHandler start to process message for primary destination :"
				+ this.getCfg().getName());
		return message.makeACK();		
	}

}
