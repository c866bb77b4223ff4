/*
 * Carries proxy errors as an exception holding an ordered list of details, each with a code, text,
 * level, optional location and fault code, and turns them into SOAP fault responses. Every
 * constructor records a first detail pointing back at the exception itself, and addException can
 * append more. The static create methods fix the code and text for known policy, assertion and
 * prescription failures. setSoapFaultRsp reads the first detail's code, builds a SOAP 1.2 fault
 * through createSoapFault and stores it as the transaction's response, while create1_1Fault builds
 * a SOAP 1.1 fault by hand. The printStackTrace overrides walk the detail list instead of printing
 * a single trace.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultCode;
import com.lanbelor.soap.fault.FaultNode;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.fault.FaultRole;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProxyException extends Exception {
    private static final long serialVersionUID = -4591577689509389274L;

    /**
     * Each level pairs a name with a rank from 0 to 3; the constructors that take no level record
     * level_ERROR.
     */
    public static ExceptionLevel level_INFO = new ExceptionLevel("INFO",0);
    public static ExceptionLevel level_WARN = new ExceptionLevel("WARN",1);
    public static ExceptionLevel level_ERROR = new ExceptionLevel("ERROR",2);
    public static ExceptionLevel level_FATAL = new ExceptionLevel("FATAL",3);

    /**
     * Details in insertion order; index 0 is always the one added by a constructor, which
     * setSoapFaultRsp relies on.
     */
    private ArrayList<ExceptionDetail> listExceptions = new ArrayList<ExceptionDetail>();
    
    /**
     * The message joins code and text, e.g. code "4700" and text "x" give "4700 : x", while the
     * detail keeps code and text apart.
     */
    public ProxyException(String code, String txt, ExceptionLevel level) {
        super(code+" : "+txt);
        addException(code, txt, level, this);
    }
    public ProxyException(String code, String txt, String location, ExceptionLevel level) {
        super(code+" : "+txt+" : "+location);
        addException(code, txt, location, level, this);
    }
    public ProxyException(String code, String txt) {
        super(code+" : "+txt);
        addException(code, txt, level_ERROR, this);
    }
    /**
     * The message names the cause's class, e.g. code "1001", text "t" and an IOException give
     * "1001 : java.io.IOException:t"; th must be non-null because its class is read in the super
     * call.
     */
    public ProxyException(String code, String txt, Throwable th) {
        super(code+" : "+th.getClass().getName()+":"+txt,th);
        addException(code, txt, level_ERROR, this);
    }
    /**
     * This is the only form that records a fault code different from code; every other constructor
     * copies code into the detail's fault code.
     */
    public ProxyException(String code, String faultCode, String txt, Throwable th) {
        super(code+" : "+th.getClass().getName()+":"+txt,th);
        addException(code, txt, level_ERROR, this,faultCode);
    }
    
    /**
     * Appends a further detail; e is normally the exception carrying the list, which
     * printStackTrace handles by printing that exception's plain trace.
     */
    public void addException(String code, String txt, ExceptionLevel level, Exception e, String faultCode) {
        listExceptions.add(new ExceptionDetail(txt, code, level, e,faultCode));
    }

    public void addException(String code, String txt, ExceptionLevel level, Exception e) {
        listExceptions.add(new ExceptionDetail(txt, code, level, e));
    }

    
    public void addException(String code, String txt, String location,  ExceptionLevel level, Exception e) {
        listExceptions.add(new ExceptionDetail(txt, code,location, level, e));
    }
    
    public ArrayList<ExceptionDetail> getListExceptions() {
        return listExceptions;
    }
    
    
    
    /**
     * Code 4701 is shared with createProxyErroNoPolFound and createProxyErrorNoConsent, so only
     * the text tells these three apart.
     */
    public static Exception createProxyErrotNoPolForPat(String patID) {
        return new ProxyException("4701", "NO POLICY FOUND FOR PATIENT :"+patID+"\nThe patient has not given consent to the requested service!");
    }

    
    
    /**
     * With a cause, its message is embedded in the text and it becomes the exception's cause; with
     * null, the code-and-text constructor is used, since the Throwable form would fail on
     * th.getClass().
     */
    public static Exception createProxyErroAssertionValidateError(Throwable th) {
        if (th != null) {
            return new ProxyException("1001", "Error validating assertion ("+th.getMessage()+")",th);
        }
        return new ProxyException("1001", "Error validating assertion");
    }
    public static Exception createProxyErroAssertionTRCValidateError(Throwable th) {
        if (th != null) {
            return new ProxyException("1002", "Error validating TRC assertion ("+th.getMessage()+")",th);
        }
        return new ProxyException("1002", "Error validating TRC assertion");
    }
    public static Exception createProxyErroAssertionIsNullForValidate(String handlerName) {
        return new ProxyException("1003", handlerName+"(Assertion is NULL, unable to validate)");
    }
    public static Exception createProxyErroAssertionExpired(Throwable th) {
        if (th != null) {
            return new ProxyException("1030", "Assertion is expired ("+th.getMessage()+")",th);
        }
        return new ProxyException("1030", "Assertion is expired");
    }
    public static Exception createProxyErroTRCAssertionExpired(Throwable th) {
        if (th != null) {
            return new ProxyException("1031", "TRC Assertion is expired ("+th.getMessage()+")",th);
        }
        return new ProxyException("1031", "TRC Assertion is expired");
    }

    
    public static Exception createProxyErroNotAllowed(String txt) {
        return new ProxyException("4700", "NOT ALLOWED!\n"+txt);
    }
    
    public static Exception createProxyErroNoPolFound() {
        return new ProxyException("4701", "NO POLICY FOUND");
    }
    
    public static Exception createProxyErrorInsufficientRights(String outCome) {
        return new ProxyException("4703", "INSUFFICIENT RIGHTS :\n"+outCome);
    }

    public static Exception createProxyErrorPolicyViolation() {
        return new ProxyException("4705", "Policy Violation!\nCountry A does not allow for consent giving or revoking in other countries.");
    }

    public static Exception createProxyErrorUnknownPolicy(String strPolicySetId) {
        return new ProxyException("4706", "Unknown policy!\nThe provided privacy policy identifier '"+strPolicySetId+"' is not supported by country A.");
    }
    public static Exception createProxyErrorNoConsent() {
        return new ProxyException("4701", "No consent!\nCountry-A requires for a general con-sent for epSOS that MUST have been given in country A before more specific consents can be accepted.");
    }
    public static Exception createProxyErrorWeakAuthentication() {
        return new ProxyException("4702", "Weak Authentication!\nCountry A requests a higher authenti-cation trust level than assigned to the HCP (e.g. password-based login is not accepted for the requested operation).");
    }
    
    public static Exception createProxyErrorNoMatch() {
        return new ProxyException("4105", "No match!\nNo matching ePrescription was found (ERROR)");
    }
    public static Exception createProxyErrorInvalidDispensation(String patID) {
        return new ProxyException("4106", "Invalid Dispensation!\nThere is NO ePrescription for Patient '"+patID+"' available.");
    }
    
    
    
    
    
    
    

    /**
     * The full exception message, code prefix included, becomes the fault reason, e.g. "4701 : NO
     * POLICY FOUND". For a ProxyException the fault code comes from the first detail; for any
     * other exception the message serves as both code and reason. The fault role is the service
     * type and name joined by " / ".
     */
    public static void setSoapFaultRsp(Exception ex, ProxyTransaction trans) throws IOException {
        String msg  = ex.getMessage();
        String code = ex.getMessage();
        
        if (ex instanceof ProxyException) {
            trans.log().addError("ProxyException createSoapFault for ProxyException :"+ex.getMessage(),ex);
            ExceptionDetail detail = ((ProxyException)ex).listExceptions.get(0);
            trans.setRspMessage (createSoapFault(detail.getCode(), msg, trans.getService().getProxyServiceType()+ " / " + trans.getService().getProxyServiceName(), trans.getSndHost(), trans.getSndMsgID(),trans.log(),"SOAP 1.2 Protocol"));
        } else {
            trans.log().addError("ProxyException createSoapFault for Exception :"+ex.getMessage(),ex);
            trans.setRspMessage (createSoapFault(code, msg, trans.getService().getProxyServiceType()+ " / " + trans.getService().getProxyServiceName(), trans.getSndHost(), trans.getSndMsgID(),trans.log(),"SOAP 1.2 Protocol"));
        }
        
    }
    /**
     * Passes a null code, so createSoapFault uses msg as the fault code as well as the reason.
     */
    public static SOAPMessage createSoapFault (String msg, String service, String remAddr, String rqMsgID, ArchiveLogMessage log) throws IOException {
        return createSoapFault(null, msg, service, remAddr, rqMsgID, log,"SOAP 1.2 Protocol");
    }
    /**
     * Builds the SOAP 1.1 fault body directly as DOM: faultcode gets the SOAP-ENV prefix, so
     * "Client" becomes "SOAP-ENV:Client", followed by faultstring and faultactor. Unlike
     * createSoapFault, no request message ID is passed, and errors propagate as thrown rather than
     * wrapped.
     */
    public static SOAPMessage create1_1Fault(String codeStr, String stringStr, String proxyUrl, String remoteAdr, ArchiveLogMessage log) throws Exception{
        Document Fault = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder().getDOMImplementation().
                createDocument("http://schemas.xmlsoap.org/soap/envelope/","SOAP-ENV:Fault", null);
        Element code = Fault.createElement("faultcode");
        code.setTextContent("SOAP-ENV:"+codeStr);
        Fault.getDocumentElement().appendChild(code);
        Element string = Fault.createElement("faultstring");
        string.setTextContent(stringStr);
        Fault.getDocumentElement().appendChild(string);
        Element actor = Fault.createElement("faultactor");
        actor.setTextContent(proxyUrl);
        Fault.getDocumentElement().appendChild(actor);
        
        SoapEndpoint endpoint = new SoapEndpoint(remoteAdr,"SOAP 1.1 Protocol");
        
        // The action is the WS-Addressing fault action; the other addressing fields stay null.
        SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/soap/fault", null, null, null, null);
        SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, Fault);
        
        log.addError("ProxyException createSoapFault SoapMsg :\n"+ProxyUtil.soapToString(soapMsg));
        return soapMsg;
    }
    /**
     * The node is this host's name from InetAddress, so a failed lookup lands in the catch like
     * any other error; every failure is logged with its trace and rethrown as an IOException
     * carrying only the message.
     */
    public static SOAPMessage createSoapFault (String code, String msg, String service, String remAddr, String rqMsgID, ArchiveLogMessage log, String soapVersion) throws IOException {
        log.addError("ProxyException createSoapFault code :"+code+", msg :"+msg+", service :"+service+", remAddr :"+remAddr+", rqMsgID :"+rqMsgID);
        try {
            Fault fault = new Fault();
            // A null code falls back to msg, so the fault gets a code even when none is given.
            fault.addCode(new FaultCode(code!=null?code:msg));
            fault.addReason(new FaultReason(null,msg));
            fault.addNode(new FaultNode(InetAddress.getLocalHost().getHostName()));
            fault.addRole(new FaultRole(service));
            
            SoapEndpoint endpoint = new SoapEndpoint(remAddr,soapVersion);
            SoapParameter soap_parameter = new SoapParameter(endpoint, "http://www.w3.org/2005/08/addressing/soap/fault", null, rqMsgID, null, null);
            SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, fault.getDocument());
            
            log.addError("ProxyException createSoapFault SoapMsg :\n"+ProxyUtil.soapToString(soapMsg));
            return soapMsg;
        } catch (Exception ex) {
            log.addError("ProxyException.ERROR.createSoapFault :"+ex.getMessage(),ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * One recorded failure; as an inner class each instance is bound to the ProxyException that
     * created it, and its private constructors leave creation to the outer class.
     */
    public class ExceptionDetail {
        private String text = null;
        private String code = null;
        private String faultCode = null;
        private String location = null;
        private ExceptionLevel level = null;
        private Exception e = null;
        private ExceptionDetail(String text, String code, ExceptionLevel level,Exception e, String faultCode) {
            this.text = text;
            this.code = code;
            this.faultCode = faultCode;
            this.level = level;
            this.e = e;
        }
        /**
         * Here and in the location form the fault code simply mirrors code.
         */
        private ExceptionDetail(String text, String code, ExceptionLevel level,Exception e) {
            this.text = text;
            this.code = code;
            this.faultCode = code;
            this.level = level;
            this.e = e;
        }
        private ExceptionDetail(String text, String code, String location, ExceptionLevel level, Exception e) {
            this.text = text;
            this.code = code;
            this.faultCode = code;
            this.location = location;
            this.level = level;
            this.e = e;
        }
        public String getFaultCode() {
			return faultCode;
		}
		public Exception getE() {
            return e;
        }
        public String getText() {
            return text;
        }
        public String getCode() {
            return code;
        }
        public ExceptionLevel getLevel() {
            return level;
        }
        public String getLocation() {
            return location;
        }
    }
    
    /**
     * Prints one header line per detail, then a trace. A detail pointing at a ProxyException,
     * including the constructor's own self-reference, goes through superPrintStackTrace, because
     * calling printStackTrace on it would re-enter this override and recurse without end.
     */
    @Override
    public void printStackTrace(PrintStream stream) {
         for (int i=0; i < listExceptions.size();i++) {
             ExceptionDetail d = listExceptions.get(i);
             stream.append("Exception :"+i+", Code :"+d.getCode()+", Level :"+d.getLevel()+", Txt :"+d.getText()+"\n");
             if (d.getE() != null) {
                 if (d.getE() instanceof ProxyException) {
                     ((ProxyException)d.getE()).superPrintStackTrace(stream);
                 }  else {
                     d.getE().printStackTrace(stream);
                 }
             } else {
                 stream.append("Exception :"+i+", Throwable is NULL\n");
             }
         }
    }
    /**
     * Reaches Throwable's standard trace output, bypassing the override above.
     */
    private void superPrintStackTrace(PrintStream stream) {
        super.printStackTrace(stream);
    }

    /**
     * Same walk as the PrintStream form, written to a PrintWriter.
     */
    @Override
    public void printStackTrace(PrintWriter writer) {
        for (int i=0; i < listExceptions.size();i++) {
            ExceptionDetail d = listExceptions.get(i);
            writer.append("Exception :"+i+", Code :"+d.getCode()+", Level :"+d.getLevel()+", Txt :"+d.getText()+"\n");
            if (d.getE() != null) {
                if (d.getE() instanceof ProxyException) {
                    ((ProxyException)d.getE()).superPrintStackTrace(writer);
                }  else {
                    d.getE().printStackTrace(writer);
                }
            } else {
                writer.append("Exception :"+i+", Throwable is NULL\n");
            }
        }
   }
    private void superPrintStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
    }
    /**
     * Builds a SOAP 1.1 fault from fixed arguments and prints it as text.
     */
    public static void main(String[] args) throws Exception{
        System.out.println(ProxyUtil.soapToString(create1_1Fault("code123", "text234124314", "url:", "remAddres", new ArchiveLogMessage(new Action("ad"), ""))));
    }
}
