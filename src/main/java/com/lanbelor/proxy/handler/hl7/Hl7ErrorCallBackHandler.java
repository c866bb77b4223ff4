/*
 * Turns the errors in the ProxyException passed to the constructor into HL7 v3 detail elements in
 * the proxy response. afterRspHandlers evaluates a shared, precompiled expression against the
 * response root element to find the acknowledgement element. It then appends one
 * acknowledgementDetail per collected exception detail and marks the transaction as changed. The
 * other two callback hooks do nothing.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * After the response handlers run, copies the collected partial errors into the HL7 v3
 * acknowledgement of the response.
 */
public class Hl7ErrorCallBackHandler extends ProxyRspCallBack{

	/**
	 * Built once when the class loads and shared by every instance; the relative path is evaluated
	 * from the response root element.
	 */
	private static CNode objCNode = null;
	
	static {
		try {
			objCNode = new CNode(new CExpression("./acknowledgement[@xmlns='urn:hl7-org:v3']"));
		} catch (Exception e) {
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError, so
			// the class cannot be used.
			throw new IllegalArgumentException(e);
		}
	}
	
	private ProxyException  errors = null;
	
	@Override
	public String getName() {
		return "Hl7ErrorCallBackHandler";
	}

	public Hl7ErrorCallBackHandler(ProxyException errors) {
		super();
		this.errors = errors;
	}

	@Override
	public void beforeRspHandlers(ProxyTransaction proxyTrans) throws Exception {
		// do nothing
		
	}

	@Override
	public void afterRspHandlers(ProxyTransaction proxyTrans) throws Exception {
		
		proxyTrans.log().addWarn("Hl7ErrorCallBackHandler called (afterRspHandlers) partErrors.size :"
				+ errors.getListExceptions().size());
		
		// Each returned node is an acknowledgement child of the root that matches the namespace
		// predicate; an empty list means none was found.
		final ArrayList<Node> nodes = XmlInspector.compareNodes(proxyTrans.getRootElemFromRsp(), objCNode);
		// Without an acknowledgement element the errors are only logged, and the partial-error and
		// changed flags stay unset.
		if(nodes.size()==0){
			proxyTrans.log().warn("NO './acknowledgement[@xmlns='urn:hl7-org:v3']/' found in message :" + proxyTrans.getAction().getRspAction() );
			return;
		}
		
		// Only the first matching acknowledgement receives the details.
		final Element ack = (Element)nodes.get(0);
		
		// Details are appended in list order.
		for (int i = 0; i < errors.getListExceptions().size(); i++) {
			proxyTrans.log().warn("add AckDetail " + (errors.getListExceptions().get(i)));
			addAckDetail(ack, errors.getListExceptions().get(i), proxyTrans.getRqUrl());
		}
		
		// Both flags are set even when the error list is empty.
		proxyTrans.setHasPartialError(true);
		proxyTrans.setRspChanged(true);
	}

	private void addAckDetail(Element ack, ProxyException.ExceptionDetail eD, String rqUrl) {
		// Creating the element through the acknowledgement's owner document keeps it in the same
		// DOM, so it can be appended there.
		Element ackDetail = ack.getOwnerDocument().createElementNS("urn:hl7-org:v3", "acknowledgementDetail");
		ack.appendChild(ackDetail);
		
		// Matches on the numeric level: INFO gives "I", WARN gives "W", and any other level, such
		// as ERROR, falls back to "E".
		String typeCode = (eD.getLevel().getLevel() == ProxyException.level_INFO.getLevel()) ? "I" : ((eD.getLevel().getLevel() == ProxyException.level_WARN.getLevel()) ? "W" : "E");
		ackDetail.setAttribute("typeCode", typeCode);
		
		Element code = ack.getOwnerDocument().createElementNS("urn:hl7-org:v3", "code");
		code.setAttribute("code", eD.getCode());
		// Children are added in the order code, text, location.
		ackDetail.appendChild(code);
		
		Element text = ack.getOwnerDocument().createElementNS("urn:hl7-org:v3", "text");
		text.setTextContent(eD.getText());
		ackDetail.appendChild(text);
		
		Element location = ack.getOwnerDocument().createElementNS("urn:hl7-org:v3", "location");
		location.setTextContent(eD.getLocation());
		ackDetail.appendChild(location);
		
	}

	@Override
	public void afterRecreateSoapRsp(ProxyTransaction proxyTrans) throws Exception {
		//do nothing
		
	}

}
