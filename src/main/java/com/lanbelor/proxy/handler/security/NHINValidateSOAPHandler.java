/*
 * Checks the WS-Security of an incoming SOAP request. On any failure it replaces the response with
 * a wsse:InvalidSecurity SOAP 1.2 fault and returns true. On success it returns false and leaves
 * the request untouched. ServerXUAHandler first checks the SAML assertion. The signer's
 * certificate is then found among the configured trusted certificates, either by matching an RSA
 * KeyValue or by decoding a single embedded X509Certificate. SoapSecurity.verifySecurityHeader
 * runs with that certificate, and its timestamp result and signed-reference list confirm that the
 * timestamp was covered by the signature. Finally, the subject confirmation method must be
 * holder-of-key.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.security.soap.DataRefContainer;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.TimestampResult;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.signature.Exponent;
import org.opensaml.xml.signature.KeyValue;
import org.opensaml.xml.signature.Modulus;
import org.opensaml.xml.signature.RSAKeyValue;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;

/**
 * Validates the security of the incoming SOAP message
 *
 */
public class NHINValidateSOAPHandler extends ProxyRqBaseInjectionHandler {

	public NHINValidateSOAPHandler() throws Exception, ClassNotFoundException {
		// So far does not add any further configuration
	}

	/**
	 * Every check throws, and the single catch at the end turns each failure into the same fault,
	 * so adding a rule only requires throwing an Exception.
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service)
			throws Exception {
		    
		trans.log().addInfo("NHINValidateSOAPHandler, start to validate SOAP for proxyService :" + service.getProxyServiceName());
		SOAPMessage incomingMessage = trans.getRqMessage();
		trans.log().addFinest("NHINValidateSOAPHandler Starting to validate the soap message using ServerXUAHandler");        
                try{

                    trans.log().addFinest("LOADING THE SIGNATURE FACTORY");
                    
                    // These lines send to the finest log the code source and class loader of the
                    // XML-signature and WSS4J classes, and the concrete factory classes that
                    // getInstance returns.
                    trans.log().addFinest("XMLSignatureFactory LOCATION: " +  XMLSignatureFactory.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm());
                    trans.log().addFinest("DOMXMLSignatureFactory LOCATION: " +  DOMXMLSignatureFactory.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm());                
                    trans.log().addFinest("XMLSignatureFactory CLASSLOADER: " + XMLSignatureFactory.class.getClassLoader().getClass().getName());
                    trans.log().addFinest("DOMXMLSignatureFactory CLASSLOADER: " + DOMXMLSignatureFactory.class.getClassLoader().getClass().getName());

                    trans.log().addFinest("WSSE4J LOCATION: " +  WSSecurityEngine.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm());

                    XMLSignatureFactory roland = DOMXMLSignatureFactory.getInstance();

                    trans.log().addFinest("KIM1 IS" + roland.getClass().getName() + " - " + roland.getClass().getPackage());


                    XMLSignatureFactory fuck = XMLSignatureFactory.getInstance();

                    trans.log().addFinest("FUCK1 IS" + fuck.getClass().getName() + " - " + fuck.getClass().getPackage());



                    ServerXUAHandler handler = new ServerXUAHandler(incomingMessage);	
                    // The assertion is checked against the same trusted certificate array that is
                    // later searched for the certificate used to verify the security header.
                    handler.checkAssertion(ServerXUAConfiguration.getInstance().getVal_trusted_certs(),true);

                    //thi is done to create the container that is going to be accessed later

                    handler.createSAMLResultContainer();

                    trans.log().addFinest("NHINValidateSOAPHandler, starting validating security");
                    //WSS4J

                    SoapSecurity sec = new SoapSecurity();

                    // Let's find the certificate to pass to SoapSecurity
                    trans.log().addFinest("Trying to get the certificate to check if it is in the truststore");
                    // The container is the one built by createSAMLResultContainer just above. The
                    // container, assertion, signature and KeyInfo are each null-checked in turn,
                    // so a missing link fails before any certificate matching.
                    SAMLResultsContainer container = handler.getSAMLResultContainer();

                    if(container == null) {
                    	
                    	throw new Exception("No SAML result container found in the handler");
                    	
                    }

                    Assertion assertion = container.getAuthnAssertionOpensaml();

                    if(assertion == null) {

                    	throw new Exception("No SAML assertion found in the handler");

                    }

                    org.opensaml.xml.signature.Signature signature = assertion.getSignature();

                    if(signature == null) {

                    	throw new Exception("No Signature has been found");

                    }

                    org.opensaml.xml.signature.KeyInfo ki = signature.getKeyInfo();

                    if(ki == null) {
                    	
                    	throw new Exception("No keyInfo found in the signature");
                    	
                    }


                    // Both KeyInfo paths select aegisCert from this one array, so only a
                    // configured certificate can reach verifySecurityHeader.
                    X509Certificate[] trusted_certs = ServerXUAConfiguration.getInstance().getVal_trusted_certs();
                    X509Certificate aegisCert = null;


                    List<KeyValue> keyValues = ki.getKeyValues();
                    List<X509Data> x509data;

                    // A KeyValue takes precedence over X509Data. Only the first KeyValue is
                    // examined, and it must be RSA with both a modulus and an exponent.
                    if(keyValues != null && keyValues.size() > 0) {

                    	RSAKeyValue rsaKeyValue = keyValues.get(0).getRSAKeyValue();				

                    	if(rsaKeyValue == null) {

                    		throw new Exception("Invalid keyInfo: no RSA keyvalue found");

                    	} 

                    	Modulus modulus = rsaKeyValue.getModulus();

                    	if(modulus == null) {

                    		throw new Exception("No modulus found");

                    	}

            			Exponent exp = rsaKeyValue.getExponent();

            			if(exp == null) {

            				throw new Exception("No exponent found");

            			}

            			// The cast requires every trusted certificate to hold an RSA key; a
            			// ClassCastException is caught below and becomes the fault. The loop does
            			// not break, so when several certificates share the modulus and exponent,
            			// the last one is kept.
            			for(int i=0; i<trusted_certs.length; i++) {

            				X509Certificate single_cert = trusted_certs[i];
            				RSAPublicKey key = (RSAPublicKey) single_cert.getPublicKey();

            				if(key.getModulus().equals(modulus.getValueBigInt()) && key.getPublicExponent().equals(exp.getValueBigInt())) {

                    			aegisCert = single_cert;
                    			trans.log().addFinest("NHINValidateSOAPHandler, found a certificate to pass to SoapSecurity, as KeyValue");												

            				}			

            			}
                    
                   } else {	
                	   
                       // Without a KeyValue, the KeyInfo must carry X509Data.
                       if(ki.getX509Datas() == null || ki.getX509Datas().size() <= 0) {

                       	throw new Exception("Unable to understand the KeyInfo");

                       }

                	   x509data = ki.getX509Datas();
                       
                         
                       if(x509data == null || x509data.size() == 0) {
                       	
                       	throw new Exception("No x509 data found in the x509datas");
                       	
                       }
                       
                       // Several X509Data elements produce only a warning, and the first is used;
                       // several certificates inside that element are rejected outright.
                       if(x509data.size() != 1) {
                       	
                       	trans.log().addWarn("Found " + x509data.size() + " x509data, unable to handle. The first will be taken");
                       	
                       }
                       
                       X509Data x509 = x509data.get(0);
                       
                       List<org.opensaml.xml.signature.X509Certificate> certs = x509.getX509Certificates();
                       
                       if(certs == null || certs.size() == 0) {
                       	
                       	throw new Exception("No certificate found in the list");
                       	
                       }
                       
                       if(certs.size() != 1) {
                       	
                       	throw new Exception("Unable to handle more than one certificate");
                       	
                       }
                       
                       org.opensaml.xml.signature.X509Certificate myCert = certs.get(0);
                       
                       String cert_encoded = myCert.getValue();
                       
                       if(cert_encoded == null || cert_encoded.equals("")) {
                      	 
                      	 throw new Exception("Unable to get the certificate value");
                      	 
                       }
                       
                       // The value is Base64-decoded and parsed. A parse failure is rethrown as
                       // ValidationException, which is still an Exception and so also ends in the
                       // fault.
                       ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(cert_encoded)); 
                       
                       try {
              			
                    	   aegisCert = SAML2Utils.readX509(bais);
              			   trans.log().addFinest("NHINValidateSOAPHandler, found a certificate to pass to SoapSecurity, in X509Data");
              			
              		 } catch (Exception e) {
              			
              			throw new ValidationException("Unable to build an X509Structure");
              			
              		 }		   
                       
                       // The decoded certificate serves only as a lookup key. aegisCert is cleared
                       // and then set to the trusted array's own equal instance.
                       // Certificate.equals compares encoded forms, so a well-formed certificate
                       // that is absent from the truststore is rejected at the next check.
                       X509Certificate x509Cert = aegisCert;
                       aegisCert = null;
                       
                       for(int i=0; i<trusted_certs.length; i++) {
                       	
                       	if(trusted_certs[i].equals(x509Cert)) {
                       		
                       		aegisCert = trusted_certs[i];
                       		
                       	}
                       	
                       }
                       
                       if(aegisCert == null) {
                       	
                       	throw new Exception("The certificate found in X509Data is not in the truststore");
                       	
                       }
                	   
                    }		

                    trans.log().addFinest("Verifying the security header");

                    XMLSignatureFactory fuck2 = XMLSignatureFactory.getInstance(); 

                    trans.log().addFinest("FUCK2 IS" + fuck2.getClass().getName() + " - " + fuck2.getClass().getPackage());


                    XMLSignatureFactory roland2 = DOMXMLSignatureFactory.getInstance();

                    trans.log().addFinest("KIM2 IS" + roland2.getClass().getName() + " - " + roland2.getClass().getPackage());	        	            
                    
                     
                    // The header is verified against a fresh DOM of the incoming message. sec
                    // keeps the results of this call, which getTimestampResult and getDataRefUri
                    // read, so both must come after it.
                    sec.verifySecurityHeader(SoapSecurity.toDocument(incomingMessage), aegisCert);

                    trans.log().addFinest("Checking if the timestamp is signed");

                    TimestampResult ts = sec.getTimestampResult();
                    
                    if(ts == null) {
                    	
                    	throw new Exception("No timestamp found");
                    	
                    }
                    
                    // The wsu:Id of the Timestamp is compared below with the references listed as
                    // signed.
                    String tsWsuId = ts.getId();
                    
                    if(tsWsuId == null) {
                    	
                    	throw new Exception("No timestamp id found");
                    	
                    }
                                     
                    trans.log().addFinest("Checking the signed uris");
                    
                    // Each reference's wsu id is compared with "#" plus the timestamp id. For a
                    // timestamp id "TS-1", only a reference "#TS-1" sets found. The loop keeps
                    // running after a match so that every reference is logged.
                    LinkedList<DataRefContainer> list = sec.getDataRefUri();
                    
                    Iterator<DataRefContainer> listIterator = list.iterator();
                    boolean found = false;
                    while(listIterator.hasNext()) {
                    	
                    	DataRefContainer drc = listIterator.next();
                    	
                    	trans.log().addFinest("Found a signed element: " + drc.getXpath());
                    	trans.log().addFinest("Comparing: " + drc.getWsuId() + ":" + "#" + tsWsuId + ".");
                        	
                        if(drc.getWsuId().equals("#" + tsWsuId)) {
                        	
                        	trans.log().addFinest("Found the timestamp with id" + tsWsuId);
                        	found = true;
                        	
                        } else {
                        	
                        	trans.log().addFinest("Wrong the wsu Identifier: " + drc.getWsuId() + ":" + tsWsuId + ".");
                        	                        	
                        }
                    	
                    }
                    
                    if(!found) {
                    	
                    	throw new Exception("The timestamp is not signed");
                    	
                    }
                    
                    trans.log().addFinest("The timestamp is signed");
                    
                    trans.log().addFinest("Checkin the subject confirmation");
                    // Only the first subject confirmation of the assertion is read.
                    String subjConfMethod = assertion.getSubject().getSubjectConfirmations().get(0).getMethod();
                    
                    if(subjConfMethod == null) {
                    	
                    	throw new Exception("No subject confirmation method found");
                    	
                    }
                    
                    // The method must exactly equal the SAML 2.0 holder-of-key URI; sender-vouches
                    // or bearer methods are rejected.
                    if(!subjConfMethod.equals("urn:oasis:names:tc:SAML:2.0:cm:holder-of-key")) {
                    	
                    	throw new Exception("The subject confirmation method " + subjConfMethod + " is not valid");
                    	
                    }
                    
                    
                    trans.log().addFinest("NHINValidateSOAPHandler, security validated");
                    //all done
                    
                    return false;

                } catch (Exception e) {
                    // The fault carries the service type and name, the sender host and the sender
                    // message id. The detailed cause goes only to the error log.
                    trans.log().addError("ERROR, INVALID SECURITY: "+e.getMessage(), e);
                    trans.setRspMessage(ProxyException.createSoapFault("wsse:InvalidSecurity", "An error was discovered processing the 'wsse:Security' header", trans.getService().getProxyServiceType()+" / "+trans.getService().getProxyServiceName(), trans.getSndHost(), trans.getSndMsgID(), trans.log(), "SOAP 1.2 Protocol"));                        
                    // Returning true after setting the fault response is this handler's signal
                    // that the request failed validation.
                    return true;
                }

	}		

}
