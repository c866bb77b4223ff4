/*
 * Base for response and error handlers that build a DOM document summarising a transaction.
 * getBaseXml creates a Transaction root holding an Info block with time, host, service, action and
 * elapsed milliseconds. It adds an Error block when the transaction carries an exception, and an
 * Assertion block filled from SAML assertions. Which assertion values appear is driven by the
 * config keys AssertionTags_Authn, AssertionTags_Authz and AssertionTags_TRC, and any unset key is
 * skipped. Request and dispatch hooks throw, so subclasses implement handleRsp and use the
 * returned document.
 */
package com.lanbelor.proxy.handler.general;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.AssertionContentFilter;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;

import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for handlers which create an xml tree based on the general information contained in the ProxyTransaction
 * for response and error messages
 * 
 *
 */
public abstract class ContentLogHandlerBase extends ProxyBaseInjectionHandler {

	@Override
	protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
		throw new Exception("ContentLogHandlerBase is a RSP,ERROR handler but handleDispatch was called ProxyService :" + trans + "\n service:" + service );
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		throw new Exception("ContentLogHandlerBase is a RSP,ERROR handler but handleRq was called ProxyService :" + trans + "\n service:" + service );
	}

	protected Document getBaseXml(ProxyTransaction trans, ProxyService service) throws Exception {
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		Document doc =  document_factory.newDocumentBuilder().getDOMImplementation().createDocument(null, "Transaction", null);
		
		Element root = doc.getDocumentElement();
		// The action is the part of the log action name after the first underscore, e.g.
		// 'Rq_Query' gives 'Query'. With no underscore, indexOf returns -1 and the whole name is
		// kept.
		String action = trans.log().getAction().getName().substring(trans.log().getAction().getName().indexOf("_") + 1 );
		if( trans.log().shouldLogFine() ) {
			trans.log().fine("ContentLogHandlerBase - getBaseXml for action '" + action + "'");
		} 
		
		Element info = (Element)root.appendChild(root.getOwnerDocument().createElement("Info"));
		info.appendChild(root.getOwnerDocument().createElement("Date")).setTextContent(Calendar.getInstance().getTime() + "");
		info.appendChild(root.getOwnerDocument().createElement("Host")).setTextContent(ProxyDevice.instanceNullAble().getProxyHost());
		info.appendChild(root.getOwnerDocument().createElement("ServiceType")).setTextContent(service.getProxyServiceType());
		info.appendChild(root.getOwnerDocument().createElement("ServiceName")).setTextContent(service.getProxyServiceName());
		info.appendChild(root.getOwnerDocument().createElement("Action")).setTextContent(action);
		// Duration is the number of milliseconds from the transaction's start time to the moment
		// this document is built.
		info.appendChild(root.getOwnerDocument().createElement("Duration")).setTextContent((System.currentTimeMillis() - trans.getStartTime()) + "");
		
		if( trans.getProxyException() != null  ) {
			Element error = (Element)root.appendChild(root.getOwnerDocument().createElement("Error"));
			if( trans.getProxyException() instanceof ProxyException ) {
				// For a ProxyException only the code of the first listed exception is used, so the
				// list is expected to hold at least one entry.
				error.setAttribute("ErrorCode", ((ProxyException)trans.getProxyException()).getListExceptions().get(0).getCode());
			} else {
				error.setAttribute("ErrorCode", " unknownErrorCode");
			}
			
			error.setAttribute("ErrorMessage", trans.getProxyException().getMessage());
			error.setAttribute("Severity", "ERROR");
		}
		

		// The Assertion element is appended in every case; when no tag list is configured it stays
		// empty.
		Element assertionElem = (Element)root.appendChild(root.getOwnerDocument().createElement("Assertion"));

		fillAssertionTags(trans, assertionElem, "Authn");
		fillAssertionTags(trans, assertionElem, "Authz");
		fillAssertionTags(trans, assertionElem, "TRC");

		return doc;
	}

	private void fillAssertionTags(ProxyTransaction trans, Element assertionElem, String type) throws Exception {
		String assertionTags = getCfgValueStr("AssertionTags_" + type);
		if( trans.log().shouldLogFine() ) {
			trans.log().fine("ContentLogHandlerBase - assertionTags :" + assertionTags);
		}
		if( assertionTags != null ) {
			MXUAToken token = trans.getMXUAToken();
			// A configured tag list requires a token that holds an assertion; otherwise the whole
			// document build fails with this exception.
			if( token == null || !token.hasAssertion() )  {
				throw new Exception("MXUAToken is NULL or NO assertion found");
			} else {
				Assertion assertion = null;
				if( type.equals("Authn") ) {
					assertion = token.getSamResult().getAuthnAssertionOpensaml();
				} else if( type.equals("Authz") ) {
					assertion = token.getSamResult().getAuthzAssertionOpensaml();
				} else if( type.equals("TRC") ) {
					assertion = token.getSamResult().getTrcAssertionOpensaml();
				}

				// Each tag serves both as the name looked up in the assertion and as the child
				// element's name.
				String[] aTags = assertionTags.split(",");
				String val;
				for( int i = 0; i < aTags.length; i++ )  {
					try {
						val = AssertionContentFilter.getAssertionValue(aTags[i], assertion);
						assertionElem.appendChild(assertionElem.getOwnerDocument().createElement(aTags[i])).setTextContent(val);
					}catch( Exception e  ) {
						// A failed lookup is written as 'Error:' plus its message instead of
						// aborting, so later tags are still written.
						assertionElem.appendChild(assertionElem.getOwnerDocument().createElement(aTags[i])).setTextContent("Error:" + e.getMessage());
					}
				}
			}
		} 
	}


	protected String extractAction(ProxyTransaction trans) {
		// Uses the same after-first-underscore derivation as getBaseXml, for subclasses that need
		// only the action.
		return trans.log().getAction().getName().substring(trans.log().getAction().getName().indexOf("_") + 1 );
	}

	public ContentLogHandlerBase() throws Exception, ClassNotFoundException {
		super();
	}



}
