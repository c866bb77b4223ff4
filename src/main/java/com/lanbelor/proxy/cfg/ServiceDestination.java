/*
 * Resolves where a proxied SOAP call is sent and builds a fresh security endpoint for each call.
 * The constructor reads the configured destination reference once. An "XCon." or "XSrc." prefix
 * looks up a named XDS connection and keeps its SOAP endpoint. reNewSoapEndPoint is then called
 * for each request and takes, in this order, that stored endpoint, the simple destination string
 * with its type prefix, or a FwUrl request parameter or header, and attaches the caller's security
 * assertions. The static getEndpoint uses the same path to point an existing endpoint's tokens at
 * another URL.
 */
package com.lanbelor.proxy.cfg;

import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.proxy.handler.xcpd.V2PDQCallBack;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class ServiceDestination
{
    /**
     * Connection configuration found for an XCon. or XSrc. reference; it stays null for every
     * other reference.
     */
    private Object oriConnectObject = null;
    private String destinationReference = null;
    /**
     * Set only by the constructor's XCon. and XSrc. branches; when it is non-null,
     * reNewSoapEndPoint uses it ahead of simpleDestination and FwUrl.
     */
    private SoapEndpoint soapEndpoint = null;
    private String simpleDestination = null;

    public ServiceDestination(String destinationReference, String simpleDestination, ArchiveLogMessage log) throws Exception {
        this.destinationReference = destinationReference;
        this.simpleDestination = simpleDestination;
        String dst_ref = destinationReference;
        // A null reference is replaced by a value that matches none of the prefixes below, so
        // soapEndpoint stays null and the destination is decided per request.
        if(dst_ref == null) {
            dst_ref = "no_destination";
        }

        if(dst_ref.startsWith("XCon.") == true) {
            // The text after the prefix is the map key, so "XCon.repoA" looks up "repoA"; a key
            // that is not in the map makes construction fail.
            oriConnectObject = AdapterValuesLoaderFac.getMapXdsConsumerConnections(true).get(destinationReference.substring("XCon.".length()));
            if(oriConnectObject == null) {
                throw new Exception("DestinationReference (XCon) NOT found :" + destinationReference);
            }
            soapEndpoint = ((SpiritXdsConsumerConnectionCfgBase) oriConnectObject).getEndPoint(null, "SOAP 1.2 Protocol");
            log.addFine("ServiceDestination, XCon reference found :" + soapEndpoint);
        }
        else if(dst_ref.startsWith("XSrc.") == true) {
            oriConnectObject = AdapterValuesLoaderFac.getMapXdsSourceConnections(true).get(destinationReference.substring("XSrc.".length()));
            if(oriConnectObject == null) {
                throw new Exception("DestinationReference (XSrc) NOT found :" + destinationReference);
            }
            soapEndpoint = ((BrineZaConnectionCfg) oriConnectObject).getEndPoint(true, null);
            log.addFine("ServiceDestination, XSrc reference found :" + soapEndpoint);
        }
        else if(dst_ref.equals("FwUrl_argument") == true) {
            log.addFine("ServiceDestination, FwUrl_argument reference is used...");
        }

    }

    /**
     * Builds a new endpoint on every call, so each request carries its own security_assertion
     * array. After the choice, the device SSL configuration is set up for the chosen endpoint's
     * address before it is returned. Throws when no source yields a destination.
     */
    SoapSecurityEndpoint reNewSoapEndPoint(Element security_assertion[], HttpServletRequest rq, ArchiveLogMessage log) throws Exception
    {
        SoapSecurityEndpoint endpoint = null;
        if( soapEndpoint != null) {
            log.addFine("ServiceDestination, reNewSoapEndPoint for (SoapEndpoint) dst :" + soapEndpoint.getEndpoint()) ;
            endpoint = new ProxySecurityEndpoint(soapEndpoint.getEndpoint(),
                                                  soapEndpoint.getProtocol(),
                                                  security_assertion);
        }
        else if(simpleDestination != null && simpleDestination.trim().length() > 0) {
            if(simpleDestination.startsWith("NhinConnect:") == true) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:NhinConnect) dst :" + simpleDestination) ;
                endpoint = new NhinConnectWSSecurityEndpoint(simpleDestination.replaceAll("NhinConnect:", ""), "SOAP 1.2 Protocol", security_assertion);
            }
            else if(simpleDestination.startsWith("SpiritWS:") == true) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:SpiritWS) dst :" + simpleDestination) ;
                endpoint = new SpiritWSSecurityEndpoint(simpleDestination.replaceAll("SpiritWS:", ""), "SOAP 1.2 Protocol", security_assertion);
            }
            else if(simpleDestination.startsWith("PDQ_V2:") == true) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:PDQ_V2) dst :" + simpleDestination) ;
                String connName = simpleDestination.replaceAll("PDQ_V2:", "");
                // For PDQ_V2 the remainder is an HL7 connection name, not a URL; an unknown name
                // fails, and the message lists the configured connections.
                SpiritHL7ConnectionCfg connectionCfg = ProxyDevice.instanceNullAble().getHl7Connection(connName);
                if(connectionCfg == null) {
                    throw new Exception("ServiceDestination SpiritHL7ConnectionCfg == NULL for name :" + connName + "\n available CFG's :\n" + ProxyDevice.instanceNullAble().getHl7V2ConnectionMap());
                }
                log.addFine("ServiceDestination setUsedSoapEndPoint (V2PDQHandler) " +  connectionCfg);
                endpoint = new V2PDQCallBack(connectionCfg, log);
            }
            else if(simpleDestination.startsWith("XCPD:") == true) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:XCPD) dst :" + simpleDestination) ;
                String connName = simpleDestination.replaceAll("XCPD:", "");
                // For XCPD and PDQV3 the remainder is passed on as the endpoint string with no
                // lookup.
                endpoint = new XCPDSecurityEndpoint(connName, "SOAP 1.2 Protocol", security_assertion);
            }
            else if(simpleDestination.startsWith("PDQV3:") == true) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:PDQV3) dst :" + simpleDestination) ;
                String connName = simpleDestination.replaceAll("PDQV3:", "");
                endpoint = new PDQV3SecurityEndpoint(connName, "SOAP 1.2 Protocol", security_assertion);
            }
            else {
                // Any string without a known prefix is treated as a plain SOAP 1.2 URL.
                log.addFine("ServiceDestination, reNewSoapEndPoint for (SimpleDestination:normalSoap) dst :" + simpleDestination) ;
                endpoint = new ProxySecurityEndpoint(simpleDestination, "SOAP 1.2 Protocol", security_assertion);
            }
        }
        else {
            // destination taken from the request: FwUrl parameter first, then FwUrl header
            String fwUrl = rq.getParameter("FwUrl");
            // The query parameter is checked first; the header is read only when the parameter is
            // absent.
            if(fwUrl != null) {
                log.addFine("ServiceDestination, reNewSoapEndPoint for (FwUrl-parameter) dst :" + fwUrl) ;
                endpoint = new ProxySecurityEndpoint(fwUrl, "SOAP 1.2 Protocol", security_assertion);
            }
            else {
                fwUrl = rq.getHeader("FwUrl");
                log.addFine("ServiceDestination, reNewSoapEndPoint for (FwUrl-header) dst :" + fwUrl) ;
                if(fwUrl != null) {
                    endpoint = new ProxySecurityEndpoint(fwUrl, "SOAP 1.2 Protocol", security_assertion);
                }
                else {
                    throw new Exception("unable to reNewSoapEndPoint, NO destination found ! (SoapEndpoint,SimpleDestination,FwUrl-parameter,FwUrl-header) are NULL !!!!!");
                }
            }
        }
        ProxyDevice.instanceNullAble().getDeviceSslCfg().setupSSL(endpoint.getEndpoint(), log);
        return endpoint;
    }

    public String getSimpleDestination() {
        return simpleDestination;
    }
    /**
     * Takes effect only on later reNewSoapEndPoint calls, and only when no XCon. or XSrc. endpoint
     * was resolved.
     */
    void setSimpleDestination(String simpleDestination) {
        this.simpleDestination = simpleDestination;
    }

    public String toString() {
        return "ServiceDestination, reference :" + destinationReference + ", endpoint :" + soapEndpoint + ", simpleDestination :" + simpleDestination;
    }

    /**
     * Erzeugt einen neuen Endpoint fuer newUrl mit den Security-Tokens des Original-Endpoints.
     */
    public static SoapSecurityEndpoint getEndpoint(SoapSecurityEndpoint orgEndpoint, String newUrl, ArchiveLogMessage log) throws Exception {
        // With no reference, the constructor resolves nothing, so newUrl goes through the
        // simpleDestination rules, prefixes included, and the original endpoint's security tokens
        // are reused.
        ServiceDestination service = new ServiceDestination(null, newUrl, log);
        return service.reNewSoapEndPoint(orgEndpoint.getSecurityTokens(), null, log);
    }

}
