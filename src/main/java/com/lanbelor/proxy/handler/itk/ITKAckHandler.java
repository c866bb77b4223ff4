/*
 * Answers ITK acknowledgement actions with a success SOAP response built by ITKUtil. The filter
 * accepts an action only when its lowercase form contains "ack". For example,
 * "urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0" matches. The filter sets the response
 * during filtering, and handleDispatch sets a freshly built one again.
 */
package com.lanbelor.proxy.handler.itk;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

public class ITKAckHandler extends ProxyDispatchBaseInjectionHandler {

	public ITKAckHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int handlerIndex, ArchiveLogMessage archiveLog) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, handlerIndex, archiveLog);
	}

	@Override
	protected boolean filterContentHandlerInternal(String handlerID, ProxyTransaction objTrans, ProxyService service) throws Exception {

		objTrans.log().addInfo("ITKAckHandler: filterContentHandlerInternal start for Action=" +objTrans.getAction().getRqAction()+ ", " +objTrans.getReadableAction());
		// The match is a case-insensitive substring test. Any action without "ack" returns false,
		// and the response is left untouched.
		if (objTrans.getAction().getRqAction().toLowerCase().indexOf("ack")==-1) {
			objTrans.log().addInfo("ITKAckHandler: filterContentHandlerInternal Action is not '*ack*' - unable to handle with ITKAckHandler - skip this handler ");
			
			return false;
		}
		// The response is set here too, so an accepted ack already has a success reply before
		// dispatch.
		objTrans.setRspMessage(new ITKUtil().createSuccessRspSOAP(objTrans));
		return true;
	}
	
	@Override
	protected void handleDispatch(ProxyTransaction objTrans, ProxyService service) throws Exception {
		objTrans.setRspMessage(new ITKUtil().createSuccessRspSOAP(objTrans));
	}
}
