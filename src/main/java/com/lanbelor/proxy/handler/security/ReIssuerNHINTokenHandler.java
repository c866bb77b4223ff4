/*
 * Sends the request to its endpoint after replacing any SAML assertions with a newly issued NHIN
 * token derived from the caller's validated assertion. handleDispatch builds the outbound SOAP
 * request and reads its wsa:To. NHIN_TokenIssuer then builds a new assertion from the subject,
 * role, organization, purpose of use, the configured policy and a patient id from
 * getPatIdFromRqMsg. The old assertions are stripped, and the new token, a timestamp and a
 * signature are added. The security header is verified once on the DOM and again after conversion
 * to a SOAPMessage, and the endpoint's reply becomes the transaction response. init must run first
 * to load the configured values.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.NHIN_TokenIssuer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReIssuerNHINTokenHandler extends ProxyDispatchBaseInjectionHandler {

	private boolean useToDocAndToSoap = false;
	private int timeStampValue = 600;
	private String policy;
	private String bppcid;
	/**
	 * The starting patient id in getPatIdFromRqMsg; it is kept for XCPD and unrecognised service
	 * types, and whenever extraction throws.
	 */
	private String patIdCfg = null;
	
	public ReIssuerNHINTokenHandler() throws Exception, ClassNotFoundException {
	}
	
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception {
		super.init(handlerCfgMap, index, log); 

		// Each field defined above is overwritten here from the handler configuration, replacing
		// its initializer.
		useToDocAndToSoap = getCfgValueBool("useToDocAndToSoap");
		timeStampValue =  getCfgValueInt("timeStampValue");
		policy =  getCfgValueStr("policy");
		bppcid =  getCfgValueStr("bppcid");
		patIdCfg =  getCfgValueStr("patid");
		
		log.addInfo("ReIssuerNHINTokenHandler init :"+useToDocAndToSoap+", useToDocAndToSoap :"+useToDocAndToSoap+", timeStampValue :"+timeStampValue+", policy :"+policy+", bppcid :"+bppcid+", patid :"+patIdCfg);
	}
	
	@Override
	public void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		// The token's SAML result must hold an authentication assertion; it is the source of every
		// attribute passed to the issuer.
		MXUAToken token = trans.getMXUAToken();
		if(token == null) throw new Exception("No MXUAToken found");

		ArchiveLogMessage log = trans.log();

		Assertion IDA = token.getSamResult().getAuthnAssertionOpensaml();

		if(IDA == null) throw new Exception("No IDA found");

                String usedPID = getPatIdFromRqMsg(trans);
		
		SoapSecurityEndpoint endpoint = trans.getEndPoint();

		log.addFine("ReIssuerNHINTokenHandler, createSoapRq for WSE :"+endpoint);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		SOAPMessage rq = ProxyUtil.createSoapRq(endpoint, trans);
		// The MIME headers are kept so that the rebuilt SOAPMessage can be created with them by
		// toSoap further down.
		MimeHeaders requestMimeHeaders = rq.getMimeHeaders();
		System.out.println("ALEX 26 August: Found mimeheaders:"+requestMimeHeaders);
                SoapMessagePrinter.getInstance().printMessage(rq, "Print Request for SAM's MTOM", baos);
                log.addFinest(baos.toString());
		
		Document env = null;

                env = SoapSecurity.toDocument(rq);

                // Worked cases for wsa:To: with no elements, value is "Wrong count for wsa:To".
                // With two elements, the count message is set but then replaced by the first
                // element's text, or "No text content". The resulting value is passed to the
                // issuer.
                NodeList toNl = rq.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "To");

                String value = "No_wsa_to_available";

                if(toNl == null) {
                    value = "No wsa:To has been found";
                } else if(toNl.getLength() != 1) {
                    value = "Wrong count for wsa:To";
                }

                Element wsaTo = toNl == null ? null : (Element) toNl.item(0);

                if(wsaTo != null) {
                    if(wsaTo.getTextContent() == null || wsaTo.getTextContent().length() == 0) {
                        value = "No text content";
                    } else {
                        value = wsaTo.getTextContent();
                    }
                }

		// The new assertion is issued with the configured issuer certificate and the action string
		// "Execute".
		Element nhinIDAElem = new NHIN_TokenIssuer(trans.log()).issueNHIN(
                        SAML2Utils.getSubjectValue(
                                IDA.getSubject()
                        ),
                        SAML2Utils.getXSPASubject(IDA),
			SAML2Utils.getRole(IDA),
			SAML2Utils.getOrganization(IDA),
			SAML2Utils.getOrganizationID(IDA),
			SAML2Utils.getPurposeOfUse(IDA),
			policy,
			usedPID,
			ServerXUAConfiguration.getInstance().getIssuer_certificate(),
			value, "Execute");
	

		// First remove the original assertions
		
		NodeList security = env.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");

		if(security != null) {

			int size = security.getLength();
			log.addInfo("ReIssuerNHINTokenHandler '"+size+"' original Assertions found");

			// the node list is live, so remove from the end
			for(int i=size-1; i>=0; i--) {

				log.addInfo("ReIssuerNHINTokenHandler remove original assertion '"+i+"'");
				// Every SAML 2.0 Assertion element in the envelope, wherever it sits, is detached
				// from its own parent.
				security.item(i).getParentNode().removeChild(security.item(i));
				
			}

		} else {
			
			log.addInfo("ReIssuerNHINTokenHandler NO original Assertions found");

		}

                SoapSecurity soapSecurity = new SoapSecurity();

		// The issued element is converted to an OpenSAML Assertion because both addSamlToken and
		// signSoapNHIN take that type.
		Assertion nhinIDA = (Assertion) SAML2Utils.fromElement(nhinIDAElem);

		Document envAsDocument = env;

		Document envAsDocumentWithSAML = soapSecurity.addSamlToken(envAsDocument, nhinIDA);
		// The steps run in a fixed order: token, then timestamp with validity 600, then a
		// signature that refers to the Timestamp in the wsu namespace, so the timestamp must exist
		// before signing.
		Document envwithTs = soapSecurity.addTimestamp(envAsDocumentWithSAML, 600);

		Document envAsDocumentWithSignature = soapSecurity.signSoapNHIN(envwithTs, nhinIDA, ServerXUAConfiguration.getInstance().getIssuer_certificate(), ServerXUAConfiguration.getInstance().getIssuer_signing_key(), "Timestamp", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

		env = envAsDocumentWithSignature;
		
		log.addFinest("ALEX 22/05/2014: changed the order");

		// Move the signature to the end of the security header and verify the result
		System.out.println(env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").getLength());
		// Assumes a SOAP 1.2 Header that contains a wsse:Security element. The first ds:Signature
		// inside it is moved to become the last child of that Security element.
		Element secHeader =  (Element)((Element)env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").item(0)).getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0);
		Element signature = (Element)secHeader.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
		secHeader.removeChild(signature);
		secHeader.appendChild(signature);
		log.addFinest("****** ALEX ADDED A FAKE CHECK");
		SoapSecurity secTemp = new SoapSecurity();
		// Verification uses the same issuer certificate that signed the request. A failure throws
		// out of handleDispatch before any call is made.
		secTemp.verifySecurityHeader(env, ServerXUAConfiguration.getInstance().getIssuer_certificate());
		log.addFinest("** ALEX validated header as document");
		rq = SoapSecurity.toSoap(envAsDocumentWithSAML, requestMimeHeaders);
		SoapSecurity secTemp1 = new SoapSecurity();
		secTemp1.verifySecurityHeader(SoapSecurity.toDocument(rq), ServerXUAConfiguration.getInstance().getIssuer_certificate());
		log.addFinest("** ALEX validated header as soap");
		log.addFinest("ReIssuerNHINTokenHandler, doing the proxy call");
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		// The endpoint's response is printed to the finest log and set unchanged as the
		// transaction's response.
		SOAPMessage soapRsp = (new ProxyCall(trans, endpoint.getEndpoint(), rq, log, "10000,60000")).rq();
		SoapMessagePrinter.getInstance().printMessage(soapRsp, "RESPONSE for SAM MTOM", baos1);
		log.addFinest(baos1.toString());
                log.addFine("ReIssuerNHINTokenHandler, dispatchRq, ProxyRequest finished -> setRspMessage !");
                trans.setRspMessage(soapRsp);
                log.addFine("ReIssuerNHINTokenHandler finished .....");
	}
	
    /**
     * Resolves the patient id from the service type and action, matched case-insensitively by
     * substring. XCPD is tested first, so a type that contains both XCPD and XCA keeps the
     * configured id. For XDS or XCA, an action containing QUERY takes the id from the query
     * request; any other action takes it from the request body. Any exception leaves the last
     * assigned id, which is the configured one.
     */
    private String getPatIdFromRqMsg(ProxyTransaction trans) {
        String PID = patIdCfg;
        trans.log().addError("ReIssuerNHINTokenHandler getPatIdFromRqMsg, PID from CFG :"+PID);
        try {
            if(trans.getService().getProxyServiceType().toUpperCase().indexOf("XCPD") != -1) {
                trans.log().info("ReIssuerNHINTokenHandler getPatIdFromMsg (XCPD) ");                    
            } else if(trans.getService().getProxyServiceType().toUpperCase().indexOf("XDS") != -1 || trans.getService().getProxyServiceType().toUpperCase().indexOf("XCA") != -1) {
                if(trans.getAction().getRqAction().toUpperCase().indexOf("QUERY") != -1) {
                    PID = XdsUtil.getPatientIDFromQueryRequest(trans);
                    trans.log().info("ReIssuerNHINTokenHandler getPatIdFromMsg (XDS or XCA QUERY-RQ) :"+PID);
                } else {
                    PID = XdsUtil.getPatientIDFromSubmitRqOrQueryRsp(trans.getRqMessage().getSOAPBody(), trans.log());
                    trans.log().info("ReIssuerNHINTokenHandler getPatIdFromMsg (XDS SUBMIT-RQ) :"+PID);
                }
            }
        } catch(Exception e) {
            trans.log().addError("Error (ignore use PID :'"+PID+"') ReIssuerNHINTokenHandler getPatIdFromMsg :"+e.getMessage(), e);
        }
        return PID;
    }


}
