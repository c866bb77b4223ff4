/*
 * Answers supported HL7v3 feed requests locally instead of forwarding them. It builds a response
 * with ResponseMessageCreator from the unmarshalled request and wraps it in SOAP 1.2 to the
 * sender's address with the response action and the sender's message ID. This becomes the
 * transaction's response. Only this path returns true; any other request returns false with
 * nothing set.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

public class ZPIFakeHandler extends ProxyRqBaseInjectionHandler{

    protected String handlerName = ZPIFakeHandler.class.getSimpleName();
    /**
     * Matches the action list of ZPIExtractionHandler, so the same three feed actions are answered
     * here.
     */
    private static List<String> RQ_SUPPORTED_ACTIONS = Arrays.asList("urn:hl7-org:v3:PRPA_IN201301UV02", "urn:hl7-org:v3:PRPA_IN201302UV02", "urn:hl7-org:v3:PRPA_IN201304UV02");

    public ZPIFakeHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        String rqSoapAction = trans.getAction().getRqAction();
        // Both checks must hold: the transaction must be in its request phase and carry a listed
        // action.
        if (trans.isRq() && RQ_SUPPORTED_ACTIONS.contains(rqSoapAction)) {
            SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(), "SOAP 1.2 Protocol"),
                    trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);
            // The null second argument is passed straight to createResponseMessage along with the
            // request message.
            SOAPMessage soap = new SoapMessageCreator().createSoap(soap_parameter, MessageMarshaller.toDocument(ResponseMessageCreator.createResponseMessage((Message) HL7V3Util.getUnmarshaledFeedMsg(trans), null)));
            trans.setRspMessage(soap);
            return true;

        }
        return false;
    }
}
