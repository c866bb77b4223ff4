/*
 * Builds an XML record of one proxy transaction. mapToDataMap creates a fresh document with a
 * namespaced Transaction root, fills it through mapToDataMapToDocument and serialises it to bytes.
 * The filling method appends one TransactionInfo element. Its attributes come from an EAuditUtil
 * view of the transaction, from the ProxyDevice singleton and from the transaction itself, with
 * end time and duration measured at the moment of the call.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EAssertionUtil {

	
	public static byte[] mapToDataMap( ProxyTransaction trans) throws Exception {
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = document_factory.newDocumentBuilder();
		DOMImplementation dImp = builder.getDOMImplementation();

		Document doc = dImp.createDocument("com:spirit:EldaZo", "Transaction", null);
		Element rootElement = doc.getDocumentElement();
		// The element returned belongs to doc, so its owner document is the same document just
		// filled.
		Document newDoc = mapToDataMapToDocument( trans, rootElement).getOwnerDocument();
		return ProxyUtil.xmlToByteA( newDoc);
	}
	
	public static Element mapToDataMapToDocument( ProxyTransaction trans, Element toAddTo) throws Exception {

		EAuditUtil au = new EAuditUtil( null, trans, false, null);
		
		// appendChild returns the node it appended, which is cast back to Element to set
		// attributes on it.
		Element info = (Element) toAddTo.appendChild( toAddTo.getOwnerDocument().createElement( "TransactionInfo"));

		info.setAttribute( "Direction", au.getTransDirection());
		info.setAttribute( "HomeISO", au.getHomeCountryIso());
		info.setAttribute( "HomeNCP_OID", au.getHomeNCPOid());
		info.setAttribute( "HomeHCID", au.getHomeHCID());
		// Host and address of this side come from the device singleton, not from the transaction.
		info.setAttribute( "HomeHost", ProxyDevice.instanceNullAble().getProxyHost());
		info.setAttribute( "HomeAddress", ProxyDevice.instanceNullAble().getProxyAddr());

		info.setAttribute( "SndISO", au.getSndCountryIso());
		info.setAttribute( "SndNCP_OID", au.getSndNCPOid());
		info.setAttribute( "SndHCID", au.getSndHCID());
		info.setAttribute( "SndAddress", trans.getSndAddress());
		info.setAttribute( "SndHost", trans.getSndHost());
		info.setAttribute( "SndMsgID", trans.getSndMsgID());

		// Receiving attributes are added only when their value is non-null; the other attributes
		// are set unconditionally.
		if ( trans.getReceivingCountry() != null) info.setAttribute( "RecevingISO", trans.getReceivingCountry());
		if ( au.getReceivingNCPOid() != null) info.setAttribute( "RecevingNCP_OID", au.getReceivingNCPOid());
		if ( trans.getReceivingHost() != null) info.setAttribute( "RecevingHost", trans.getReceivingHost());
		if ( trans.getReceivingAddress() != null) info.setAttribute( "ReceivingAddr", trans.getReceivingAddress());
		if ( trans.getReceivingMsgID() != null) info.setAttribute( "ReceivingMsgID", trans.getReceivingMsgID());
		info.setAttribute( "TransactionCounter", trans.getTransCounter() + "");
		
		info.setAttribute( "HumanRequestor", au.getHumanRequestor());
		info.setAttribute( "UserId", au.getUsrId());
		info.setAttribute( "POC", au.getPoc());
		info.setAttribute( "POC_ID", au.getPocId());
		info.setAttribute( "AuthentificationLevel", au.getAuthnContextClassRef());
		info.setAttribute( "RequestAction", trans.getAction().getRqAction());
		info.setAttribute( "ResponseAction", trans.getAction().getRspAction());
		info.setAttribute( "ServiceType", trans.getService().getProxyServiceType());
		info.setAttribute( "ServiceName", trans.getService().getProxyServiceName());
		info.setAttribute( "StartTime", trans.getStartTime()+"");
		// EndTime is the moment this method runs, so Duration is the elapsed milliseconds since
		// the start; for example, start 1000 and now 1750 give 750.
		long endTime = System.currentTimeMillis();
		info.setAttribute( "EndTime", endTime+"");
		info.setAttribute( "Duration", (endTime-trans.getStartTime())+"");		
		
		// The whole owner document is logged, including anything already under toAddTo besides the
		// new element.
		if ( trans.log().shouldLogFinest()) trans.log().addFinest( "##### TransactionInfo :\n" + ProxyUtil.xmlToString( toAddTo.getOwnerDocument())); 
		
		return info;
	}
	
}
