/*
 * Holds the configuration of one proxied SOAP operation: request and response action, namespace
 * and root element, a communication type, request-specific namespace, element and tag, an XDS
 * path, optional callbacks and a multipart flag. All three constructors feed into init. The
 * shorter ones pass null for the extra values and false for the flag. ProxyCall and EAssertionUtil
 * read rqAction and rspAction from it to name saved messages and to fill the transaction record.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.nhin.NhinWSCallbackBase;
import com.lanbelor.proxy.sws.SWSCallbackBase;

public class ProxyAction {

	private String rqAction = null;
	private String rspAction = null;
	private String nsRq = null;
	private String nsRsp = null;
	private String rootElemRsp = null;
	private String rootElemRq = null;
	private String comType = null;
	private String validXdsPath = null; 
	private String specificRqActionNS = null;
	private String specificRqActionElem = null;
	private String specificRqActionTag = null;
	
	/**
	 * Both callbacks stay null when built with the six-argument constructor, so callers of their
	 * getters must allow for null.
	 */
	private SWSCallbackBase swsCallBack = null;
	private NhinWSCallbackBase nhinCallBack = null;
	
	
	// default communication types
	public static final String COM_TYPE_XDS = "XDS";
	public static final String COM_TYPE_HL7_V3 = "HL7-V3";
	
	/**
	 * It stays false unless the fourteen-argument constructor sets it. It is read through
	 * isCreateMultipartRspAlsoWithoutAttachs.
	 */
	private boolean createMultipartAlsoWithoutAttachs = false;
	
	public ProxyAction( String rqAction, String nsRq, String rootElemRq, String rspAction, String nsRsp, String rootElemRsp) {
		// Only the names for both directions are given; comType, the request-specific values, the
		// XDS path and both callbacks stay null.
		init( rqAction, nsRq, rootElemRq, rspAction, nsRsp, rootElemRsp, null, null, null, null, null, null, null, false);
	}

	public ProxyAction( String rqAction,
			            String nsRq,
			            String rootElemRq,
			            String rspAction,
			            String nsRsp,
			            String rootElemRsp,
			            String comType, 
			            String specificRqActionNS,
			            String specificRqActionElem,
			            String specificRqActionTag,
			            String validXdsPath,
			            SWSCallbackBase swsCallBack,
			            NhinWSCallbackBase nhinCallBack) {
		// Full form without the multipart flag, which is passed as false.
		init( rqAction, nsRq, rootElemRq, rspAction, nsRsp, rootElemRsp,  comType, specificRqActionNS, specificRqActionElem, specificRqActionTag, validXdsPath, swsCallBack, nhinCallBack, false);
	}


	public ProxyAction(String rqAction,
                       String nsRq,
                       String rootElemRq,
                       String rspAction,
                       String nsRsp,
                       String rootElemRsp,
                       String comType,
                       String specificRqActionNS,
                       String specificRqActionElem,
                       String specificRqActionTag,
                       String validXdsPath,
                       SWSCallbackBase swsCallBack,
                       NhinWSCallbackBase nhinCallBack,
                       boolean createMultipartAlsoWithoutAttachs) {


        init( rqAction, nsRq, rootElemRq, rspAction, nsRsp, rootElemRsp,  comType, specificRqActionNS, specificRqActionElem, specificRqActionTag, validXdsPath, swsCallBack, nhinCallBack, createMultipartAlsoWithoutAttachs);
    }


	/**
	 * This is the only place every field is assigned, so a new field must be added here and to
	 * each constructor's call.
	 */
	private void init( String rqAction,
			           String nsRq,
			           String rootElemRq,
			           String rspAction,
			           String nsRsp,
			           String rootElemRsp,
					   String comType,
					   String specificRqActionNS,
					   String specificRqActionElem,
					   String specificRqActionTag,
					   String validXdsPath,
					   SWSCallbackBase swsCallBack,
					   NhinWSCallbackBase nhinCallBack,
                       boolean createMultipartAlsoWithoutAttachs) {
		this.createMultipartAlsoWithoutAttachs = createMultipartAlsoWithoutAttachs;
		this.rqAction = rqAction;
		this.nsRq = nsRq;
		this.rootElemRq = rootElemRq;
		this.rspAction = rspAction;
		this.nsRsp = nsRsp;
		this.rootElemRsp = rootElemRsp;	
		this.comType = comType;
		this.validXdsPath = validXdsPath;
		this.specificRqActionNS = specificRqActionNS;
		this.specificRqActionElem = specificRqActionElem;
		this.specificRqActionTag = specificRqActionTag;
		this.swsCallBack = swsCallBack;
		this.nhinCallBack = nhinCallBack;
	}

	
	/**
	 * Only the action, namespace, root element, comType and XDS path fields appear. The callbacks,
	 * the request-specific values and the multipart flag are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("rqAction '" + this.rqAction + "'");
		sb.append(", nsRq '" + this.nsRq + "'");
		sb.append(", rootElemRq '" + this.rootElemRq + "'");
		
		sb.append(", rspAction '" + this.rspAction + "'");
		sb.append(", nsRsp '" + this.nsRsp + "'");
		
		sb.append(", rootElemRsp '" + this.rootElemRsp + "'");
		sb.append(", comType '" + this.comType + "'");
		sb.append("', validXdsPath '" + this.validXdsPath + "'");
		return sb.toString();
	}
	
	/**
	 * @return the swsCallBack
	 */
	public SWSCallbackBase getSwsCallBack() {
		return swsCallBack;
	}
	
	
	
	/**
	 * @return the nhinCallBack
	 */
	public NhinWSCallbackBase getNhinCallBack() {
		return nhinCallBack;
	}
	

	/**
	 * @return the validXdsPath
	 */
	public String getValidXdsPath() {
		return validXdsPath;
	}

	/**
	 * @param validXdsPath the validXdsPath to set
	 */
	public void setValidXdsPath(String validXdsPath) {
		this.validXdsPath = validXdsPath;
	}

	/**
	 * @return the rspAction
	 */
	public String getRspAction() {
		return rspAction;
	}

	/**
	 * @param rspAction the rspAction to set
	 */
	public void setRspAction(String rspAction) {
		this.rspAction = rspAction;
	}

	
	/**
	 * @return the rqAction
	 */
	public String getRqAction() {
		return rqAction;
	}

	/**
	 * @param rqAction the rqAction to set
	 */
	public void setRqAction(String rqAction) {
		this.rqAction = rqAction;
	}

	/**
	 * @return the nsRq
	 */
	public String getNsRq() {
		return nsRq;
	}

	/**
	 * @param nsRq the nsRq to set
	 */
	public void setNsRq(String nsRq) {
		this.nsRq = nsRq;
	}


	/**
	 * @return the nsRsp
	 */
	public String getNsRsp() {
		return nsRsp;
	}

	/**
	 * @param nsRsp the nsRsp to set
	 */
	public void setNsRsp(String nsRsp) {
		this.nsRsp = nsRsp;
	}


	/**
	 * @return the rootElemRsp
	 */
	public String getRootElemRsp() {
		return rootElemRsp;
	}

	/**
	 * @param rootElemRsp the rootElemRsp to set
	 */
	public void setRootElemRsp(String rootElemRsp) {
		this.rootElemRsp = rootElemRsp;
	}

	/**
	 * @return the rootElemRq
	 */
	public String getRootElemRq() {
		return rootElemRq;
	}

	/**
	 * @param rootElemRq the rootElemRq to set
	 */
	public void setRootElemRq(String rootElemRq) {
		this.rootElemRq = rootElemRq;
	}

	/**
	 * @return the comType
	 */
	public String getComType() {
		return comType;
	}

	/**
	 * @param comType the comType to set
	 */
	public void setComType(String comType) {
		this.comType = comType;
	}

	/**
	 * @return the specificRqActionNS
	 */
	public String getSpecificRqActionNS() {
		// The request-specific values have no setters and can be given only through the two longer
		// constructors.
		return this.specificRqActionNS;
	}

	/**
	 * @return the specificRqActionTag
	 */
	public String getSpecificRqActionTag() {
		return this.specificRqActionTag;
	}

	/**
	 * @return the specificRqActionElem
	 */
	public String getSpecificRqActionElem() {
		return this.specificRqActionElem;
	}

	/**
	 * The method name differs from the field; it reports createMultipartAlsoWithoutAttachs as set
	 * at construction, with no setter to change it.
	 */
	public boolean isCreateMultipartRspAlsoWithoutAttachs() {
		return this.createMultipartAlsoWithoutAttachs;
	}
	
}
