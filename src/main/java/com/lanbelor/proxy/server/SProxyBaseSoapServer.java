/*
 * Forms the common request pipeline for the proxy SOAP services, which subclass it and supply a
 * readable action name, a service-specific error response and their port and action maps. A
 * request enters handleMessage, which builds an ArchiveLogMessage and a ProxyTransaction, checks
 * the license, calls the beforeDispatchMessage hook and hands the transaction to ProxyDispatcher.
 * Any failure goes to handleError, which runs the configured error handlers and then builds a
 * fault: the subclass fault first, otherwise a generic one. The log record and its optional STL
 * trace are shared by every step of one request, and they are written at the end unless the
 * transaction defers that.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.license.LicenseManager;
import com.lanbelor.license.Product;
import com.lanbelor.license.ValidationStatus;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapServer;
import com.lanbelor.soap.SoapServerListener;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.QuareTec;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

public abstract class SProxyBaseSoapServer extends SoapServer {

	private static final Logger logger = Logger.getLogger(SProxyBaseSoapServer.class);

	/**
	 * Empty by default; getWsdlHttpRequestExcludeParameter returns it, so subclasses that need
	 * exclusions must replace this array.
	 */
	protected String[] wsdlHttpExcludeParams = new String[0];

	protected String serviceType;
	protected String wsdl;
	protected String targetNS = null;

	/**
	 * Maps port names to context paths; subclass constructors fill it, and getPortContextPathMap
	 * hands out the live map, not a copy.
	 */
	protected HashMap<String,String> mapPortContextPath = new HashMap<>();
	/**
	 * Maps each accepted request action to the action of its response.
	 */
	protected HashMap<String,String> mapRequestResponseActions = new HashMap<>();

	public SProxyBaseSoapServer(String type, String wsdl, String targetNS, boolean useExtSoapMehthod, SoapServerListener listener) {
		super(useExtSoapMehthod, listener);
		this.serviceType = type; 
		this.wsdl = wsdl;
		this.targetNS = targetNS;
		logger.info("create new instance of '" + type + "', wsdl '" + wsdl + "', targetNS '" + targetNS + "', useExtSoapMehthod :" + useExtSoapMehthod);
	}
	
	/**
	 * Uses the SoapServer no-argument constructor; every subclass in this package calls this
	 * variant.
	 */
	public SProxyBaseSoapServer(String type, String wsdl, String targetNS) {
		this.serviceType = type; 
		this.wsdl = wsdl;
		this.targetNS = targetNS;
		logger.info("create new instance of '" + type + "', wsdl '" + wsdl + "', targetNS '" + targetNS + "'");
	}
	
    protected HashMap<String, String> getPortContextPathMap() {
		return this.mapPortContextPath;
	}

	protected HashMap<String, String> getRequestResponseActionMap() {
		return this.mapRequestResponseActions;
	}

	protected String getTargetNamespace(){
		return "urn:ihe:iti:xds-b:2007";
	}

	protected String[] getWsdlHttpRequestExcludeParameter(){
		return this.wsdlHttpExcludeParams;
	}

	protected String getWsdlName() {
		return this.wsdl;
	}

	protected String getWsdlPath() {
		return "wsdl/";
	}

	/**
	 * dummy httpRequestImplementation
	 */
	protected void httpRequest( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws IOException {
		throw new IOException( this.serviceType + ".httpRequest NOT implemented ");
	}

	protected SOAPMessage soap11Request( SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction ) throws IOException {
		throw new IOException( this.serviceType + ".soap11Request NOT implemented ");
	}

	/**
	 * The asynchronous variants cannot throw because their signature declares no exception, so
	 * they only log the error and the caller gets no reply.
	 */
	protected void soap11RequestAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String replyTo) {
		try {
			throw new IOException( this.serviceType + ".soap11RequestAsynchrone NOT implemented ");
		} catch (IOException e) {
			logger.error(e);
		}
		return;
	}

	protected void soap12RequestAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String replyTo) {
		try {
			throw new IOException( this.serviceType + ".soap12RequestAsynchrone NOT implemented ");
		} catch (IOException e) {
			logger.error(e);
		}
		return;
	}
	
	protected abstract String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage);
	
	protected ArchiveLogMessage createLog(String readableAction) {
		// The service type fills two fields of the record, and the readable action becomes its
		// Action.
		return new ArchiveLogMessage(STLType.Backend.name(), STLDevice.EldaZo.name(), this.serviceType, this.serviceType, new Action(readableAction), "");
	}
	
	public static void main(String[] args) {
	}

	protected ProxyTransaction createTransaction(String requestAction, String readableAction, HttpServletRequest httpRequest, SOAPMessage requestMessage, ArchiveLogMessage log) throws Exception {
		
		TransactionTimer timer = log.addOrCreateTransactionTimer("createTransaction");
		
		// The message ID is read before the transaction is built because the constructor takes it.
		String msgID = this.getRequestMessageID(requestMessage);

		// The STL trace is optional. When present it is cast to QuareTec, so any other
		// implementation would fail here with a ClassCastException.
		if (log.stl() != null) {
			log.stl().startPart(this.getClass(), "createTransaction");			
			log.stl().trace("add soap request to stl");
			((QuareTec) log.stl()).addSoapRequest(requestMessage, "SoapReceived");
		}
		
		ProxyTransaction transaction = new ProxyTransaction (
				log,
				this.serviceType, 
				readableAction, 
				requestMessage,
				httpRequest, 
				requestAction, 
				msgID);
		
		// The subject is composed here, so a specific action set afterwards by an overriding
		// createTransaction, as in the policy service, does not appear in it.
		log.setSubject(this.serviceType + " received "  + readableAction + "/" + transaction.getSpecificAction() + " - from :" + transaction.getSndHost() + " - XFF :" + transaction.getForwardedFor());		

		timer.stopTimer();		
		if (log.stl() != null) {
			log.stl().stopActPart();			
		}
		return transaction;
	}

	protected SOAPMessage handleMessage(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		String readableAction = getReadableRqAction(requestAction, requestMessage);
		return handleMessage(requestMessage, httpRequest, requestAction, readableAction, createLog(readableAction)).getSoap();
	}

	protected HandleMsgRsp handleMessageTrans(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		String readableAction = getReadableRqAction(requestAction, requestMessage);
		return handleMessage(requestMessage, httpRequest, requestAction, readableAction, createLog(readableAction));
	}
	
	protected HandleMsgRsp handleMessage(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String readableAction, ArchiveLogMessage log) throws IOException {
		// The readable and full actions swap position between this overload and the six-argument
		// one; a destination of null is passed on to ProxyDispatcher.
		return handleMessage(requestMessage, httpRequest, readableAction, requestAction, null, log);
	}
	
	/**
	 * Runs after the license check and just before dispatch; subclasses override it to adjust the
	 * transaction, for example its logOnDispatch flag.
	 */
	public void beforeDispatchMessage(ProxyTransaction trans) {
		
	}
	
	public void beforeHandlerExecution(ProxyTransaction trans) {
		
	}
	
	protected HandleMsgRsp handleMessage(SOAPMessage requestMessage, HttpServletRequest httpRequest, String readableAction, String requestAction, String destination, ArchiveLogMessage log) throws IOException {
		
		log.addInfo( this.serviceType + "_" + readableAction + " transaction START, full rqAction :" + requestAction);
		HandleMsgRsp rsp = null;
		
		// The timer is named by service and action, for example
		// XcaInitGwProxy_RegistryStoredQuery.
		TransactionTimer trans = log.addOrCreateTransactionTimer( this.serviceType + "_" + readableAction );
		ProxyTransaction transaction = null;
	
		try {
			if (log.stl() != null) {
				log.stl().startPart(this.getClass(), "handleMessage");			
			}
			// If createTransaction throws, transaction stays null, and handleError and the final
			// logging step both handle that case.
			transaction = createTransaction(requestAction, readableAction, httpRequest, requestMessage, log);			
			transaction.setReplyTo(super.isAsynchrone(requestMessage, httpRequest, null, requestAction));
			// license validation of the licensee
			LicenseManager lm = LicenseManager.getInstance(Product.Proxy);
			ValidationStatus vs = lm.isLicensed();
			// An invalid license only raises an alert on the trace; the request is still
			// dispatched.
			if( !vs.equals(ValidationStatus.VALID) ){
				transaction.log().stl().alert(vs.toString());
			}
			beforeDispatchMessage(transaction);
			rsp = new HandleMsgRsp(new ProxyDispatcher().dispatch(transaction, destination, this), transaction, log);
		} catch (Throwable e) {

			// Throwable is caught so that Errors also end in a SOAP fault; anything that is not an
			// Exception is wrapped first.
			SOAPMessage msg = handleError(
												log,
												requestAction, 
												e instanceof Exception?(Exception)e:new Exception(e), 
												requestMessage, 
												httpRequest.getRequestURL().toString(), 
												httpRequest.getRemoteAddr(), 
												transaction);
			rsp = new HandleMsgRsp(msg, transaction, log);
			
		} finally {
			 
			// The timer always stops. A failure while closing the log section replaces even a
			// successful response with an error response.
			trans.stopTimer();
			try {
				log.addInfo( this.serviceType + "_" + readableAction + " transaction END");
				if (log.stl() != null) {
					log.stl().stopActPart();			
				}
			} catch (Exception e) {
				rsp = new HandleMsgRsp(handleError(
													log, 
													requestAction, 
													e, 
													requestMessage, 
													httpRequest.getRequestURL().toString(), 
													httpRequest.getRemoteAddr(), 
													transaction),transaction, log);
			}
		}

		// The response is recorded on the trace whether it came from the dispatcher or from
		// handleError.
		if (log.stl() != null && rsp != null) {
			((QuareTec) log.stl()).addSoapResponse(rsp.getSoap(), "SoapResponding");
		}

		// The log is written here when createTransaction failed or the transaction keeps
		// logOnDispatch set; a subclass that clears the flag must write the log itself.
		if ((transaction == null) || transaction.isLogOnDispatch()) {
			log.log();
		}

		return rsp;
	}
	
	protected abstract SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception;
	
	/**
	 * Steps, in order: log the failure and the request, run the configured ERROR handlers, ask the
	 * subclass for a fault, fall back to a generic fault, then log whatever response was chosen.
	 */
	protected SOAPMessage handleError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws IOException {
		log.addError("E R R O R for P R O X Y - S E R V I C E :" + this.serviceType + ", R E Q U E S T - A C T I O N :" + requestAction, e);
		
		if (trans != null) {
			log.addError(trans.getService() + "");
			log.addError(trans + "");			
		} else {
			log.addError("ProxyTransaction is NULL");
		}
		
		log.addError("\n\nR E Q U E S T - M E S S A G E :");
		// A request that cannot be printed is skipped, so the rest of the error handling still
		// runs.
		try {
			log.addError(ProxyUtil.soapToString(requestMessage));
		} catch (Exception ex) {
		}
		
		try {
			// Error handlers run only when both the transaction and its service exist; their
			// failures are logged and not rethrown.
			if (trans != null && trans.getService() != null) {
				log.addError("call ProxyDispatcher handleError for requestAction :" + requestAction + " and serviceType :" + this.serviceType);
				trans.setProxyException(e);
				new ProxyDispatcher().handle(trans, "ERROR", trans.getService().getListErrorHandler(), 0x02);
			}
		} catch (Exception e1) {
			log.addError("Error executeError handlers (transaction == null || service == null) :" + e1.getMessage(), e1);
		}
		
		SOAPMessage error = null;
		try {
			log.addError("call handleSpecificError for requestAction :" + requestAction + " and serviceType :" + this.serviceType);
			// An exception from the subclass counts the same as a null result and leads to the
			// generic fault below.
			error = handleSpecificError(log, requestAction, e, requestMessage, requestUrl, requestAddr, trans);
		} catch (Exception e1) {
			log.addError("Error create soapErrorRsp :" + e1.getMessage(), e1);
			log.addError("Error create soapErrorRsp originalError :" + e.getMessage(), e);
		}
		
		if (error == null) {
			try {
				log.addError("Error response is still NULL - call ProxyException.createSoapFault for requestAction :" + requestAction + " and serviceType :" + this.serviceType);
				error = ProxyException.createSoapFault(e.getMessage() 
						, this.serviceType
						, requestAddr
						, getRequestMessageID(requestMessage)
						, log);
			} catch (SOAPException e1) {
				// Only when not even a generic fault can be built does the caller receive an
				// IOException instead of a SOAP response.
				throw new IOException(
					"ERROR unable to create SoapErrorRsp for " 
					+ this.serviceType + "_" + requestAction 
					+ ", msg :" 
					+ e.getMessage()
					+ ", msg2 :" 
					+ e1.getMessage());
			}
		}
		
		log.addError("\n\nR E S P O N S E - M E S S A G E :");
		try {
			log.addError(ProxyUtil.soapToString(error));
		} catch (Exception ex) {
		}
		
		return error;	
	}

}
