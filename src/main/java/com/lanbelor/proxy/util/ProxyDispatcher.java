/*
 * Carries one proxied SOAP request through the handler phases of the ProxyService that matches it.
 * The service is looked up, before-request handlers run, and the request is dispatched either
 * through one accepting injection handler or through a direct call chosen by endpoint type.
 * After-request handlers then run and the response SOAP message is rebuilt. A before- or
 * after-request handler that cancels execution ends the flow early with the transaction's current
 * response. The ProxyTransaction holds all state passed between steps: request flag, service,
 * endpoint, response, callbacks, last handler index and error. Timers and log parts are swapped in
 * and restored in finally blocks.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.NhinConnectWSSecurityEndpoint;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.cfg.SpiritCallBackEndpoint;
import com.lanbelor.proxy.cfg.SpiritWSSecurityEndpoint;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.handler.base.DependencyHandler;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.base.ProxyBaseHandler;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.server.SProxyBaseSoapServer;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

public class ProxyDispatcher {
	/**
	 * Eager shared instance; the class has no instance fields, so every call works only on its
	 * arguments and the transaction.
	 */
	private static ProxyDispatcher instance = new ProxyDispatcher();
	
	/**
	 * Codes for the execMethod argument of handle, selecting execRq, execRsp or execError; any
	 * other value runs the content filters but calls none of the three.
	 */
	public static final int execMethod_RQ = 0;
	public static final int execMethod_RSP = 1;
	public static final int execMethod_ERROR = 2;
	
	public static ProxyDispatcher instance(){
		return instance;
	}
	
	/**
	 * Passes a null endpoint so the service picks the endpoint for the transaction itself.
	 */
	public SOAPMessage dispatch(ProxyTransaction proxyTrans, SProxyBaseSoapServer baseService)throws Throwable{
		return dispatch(proxyTrans, null, baseService);
	}
	
	/**
	 * A non-null endpoint is handed to service.setNewEndPointForTransaction instead of asking the
	 * service for one; a null return from the service lookup throws before any handler runs.
	 */
	public SOAPMessage dispatch(ProxyTransaction proxyTrans, String endpoint, SProxyBaseSoapServer baseService)throws Throwable{
		ArchiveLogMessage log = proxyTrans.log();
		
		
		proxyTrans.setRq(true);
		// The caller's timer is kept so the finally block can put it back after the dispatch timer
		// has been used.
		TransactionTimer orgTimer = log.getTransactionTimer();
		TransactionTimer timerDispatch = log.addOrCreateTransactionTimer("dispatch message");
		try{
			log.startPart(this.getClass(), "dispatchMessage");
			
			// The locateService part covers only the service lookup and is closed right after it.
			log.startPart(this.getClass(), "locateService");
			
			log.setTransactionTimer(timerDispatch);
			if(log.shouldLogFinest())
				log.addFinest("ProxyDispatcher(beforeRQ), START to dispatch -> "+proxyTrans);
			else
				log.addInfo("ProxyDispatcher(beforeRQ), START to dispatch -> "+proxyTrans.toShortString());
			
			ProxyService  service = ProxyServiceCache.getProxyServiceForRequest(proxyTrans, log);
			log.stopActPart();
			if(service == null)
				throw new Exception("NO proxy service found for dispInfo :"+proxyTrans+", available services :\n"+ProxyDevice.instance(log).getMapProxyServices());
			
			proxyTrans.setService(service);
			
			// STL-apply serviceName
			if(log.stl() != null)
				log.stl().reInit(null, null, null, new STLActorInstance(service.getProxyServiceName()), null, null);
			
			// replaceAll treats the service type as a regular expression, so each match in the
			// subject is replaced by the service name.
			log.setSubject(log.getSubject().replaceAll(service.getProxyServiceType(), service.getProxyServiceName()));
			
			if(ProxyDevice.instance(log).isWriteDebugSoapToFs())
				ProxyUtil.saveSoapToFile(proxyTrans.getRqMessage(), proxyTrans, proxyTrans.getAction().getRqAction(), "DispatcherRQ", log);
			
			if(log.shouldLog(Level.FINEST)){
				log.addFinest("ProxyDispatcher, found service :"+service);
				if(ArchiveLogMessage.useAL()){
					log.addFinest("Proxy RECEIVED MESSAGE :");
					log.addFinest(ProxyUtil.soapToString(proxyTrans.getRqMessage()));
				}
				
				if(ProxyDevice.instanceNullAble().isLogAttachments()){
					log.addFinest("Proxy RECEIVED Attachments :");
					ProxyUtil.logAttachements(proxyTrans.getRqMessage(), proxyTrans.log());
				}
			}			
			
			// set proxyEndpoint
			if(endpoint == null)
				proxyTrans.setUsedSoapEndPoint(service.getEndPointForTransaction(proxyTrans, log));
			else
				service.setNewEndPointForTransaction(proxyTrans, endpoint, log);
			
			// execute preRq handler
			baseService.beforeHandlerExecution(proxyTrans);
			
			// Server-side beforeHandlerExecution has already run at this point; a non-null result
			// means a before-request handler cancelled, so its response is returned and dispatch,
			// after-request handlers and response rebuilding are all skipped.
			SOAPMessage cancleRqMSG = handle(proxyTrans, "RQ", service.getListBeforeRqHandler(), 0);
			if(cancleRqMSG != null){
				log.addFinest("Proxy RETURN MESSAGE (cancleRqMSG-BEFORE_RQ)");
				if(log.shouldLog(Level.FINEST) && ArchiveLogMessage.useAL()){
					log.addFinest(ProxyUtil.soapToString(proxyTrans.getRspMessage()));
				}
				return cancleRqMSG;
			}
			 
			
			// isSkipDispatch can be set by earlier handlers; when set, the response must already
			// be on the transaction or the next check throws.
			if(!proxyTrans.isSkipDispatch()){
				if(log.stl() != null) log.stl().startPart(this.getClass(), "handlePhase:DISPATCH");
				handleDispatch(service, proxyTrans);
				if(log.stl() != null) log.stl().stopActPart();
			}else
				log.addFinest("Proxy Transaction isSkipDispatch == true - do not handle dispatch phase");
			
			// The request flag is cleared after this check, so after-request handlers see the
			// transaction as a response.
			if(proxyTrans.getRspMessage() == null)
				throw new Exception("ProxyDispatcher(afterHandleDispatch), SoapRsp == null after all AfterRqHandler ! proxyTrans:"+proxyTrans);
			
			// execute after rq handler
			proxyTrans.setRq(false);
			// Method code 1 also makes handle call the transaction's response callbacks before and
			// after these handlers, even when the list is empty.
			cancleRqMSG = handle(proxyTrans, "RSP", service.getListAfterRqHandler(), 1);
			if(cancleRqMSG != null){
				log.addFinest("Proxy RETURN MESSAGE (cancleRqMSG-AFTER_RQ)");
				if(log.shouldLog(Level.FINEST) && ArchiveLogMessage.useAL()){
					log.addFinest(ProxyUtil.soapToString(proxyTrans.getRspMessage()));
				}
				
				return cancleRqMSG;
			}
			
			if(proxyTrans.getRspMessage() == null)
				throw new Exception("ProxyDispatcher(afterHandleAfterRQ), SoapRsp == null after all AfterRqHandler ! proxyTrans:"+proxyTrans);
			
			// Only the uncancelled path rebuilds the response, so a message returned by a
			// cancelling handler goes out without reCreateSoap.
			checkSoapRsp(proxyTrans, timerDispatch);
			
			if(ProxyDevice.instanceNullAble().isWriteDebugSoapToFs())
				ProxyUtil.saveSoapToFile(proxyTrans.getRspMessage(), proxyTrans, proxyTrans.getAction().getRspAction(), "DispatcherRSP", log);

			if(log.shouldLog(Level.FINEST)){
				log.addFinest("Proxy RETURN MESSAGE (end transaction)");
				if(ArchiveLogMessage.useAL()){
					log.addFinest(ProxyUtil.soapToString(proxyTrans.getRspMessage()));
				}
				
				if(ProxyDevice.instanceNullAble().isLogAttachments()){
					log.addFinest("Proxy RETURN Attachments :");
					ProxyUtil.logAttachements(proxyTrans.getRspMessage(), proxyTrans.log());
				}
			}
			
			return proxyTrans.getRspMessage();
		}finally{
			// Runs on success, on early return and on exceptions, so the dispatch timer is always
			// stopped and the caller's timer restored.
			if(log.stl() != null){
				log.stl().trace("Stopping part :dispatch - actPart is :"+log.stl().getActPart().getIdent());
				log.stl().stopActPart();
			}
			timerDispatch.stopTimer();
			
			if(log.shouldLogFine())
				log.addFine("ProxyDispatcher(afterRQ), dispatch finished in :"+timerDispatch.getTransactionTime()+"\n");
			
			log.setTransactionTimer(orgTimer);
		}
	}
	
	/**
	 * Rebuilds the response through reCreateSoap, then calls afterRecreateSoapRsp on each response
	 * callback in list order, timing both steps as children of the dispatch timer.
	 */
	private void checkSoapRsp(ProxyTransaction proxyTrans, TransactionTimer timerDispatch)throws Exception{
		proxyTrans.log().startPart(this.getClass(), "checkSoapRsp");
		TransactionTimer tm = timerDispatch.addChild("soapRsp.reCreateSoap");
		proxyTrans.setRspMessage(reCreateSoap(proxyTrans));
		tm.stopTimer();

		ArrayList<ProxyRspCallBack> rspCallBack = proxyTrans.getRspCallBacks();
		if(rspCallBack.size() > 0){
			tm = timerDispatch.addChild("afterRecreateSoapRspCallBack");
			
			proxyTrans.log().addInfo("ProxyDispatcher, found RspCallBacks 'afterRecreateSoapRsp' ("+rspCallBack.size()+") ");
			for(int i=0; i < rspCallBack.size(); i++){
				proxyTrans.log().addInfo("ProxyDispatcher,  'afterRecreateSoapRsp' call ("+rspCallBack.get(i).getName()+") ");
				rspCallBack.get(i).afterRecreateSoapRsp(proxyTrans);
			}				
			
			tm.stopTimer();
		}
		
		proxyTrans.log().stopActPart();
	}
	
	/** Reorg new SOAPMessage with contents of service rspSoap ***/
	private SOAPMessage reCreateSoap(ProxyTransaction trans)throws Exception{
		// Builds a fresh message addressed to the request URI with the response action and sent
		// message id, taking the body root from the current response.
		trans.log().info("ProxyDispatcher reCreateSoap service :"+trans.getService().getProxyServiceName()+", action :"+trans.getAction().getRqAction()+"/"+trans.getAction().getRspAction());
		trans.log().startPart(this.getClass(), "reCreateSoapRsp");
		
		// for calling new ENDPOINT assign new rspAction/response to our rqMESSAGE
		SoapParameter soapParams = new SoapParameter(new SoapEndpoint(trans.getRqUri(), trans.getSoapVersion()),
		    										  trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);
				
		// Attachments on the transaction take priority over those in the response message; when
		// neither source applies, null is passed and the message is built without attachments.
		SoapAttachment[] attachments = null;
		// use attachments form transaction if exists
		if(trans.getAttachs() != null){
			trans.log().info("ProxyDispatcher found attachments on proxy transaction, count attachs '"+trans.getAttachs().length+"' -> reCreate SOAP with attachments");
			attachments = trans.getAttachs();			
		}
		else if(trans.getRspMessage().countAttachments() > 0 || trans.getAction().isCreateMultipartRspAlsoWithoutAttachs()){
			trans.log().info("ProxyDispatcher found attachments on SOAPRsp message -> reCreate SOAP with attachments");
			
			// The array is sized from countAttachments, so when the action forces a multipart
			// response with no attachments it is empty rather than null.
			attachments = new SoapAttachment[trans.getRspMessage().countAttachments()];
			Iterator it = trans.getRspMessage().getAttachments();
			int i=0;
			while(it.hasNext()){
				AttachmentPart attachPart = (AttachmentPart)it.next();
				String cid = attachPart.getContentId();
				// Content ids are wrapped in angle brackets only where missing: "part1" becomes
				// "<part1>", while "<part1>" stays as is.
				if(!cid.startsWith("<")) cid = "<"+cid;
				if(!cid.endsWith(">")) cid = cid+">";
				
				trans.log().fine("ProxyDispatcher found attachments -> reCreate AttachmentPart ContentType :"+attachPart.getContentType()+", ContentId :"+cid);
				
				SoapAttachment attach = new SoapAttachment(attachPart.getDataHandler(),
						attachPart.getContentType(), 
						cid);
				attachments[i] = attach;
				i++;
			}			
		}
		else{
			trans.log().info("ProxyDispatcher found NO attachments -> reCreate SOAP without attachments");
		}
		
		// The response root element is read back through XmlReader and becomes the body of the new
		// message together with the chosen attachments.
		SOAPMessage soap = new SoapMessageCreator().createSoapAttachment(soapParams,
				new XmlReader().read(ProxyUtil.getRootElemFromSoapRsp(trans.getRspMessage(), trans.getAction(), true, true)),
				 attachments);
		
		trans.log().stopActPart();
		return soap;
	}
	
	/**
	 * Appends the comma-separated dependency names of a skipped handler to the skip list and
	 * recurses into each named handler. Example: A lists "B,C" and B lists "D", so "" becomes
	 * "B,C," and then "B,C,D,". An unknown name throws; names already in the list are appended
	 * again.
	 */
	private String addToSkippedDependencyHandler(String skippedList, ProxyBaseInjectionHandler skippedInjectionHandler, ArchiveLogMessage log)throws Exception{
		String depList = skippedInjectionHandler.getDependencyHandler();
		if(depList != null){
			skippedList += depList+",";
			if(log.shouldLogFine())
				log.addFine("ProxyDispatcher, addToSkippedDependencyHandlerList new skippedList :"+skippedList);
			
			String[] skipA = depList.split(",");
			for(int i=0; i < skipA.length; i++){
				HandlerInjection handlerI = ProxyDevice.instanceNullAble().getHandlernjections().getHandlerInjection(skipA[i]);
				if(handlerI == null){
					throw new Exception("addToSpippedDependencyHandler "+skipA[i]);
				}
				
				skippedList = addToSkippedDependencyHandler(skippedList, handlerI.getHandler(), log);
			}
		}
		
		return skippedList;
	}
	
	/**
	 * Runs every dispatch injection handler's filter to choose the handler that performs the
	 * dispatch. Beforehand, dispatch callbacks may veto it; afterwards they are notified. With no
	 * chosen handler, dispatchRq is used.
	 */
	private void handleDispatch(ProxyService service, ProxyTransaction trans)throws Exception{
		ArchiveLogMessage log = trans.log(); 
		ArrayList<ProxyBaseInjectionHandler> listDispatchHandler = service.getListDispatchHandler();
		
		// The size is raised from 0 to 1 only for the log line and timer label; the loops use the
		// real list size.
		int size = listDispatchHandler.size();
		if(size == 0)
			size = 1;
		ArrayList<ProxyDispatchCallBack> callBacks = trans.getDispatchCallBacks();
		
		log.addInfo("\nProxyDispatcher(beforeRQ), *** START TO EXECUTE DISPATCH_RQ_HANDLER ***, size :'"+size+"' ProxyBaseInjectionHandler for dispatchRQ"
				+", handlers :"+service.getListDispatchHandlerStr()
				+", dispatchCallBacks.size :"+callBacks.size());
		
		boolean dispatchDone = false;
		TransactionTimer orgTim = log.getTransactionTimer();
		TransactionTimer dispTim = log.addOrCreateTransactionTimer("DISPATCH_RQ_HANDLER '"+size+"'");
		log.setTransactionTimer(dispTim);

		long stopAll = 0;
		try{
			String skippedDependencyHandler = "";
			ProxyBaseInjectionHandler usedHandler = null;
			log.startPart(this.getClass(), "searchDispatchHandler");
			for(int i=0; i < listDispatchHandler.size(); i++){
				// Filter time for each handler is added into stopAll, which becomes a child timer
				// in the finally block.
				long stop = System.currentTimeMillis();
				ProxyBaseInjectionHandler handler = listDispatchHandler.get(i);
				trans.setLastExecutedHandlerIndex(handler.getIndex());
				if(log.shouldLogFine()){
						log.addFine("\nProxyDispatcher(inDispatchRQ), start filterContent for InjectionHandler :"+handler.getCmName());
				}
				
				if(skippedDependencyHandler.indexOf(handler.getCmName()) != -1){
					log.addInfo("ProxyDispatcher(inDispatchRQ), found handler in skippedDependencyHandler list, skip handler:"+handler.getCmName()); 
					stopAll += System.currentTimeMillis()-stop;
					continue;
				}
	
				boolean useHandler = handler.filterContent("RQ", trans, service);
				stopAll += System.currentTimeMillis()-stop;
				
				// Received DependencyHandler - DO check for Dependencies 
				if(!useHandler){
					// A rejecting handler puts its dependencies on the skip list, so only handlers
					// later in the list are skipped; earlier ones have already been filtered.
					skippedDependencyHandler = addToSkippedDependencyHandler(skippedDependencyHandler, handler, log);
				}
				
				// A DependencyHandler is never chosen for dispatch, but its filter still runs and
				// a rejection still extends the skip list.
				if(handler instanceof DependencyHandler)
					useHandler = false;
				
				if(!useHandler){
					log.addFine("ProxyDispatcher(inDispatchRQ), outcome for filterContent == FALSE, do NOT use InjectionHandler :"+handler.getCmName());
				}
				else{
					log.addFine("ProxyDispatcher(inDispatchRQ), outcome for filterContent == TRUE, USE THIS InjectionHandler :"+handler.getCmName());
					
					if(dispatchDone){
						throw new Exception("More than one dispatch InjectionHandler found for same transacion :"+listDispatchHandler);
					}
					usedHandler = handler;
				}
			}
			
			log.stopActPart();
			if(callBacks.size() > 0)
				log.addInfo("ProxyDispatcher(inDispatchRQ), execute beforeDispatchCallBacks size:"+callBacks.size());
			
			log.startPart(this.getClass(), "beforeDispatch");
			boolean skipDispatch = false;
			// Every callback's beforeDispatch is called, even after one has returned true; the
			// result is true if any callback returned true.
			for(int i=0;i < callBacks.size(); i++){
				boolean skip = callBacks.get(i).beforeDispatch(trans);
				//only override from false to true
				if(!skipDispatch)
					skipDispatch = skip;
			}

			log.stopActPart();
			
			if(!skipDispatch){
				if(usedHandler == null){
					log.addFine("ProxyDispatcher(inDispatchRQ), use normal dispatchRq, NO InjectionDispatchHandler was found/used .....");
					dispatchRq(service, trans, log);
				}
				else{
					log.startPart(this.getClass(), "dispatchRq");
					try{
						log.addFine("ProxyDispatcher(inDispatchRQ), use InjectionDispatchHandler dispatchRq :"+usedHandler.toString());
						usedHandler.execDispatch(trans, service);
					}finally{
						log.stopActPart();
					}
				}
			}
			else
				log.addFine("ProxyDispatcher(inDispatchRQ), skipDispatch from beforeDispatch is true");
		}catch(Throwable e){
			// Non-Exception throwables are wrapped so that one Exception type is stored on the
			// transaction and rethrown; the stored error is what the finally block checks.
			Exception ee = null;
			
			if(e instanceof Exception)
				ee = (Exception)e;
			else
				ee = new Exception(e);
			
			trans.setProxyException(ee);
			throw ee;
		}
		finally{
			if(callBacks.size() > 0)
				log.addInfo("ProxyDispatcher(inDispatchRQ), execute afterDispatchCallBacks size:"+callBacks.size());
			
			// After a successful dispatch every callback gets afterDispatch; after an error, only
			// callbacks whose callAfterDispatchOnError returns true.
			for(int i=0;i < callBacks.size(); i++){
				if(trans.getProxyException() == null)
					callBacks.get(i).afterDispatch(trans);
				else if(callBacks.get(i).callAfterDispatchOnError())
					callBacks.get(i).afterDispatch(trans);
			}
			
			// The filter-time child timer is recorded only when the filters took more than 1 ms in
			// total.
			if(stopAll > 1){
				TransactionTimer tm = dispTim.addChild("DispatchHandler.contentFilter ('"+listDispatchHandler.size()+"') ");
				tm.stopTimer();
				tm.setTransactionTime(stopAll);
			}
			
			dispTim.stopTimer();
			log.setTransactionTimer(orgTim);
		}			
	}
	
	/**
	 * Sends the request according to the endpoint class. A Spirit WS endpoint sets up SSL and
	 * delegates to the action's callback. A NhinConnect endpoint only sets up SSL and logs, with
	 * no call made here. A callback endpoint handles the request itself. Any other endpoint gets a
	 * built SOAP request sent through ProxyCall, and the reply is stored as the response.
	 */
	public static void dispatchRq(ProxyService service, ProxyTransaction proxyTrans, ArchiveLogMessage log) throws Exception{
		log.startPart(ProxyDispatcher.class, "dispatchRq");
		try{
			SoapSecurityEndpoint endpoint = proxyTrans.getEndPoint();
	
			// send SpiritWS request
			if(endpoint instanceof SpiritWSSecurityEndpoint){
				ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL(endpoint.getEndpoint(), log);
				
				log.addInfo("ProxyDispatcher, dispatchRq, found SpiritEhrWs-Endpoint, use SpiritEhrWsClientInt to perform request to :"+endpoint.getEndpoint());
				proxyTrans.getAction().getSwsCallBack().handleRq(service, proxyTrans, endpoint, log);
			}else
	
				// nhinConnectWS endpoint: only SSL setup and logging
				if(endpoint instanceof NhinConnectWSSecurityEndpoint){
					ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL(endpoint.getEndpoint(), log);
					log.addInfo("ProxyDispatcher, dispatchRq, found NhinConnectWS-Endpoint, use NhinConnectWsClientInt to perform request to :"+endpoint.getEndpoint());
				} 
				else if(endpoint instanceof SpiritCallBackEndpoint){
					ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL(endpoint.getEndpoint(), log);
					log.addInfo("ProxyDispatcher, dispatchRq, found SpiritCallBackEndpoint, use "+endpoint.getClass().getName());
					((SpiritCallBackEndpoint)endpoint).handleRq(service, proxyTrans, log);
				}
				else{
					TransactionTimer tm = log.addOrCreateTransactionTimer("createSoapRq(url:"+endpoint.getEndpoint()+")");
					log.addFine("ProxyDispatcher, dispatchRq, start to create SoapParameter");
					SOAPMessage rq = ProxyUtil.createSoapRq(endpoint, proxyTrans);
					tm.stopTimer();
					
					log.addFine("ProxyDispatcher, dispatchRq, create new ProxyRequest");
					SOAPMessage soapRsp = new ProxyCall(proxyTrans, endpoint.getEndpoint(), rq, log, 
							ProxyUtil.getTimeout(endpoint.getEndpoint(), log, service.getProxyServiceType())).rq();
					log.addFine("ProxyDispatcher, dispatchRq, ProxyRequest finished !");
					proxyTrans.setRspMessage(soapRsp);
				}
		}finally{
			log.stopActPart();
		}
	}
	
	// execute method from handler RQ,RSP,ERROR
	public SOAPMessage handle(ProxyTransaction trans, String what, ArrayList<ProxyBaseInjectionHandler> handlers, int execMethod)throws Exception{
		
		// Runs one handler phase in list order and returns the response of the first handler that
		// cancels, or null when none does. Injection handlers may be replaced by per-transaction
		// instances and are filtered first. Skipped dependencies are tracked as in handleDispatch.
		ArchiveLogMessage log = trans.log();
		ProxyService service = trans.getService();
		
		if(service == null)
			throw new Exception("NO proxy service found for dispInfo :"+trans+", available services :\n"+ProxyDevice.instance(log).getMapProxyServices());
		
		log.addInfo("\nProxyDispatcher("+what+"), *** START TO EXECUTE "+what+"_HANDLER ***, size :"+handlers.size()+", handlers :"+handlers+", execMethod :"+execMethod);
		
		// With no handlers the whole phase, timers included, is skipped unless it is the response
		// phase and response callbacks exist.
		if(handlers.size() > 0 ||
				(trans.getRspCallBacks().size() > 0 && execMethod == 1)){
			TransactionTimer orgTim = log.getTransactionTimer();
			TransactionTimer handleTimer = log.addOrCreateTransactionTimer(what+"_HANDLER '"+handlers.size()+"'");
			log.setTransactionTimer(handleTimer);
			
			long stopAll = 0;
			try{
				if(log.stl() != null) log.stl().startPart(this.getClass(), "handlePhase:"+what);
				
				log.setTransactionTimer(handleTimer);
				
				// beforeRspHandlers runs on each response callback before any handler, only for
				// the response method code.
				if(execMethod == 1){
					ArrayList<ProxyRspCallBack> rspCallBack = trans.getRspCallBacks();
					if(rspCallBack.size() > 0){
						log.addInfo("ProxyDispatcher("+what+"), found RspCallBacks 'beforeRspHandlers' ("+rspCallBack.size()+") "+what+"-Handlers '");
						for(int i=0; i < rspCallBack.size(); i++)
							rspCallBack.get(i).beforeRspHandlers(trans);
					}else
						log.addFine("ProxyDispatcher("+what+"), NO RspCallBacks found for 'beforeRspHandlers'");
				}
				
				String skippedDependencyHandler = "";
				for(int i=0; i < handlers.size(); i++){
					ProxyBaseHandler handler = handlers.get(i);
					if(log.stl() != null) log.stl().startPart(this.getClass(), "execHandler:"+handler.getHandlerName());
					try{
						if(handler instanceof ProxyBaseInjectionHandler){
							trans.setLastExecutedHandlerIndex(((ProxyBaseInjectionHandler) handler).getIndex());
							// A per-transaction instance from reInstantiate4Transaction is
							// preferred, then one from reInstantiate; if both return null the
							// configured instance is used. The instance chosen is the one filtered
							// and executed.
							ProxyBaseInjectionHandler handlerN = ((ProxyBaseInjectionHandler)handler).reInstantiate4Transaction(trans);
							if(handlerN != null){
								log.fine("ProxyDispatcher("+what+") - use new instance from reInstantiate4Transaction");
								
								handler = handlerN;
							}
							else{
								handlerN = ((ProxyBaseInjectionHandler)handler).reInstantiate(trans);
								if(handlerN != null){
									log.fine("ProxyDispatcher("+what+") - use new instance from reInstantiate");
									
									handler = handlerN;
								}
							}
							
							if(log.shouldLogFine() )
								log.addFine("\nProxyDispatcher("+what+"), start filterContent for InjectionHandler :"+((ProxyBaseInjectionHandler)handler).getCmName());
						
							
							long stop = System.currentTimeMillis();
							
							// The name is matched together with its trailing comma, because the
							// skip list is built as "B,C,D,".
							if(skippedDependencyHandler.indexOf(((ProxyBaseInjectionHandler)handler).getCmName()+",") != -1){
								log.addInfo("ProxyDispatcher("+what+"), found handler in skippedDependencyHandler list, skip handler:"+((ProxyBaseInjectionHandler)handler).getCmName()); 
								stopAll += System.currentTimeMillis()-stop;
								continue;
							}
							boolean useHandler = ((ProxyBaseInjectionHandler)handler).filterContent(what, trans, service);
							stopAll += System.currentTimeMillis()-stop;
							// A rejecting handler is not executed, and the dependencies it names
							// are skipped for the rest of this phase.
							if(!useHandler){
								log.addFine("ProxyDispatcher("+what+"), outcome for filterContent == FALSE, do NOT use InjectionHandler :"+((ProxyBaseInjectionHandler)handler).getCmName());
								
								skippedDependencyHandler = addToSkippedDependencyHandler(skippedDependencyHandler, (ProxyBaseInjectionHandler)handler, log);
								
								continue;
							}else{
								log.addFine("ProxyDispatcher("+what+"), outcome for filterContent == TRUE, USE THIS InjectionHandler :"+((ProxyBaseInjectionHandler)handler).getCmName());
								
							}
						}
						
						// Handlers that are not injection handlers reach here without any filter
						// or skip check.
						boolean cancleExecution = false;
						if(execMethod == ProxyDispatcher.execMethod_RQ)
							cancleExecution = handler.execRq(trans, service);
						else if(execMethod == ProxyDispatcher.execMethod_RSP)
							cancleExecution = handler.execRsp(trans, service);
						else if(execMethod == ProxyDispatcher.execMethod_ERROR)
							cancleExecution = handler.execError(trans, service);
						
						// A cancelling handler must have set a response, otherwise this throws;
						// returning here skips the remaining handlers, but the finally blocks
						// still close parts, run afterRspHandlers and restore the timer.
						if(cancleExecution){
							if(trans.getRspMessage() == null)
								throw new Exception("ProxyDispatcher, found cancelExecution "+what+"-Handlers '"+handler.methodName()+"', bur RSP msg == null");
							
							log.addInfo("ProxyDispatcher("+what+"), found cancelExecution "+what+"-Handlers '"+handler.methodName()+"', return rsp ......");
							
							if(ProxyDevice.instanceNullAble().isWriteDebugSoapToFs())
								ProxyUtil.saveSoapToFile(trans.getRspMessage(), trans, trans.getAction().getRspAction(), "DispatcherRSP", log);
							
							return trans.getRspMessage();
						}
					}finally{
						if(log.stl() != null) log.stl().stopActPart();
					}
				}
				
				log.addFine("ProxyDispatcher("+what+"-Handlers), finished ....");
				
			}finally{
				// afterRspHandlers also runs when a handler throws or cancels, because it sits in
				// the finally block.
				if(execMethod == 1){
					ArrayList<ProxyRspCallBack> rspCallBack = trans.getRspCallBacks();
					if(rspCallBack.size() > 0){
						log.addInfo("ProxyDispatcher("+what+"), found RspCallBacks 'afterRspHandlers' ("+rspCallBack.size()+") "+what+"-Handlers '");
						for(int i=0; i < rspCallBack.size(); i++)
							rspCallBack.get(i).afterRspHandlers(trans);
					}else
						log.addFine("ProxyDispatcher("+what+"), NO RspCallBacks found for 'afterRspHandlers'");
				}
				
				if(stopAll > 1){
					TransactionTimer tm = handleTimer.addChild("execute."+what+".contentFilters ('"+handlers.size()+"') ");
					tm.stopTimer();
					tm.setTransactionTime(stopAll);
				}
				
				handleTimer.stopTimer();
				log.setTransactionTimer(orgTim);
				if(log.stl() != null) log.stl().stopActPart();
			}
		}
		
		// Null tells the caller that no handler cancelled and the phase ran to its end, or was
		// skipped.
		return null;
	}

}
