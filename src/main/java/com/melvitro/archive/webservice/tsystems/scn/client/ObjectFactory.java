/*
 * Gives JAXB a registry of no-argument creators for the request, response, message and fault types
 * of this SOAP client, plus one JAXBElement wrapper. The wrapper method pairs the fixed fault
 * element name with IshmedDicomScnRfcException, so an instance of that class can be read or
 * written as that named element even though the class carries no root-element annotation.
 */
package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _IshmedDicomScnOpException_QNAME = new QName("urn:sap-com:document:sap:soap:functions:mc-style", "IshmedDicomScnOp.Exception");

	public ObjectFactory() {
	}

	public IshTWsMsg createIshTWsMsg() {
		return new IshTWsMsg();
	}

	public IshmedDicomScn createIshmedDicomScn() {
		return new IshmedDicomScn();
	}

	public N1WsMsg createN1WsMsg() {
		return new N1WsMsg();
	}

	public IshmedDicomScnRfcException createIshmedDicomScnOpRfcException() {
		return new IshmedDicomScnRfcException();
	}

	public IshmedTN1SCNMessages createIshmedTN1SCNMessages() {
		return new IshmedTN1SCNMessages();
	}

	public N1SCNMessages createN1Cmovemessages() {
		return new N1SCNMessages();
	}

	public IshmedDicomScnResponse createIshmedDicomScnOpResponse() {
		return new IshmedDicomScnResponse();
	}

	public RfcExceptionMessage createRfcExceptionMessage() {
		return new RfcExceptionMessage();
	}

	@XmlElementDecl(namespace = "urn:sap-com:document:sap:soap:functions:mc-style", name = "IshmedDicomScnOp.Exception")
	public JAXBElement<IshmedDicomScnRfcException> createIshmedDicomScnOpException(IshmedDicomScnRfcException value) {
		// Null scope makes JAXBElement record the declaration as global, matching the top-level
		// element declared above.
		return new JAXBElement<IshmedDicomScnRfcException>(_IshmedDicomScnOpException_QNAME, IshmedDicomScnRfcException.class, null, value);
	}

}
