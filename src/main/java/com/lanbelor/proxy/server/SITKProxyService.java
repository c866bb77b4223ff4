/*
 * Serves the ITK SOAP endpoint by handing SOAP 1.1 requests to the inherited handleMessageTrans
 * and then sending infrastructure and business acknowledgements on background threads. SOAP 1.2
 * requests, plain HTTP calls, unsupported actions and non-anonymous replyTo addresses are instead
 * answered with an HTTP 500 and a SOAP 1.1 fault. Every fault is built by createFault, which adds
 * an itk ToolkitErrorInfo element under the fault detail. Whether and where acknowledgements go is
 * read from the "ITKConfigMap" code map.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.proxy.handler.itk.ITKUtil;
import com.lanbelor.proxy.handler.itk.data.ITKAssertion;
import com.lanbelor.proxy.handler.itk.data.ITKErrorInfo;
import com.lanbelor.proxy.handler.itk.data.ITKServiceList;
import com.lanbelor.proxy.handler.itk.data.ITKTimestamp;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapServerListener;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SITKProxyService extends SProxyBaseSoapServer{

	/**
	 * Passed to the superclass constructor and used as the prefix of the log action for
	 * unsupported SOAP actions.
	 */
	public static final String serviceName 		= "ITKProxy";
	
	
	public SITKProxyService()
	{
		super(serviceName,"ITK/wsdl/CoreServices-v1-0.wsdl","",true,
			new SoapServerListener(){
				// Answers a request without a SOAPAction by setting status 500 only; no fault body
				// is written.
				public void noSOAPActionFound(HttpServletRequest http_request, HttpServletResponse http_response)
				{
					System.out.println("SITKProxyService - noSOAPActionFound - set HTTP status 500");
					http_response.setStatus(500);
				}

				public SOAPMessage soapActionNotSupported(HttpServletRequest http_request, HttpServletResponse http_response)
				throws SOAPException
				{
			        // Builds its own log because this anonymous listener has no request
			        // transaction to log to.
			        ArchiveLogMessage log = new ArchiveLogMessage(new Action(serviceName+"_soapActionNotSupported"),"","EldaZo");
					// A fresh id is made here because no request message id is available at this
					// point.
					String id = "uuid:"+UUIDFactory.getInstance().newUUID().toString().toUpperCase();
					System.out.println("SITKProxyService - soapActionNotSupported - set HTTP status 500");
					try
					{
						http_response.setStatus(500);
						SOAPMessage soap = createFault(ITKException.invalidMessage(new Throwable("SoapAction NOT SUPPORTED by SITKProxyService")),"http://"+http_request.getRemoteAddr(),id,http_request.getRequestURL()+"",log);
						
						System.out.println("SITKProxyService soapActionNotSupported - write SOAP Fault :\n"+ProxyUtil.soapToString(soap));
						// The log is written before returning so the fault text is kept even if
						// the caller fails to send it.
						log.log();
					
						return soap;
					}catch(Exception e)
					{
						http_response.setStatus(500);
						log.addError("SITKProxyService soapActionNotSupported - createFault FAILED :"+e.getMessage(),e);
					e.printStackTrace();
						log.log();
						// Rethrown as SOAPException because that is the only checked exception
						// this callback declares.
						throw new SOAPException("Failed to createFault ",e);
					}
				}//end soapActionNotSupported
		});
			//add to service url mapping generator
	    //soap 1.1
	    mapPortContextPath.put("SendCDADocument-v2-0_pttPort",	"/EldaZo/ITK");
	    mapPortContextPath.put("SendDocument-v1-0_pttPort",		"/EldaZo/ITK");
	    mapPortContextPath.put("BroadcastDocument-v1-0_pttPort","/EldaZo/ITK");
	    //for ACK
	    mapPortContextPath.put("SendInfrastructureAck-v1-0_pttPort",	"/EldaZo/ITK");
	    mapPortContextPath.put("SendBusinessAck-v1-0_pttPort",			"/EldaZo/ITK");
	    
		// Taken from ITKServiceList, so the request and response actions known to this service
		// come from that class and not from this one.
		mapRequestResponseActions = ITKServiceList.getServiceRqRspActionMap();
	}


	/**
	 * for checking of asynchronous messages.
	 * A non anonymous replyTo is answered with a SOAP Fault.
	 * 
	 * @param requestMessage SOAPMessage
	 * @param http_request HttpServletRequest
	 * @param http_response HttpServletResponse
	 * @param request_action String
	 * 
	 * @return Response address
	 * 
	 * @throws SOAPException
	 */
	protected String isAsynchrone(SOAPMessage requestMessage, HttpServletRequest http_request, HttpServletResponse http_response,String request_action)
	throws SOAPException
	{
		// A null result from the superclass is returned unchanged and needs no fault.
		String replyTo = super.isAsynchrone(requestMessage, http_request, http_response, request_action);
		if(replyTo==null)
			return replyTo;
		
		ArchiveLogMessage log=null;
		try
		{
			// The log is created inside the try so that a failure here still reaches the catch,
			// which then falls back to printing the stack trace.
			log = createLog(request_action);
			
			log.info("SITKProxyService check replyToValue for isAsynchrone found NON anonymous in synchronous-only pattern - replyTo is:"+replyTo);
			http_response.setStatus(500);
			// The fault reuses the message id read from the request SOAP header, not a fresh id as
			// the other fault paths do.
			SOAPMessage soap = createFault(ITKException.nonAnonymousReplyToInSynchronousMessage(new Throwable(
				"Wrong anonymous URL '"+replyTo+"' in replyTo")),"http://"+http_request.getRemoteAddr(),ProxyUtil.getMessageIDFromElem(requestMessage.getSOAPHeader()) ,http_request.getRequestURL()+"",log);
			log.addInfo("SITKProxyService isAsynchrone - write SOAP Fault :\n"+ProxyUtil.soapToString(soap));
			// The fault is written and the stream closed here, so a non-null return means the
			// response has already been sent.
			soap.writeTo(http_response.getOutputStream());
			http_response.getOutputStream().close();
			return replyTo;
		}catch(Exception e)
		{
			if(log!=null)
				log.error(e.getMessage(),e);
			else
				e.printStackTrace();
			throw new SOAPException(e);
		}
	}//end isAsynchrone
	
	
	protected void executeHttp(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException
	{
		ArchiveLogMessage log = createLog("executeHttp");
        Map<?,?> parameter = http_request.getParameterMap();
        // A request carrying a wsdl parameter is passed to the superclass; any other plain HTTP
        // call gets a fault.
        if(parameter.containsKey("wsdl"))
        {
        	log.addInfo("SITKProxyService executeHttp - eceived wsdl paramater in httpCall - call super.executeHttp");
        	super.executeHttp(http_request, http_response);
        }
        else
        {
			log.addInfo("SITKProxyService executeHttp - handle http call - set http status to 500");
			http_response.setStatus(500);
			String id = "uuid:"+UUIDFactory.getInstance().newUUID().toString().toUpperCase();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream(); 
				// The whole body is buffered first, so it can be parsed as XML.
				FileSystemUtil.copyInOut(http_request.getInputStream(), out);
				Document doc = XmlCreator.createDocument(out.toByteArray());
				if(doc.getDocumentElement().getNamespaceURI().indexOf("http://schemas.xmlsoap.org/soap/envelope")==-1)
				{
					SOAPMessage soap = createFault(ITKException.invalidSoapVersion(new Throwable("NO SOAP 1.1 message")),"http://"+http_request.getRemoteAddr(),id,http_request.getRequestURL()+"",log);
					log.addInfo("SITKProxyService executeHttp - write SOAP Fault :\n"+ProxyUtil.soapToString(soap));
					soap.writeTo(http_response.getOutputStream());
					return;
				}
			}catch(Exception ee)
			{
				// A body that fails to parse is only logged; control falls through to the generic
				// plain-HTTP fault below.
				log.addError("Error",ee);
			}
			try
			{
				// Reached when the body is a SOAP 1.1 envelope or could not be checked, so the
				// caller gets the "plain http not supported" fault.
				SOAPMessage soap = createFault(ITKException.invalidSoapVersion(new Throwable("NO SOAP MESSAGE - Plain http not supported by SITKProxyService")),"http://"+http_request.getRemoteAddr(),id,http_request.getRequestURL()+"",log);
				log.addInfo("SITKProxyService executeHttp - write SOAP Fault :\n"+ProxyUtil.soapToString(soap));
				soap.writeTo(http_response.getOutputStream());
			}catch(Exception e)
			{
				http_response.setStatus(500);
				log.addError("SITKProxyService executeHttp - createFault FAILED :"+e.getMessage(),e);
				throw new IOException("Failed to createFault ",e);
			}
		}
	
		// Skipped on the early return after the SOAP 1.1 version fault.
		log.addInfo("SITKProxyService executeHttp END");
	}
	
	
	protected SOAPMessage soap11Request(SOAPMessage requestMessage, HttpServletRequest httpRequest,String requestAction) throws IOException
	{
		//handle message
		HandleMsgRsp rsp = handleMessageTrans(requestMessage, httpRequest, requestAction);
		// An infrastructure ACK is attempted only when handling left no ProxyException on the
		// transaction; the business ACK below is attempted in both cases.
		if(rsp.getTrans().getProxyException()==null)
		{
			try
			{
				// If this throws on the calling thread, for example while reading config, the
				// IOException ends the method and no business ACK is sent.
				sendInfrastructureAckResponse(rsp.getTrans(),null);
			}catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		sendBusinessAckResponse(rsp.getTrans());
		
		return rsp.getSoap();
	}
	
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest,String requestAction) throws IOException
	{
		//handle message
		HandleMsgRsp rsp = handleMessageTrans(requestMessage, httpRequest, requestAction);
		// Same flow as the three-argument soap11Request.
		if(rsp.getTrans().getProxyException()==null)
		{
			try
			{
				sendInfrastructureAckResponse(rsp.getTrans(),null);
			}catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		sendBusinessAckResponse(rsp.getTrans());
		
		return rsp.getSoap();
	}
	
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest,HttpServletResponse httpResponse,String requestAction)throws IOException
	{//SOAP 1.2 is answered with a SOAP 1.1 Fault
		// The request is never processed; any SOAP 1.2 message is rejected with a SOAP 1.1 fault.
		ArchiveLogMessage log = createLog("soap12Request");
		httpResponse.setStatus(500);
		String id = "uuid:"+UUIDFactory.getInstance().newUUID().toString().toUpperCase();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			// The body is read into a buffer that is never used, so the whole request is consumed
			// before the fault is written.
			FileSystemUtil.copyInOut(httpRequest.getInputStream(), out);
			SOAPMessage soap = createFault(ITKException.invalidSoapVersion(new Throwable("NO SOAP 1.1 message")),"http://"+httpRequest.getRemoteAddr(),id,httpRequest.getRequestURL()+"",log);
			log.addInfo("SITKProxyService soap12Request - write SOAP Fault :\n"+ProxyUtil.soapToString(soap));
			soap.writeTo(httpResponse.getOutputStream());
		}catch(Exception ee)
		{
			log.addError("Error",ee);
		}
		// Returns null because the fault has already been written to the response, or the error
		// has been logged.
		return null;
	}

	protected SOAPMessage soap11Request(SOAPMessage requestMessage, HttpServletRequest httpRequest,HttpServletResponse httpResponse,String requestAction)throws IOException
	{
		//handle message
		HandleMsgRsp rsp = handleMessageTrans(requestMessage, httpRequest, requestAction);
		// -1 is the marker for no HTTP error on the transaction; any other code is copied to the
		// response with its text.
		if(rsp.getTrans().getHttpErrorCode()!=-1)
		{
			rsp.getTrans().log().warn("set HTTP status :"+rsp.getTrans().getHttpErrorCode()+"/"+rsp.getTrans().getHttpErrorText());
			httpResponse.setStatus(rsp.getTrans().getHttpErrorCode(),rsp.getTrans().getHttpErrorText());
			httpResponse.setStatus(rsp.getTrans().getHttpErrorCode());
		}
		// The ACK flow matches the three-argument variant, after the HTTP status has been set.
		if(rsp.getTrans().getProxyException()==null)
		{
			try
			{
				sendInfrastructureAckResponse(rsp.getTrans(),null);
			}catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		sendBusinessAckResponse(rsp.getTrans());
		
		return rsp.getSoap();
	}
	
	
	
	/**
	 * create transaction and set the readable action as specific action
	 *  
	 * @param requestAction String
	 * @param readableAction String
	 * @param httpRequest HttpServletRequest
	 * @param requestMessage SOAPMessage
	 * @param log ArchiveLogMessage
	 * 
	 * @return ProxyTransaction
	 * 
	 * @throws Exception
	 */
	protected ProxyTransaction createTransaction(String requestAction, String readableAction, HttpServletRequest httpRequest, SOAPMessage requestMessage, ArchiveLogMessage log) throws Exception 
	{
		ProxyTransaction trans = super.createTransaction(requestAction, readableAction, httpRequest, requestMessage, log);
		// The specific action is the readable action, so for example "SendDocument-v1-0" rather
		// than the full URN.
		trans.setSpecificAction(readableAction);
		return trans;
	}
	
	/**
	 * create an ITK Error message - to the creation ProxyException.create1_1Fault was used
	 * 
	 * @param ex Throwable
	 * @param sndUrl String
	 * @param receivedMsgId String
	 * @param proxyUrl String
	 * @param log ArchiveLogMessage
	 * 
	 * @return SOAPMessage
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static SOAPMessage createFault(Throwable ex,String sndUrl,String receivedMsgId, String proxyUrl,ArchiveLogMessage log) throws Exception
	{
		// By default the code, fault code and text all come from the exception message.
		String code 			= ex.getMessage();
		String codeFault	= code;
		String text				= ex.getMessage();
		String stackTrace	= ProxyUtil.stacktraceToString(ex);
		if(ex instanceof ProxyException)
		{
			// For a ProxyException only the first entry of its exception list is used; an empty
			// list would throw IndexOutOfBoundsException here.
			code 			= ((ProxyException)ex).getListExceptions().get(0).getCode();
			codeFault		= ((ProxyException)ex).getListExceptions().get(0).getFaultCode();
			text 			= ((ProxyException)ex).getListExceptions().get(0).getText();
		}
		
		// The receivedMsgId argument is not passed on to the fault.
		SOAPMessage soap = ProxyException.create1_1Fault(codeFault,text,proxyUrl,sndUrl,log);
		// Declares the itk prefix on the Body so that the "itk:" prefixed ToolkitErrorInfo added
		// below resolves to that namespace.
		XmlCreator.addAttributeNS(soap.getSOAPBody(),"http://www.w3.org/2000/xmlns/","xmlns:itk","urn:nhs-itk:ns:201005");		
		// Finds the Fault element in the SOAP 1.1 envelope namespace, which create1_1Fault is
		// expected to have produced.
		Element elemSoapFault = XmlInspector.getSpecificElementByName(soap.getSOAPBody(), "Fault", "http://schemas.xmlsoap.org/soap/envelope/");
		log.info("elemSoapFault :"+ProxyUtil.elemToString(elemSoapFault));
		Element elemDetail = (Element)XmlCreator.appendElement(elemSoapFault, "detail");
		
		// The error id uses "uuid_" with an underscore, unlike the "uuid:" ids elsewhere, and the
		// full stack trace travels in the fault.
		ITKErrorInfo objError = new ITKErrorInfo("uuid_"+UUIDFactory.getInstance().newUUID().toString().toUpperCase(), code, "2.16.840.1.113883.2.1.3.2.4.17.268", text, stackTrace);
		objError.toElement(elemDetail, "urn:nhs-itk:ns:201005", "itk:", "ToolkitErrorInfo");
		log.info("elemDetail :"+ProxyUtil.elemToString(elemDetail));

		// saveChanges makes the DOM edits above part of the message before it is written out.
		soap.saveChanges();
		
		return soap;
	}//end createFault
	
	
	/**
	 * in case of an error
	 * 
	 * @param log ArchiveLogMessage
	 * @param requestAction String
	 * @param e Exception
	 * @param requestMessage SOAPMessage
	 * @param requestUrl String
	 * @param requestAddr String
	 * @param trans ProxyTransaction
	 * 
	 * @return SOAPMessage
	 * 
	 * @throws Exception
	 */
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log,String requestAction,Exception e,SOAPMessage requestMessage,String requestUrl,String requestAddr,ProxyTransaction trans) throws Exception
	{
		// createFault runs outside the try, so a failure to build the fault propagates to the
		// caller instead of being logged.
		SOAPMessage soap = createFault(e,trans.getFromAdr(),ProxyUtil.getMessageIDFromSoap(requestMessage),requestUrl,log);
		try
		{
			log.addError("start to Handle ITK specific ERROR");
			ArrayList<ProxyException.ExceptionDetail> eList=null;
			// The fault is stored as the transaction response before the ACK is attempted, so it
			// is returned even if the ACK setup fails.
			trans.setRspMessage(soap);
			Exception error = trans.getProxyException();
			if(error!=null && error instanceof ProxyException)
			{
				// The current exception is appended to the transaction's ProxyException unless it
				// is the same object, so the ACK lists both errors.
				if(!e.equals(error))
					((ProxyException)error).addException("?", e.getMessage(), ProxyException.level_ERROR, e);
				eList = ((ProxyException)error).getListExceptions();
			}
			else
			{
				log.addError("Unable to handle ITK specific ERRROR - FOUND NO ProxyException - createExceptionInvalidMessage");
				// Without a ProxyException the error is wrapped as an invalid-message error so the
				// ACK still carries an error list.
				eList = ITKException.invalidMessage(e).getListExceptions();
			}
    	sendInfrastructureAckResponse(trans,eList);
		}catch(Exception eee)
		{
			log.addError("Error sendITKInfrastructureAckResponse",eee);
		}
		return trans.getRspMessage();
	}//end handleSpecificError

	
	protected String getReadableRqAction(String fullRequestAction,SOAPMessage requestMessage)
	{
		// Strips the service prefix, for example "urn:nhs-itk:services:201005:SendDocument-v1-0"
		// becomes "SendDocument-v1-0"; actions without the prefix are returned unchanged.
		return fullRequestAction.replaceAll("urn:nhs-itk:services:201005:","");
	}
	
	/**
	 *  send the according SendInfrastructureAck message
	 *  To control for which messages the according ACK must be created use the codemap filter.
	 *  Only actions matching the filter get an ACK, e.g. (the default) all documents like SendDocument and incomming SendBusinessAck:
			<item key="sendInfrastructureAckFilter">.*Document.*|.*SendBusinessAck.*</item>
	 *
	 * @param trans ProxyTransaction
	 * @param eList list of errors to store in the ACK, may be null
	 * 
	 * @throws Exception
	 */
	private void sendInfrastructureAckResponse(final ProxyTransaction trans,final ArrayList<ProxyException.ExceptionDetail> eList) throws Exception
	{
		// The config lookup and filter check run on the calling thread, so exceptions from them
		// reach the caller.
		final CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap");
		if(cm==null)
		{
			trans.log().warn("sendInfrastructureAckResponse - ITKConfigMap == null - skip sendInfrastructureAckResponse");
			return;
		}
		// String.matches needs the whole action to match, so with the default,
		// "...SendDocument-v1-0" matches while "...SendInfrastructureAck-v1-0" matches neither
		// branch and is skipped.
		String filter = cm.getCIValue("sendInfrastructureAckFilter",".*Document.*|.*SendBusinessAck.*");
		if(!trans.getAction().getRqAction().matches(filter))
		{
			trans.log().info("SITKProxyService - skip sendInfrastructureAckResponse - action :"+trans.getAction().getRqAction()+", is not matching filter :"+filter);
			return;
		}
		//let thread produce the ACK outside of the main message processing
		Thread td = new Thread()
		{
        public void run()
        {
					ArchiveLogMessage log = createLog(serviceType+"_SendInfrastructureAck");
					log.addOrCreateTransactionTimer("SND_SendInfrastructureAck");
    	    try
	        {
			// Checked inside the thread, so switching sendInfrastructureAck off still starts a
			// thread that exits at once; the default is true.
			if(!cm.getCIValueBool("sendInfrastructureAck",true))
			{
				log.finest("sendInfrastructureAckResponse - sendInfrastructureAck = false - skip sendInfrastructureAckResponse");
				return;
			}
			log.info("sendInfrastructureAckResponse - start processipng for incomming message :"+trans.getAction().getRqAction()+", MsgID :"+trans.getSndMsgID());

			// The ACK URL is required config; without it the exception is logged and nothing is
			// sent.
			String url = cm.getNotNull("InfraAckUrl");
			log.info("sendInfrastructureAckResponse - start to process to URL :"+url);

   		ITKUtil util = new ITKUtil();
			
			
			//get assertion
			ITKAssertion assertion = new ITKAssertion(new ITKTimestamp(UUIDFactory.getInstance().newUUID().toString().toUpperCase(),new DateTime(DateTimeZone.UTC),new DateTime(DateTimeZone.UTC).plusMinutes(30)),ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap").getCIValue("userName","Sample Gateway User"));
			//build endpoint
      		SoapSecurityEndpoint end = new SoapSecurityEndpoint(url, "SOAP 1.1 Protocol", assertion.toDocument().getDocumentElement());
      		end.setAddWsseElement(false);
     		//create ACK document
			Document document = util.sendInfrastructureAckResponse(util.getTrackingId(trans.getRqMessage().getSOAPBody()), util.getService(trans.getRqMessage().getSOAPBody()),cm,eList);//store SOAP Fault/ErrorList if exists
      		//create soap
			SoapParameter soapParams = new SoapParameter(end,"urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0",null,trans.getSndMsgID(),null,null);
			SOAPMessage requestSoap = new SoapMessageCreator().createSoap(soapParams, document);
			ProxyCall request = new ProxyCall(trans,url,requestSoap,log,"10000,60000");
			request.rq();
			log.info("sendInfrastructureAckResponse - END process to URL :"+url);
		}catch(Exception e)
		{
			trans.log().addError("Error sendInfrastructureAckResponse :"+e.getMessage(), e); 
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, early return included, so each thread writes its own log once.
			log.log();
		}
        		}
        	};
        	td.start();
	}//end sendInfrastructureAckResponse webservice

	/**
	 * 
	 *  send the according SendBusinessAck message
	 *
	 * @param trans ProxyTransaction
	 * 
	 * @throws IOException
	 */
	private void sendBusinessAckResponse(final ProxyTransaction trans) throws IOException
	{
		try
		{
			ITKUtil util = new ITKUtil();
			// Whether a business ACK is needed is decided from the request body on the calling
			// thread; a parse failure becomes an IOException.
			if(!util.isBusinessAckRequired(trans.getRqMessage().getSOAPBody()))
			{
				System.out.println("sendBusinessAckResponse - ITKUtil.isBusinessAckRequired returned FALSE - skip sendBusinessAckResponse");
				return;
			}
		}catch(Exception e1)
		{
			throw new IOException(e1);
		}
		//send Business ACK
		//let thread produce the ACK outside of the main message processing
		Thread td = new Thread()
		{
        public void run()
        {
					ArchiveLogMessage log = createLog(serviceType+"_BusinessAck");
					log.addOrCreateTransactionTimer("SND_BusinessAck");
    	    try
	        {
				CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap");
				// Unlike the infrastructure ACK, the config check and action check are done inside
				// the thread, and no action filter is applied.
				if(cm==null)
				{
					log.warn("sendBusinessAckResponse - ITKConfigMap == null - skip sendBusinessAckResponse");
					return;
				}

				// sendBusinessAck defaults to true when it is not configured.
				if(!cm.getCIValueBool("sendBusinessAck",true))//like to set sendBusinessAck default to TRUE
				{
					log.finest("sendBusinessAckResponse - sendBusinessAck = false - skip sendBusinessAckResponse");
					return;
				}
				log.info("sendBusinessAckResponse - start processing for incomming message :"+trans.getAction().getRqAction()+", MsgID :"+trans.getSndMsgID());
				
				// BusinessAckUrl is required config, in the same way as InfraAckUrl.
				String url = cm.getNotNull("BusinessAckUrl");
				log.info("sendBusinessAckResponse - start to process to URL :"+url);
				
	   		ITKUtil util = new ITKUtil();
				
				//get assertion
				ITKAssertion assertion = new ITKAssertion(new ITKTimestamp(UUIDFactory.getInstance().newUUID().toString().toUpperCase(),new DateTime(DateTimeZone.UTC),new DateTime(DateTimeZone.UTC).plusMinutes(30)),ProxyCodeMapper.getCodeMapper().getCodeMapNotNull("ITKConfigMap").getCIValue("userName","Sample Gateway User"));
				//build endpoint
	      SoapSecurityEndpoint end = new SoapSecurityEndpoint(url, "SOAP 1.1 Protocol", assertion.toDocument().getDocumentElement());
	      end.setAddWsseElement(false);
	      //create ACK document
				Document document = util.sendBusinessAckResponse(util.getTrackingId(trans.getRqMessage().getSOAPBody()), util.getService(trans.getRqMessage().getSOAPBody()),cm);
	     	//create soap
				SoapParameter soapParams = new SoapParameter(end,"urn:nhs-itk:services:201005:SendBusinessAck-v1-0",null,trans.getSndMsgID(),null,null);
				SOAPMessage requestSoap = new SoapMessageCreator().createSoap(soapParams, document);
				ProxyCall request = new ProxyCall(trans,url,requestSoap,log,"10000,60000");
				request.rq();
				log.info("sendBusinessAckResponse - END process to URL :"+url);
			}catch(Exception e)
			{
				trans.log().addError("Error sendBusinessAckResponse :"+e.getMessage(), e); 
				e.printStackTrace();
			}
			finally
			{
				log.log();
			}
        		}
        	};
        	td.start();
	}//end sendBusinessAckResponse webservice
	
	/**
	 * Walks the node list depth first and looks for attributes whose name contains
	 * "mustunderstand" in any case; it only prints, and never throws or rejects.
	 */
	public void checkMustUnderstand(ArchiveLogMessage log, NodeList nl)throws Exception
  	{
		if(nl==null)
			return;
		int len = nl.getLength();
		for(int i=0;i<len;i++)
		{
			Node n = nl.item(i);
			NamedNodeMap nm = n.getAttributes();
			if(nm!=null)
			{
				int aLen = nm.getLength();
				for(int j=0;j<aLen;j++)
				{
					Attr na = (Attr)nm.item(j);
					if (na.getName()!=null && na.getName().toLowerCase().indexOf("mustunderstand")!=-1)
					{
						String val = na.getValue()+"";
						// Only "1" or "true", in any case, counts as set; "0" or "false" are
						// ignored.
						if(val.equals("1") || val.equalsIgnoreCase("true"))
						{
							String name = n.getLocalName();
							// Nodes built without namespaces have no local name, so the qualified
							// name is used; then "wsa:To" fails the "TO" test while a namespaced
							// To with local name "To" passes.
							if(name==null)name=n.getNodeName();
							if(name.equalsIgnoreCase("TO"))
								System.out.println("ITKBaseValidationHandler accept MustUnderstand TRUE for :"+name);
							else
								System.out.println("ITKBaseValidationHandler DO NOT accept MustUnderstand for :"+name);
						}//endif
					}//endif
				}//endfor
				// Recursion happens only for nodes with an attribute map, which means elements;
				// text nodes have none and are never descended.
				checkMustUnderstand(log, n.getChildNodes());
        
			}//endif
		}//end for
	}//end checkMustUnderstand

}//end Service
