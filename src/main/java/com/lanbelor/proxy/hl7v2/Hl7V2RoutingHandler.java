/*
 * Forwards the received message to the primary destination given by getCfg, then to each child
 * destination named in its comma-separated childDestinations value, stopping at the first failure.
 * The caller gets the failing destination's response, or else the last successful one. Each
 * destination either receives the message directly and has its reply checked, or has it queued and
 * is answered with a locally built ACK.
 */
package com.lanbelor.proxy.hl7v2;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.handler.proxy.ProxyHl7V2FwHandler;
import com.melvitro.hl7.util.forwardQ.Hl7Send;

public class Hl7V2RoutingHandler extends Hl7V2BaseHandler {
	
	@Override
	public Message handleMessage(Hl7V2NettyMessage message, HandlerState state) throws Exception {
		message.log().info(message.logPrefix() + "Hl7V2RoutingHandler start to process message for primary destination :" 
							+ this.getCfg().getName());	
		RspMsg rsp = handleDestination(message, this.getCfg());
		RspMsg rspSuccess = null;
		// A failed primary destination means no child destination is tried.
		if(!rsp.success) return rsp.msg;
		else rspSuccess = rsp;
		final String childDestinations = this.getCfg().getCIValue("childDestinations", null);
		if(childDestinations != null && childDestinations.trim().length() > 0) {
			// Names are split on commas but not trimmed, so each is looked up exactly as written.
			final String[] childs = childDestinations.split(",");
			for(int i=0; i < childs.length;i++) {
				message.log().fine(message.logPrefix() + "Hl7V2RoutingHandler found childDestiantions '" + childDestinations   + "' for main Destination '" + this.getCfg().getName() + "' - start to process");
				rsp = handleDestination(message, com.lanbelor.xds.codes.mapping.ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(childs[i]));
				if(!rsp.success) return rsp.msg;
				else rspSuccess = rsp;
			}
		}
		// Example: the primary and child A succeed and child B fails, so B's response is returned,
		// although the primary and A have already received the message.
		return rspSuccess.msg;
	}

	private RspMsg handleDestination(Hl7V2NettyMessage message, CodeMap destination) throws Exception {
		final ProxyHl7V2FwHandler fwHandler = (ProxyHl7V2FwHandler)FwHandlerRegistry.instance().getHandler("ProxyHl7V2");
		boolean useProxyAppInfo = message.getHandler().nettySrv().getMapCfg().getCIValueBool("useProxyAppInfo", false);
		final String sndFac = message.getHandler().nettySrv().getMapCfg().getCIValue("sndFac", "SpiritProxyV2SndFac");
		final String sndApp = message.getHandler().nettySrv().getMapCfg().getCIValue("sndApp", "SpiritProxyV2SndApp");
		boolean useQueue = destination.getCIValueBool("useQueue", false);
		String localDomain = null;
		// The patient ID domain is passed on only when readDomainInfo is set and a patient ID is
		// found; otherwise localDomain stays null.
		if(destination.getCIValueBool("readDomainInfo", false)) {
			new Hl7AdapterUtil(message.log());
			Hl7PatId pid = Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID(message.getInMsg(), message.log(), message.mapper());
			if(pid != null) localDomain = pid.getDomainId();
		}
		if(!useQueue) {	
			// Direct delivery: a response that fails checkResponse is still returned to the
			// caller, marked as failed.
			Message rsp = fwHandler.queueOrProcessMessage(message.log(), destination, message.getInMsg(), sndFac, sndApp, useProxyAppInfo, localDomain);
			try {
				Hl7Send.checkResponse(rsp, message.log(), message.getParser());
				return new RspMsg(rsp, true);
			} catch(Exception e) {
				message.log().addError(message.logPrefix() + "NO success response received from destination :" + destination + ", Err :" + e.getMessage(), e);
				return new RspMsg(rsp, false);
			}
		} else {
			// Queued delivery passes the raw incoming text, always counts as success and is
			// answered with the proxy's own ACK.
			fwHandler.queueOrProcessMessage(message.log(), destination, message.getInMsgAsByteA(), sndFac, sndApp, useProxyAppInfo, localDomain);
			Message rsp = message.makeACK();
			return new RspMsg(rsp, true);
		}
	}
	
	private class RspMsg {
		private Message msg = null;
		private boolean success = false;
		public RspMsg(Message msg, boolean success) {
			super();
			this.msg = msg;
			this.success = success;
		}
	}

}
