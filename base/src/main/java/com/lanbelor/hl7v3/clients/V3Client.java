/*
 * Base of the HL7 v3 SOAP 1.2 clients. It holds the connection settings, the optional WS-Security
 * assertion, the sender and receiver identifiers, and one SoapLoggingHandler. Subclasses call
 * setMessageHeader while building a message and then send. send marshals the message into a SOAP
 * request, logs it, posts it with a SoapClient configured from the current settings, logs the
 * answer, and unmarshals the first element of the SOAP body into the expected class. All settings
 * are plain fields read at the time of each send, so changing them affects later calls only.
 */
package com.lanbelor.hl7v3.clients;

import com.lanbelor.hl7v3.messages.creators.AbstractMessageCreator;
import com.lanbelor.hl7v3.ssl.CustomSSLSocketFactory;
import com.lanbelor.hl7v3.ssl.SSLConfiguration;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the HL7 v3 SOAP 1.2 clients (PIX v3 consumer / source, PDQ v3 consumer): endpoint, TLS,
 * timeout, WS-Security assertion, the devices and organizations of sender and receiver put into the
 * messages, and message logging.
 */
public abstract class V3Client {

    private URL endpoint;
    private SSLSocketFactory sslSocketFactory;
    /**
     * The timeouts default to the SoapClient constants and are passed on unchanged on each send.
     */
    private int connectionTimeout = SoapClient.DEFAULT_CONNECTION_TIMEOUT;
    private int readTimeout = SoapClient.DEFAULT_READ_TIMEOUT;
    /**
     * A non-null assertion switches send to a SoapSecurityEndpoint, which carries it in the
     * WS-Security header.
     */
    private Element assertion;
    private OutputStream loggerOutputStream;
    private II senderDevice;
    private II senderOrganization;
    private II receiverDevice;
    private II receiverOrganization;
    /**
     * There is one handler per client and it cannot be replaced; callers configure it through
     * getSoapLoggingHandler.
     */
    private final SoapLoggingHandler soapLoggingHandler = new SoapLoggingHandler();

    public URL getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(URL endpoint) {
        this.endpoint = endpoint;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * @param sslSocketFactory used for https endpoints, null for the JVM default
     */
    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Uses a socket factory made from the TLS settings.
     */
    public void setSSLConfiguration(SSLConfiguration configuration) throws GeneralSecurityException, IOException {
        // A null configuration clears the factory, returning to the JVM default. If building the
        // factory throws, the assignment is never reached and the previous factory stays.
        this.sslSocketFactory = configuration == null ? null : new CustomSSLSocketFactory(configuration);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Element getAssertion() {
        return assertion;
    }

    /**
     * @param assertion a SAML assertion sent in the WS-Security header, null for none
     */
    public void setAssertion(Element assertion) {
        this.assertion = assertion;
    }

    /**
     * @param loggerOutputStream receives each request and answer as sent, may be null
     */
    public void setLoggerOutputStream(OutputStream loggerOutputStream) {
        this.loggerOutputStream = loggerOutputStream;
    }

    public SoapLoggingHandler getSoapLoggingHandler() {
        return soapLoggingHandler;
    }

    public II getSenderDevice() {
        return senderDevice;
    }

    public void setSenderDevice(II senderDevice) {
        this.senderDevice = senderDevice;
    }

    public II getSenderOrganization() {
        return senderOrganization;
    }

    public void setSenderOrganization(II senderOrganization) {
        this.senderOrganization = senderOrganization;
    }

    public II getReceiverDevice() {
        return receiverDevice;
    }

    public void setReceiverDevice(II receiverDevice) {
        this.receiverDevice = receiverDevice;
    }

    public II getReceiverOrganization() {
        return receiverOrganization;
    }

    public void setReceiverOrganization(II receiverOrganization) {
        this.receiverOrganization = receiverOrganization;
    }

    /**
     * Sets the sender and receiver of this client into a new message.
     */
    protected void setMessageHeader(AbstractMessageCreator<?> creator) {
        // Subclasses call this on each new creator, so every message built carries the sender and
        // receiver set at that moment.
        creator.setSender(senderDevice, senderOrganization);
        creator.addReceiver(receiverDevice, receiverOrganization);
    }

    /**
     * Sends the message in a SOAP 1.2 request to the endpoint and reads the HL7 v3 message of the
     * answer.
     *
     * @param message the message
     * @param action the SOAP action (wsa:Action)
     * @param responseClass the expected answer
     * @throws IOException if the endpoint is not set or cannot be reached, or the answer is no
     *             message of the expected class
     */
    protected <R extends Message> R send(Message message, String action, Class<R> responseClass) throws Exception {
        // The endpoint is checked before any message is built, so a client without an endpoint
        // fails before logging anything.
        if (endpoint == null) {
            throw new IOException(getClass().getSimpleName() + ": no endpoint set");
        }
        String url = endpoint.toExternalForm();
        SoapEndpoint ep = (assertion == null) ? new SoapEndpoint(url, SOAPConstants.SOAP_1_2_PROTOCOL)
                : new SoapSecurityEndpoint(url, SOAPConstants.SOAP_1_2_PROTOCOL, assertion);
        // The HL7 v3 message is marshalled into a DOM document and wrapped in a SOAP envelope
        // whose parameters carry the endpoint and the action.
        SOAPMessage rq = new SoapMessageCreator().createSoap(new SoapParameter(ep, action), MessageMarshaller.toDocument(message));
        // The request is logged before the connection is made, so it appears in the log even if
        // the call fails.
        soapLoggingHandler.handle(rq, true, url);

        // A new SoapClient is made for every call, named after the concrete client class, and gets
        // the settings current at this moment.
        SoapClient client = new SoapClient(getClass().getSimpleName());
        client.setConnectionTimeout(connectionTimeout);
        client.setReadTimeout(readTimeout);
        client.setSslSocketFactory(sslSocketFactory);
        client.setLogOutputStream(loggerOutputStream);
        SOAPMessage rsp = client.mRequest(rq, endpoint, null, null).getSoapMsg();
        // The answer is logged before the null check. Because handle ignores null, a missing
        // answer is not logged, and the IOException below is thrown.
        soapLoggingHandler.handle(rsp, false, url);
        if (rsp == null) {
            throw new IOException("no answer from " + url);
        }
        Message answer = null;
        // Text and whitespace nodes of the body are skipped. The first element that unmarshals to
        // a non-null message becomes the answer; if an element gives null, the next one is tried.
        for (Node n = rsp.getSOAPBody().getFirstChild(); n != null && answer == null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                answer = MessageUnmarshaller.unmarshall(n);
            }
        }
        // isInstance is false for null, so an empty body and a message of the wrong class both end
        // in IOException. The message names the class received or says the body was empty.
        if (!responseClass.isInstance(answer)) {
            throw new IOException("answer of " + url + " is no " + responseClass.getSimpleName() + ": "
                    + (answer == null ? "empty body" : answer.getClass().getSimpleName()));
        }
        return responseClass.cast(answer);
    }
}
