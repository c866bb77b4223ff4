/*
 * Static helpers for a SOAP proxy. They find the request and response roots and other elements in
 * SOAP messages, rebuild outgoing messages with their attachments, work out the sender's country,
 * certificate subjects and purpose of use, pick timeouts and target URLs, and write messages to
 * disk. Most lookups read a code map from ProxyCodeMapper or GlobalCodeMapper, fall back to a
 * fixed default, and log which source won to the transaction's ArchiveLogMessage. The static block
 * fills two shared tables once at class load: SOAP action to ProxyAction, which the element
 * lookups read, and stored-query ID to name. It then resolves the directory that saveSoapToFile
 * writes to. Class initialization finishes the block before any static method runs.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.AssertionContentFilter;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.nhin.NhinWSCallbackXCPD;
import com.lanbelor.proxy.nhin.NhinWSCallbackXdsQ;
import com.lanbelor.proxy.nhin.NhinWsCallbackNotSupported;
import com.lanbelor.proxy.sws.SWSCallbackNotSupported;
import com.lanbelor.proxy.sws.SWSCallbackXCPD;
import com.lanbelor.proxy.sws.SWSCallbackXRetrieve;
import com.lanbelor.proxy.sws.SWSCallbackXSQ;
import com.lanbelor.proxy.sws.SWSCallbackXSubmit;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.soap.SoapSerializer_12;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
import com.lanbelor.xds.codes.mapping.CmCountryAccess;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CAttribute;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlDumpUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyUtil {
    /**
     * getSndCountryIsoCode returns this same text when the configured impl is "NO_COUNTRY", so
     * callers can compare its result against this constant.
     */
    public static final String NO_GET_COUNTRY_IMPL = "NO_GET_COUNTRY_IMPL";
	/**
	 * Keyed by SOAP action. Only the static block writes to it, and a later put for an existing
	 * key replaces the earlier entry. After class load it is only read, through getAction.
	 */
	private static HashMap<String, ProxyAction> mapActions = new HashMap();
	/**
	 * Maps stored-query IDs to readable query names for getXdsQueryActionForID. Only the static
	 * block fills it.
	 */
	private static HashMap<String, String> xdsQueryActionMap = new HashMap();
	/**
	 * Base directory for saveSoapToFile. It is set as the last step of the static block from the
	 * "proxySoapLogDir" property, with "ProxySoapLog" passed as the default.
	 */
	private static File logDir;
	/**
	 * Looks up the action descriptor for a SOAP action string. An unknown action throws instead of
	 * returning null, and the message prints the whole map so the known keys show in the log.
	 */
	public static ProxyAction getAction(String action) throws SOAPException {
		ProxyAction actInfo = mapActions.get(action);
		if (actInfo == null) {
			throw new SOAPException("ProxyUtil, found NO ActionInfo for action :" + action + ", mapActions :" + mapActions);
		}
		return actInfo;
	}
	/**
	 * Puts a comma after every element, including the last: {"a","b"} gives "a,b,". A null array
	 * gives the text "null" and an empty array gives "".
	 */
	public static String stringArrToString(String[] sArr) {
		if (sArr == null) {
			return "null";
		}
		String s = "";
		for (int i = 0; i < sArr.length; i++) {
			s = s + sArr[i] + ",";
		}
		return s;
	}
	/**
	 * Unlike stringArrToString, commas go only between elements: [a, b] gives "a,b". Elements are
	 * joined by string concatenation, so a null element prints as "null".
	 */
	public static String arrListToString(List sArr) {
		if (sArr == null) {
			return "null";
		}
		String s = "";
		for (int i = 0; i < sArr.size(); i++) {
			if (i != 0) {
				s = s + "," + sArr.get(i);
			}
			else {
				s = s + sArr.get(i);
			}
		}
		return s;
	}
	/**
	 * Translates a SOAP action to the XACML action through the named code map, using the code
	 * item's display value. A missing map and a missing item both log a warning and return the
	 * SOAP action unchanged.
	 */
	public static String getXacmlActionForSoapAction(String codeMap, String soapAction, ArchiveLogMessage log) throws Exception {
		CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap(codeMap);
		if (cm == null) {
			log.addWarn("ProxyUtil, getXacmlActionForSoapAction codeMap of type '" + codeMap + "' NOT FOUND, use SoapAction as XacmlAction :" + soapAction);
			return soapAction;
		}
		CodeItem ci = cm.getCodeItem(soapAction);
		if (ci == null) {
			log.addWarn("ProxyUtil, getXacmlActionForSoapAction codeMap of type '" + codeMap + "' NOT FOUND, use SoapAction as XacmlAction :" + soapAction);
			return soapAction;
		}
		log.addInfo("ProxyUtil, getXacmlActionForSoapAction, return XacmlAction '" + ci.getDisplay() + "' for SoapAction '" + soapAction + "'");
		return ci.getDisplay();
	}
	/**
	 * Picks the interceptor configuration map by trying "ProxyInterceptor_" plus specificAction,
	 * then plus soapAction, then plus xacmlAction, and returns the first map that exists. There is
	 * no default: if none of the three exists it throws, so every routed action needs an entry in
	 * the proxy codes.
	 */
	public static CodeMap getProxyInterceptorCfgCodeMap(String soapAction, String xacmlAction, String specificAction, ArchiveLogMessage log) throws Exception {
		CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("ProxyInterceptor_" + specificAction);
		if (cm != null) {
			log.addFine("ProxyUtil, getProxyCfgCodeMap codeMap found with specificAction 'ProxyInterceptor_" + specificAction + "' use it");
			return cm;
		}
		cm = ProxyCodeMapper.getCodeMapper().getCodeMap("ProxyInterceptor_" + soapAction);
		if (cm != null) {
			log.addFine("ProxyUtil, getProxyCfgCodeMap codeMap found with xacmlAction 'ProxyInterceptor_" + soapAction + "' use it");
			return cm;
		}
		cm = ProxyCodeMapper.getCodeMapper().getCodeMap("ProxyInterceptor_" + xacmlAction);
		if (cm != null) {
			log.addFine("ProxyUtil, getProxyCfgCodeMap codeMap found with xacmlAction 'ProxyInterceptor_" + xacmlAction + "' use it");
			return cm;
		}
		throw new Exception("ProxyUtil, getProxyCfgCodeMap NO ProxyCfgCodeMap for 'ProxyInterceptor_" + specificAction +
				"' and also not for 'ProxyInterceptor_" + xacmlAction + "' and also not for 'ProxyInterceptor_" +
				soapAction + "', add to proxy codes");
	}
	/**
	 * Finds the request root element named by the descriptor's request namespace and local name.
	 */
	public static Element getRootElemFromSoapRq(SOAPMessage query_request, ProxyAction actionInfo, boolean errorIfNotExists)
			throws SOAPException {
		return getRootElemFromSoapRq(query_request.getSOAPBody(), actionInfo.getNsRq(), actionInfo.getRootElemRq(), errorIfNotExists);
	}
	/**
	 * Searches the whole owner document of body, not just the body subtree, so an element with the
	 * same name in the SOAP header also matches. The first match in document order wins. With no
	 * match it returns null when errorIfNotExists is false; otherwise it throws a SOAPException
	 * whose text includes the serialized body.
	 */
	public static Element getRootElemFromSoapRq(Element body, String rqNs, String rqElem, boolean errorIfNotExists)
			throws SOAPException {
		NodeList nodes = body.getOwnerDocument().getElementsByTagNameNS(rqNs, rqElem);
		if (nodes.getLength() == 0) {
			if (!errorIfNotExists) {
				return null;
			}
			try {
				throw new SOAPException("The body of the SoapMessage contains no '" + rqElem + "' for the NS '" + rqNs +
						"' !! body:\n" + elemToString(body));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return (Element)nodes.item(0);
	}
	/**
	 * Same as the four-argument form with the fault fallback turned off.
	 */
	public static Element getRootElemFromSoapRsp(SOAPMessage query_request, ProxyAction actionInfo, boolean errorIfNotExists)
			throws Exception {
		return getRootElemFromSoapRsp(query_request, actionInfo, errorIfNotExists, false);
	}
	/**
	 * Looks up the response root named by the descriptor's response namespace and element. If that
	 * element is absent and returnFaultIfExists is set, the first SOAP 1.1 Fault element is
	 * returned instead, so callers must check the local name to tell a fault from a normal
	 * response. A SOAP 1.2 Fault is in another namespace and is not matched.
	 */
	public static Element getRootElemFromSoapRsp(SOAPMessage query_request, ProxyAction actionInfo, boolean errorIfNotExists,
			boolean returnFaultIfExists) throws Exception {
		NodeList nodes = query_request.getSOAPBody().getOwnerDocument().
				getElementsByTagNameNS(actionInfo.getNsRsp(),actionInfo.getRootElemRsp());
		if (nodes.getLength() == 0) {
			if (returnFaultIfExists) {
				final String NS_SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
				nodes = query_request.getSOAPBody().getOwnerDocument().getElementsByTagNameNS(NS_SOAP11,"Fault");
			}
			// Reached when the fault fallback was off and also when it found no Fault.
			// errorIfNotExists then chooses between throwing, with the descriptor and a body dump,
			// and returning null.
			if (nodes.getLength() == 0) {
				if (errorIfNotExists) {
					throw new SOAPException((new StringBuilder()).append("The body of the SoapMessage contains no '").
							append(actionInfo.getRootElemRsp()).append("' for the NS '").
							append(actionInfo.getNsRsp()).append("' / ").append(actionInfo).
							append(" / body: \n").
							append(elemToString(query_request.getSOAPBody())).toString());
				}
				return null;
			}
		}
		return (Element)nodes.item(0);
	}
	/**
	 * A null message returns null even when errorIfNotExists is true. Otherwise the search covers
	 * the message's whole document, header included.
	 */
	public static Element getElemFromSoap(SOAPMessage soapMsg, String ns, String localName, boolean errorIfNotExists)
			throws SOAPException {
		if (soapMsg == null) {
			return null;
		}
		return getElemFromDoc(soapMsg.getSOAPBody().getOwnerDocument(), ns, localName, errorIfNotExists);
	}
	/**
	 * Unlike getElemFromSoap, a null document throws. Returns the first element with this
	 * namespace and local name anywhere in the document.
	 */
	public static Element getElemFromDoc(Document doc, String ns, String localName, boolean errorIfNotExists)
			throws SOAPException {
		if (doc == null) {
			throw new SOAPException((new StringBuilder()).append("root document is NULL - unable to get ElemFromDoc NS:").
					append(ns).append(", localName :").append(localName).toString());
		}
		NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
		if (nodes.getLength() == 0) {
			if (errorIfNotExists) {
				throw new SOAPException((new StringBuilder()).append("The body of the SoapMessage contains no '").
						append(localName).append("' for the NS '").append(ns).append("' !!").toString());
			}
			return null;
		}
		return (Element)nodes.item(0);
	}
	/**
	 * Same contract as getElemFromDoc, but DOM getElementsByTagNameNS on an Element searches only
	 * its descendants, not the element itself. A null element throws rather than returning null.
	 */
	public static Element getElemFromElem(Element doc, String ns, String localName, boolean errorIfNotExists)
			throws SOAPException {
		if (doc == null) {
			throw new SOAPException((new StringBuilder()).append("root element is NULL - unable to get ElemFromElem NS:").
					append(ns).append(", localName :").append(localName).toString());
		}
		NodeList nodes = doc.getElementsByTagNameNS(ns, localName);
		if (nodes.getLength() == 0) {
			if (errorIfNotExists) {
				throw new SOAPException((new StringBuilder()).append("The body of the SoapMessage contains no '").
						append(localName).append("' for the NS '").append(ns).append("' !!").toString());
			}
			return null;
		}
		return (Element)nodes.item(0);
	}
	/**
	 * Depth-first search by node name. The node name is the qualified name including any prefix,
	 * so "ns:Item" and "Item" differ and namespaces are ignored. Each child element is tested,
	 * then its subtree, before later siblings, so the result is the first match in document order.
	 * With bolOnlyFirstHierachy true, only direct child elements are tested. Returns null for a
	 * null parent or when nothing matches.
	 */
	public static Node getSpecificElementByName(Element elemParent, String strNodeName, boolean bolOnlyFirstHierachy)
	{
		if(elemParent == null)
			return null;
		NodeList objNodeList = elemParent.getChildNodes();
		for(int intIndex = 0; intIndex < objNodeList.getLength(); intIndex++)
		{  
			Node objChild = objNodeList.item(intIndex);
			// Node type 1 is the DOM element type. Text, comment and other nodes are skipped and
			// never searched into.
			if(1 == objChild.getNodeType())
			{
				if(objChild.getNodeName().equals(strNodeName))
				{
					return objChild;
				}
				if(!bolOnlyFirstHierachy && objChild.hasChildNodes()
						)
				{
					Node objRecursiveChild = getSpecificElementByName((Element)objChild, strNodeName, bolOnlyFirstHierachy);
					if(objRecursiveChild != null)
					{
						return objRecursiveChild;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Finds the element in the message and reads one attribute from it. DOM getAttribute gives an
	 * empty string, not null, for an absent attribute. With errorIfNotExists set, a missing
	 * element already throws in getElemFromSoap, so this null check throws only for a null
	 * message.
	 */
	public static String getAttributeFromSoap(SOAPMessage query_request, String ns, String localName, String attribute,
			boolean errorIfNotExists) throws SOAPException {
		Element elem = getElemFromSoap(query_request, ns, localName, errorIfNotExists);
		String value = getAttributeFromElem(elem, attribute, errorIfNotExists);
		if (value == null &&
				errorIfNotExists) {
			throw new SOAPException((new StringBuilder()).append("NO attribute '").append(attribute).append("' found with name '").
					append(localName).append("' and NS '").append(ns).append("' !!").toString());
		}
		return value;
	}
	/**
	 * Same as getAttributeFromSoap, but searches below an element. A null starting element throws
	 * in getElemFromElem.
	 */
	public static String getAttributeFromElem(Element query_request, String ns, String localName, String attribute,
			boolean errorIfNotExists) throws SOAPException {
		Element elem = getElemFromElem(query_request, ns, localName, errorIfNotExists);
		String value = getAttributeFromElem(elem, attribute, errorIfNotExists);
		if (value == null &&
				errorIfNotExists) {
			throw new SOAPException((new StringBuilder()).append("NO attribute '").append(attribute).append("' found with name '").
					append(localName).append("' and NS '").append(ns).append("' !!").toString());
		}
		return value;
	}
	/**
	 * Returns null only when elem is null; an absent attribute gives DOM's empty string.
	 * errorIfNotExists is not used here.
	 */
	public static String getAttributeFromElem(Element elem, String attribute, boolean errorIfNotExists)
			throws SOAPException {
		if (elem == null) {
			return null;
		}
		String value = elem.getAttribute(attribute);
		return value;
	}
	/**
	 * Unknown IDs, and a null ID, give "unknownQueryID", so callers always get a printable name.
	 */
	public static String getXdsQueryActionForID(String queryId) {
		String disp = xdsQueryActionMap.get(queryId);
		if (disp == null) {
			disp = "unknownQueryID";
		}
		return disp;
	}
	/**
	 * True when any content-type MIME header contains "multipart" in any case; for example
	 * "Multipart/Related; type=..." matches.
	 */
	public static boolean isMultiPart(SOAPMessage soapMessage) {
		String[] content_type = soapMessage.getMimeHeaders().getHeader("content-type");
		for (int i = 0; i < content_type.length; i++) {
			if ((content_type[i] != null) &
					(content_type[i].toLowerCase().indexOf("multipart") != -1)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Passes "soapToString" to the printer as the header label.
	 */
	public static String soapToString(SOAPMessage soap) throws Exception {
		return soapToString(soap, "soapToString");
	}
	public static String elemToString(Element elem) throws IOException {
		return XmlDumpUtil.elemToString(elem);
	}
	public static byte[] elemToByteA(Element elem) throws IOException {
		return XmlDumpUtil.elemToByteA(elem);
	}
	public static String xmlToString(Document doc) throws IOException {
		return XmlDumpUtil.xmlToString(doc);
	}
	public static byte[] xmlToByteA(Document doc) throws IOException {
		return XmlDumpUtil.xmlToByteA(doc);
	}
	/**
	 * Renders the message through SoapMessagePrinter into memory and decodes it with the platform
	 * default charset. A null message returns the fixed text "soap_message" instead of throwing,
	 * so logging never fails on a missing message.
	 */
	public static String soapToString(SOAPMessage soap_message, String header_type)
			throws IOException, SOAPException {
		if (soap_message == null) {
			return "soap_message";
		}
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		SoapMessagePrinter.getInstance().printMessage(soap_message, header_type, log);
		return new String(log.toByteArray());
	}
	/**
	 * Finds the patient-identifier domain for an organization in the "ProxyOrganizationToDomains"
	 * map. If the map or the entry is missing, orgID itself is the domain. Only a null orgID
	 * throws.
	 */
	public static String getPiDomainForOrgID(String orgID, ArchiveLogMessage log) throws Exception {
		if (orgID == null) {
			throw new Exception("ProxyUtil, getPiDomainForOrgID, orgID == NULL !!");
		}
		CodeMap orgToPiDomainMap = ProxyCodeMapper.getCodeMapper().getCodeMap("ProxyOrganizationToDomains");
		String pidDomain = orgID;
		if (orgToPiDomainMap == null) {
			log.addWarn("ProxyUtil, getPiDomainForOrgID TYPE_ProxyOrganizationToDomains == null, use org '" + orgID + "' as PI domain !");
		}
		else {
			CodeItem pidDomainCode = (CodeItem)orgToPiDomainMap.get(orgID);
			if (pidDomainCode == null) {
				log.addInfo("ProxyUtil, getPiDomainForOrgID found orgToPiDomainMap but CodeItem == null, use  '" + orgID + "' as PI domain !");
			}
			else {
				pidDomain = pidDomainCode.getDisplay();
				log.addInfo("ProxyUtil, getPiDomainForOrgID found orgToPiDomainMapping use  '" + pidDomain + "' as PI domain for org '" + orgID + "'");
			}
		}
		log.addInfo("ProxyUtil, getPiDomainForOrgID found domains :" + pidDomain + ", for org :" + orgID);
		return pidDomain;
	}
	/**
	 * Reads the default mode from the same "ProxyOrganizationToDomains" map under the reserved key
	 * "DefaultMode". If the map or the key is missing it returns "DOM_LIST:"; the trailing colon
	 * is part of that value.
	 */
	public static String getFindPIDsForLoadPolicyDefaultMode(ArchiveLogMessage log) throws Exception {
		CodeMap orgToPiDomainMap = ProxyCodeMapper.getCodeMapper().getCodeMap("ProxyOrganizationToDomains");
		String defaultMode = "DefaultMode";
		String usedDefMode = "DOM_LIST:";
		if (orgToPiDomainMap == null) {
			log.addWarn("ProxyUtil, getDefaultMode TYPE_ProxyOrganizationToDomains == null, use org 'DOM_LIST:' as default mode !");
		}
		else {
			CodeItem defModeCI = (CodeItem)orgToPiDomainMap.get(defaultMode);
			if (defModeCI == null) {
				log.addInfo("ProxyUtil, getDefaultMode found TYPE_ProxyOrganizationToDomains but CodeItem for DefaultMode == null, use  'DOM_LIST' as default mode !");
			}
			else {
				usedDefMode = defModeCI.getDisplay();
				log.addInfo("ProxyUtil, getDefaultMode found DefaultMode CodeItem, use  '" + usedDefMode + "' as DefaultMode ........");
			}
		}
		return usedDefMode;
	}
	/**
	 * Puts a comma after every key, including the last. Key order follows HashMap iteration and is
	 * not guaranteed.
	 */
	public static String keySetToString(HashMap map) {
		if (map == null) {
			return "null";
		}
		String s = "";
		for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
			s = s + it.next() + ",";
		}
		return s;
	}
	/**
	 * Writes the message under logDir. When only the last message is kept, the path is
	 * <receivingService>/<type>/<action>_<specificAction>.xml, so a later message with the same
	 * names overwrites it. Otherwise the path is
	 * <receivingService>/<transID>/<type>_<action>_<specificAction>_.xml, one folder per
	 * transaction.
	 */
	public static void saveSoapToFile(SOAPMessage soap, ProxyTransaction proxyTrans, String action, String type,
			ArchiveLogMessage log)
                                 throws Exception {
		File f = null;
		if (ProxyDevice.instanceNullAble().isOnlyWriteLastMsgToDisc()) {
			f = new File(logDir, proxyTrans.getReceivingService() + File.separatorChar + type + File.separatorChar + action +
					"_" + proxyTrans.getSpecificAction() + ".xml");
		}
		else {
			f = new File(logDir, proxyTrans.getReceivingService() + File.separatorChar + proxyTrans.getProxyTransID() +
					File.separatorChar + type + "_" + action + "_" + proxyTrans.getSpecificAction() + "_" + ".xml");
		}
		// Runs before mkdirs, so a name containing ".." throws IOException before any directory is
		// created or file written outside logDir.
		ensureInsideDir(logDir, f);
		log.addInfo("ProxyUtil.saveSoapToFile :" + f.getAbsolutePath());
		f.getParentFile().mkdirs();
		SoapSerializer_12 soapSer = new SoapSerializer_12();
		soapSer.serialize(soap, f, true, false);
	}
	/**
	 * Writes the Base64 of the serialized SOAP header, not the whole message, to
	 * <logDir>/SecurityHeaders/<type>_<action>_<specificAction>_<MessageID>.xml and returns the
	 * absolute path. A null logDir becomes "ProxySoapLog". A header without a MessageID puts the
	 * text "null" in the file name.
	 */
	public static String saveSoapHeaderToFile(SOAPMessage soap, ProxyTransaction proxyTrans, String action, String type,
			String logDir)
                                       throws Exception {
		if (logDir == null) {
			logDir = "ProxySoapLog";
		}
		File f = new File(logDir + File.separatorChar + "SecurityHeaders" + File.separatorChar + type + "_" + action +
				"_" + proxyTrans.getSpecificAction() + "_" + getMessageIDFromSoap(soap) + ".xml");
		ensureInsideDir(new File(logDir + File.separatorChar + "SecurityHeaders"), f);
		proxyTrans.log().addInfo("ProxyUtil.saveSoapHeaderToFile :" + f.getAbsolutePath());
		f.getParentFile().mkdirs();
		// The finally block closes the stream even when serializing the header or Base64 encoding
		// throws, so the file handle is not left open.
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(Base64Util.encodeB64(elemToString(soap.getSOAPHeader())).getBytes());
		} finally {
			out.close();
		}
		return f.getAbsolutePath();
	}
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the files
	 * need not exist. The separator is appended to the base so that "/var/ProxySoapLog2/x" does
	 * not pass for the base "/var/ProxySoapLog". The base directory itself also fails, because its
	 * path has no trailing separator. A null baseDir stands for the current working directory.
	 */
	private static void ensureInsideDir(File baseDir, File f) throws IOException {
		String basePath = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
		String filePath = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.startsWith(prefix)) {
			throw new IOException("ProxyUtil, file '" + f.getPath() + "' is outside of log directory '" + basePath + "'");
		}
	}
	/**
	 * Rebuilds the request, copying the attachments of the original request.
	 */
	public static SOAPMessage createSoapRq(SoapEndpoint endpoint, ProxyTransaction trans)
                                        throws Exception {
		return createSoapRq(endpoint, trans, null);
	}
	/**
	 * Reads the original request's root element, which must exist, into a new Document and sends
	 * it as the body. A null attachments array means the original request's attachments are
	 * copied.
	 */
	public static SOAPMessage createSoapRq(SoapEndpoint endpoint, ProxyTransaction trans,
			SoapAttachment[] attachments)
                                throws Exception
	{
		return createSoapRq(endpoint, trans, new XmlReader().read(
				getRootElemFromSoapRq(trans.getRqMessage(), trans.getAction(), true)), attachments);
	}
	/**
	 * Request direction, using the transaction's own action.
	 */
	public static SOAPMessage createSoapRq(SoapEndpoint endpoint, ProxyTransaction trans, Document body,
			SoapAttachment[] attachments)
                                throws Exception
	{
		return createSoap(endpoint, trans, body, attachments, true);
	}
	/**
	 * Builds the response from the original response's root element, which must exist, and copies
	 * the original response's attachments.
	 */
	public static SOAPMessage createSoapRsp(SoapEndpoint endpoint, ProxyTransaction trans)
                                         throws Exception {
		return createSoap(endpoint, trans,
				new XmlReader().read(getRootElemFromSoapRsp(trans.getRspMessage(), trans.getAction(), true)), null, false);
	}
	public static SOAPMessage createSoap(SoapEndpoint endpoint, ProxyTransaction trans, Document body,
			SoapAttachment[] attachments, boolean isRq)
			throws Exception {
		return createSoap(endpoint, trans, body, attachments, isRq, trans.getAction());
	}
	/**
	 * Creates an outgoing message for the endpoint with body, using the request or the response
	 * SOAP action of proxAction as isRq says. An explicit attachments array is used as given; if
	 * it is empty, the message goes out without attachments. A null array means attachments are
	 * copied from the transaction's message. The log part opened here is closed in finally, also
	 * when creation throws.
	 */
	public static SOAPMessage createSoap(SoapEndpoint endpoint, ProxyTransaction trans, Document body,
			SoapAttachment[] attachments, boolean isRq, ProxyAction proxAction)
			throws Exception {
		trans.log().startPart(ProxyUtil.class, "createSoap");
		try {
			SoapParameter soapParams = new SoapParameter(endpoint, isRq ? proxAction.getRqAction() : proxAction.getRspAction(), null, null, null, null);
			ArchiveLogMessage log = trans.log();
			log.addFine("ProxyUtil.createSoapRq, start to create SoapMessage");
			// Starts at -1, then becomes the explicit array's length or the source message's
			// attachment count. Any value of 0 or less takes the no-attachment path.
			int attachCnt = -1;
			// Copied attachments come from the original message in the same direction: the request
			// when isRq is true, otherwise the response.
			SOAPMessage soap = isRq ? trans.getRqMessage() : trans.getRspMessage();
			SoapAttachment[] attachs = null;
			if (attachments != null)
			{
				attachs = attachments;
				attachCnt = attachments.length;
			} else {
				attachCnt = soap.countAttachments();
			}
			// Only logged. Whether the endpoint has security tokens does not change which creator
			// method is called.
			boolean hasXua = (soapParams.getEndpoint().getSecurityTokens() != null) &&
					(soapParams.getEndpoint().getSecurityTokens().length != 0);
			if (attachCnt <= 0) {
				log.addFine("ProxyUtil.createSoapRq, NO attachments found !, createSoap WITHOUT attachments, hasXuaAssertions :" + hasXua);
				// The creator gets a callback only when ArchiveLogMessage.useSTL() is on;
				// otherwise it gets null.
				return new SoapMessageCreator(ArchiveLogMessage.useSTL() ? (SoapMsgCreatorCallBack)new QuareTecMsgCreatorCallBack(trans.log().stl(), true, null) : null).
						createSoap(soapParams, body);
			}
			log.addFine("ProxyUtil.createSoapRq, attachments found !, createSoap WITH attachments, hasXuaAssertions :" + hasXua);
			if (attachments == null) {
				// Sized from countAttachments of the same message and filled in iterator order.
				// Each part keeps its data handler, content type and content ID.
				attachs = new SoapAttachment[attachCnt];
				Iterator<AttachmentPart> itAttach = soap.getAttachments();
				int cnt = 0;
				while (itAttach.hasNext()) {
					AttachmentPart part = itAttach.next();
					if (log.shouldLogFine()) {
						// Size is in whole kilobytes by integer division, so a 1500-byte part
						// prints "1.kb".
						log.addFine("ProxyUtil, addAttachment: contType :" + part.getContentType() +
								", contID :" + part.getContentId() +
								", size :" + part.getSize() / 1024 + ".kb");
					}
					attachs[cnt] = new SoapAttachment(
							part.getDataHandler(), part.getContentType(), part.getContentId());
					cnt++;
				}
			}
			return new SoapMessageCreator(ArchiveLogMessage.useSTL() ? (SoapMsgCreatorCallBack)new QuareTecMsgCreatorCallBack(trans.log().stl(), true, null) : null).
					createSoapAttachment(soapParams, body, attachs);
		} finally {
			trans.log().stopActPart();
		}
	}
	/**
	 * Returns the sender's country code using the strategy named by the device setting
	 * getUsedGetCountryImpl. "NO_COUNTRY" returns the NO_GET_COUNTRY_IMPL marker. "CERT", "RQ_IP",
	 * "HTTP_X_FORWARDED_FOR" and "TOKEN_ORG" each use one source. The two combined settings first
	 * try the client certificate without failing when it is missing, then fall back to the request
	 * IP or the forwarded-for address. Any other setting throws.
	 */
	public static String getSndCountryIsoCode(ProxyTransaction trans)
                                       throws Exception {
		String impl = "";
		String getCCImpl = ProxyDevice.instanceNullAble().getUsedGetCountryImpl();
		if (getCCImpl.equals("NO_COUNTRY")) {
			impl = "NO_GET_COUNTRY_IMPL";
		}
                else {
			if (getCCImpl.equals("CERT_or_RQ_IP")) {
				// Even in this lenient mode, the certificate lookup throws when the certificate's
				// country is not in the "countryCode" map. Only a missing certificate array or
				// subject returns null and triggers the fallback.
				impl = getSndCountryFromCert(trans, false);
				if (impl == null) {
					trans.log().info("ProxyUtil.getCountryCode not found with SndCountryFromCert - try SndCountryFromIP - impl is CERT_or_RQ_IP");
					impl = getSndCountryFromIP(trans);
				}
			}
                        else {
				if (getCCImpl.equals("CERT_or_HTTP_X_FORWARDED_FOR"))
				{
					impl = getSndCountryFromCert(trans, false);
					if (impl == null) {
						trans.log().info("ProxyUtil.getCountryCode not found with SndCountryFromCert - try SndCountryFromXForwarded - impl is CERT_or_HTTP_X_FORWARDED_FOR");
						impl = getSndCountryFromXForwarded(trans);
					}
				}
				else if (getCCImpl.equals("CERT")) {
					impl = getSndCountryFromCert(trans, true);
				}
				else if (getCCImpl.equals("RQ_IP")) {
					impl = getSndCountryFromIP(trans);
				}
				else if (getCCImpl.equals("TOKEN_ORG")) {
					impl = getSndCountryFromTokenOrg(trans);
				} else {  if (!getCCImpl.equals("HTTP_X_FORWARDED_FOR")) {
					throw new Exception("unknown getCountryCode impl :" + getCCImpl);
				}
				impl = getSndCountryFromXForwarded(trans);
				}
			}
		}
		if (trans.log().shouldLogFine()) {
			trans.log().addFine("ProxyUtil.getCountryCode impl '" + getCCImpl + "', return countryCode: " + impl);
		}
		return impl;
	}
	/**
	 * Reads the client certificate chain stored under the servlet request attribute
	 * "javax.servlet.request.X509Certificate" and uses the subject DN of the first certificate.
	 * SAML2Utils takes the country from the DN, and that country must exist in the global
	 * "countryCode" map or the method throws. It returns the raw value, not the code item's
	 * display. throwError affects only the missing-chain and missing-subject cases.
	 */
	private static String getSndCountryFromCert(ProxyTransaction trans, boolean throwError)
                                         throws Exception {
		trans.log().addFine("ProxyUtil.getCountryCode (CERT) try to get country ISO code from cert for SndIP :" + trans.getSndAddress());
		X509Certificate[] certs = (X509Certificate[])
				trans.getHttpRequest().getAttribute("javax.servlet.request.X509Certificate");
		if ((certs != null) && (certs.length > 0)) {
			if (certs[0].getSubjectDN() != null) {
				String val = SAML2Utils.getCountryCode(certs[0].getSubjectDN().toString());
				CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode").getCodeItem(val);
				if (ci == null) {
					throw new Exception("ProxyUtil.getCountryCode (impl_CERT) country '" + val +
							"' NOT found in country codeMap :" + GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode"));
				}
				return val;
			}
			if (throwError) {
				throw new Exception("ProxyUtil.getCountryCode (impl_CERT) X509Certificate[0].getSubjectDN == NULL !");
			}
		} else if (throwError) {
			throw new Exception("ProxyUtil.getCountryCode (impl_CERT) NO X509Certificate array found !");
		}
		return null;
	}
	/**
	 * Maps the direct sender address to a country through the "NCP_IP" group in CmCountryAccess,
	 * then requires that country in the "countryCode" map. Either miss throws, so this source
	 * never returns null.
	 */
	private static String getSndCountryFromIP(ProxyTransaction trans)
                                       throws Exception {
		trans.log().addFine("ProxyUtil.getCountryCode (RQ_IP) try to get country ISO code with remoteAddress :" + trans.getSndAddress());
		String remoteCountry = CmCountryAccess.getGroupForIdent(trans.getSndAddress(), "NCP_IP");
		if (remoteCountry == null) {
			throw new Exception("ProxyUtil.getCountryCode (impl_RQ_IP) No remoteCountry found for remoteAddress :" + trans.getSndAddress());
		}
		CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode").getCodeItem(remoteCountry);
		if (ci == null) {
			throw new Exception("ProxyUtil.getCountryCode (impl_RQ_IP) country '" + remoteCountry +
					"' NOT found in country codeMap :" + GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode"));
		}
		return remoteCountry;
	}
	/**
	 * Same lookup as getSndCountryFromIP, but keyed by the transaction's forwarded-for value. The
	 * value is not split here, so a list of several addresses is looked up as one string.
	 */
	private static String getSndCountryFromXForwarded(ProxyTransaction trans)
                                               throws Exception {
		String ipaddress = trans.getForwardedFor();
		trans.log().addFine("ProxyUtil.getCountryCode (HTTP_X_FORWARDED_FOR) try to get country ISO code with remoteAddress :" + ipaddress);
		String remoteCountry = CmCountryAccess.getGroupForIdent(ipaddress, "NCP_IP");
		if (remoteCountry == null) {
			throw new Exception("ProxyUtil.getCountryCode (HTTP_X_FORWARDED_FOR) No remoteCountry found for remoteAddress :" + ipaddress);
		}
		CodeItem ci = GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode").getCodeItem(remoteCountry);
		if (ci == null) {
			throw new Exception("ProxyUtil.getCountryCode (HTTP_X_FORWARDED_FOR) country '" + remoteCountry +
					"' NOT found in country codeMap :" + GlobalCodeMapper.getCodeMapper().getCodeMap("countryCode"));
		}
		return remoteCountry;
	}
	/**
	 * Takes the "OrganizationID" value from the authentication assertion of the transaction's
	 * token and maps it to a country through CmCountryAccess. Unlike the certificate and IP
	 * sources, the result is not checked against the "countryCode" map.
	 */
	private static String getSndCountryFromTokenOrg(ProxyTransaction trans)
                                             throws Exception {
		String orgID = AssertionContentFilter.getAssertionValue("OrganizationID", trans.getMXUAToken().getSamResult().getAuthnAssertionOpensaml());
		trans.log().addFine("ProxyUtil.getCountryCode (getSndCountryFromTokenOrg) try to get country ISO code with OrganizationID :" + orgID);
		String remoteCountry = CmCountryAccess.getGroupForIdent(orgID);
		if (remoteCountry == null) {
			throw new Exception("ProxyUtil.getCountryCode (getSndCountryFromTokenOrg) No remoteCountry found for OrganizationID :" + orgID);
		}
		return remoteCountry;
	}
	// lifetime suffixes: .w weeks, .d days, .h hours, .m minutes, .s seconds; plain number is seconds, <= 0 means unlimited
	public static Date getDateForExtension(String liefeTime) {
		if (liefeTime.endsWith(".w")) {
			return new Date(Calendar.getInstance().getTime().getTime() - Integer.parseInt(liefeTime.substring(0, liefeTime.indexOf(
					".w"))) * 7L * 24L * 60L * 60L * 1000L);
		}
		if (liefeTime.endsWith(".d")) {
			return new Date(Calendar.getInstance().getTime().getTime() - Integer.parseInt(liefeTime.substring(0, liefeTime.indexOf(
					".d"))) * 24L * 60L * 60L * 1000L);
		}
		if (liefeTime.endsWith(".h")) {
			return new Date(Calendar.getInstance().getTime().getTime() - Integer.parseInt(liefeTime.substring(0, liefeTime.indexOf(
					".h"))) * 60L * 60L * 1000L);
		}
		if (liefeTime.endsWith(".m")) {
			return new Date(Calendar.getInstance().getTime().getTime() - Integer.parseInt(liefeTime.substring(0, liefeTime.indexOf(
					".m"))) * 60L * 1000L);
		}
		if (liefeTime.endsWith(".s")) {
			return new Date(Calendar.getInstance().getTime().getTime() - Integer.parseInt(liefeTime.substring(0, liefeTime.indexOf(
					".s"))) * 1000L);
		}
		// Plain-number form: "30" gives now minus 30000 ms, while "0" or "-5" returns new Date(0),
		// the epoch.
		int val = Integer.parseInt(liefeTime);
		if (val <= 0) {
			return new Date(0L);
		}
		return new Date(Calendar.getInstance().getTime().getTime() - val * 1000L);
	}
	/**
	 * Reads the WS-Addressing MessageID from the message's SOAP header.
	 */
	public static String getMessageIDFromSoap(SOAPMessage soap) throws SOAPException {
		return getMessageIDFromElem(soap.getSOAPHeader());
	}
	/**
	 * Returns the value of the first child node of the first MessageID element in the 2005/08
	 * addressing namespace. A null header, or no such element, returns null.
	 */
	public static String getMessageIDFromElem(Element header) throws SOAPException {
		if (header == null) {
			return null;
		}
		NodeList nl = header.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "MessageID");
		if ((nl != null) && (nl.getLength() > 0)) {
			return nl.item(0).getFirstChild().getNodeValue();
		}
		return null;
	}
	/**
	 * Subject DN of the client certificate the container attached to the incoming request, or a
	 * "WARN:" text when there is none.
	 */
	public static String getReceivedCertDn(ProxyTransaction trans)
                                    throws Exception {
		return getCertDn(
				(Certificate[])trans.getHttpRequest().getAttribute("javax.servlet.request.X509Certificate"), trans, "ReceivedCert");
	}
	/**
	 * Same as getReceivedCertDn, but reads the request attribute "javax.net.ssl.peer_certificate".
	 */
	public static String getProxyCertDn(ProxyTransaction trans)
                                 throws Exception {
		return getCertDn(
				(Certificate[])trans.getHttpRequest().getAttribute("javax.net.ssl.peer_certificate"), trans, "ProxyCert");
	}
	/**
	 * Subject DN of the server certificate seen on the outgoing client call. No connection, a
	 * connection that is not HTTPS, or no stored server certificates each return a text starting
	 * with "WARN:" instead of throwing, so the result can go straight into logs.
	 */
	public static String getClientCallCertDn(ProxyTransaction trans)
                                      throws Exception {
		HttpURLConnection urlConn = trans.getUsedClientHttpURLConnection();
		if (urlConn == null) {
			return "WARN:NO HttpURLConnection for ClientCall";
		}
		if (!(urlConn instanceof HttpsURLConnection)) {
			return "WARN:HttpURLConnection NOT instanceof HttpsURLConnection";
		}
		if (trans.getConnectedServerCerts() == null) {
			return "WARN:Certs of ClientCall are NULL";
		}
		return getCertDn(trans.getConnectedServerCerts(), trans, "ClientCallCerts");
	}
	/**
	 * Treats the first certificate of the array, cast to X509Certificate, as the one to report.
	 * Never returns null. An empty or missing array, or a missing subject, returns a "WARN:" text.
	 * A missing subject is logged as a warning; a missing array is logged only at fine level.
	 */
	public static String getCertDn(Certificate[] certs, ProxyTransaction trans, String what)
	{
		String dn = null;
		if ((certs != null) && (certs.length > 0)) {
			if (((X509Certificate)certs[0]).getSubjectDN() != null) {
				dn = ((X509Certificate)certs[0]).getSubjectDN().toString();
				trans.log().fine(
						"ProxyUtil.getCertDn(" + what + ") found :" + dn);
			} else {
				dn = "WARN:X509Certificate[0].getSubjectDN == NULL";
				trans.log().addWarn(
						"ProxyUtil.getCertDn(" + what +
						") X509Certificate[0].getSubjectDN == NULL !");
			}
		} else {
			dn = "WARN:NO X509Certificate array found";
			trans.log().fine("ProxyUtil.getCertDn(" + what +
					") NO X509Certificate array found !");
		}
		return dn;
	}
	/**
	 * Gets the purpose of use from the TRC assertion first, then from the authentication
	 * assertion. A missing token throws. An error reading the TRC assertion is logged and falls
	 * through to the authentication assertion. An error there is logged and returns null.
	 */
	public static String getPoU(ProxyTransaction trans)
                         throws Exception {
		MXUAToken token = trans.getMXUAToken();
		if (token == null) {
			throw new Exception(
					"ProxyUtil.getPoU, NO token found !! MXUAToken == NULL unable to handle interceptResourceList ....");
		}
		String pou = null;
		if (token.getSamResult().getTrcAssertionOpensaml() != null) {
			try {
				pou = SAML2Utils.getPurposeOfUse(token.getSamResult().getTrcAssertionOpensaml());
				if (pou != null) {
					trans.log().info(
							"ProxyUtil.getPoU return from TRC :" +
							pou);
					return pou;
				}
			} catch (Exception e) {
				trans.log().info(
						"Error getting PoU from TRC :" + e.getMessage());
			}
		}
		// Reached when there is no TRC assertion, when it has no purpose of use, or when reading
		// it failed.
		if (token.getSamResult().getAuthnAssertionOpensaml() != null) {
			try {
				pou = SAML2Utils.getPurposeOfUse(token.getSamResult().getAuthnAssertionOpensaml());
				if (pou == null) {
					return null;
				}
				trans.log().info("ProxyUtil.getPoU return from Authn :" + pou);
				return pou;
			}
                        catch (Exception e) {
				trans.log().info("Error getting PoU from Authn :" + e.getMessage());
				return null;
			}
		}
		return null;
	}
	/**
	 * Logs each attachment's type, ID and size at fine level, and its full content at finest
	 * level. Every attachment is read fully into memory whatever the log level, because the copy
	 * runs before the level check.
	 */
	public static void logAttachements(SOAPMessage soap, ArchiveLogMessage log)
                                throws IOException, SOAPException {
		Iterator it = soap.getAttachments();
		AttachmentPart part;
		int kb;
		// cnt starts at 1 and goes up after each attachment, so it ends at the count plus one. Two
		// attachments leave it at 3, and a value of 1 after the loop means there were none.
		int cnt = 1;
		for (; it.hasNext(); cnt++) {
			part = (AttachmentPart)it.next();
			kb = part.getSize() / 1024;
			if (log.shouldLogFine()) {
				log.addFine(
						"ProxyUtil.logAttachements, found Attachment : contType :" +
                                               part.getContentType() +
                                               ", contID :" + part.getContentId() +
                                               ", size :" + kb + ".kb");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileSystemUtil.copyInOut(part.getDataHandler().getInputStream(), out);
			if (log.shouldLogFinest()) {
				// The content is decoded with the platform default charset, so binary attachments
				// show as arbitrary characters.
				log.addFinest("ProxyUtil.logAttachements (" + cnt + ")\n" + new String(
                                                out.toByteArray()));
			}
		}
		if ((cnt == 1) &&
                log.shouldLogFine()) {
			log.addFine("ProxyUtil.logAttachements, NO attachments found");
		}
	}
	/**
	 * Returns the printed stack trace of e as a string in the platform charset. A null throwable
	 * gives "NULL Throwable" instead of failing.
	 */
	public static String stacktraceToString(Throwable e) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (e != null) {
			e.printStackTrace(new PrintStream(buffer));
		} else {
			try {
				buffer.write("NULL Throwable".getBytes());
			}
                        catch (IOException ignored) {}
		}
		return new String(buffer.toByteArray());
	}
	/**
	 * Returns the timeout setting as a string, starting from "<connectTimeout>,<readTimeout>" in
	 * the system configuration. If the "HTTPConnectTimeouts" map exists, keys are tried in this
	 * order: the full URL, the path part that URL.getFile() gives (path plus query), the service
	 * name, then "defaultTimeout". The first hit is returned as stored, with no format check. If
	 * nothing matches, the system default is kept.
	 */
	public static String getTimeout(String url, ArchiveLogMessage log, String service)
                             throws Exception {
		String timeout = SSysCfgImpl.instance().getSoapConnectionTimeout() + "," + SSysCfgImpl.instance().getSoapReadTimeout();
		CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("HTTPConnectTimeouts");
		if (cm != null) {
			CodeItem ci = (CodeItem)cm.get(url);
			if (ci != null) {
				timeout = ci.getValue();
				log.finest("ProxyUtil getTimeout " + timeout + ".ms for FULL URL :" + url);
			} else {
				// new URL throws MalformedURLException for text that is not a URL, but it is
				// reached only when the full URL was not a key.
				URL u = new URL(url);
				String f = u.getFile().trim();
				ci = (CodeItem)cm.get(f);
				if (ci != null) {
					timeout = ci.getValue();
					log.finest("ProxyUtil getTimeout " + timeout + ".ms for url without host:port :" + f);
				} else {
					ci = (CodeItem)cm.get(service);
					if (ci != null) {
						timeout = ci.getValue();
						log.finest("ProxyUtil getTimeout " + timeout + ".ms for service :" + service);
					} else {
						ci = (CodeItem)cm.get("defaultTimeout");
						if (ci != null) {
							timeout = ci.getValue();
							log.finest("ProxyUtil getTimeout " + timeout + ".ms is defaultTimeout ");
						}
					}
				}
			}
		} else {
			log.finest("ProxyUtil getTimeout " + timeout + ".ms using default - HTTPConnectTimeouts MAP not found ");
		}
		log.fine("ProxyUtil getTimeout " + timeout + ".ms for url :" + url + ", and service :" + service);
		return timeout;
	}
	/**
	 * Target repository URL for a domain ident; getUrl holds the lookup order.
	 */
	public static String getRepositoryUrl(ProxyTransaction trans, String ident, ProxyBaseInjectionHandler handler)
			throws Exception {
		return getUrl(trans, ident, "XdsRepository", handler, "XdsRepositoryProxy");
	}
	/**
	 * Target registry URL for a domain ident; getUrl holds the lookup order.
	 */
	public static String getRegistryUrl(ProxyTransaction trans, String ident, ProxyBaseInjectionHandler handler)
			throws Exception {
		return getUrl(trans, ident, "XdsRegistry", handler, "XdsRegistryProxy");
	}
	/**
	 * Resolves a URL in this order: handler setting "<ident>_<what>Url", handler setting
	 * "<what>Url", the ident's country configuration for what, and then the transaction's own
	 * endpoint if the service type equals serviceName. For ident "A" and what "XdsRegistry", it
	 * first tries "A_XdsRegistryUrl", then "XdsRegistryUrl". As a last resort, a registry URL is
	 * derived from the configured endpoint; otherwise the result stays null.
	 */
	private static String getUrl(ProxyTransaction trans, String ident, String what, ProxyBaseInjectionHandler handler, String serviceName)
                          throws Exception {
		ArchiveLogMessage log = trans.log();
		String strRegistryURL = handler.getCfgValueStr(ident + "_" + what + "Url", null);
		if (log.shouldLogFine()) {
			log.addFine("ProxyUtil.getUrl " + what + " from handlerCfg (" + ident + "_" + what + "Url" + ") '" +
					strRegistryURL + "'");
		}
		if (strRegistryURL == null) {
			strRegistryURL = handler.getCfgValueStr("" + what + "Url", null);
			if (log.shouldLogFine()) {
				log.addFine("ProxyUtil.getUrl " + what + " from handlerCfg (" + what + "Url" + ") '" + strRegistryURL + "'");
			}
		}
		if (strRegistryURL == null) {
			strRegistryURL = CmCountryAccess.getCfgForIdent(ident, what);
			if (log.shouldLogFine()) {
				log.addFine("ProxyUtil.getUrl " + what + " from CmCountryAccess '" + strRegistryURL + "' for ident '" + ident + "'");
			}
		}
		if ((strRegistryURL == null) &&
				(trans.getService().getProxyServiceType().equals(serviceName)))
		{
			strRegistryURL = trans.getEndPoint().getEndpoint();
			if (log.shouldLogFine()) {
				log.addFine("ProxyUtil.getUrl " + what + " from CmCountryAccess and handler is NULL but is SXRegProxyService - use own WSE '" + strRegistryURL + "' for domain '" + ident + "' ");
			}
		}
		// Only registry lookups are derived. Two fixed path segments are recognized and their
		// "repository" part becomes "registry", so ".../XDS3/repository/x" becomes
		// ".../XDS3/registry/x". A repository lookup, or an endpoint matching neither segment,
		// stays null.
		if (strRegistryURL == null) {
			String configuredUrl = trans.getEndPoint().getEndpoint();
			if (what.equals("XdsRegistry")) {
				if (configuredUrl.indexOf("EldaZo/repository") != -1) {
					strRegistryURL = configuredUrl.
							replaceAll("EldaZo/repository", "EldaZo/registry");
				}
				if (configuredUrl.indexOf("XDS3/repository") != -1) {
					strRegistryURL = configuredUrl.replaceAll("XDS3/repository", "XDS3/registry");
				}
			}
			if (log.shouldLogFine()) {
				log.addFine("ProxyUtil.getUrl " + what + " mapped from RepoitoryUrl '" + strRegistryURL + "' for ident '" + ident + "'");
			}
		}
		log.addInfo("ProxyUtil.getUrl - use URL '" + strRegistryURL + "' for domain '" + ident + "' ");
		return strRegistryURL;
	}
	/**
	 * Text content of the first descendant with this namespace and tag, or null when there is
	 * none. A null elem throws in getElemFromElem.
	 */
	public static String getElemTextContent(Element elem, String ns, String elemTag)
			throws Exception
	{
		Element e = getElemFromElem(elem, ns, elemTag, false);
		if (e == null) {
			return null;
		}
		return e.getTextContent();
	}
	/**
	 * Attribute of the first matching descendant, or null when there is no such element. An absent
	 * attribute on an element that exists gives the empty string.
	 */
	public static String getAttributeString(Element elem, String ns, String elemTag, String attribute)
			throws Exception
	{
		Element e = getElemFromElem(elem, ns, elemTag, false);
		if (e == null) {
			return null;
		}
		return e.getAttribute(attribute);
	}

	
	
	/**
	 * Evaluates the path and expects at most one value. No match returns null, one match returns
	 * that value, and several matches throw with the path and all the values.
	 */
	public static String getSPathValue(ProxyTransaction trans, Element rootElemRq, String sPath)
	throws Exception
	{
		trans.log().info("ProxyUtil.getSPathValue with path :" + sPath);
		ArrayList<String> resultList = getSPathValueMulti(trans, rootElemRq, sPath);
		if (resultList == null || resultList.size() == 0) 
		{
			trans.log().fine("ProxyUtil.getSPathValue - XmlInspector.compareNodes is null - return null DispatchIndenfier");
			return null;
		}
		if (resultList.size() > 1) {
			throw new Exception("ProxyUtil.getSPathValue - multiple values found with :" + sPath + ", values :" + resultList);
		}
		return resultList.get(0);
	}
	
	/**
	 * Parses sPath into a CNode and lets XmlInspector collect the matching nodes under rootElemRq.
	 * If the expression selects an attribute, that attribute's value is taken from each node;
	 * otherwise each node's text content. No match returns null rather than an empty list, so
	 * callers must check for null.
	 */
	public static ArrayList<String> getSPathValueMulti(ProxyTransaction trans, Element rootElemRq, String sPath)
			throws Exception
	{
		trans.log().info("ProxyUtil.getSPathValue with path :" + sPath);
		CNode objCNode = new CNode(new CExpression(sPath));
		if (trans.log().shouldLogFine()) {
			trans.log().fine("ProxyUtil.getSPathValue CNode :" + objCNode);
		}
		ArrayList<Node> resultList = XmlInspector.compareNodes(rootElemRq, objCNode);
		if (resultList.size() == 0) 
		{
			trans.log().fine("ProxyUtil.getSPathValue - XmlInspector.compareNodes is null - return null DispatchIndenfier");
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		// The selected attribute is read once from the parsed expression and used for every
		// matched node.
		CAttribute attr = objCNode.getSelectedNode().getSelectedAttribute();
		for (Node n : resultList)
			if(attr != null)
			{
				result.add(XmlInspector.getAttributeValue(n, attr.getName()));
			}
			else
			{
				result.add(n.getTextContent());
			}
		return result;
	}
	/**
	 * Opens the connection that ProxyCall.getConnectUrl gives, writes rq when it is not null, and
	 * returns the whole response body. Only status 200 and 202 are accepted; any other status
	 * throws with the response message. The status is checked after the body has been read.
	 */
	public static byte[] sendHttp(String url, byte[] rq, ArchiveLogMessage log)
			throws Exception {
		HttpURLConnection con = (HttpURLConnection)ProxyCall.getConnectUrl(url, log).openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		OutputStream outServlet = null;
		if (rq != null) {
			outServlet = con.getOutputStream();
			outServlet.write(rq);
		}
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Utilities.copyInOut(in, out);
			int resCode = con.getResponseCode();
			if ((resCode != 200) && (resCode != 202)) {
				throw new Exception("Tool sendHttp rspCode != 200 (" + resCode + ") , msg :" + con.getResponseMessage());
			}
		} finally {
			if (outServlet != null) {
				outServlet.close();
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return out.toByteArray();
	}
	/**
	 * Runs once at class load, before any static method, and is the only code that writes the two
	 * maps and logDir.
	 */
	static
	{
		// Stored-query IDs and their names; getXdsQueryActionForID turns any other ID into
		// "unknownQueryID".
		xdsQueryActionMap.put("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3", "GetAll");
		xdsQueryActionMap.put("urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155", "GetAssociations");
		xdsQueryActionMap.put("urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6", "GetRelatedDocuments");
		xdsQueryActionMap.put("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", "FindDocuments");
		xdsQueryActionMap.put("urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4", "GetDocuments");
		xdsQueryActionMap.put("urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a"
				, "GetDocumentsAndAssociations");
		xdsQueryActionMap.put("urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9", "FindSubmissionSets");
		xdsQueryActionMap.put("urn:uuid:51224314-5390-4169-9b91-b1980040715a", "GetSubmissionSets");
		xdsQueryActionMap.put("urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83"
				, "GetSubmissionSetAndContents");
		xdsQueryActionMap.put("urn:uuid:958f3006-baad-4929-a4de-ff1114824431", "FindFolders");
		xdsQueryActionMap.put("urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4", "GetFolders");
		xdsQueryActionMap.put("urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7", "GetFolderAndContents");
		xdsQueryActionMap.put("urn:uuid:10cae35a-c7f9-4cf5-b61e-fc3278ffb578", "GetFoldersForDocuments");
		xdsQueryActionMap.put("urn:uuid:f2072993-9478-41df-a603-8f016706efe8", "FetchDocuments");





		// Each key is repeated as the first constructor argument. These entries share one
		// namespace and the element names "DistributionEnvelope" and "SimpleMessageResponse", and
		// each response action is the key plus "Response".
		mapActions.put("urn:nhs-itk:services:201005:SendAssessmentNotificationSection2-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendAssessmentNotificationSection2-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendAssessmentNotificationSection2-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));

		mapActions.put("urn:nhs-itk:services:201005:SendSection2NotificationReject-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendSection2NotificationReject-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendSection2NotificationReject-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendSection2NotificationAccept-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendSection2NotificationAccept-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendSection2NotificationAccept-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));

		mapActions.put("urn:nhs-itk:services:201005:SendDischargeNotificationSection5-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendDischargeNotificationSection5-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendDischargeNotificationSection5-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendSection5NotificationAccept-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendSection5NotificationAccept-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendSection5NotificationAccept-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendSection5NotificationReject-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendSection5NotificationReject-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendSection5NotificationReject-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendDischargeNotificationCancellation-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendDischargeNotificationCancellation-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendDischargeNotificationCancellation-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));

		mapActions.put("urn:nhs-itk:services:201005:SendFastTrackPathwayTool-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendFastTrackPathwayTool-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendFastTrackPathwayTool-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendFastTrackPathwayToolAccept-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendFastTrackPathwayToolAccept-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendFastTrackPathwayToolAccept-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendFastTrackPathwayToolRejection-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendFastTrackPathwayToolRejection-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendFastTrackPathwayToolRejection-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCCancellation-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCCancellation-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCCancellation-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCChecklistAssessmentAccept-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessmentAccept-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessmentAccept-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCChecklistAssessmentRejection-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessmentRejection-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessmentRejection-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCAssessmentRequest-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequest-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequest-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCAssessmentRequestAccept-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequestAccept-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequestAccept-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCHCAssessmentRequestRejection-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequestRejection-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCAssessmentRequestRejection-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));

		// Same key and arguments as an earlier put. HashMap.put replaces the earlier value, so the
		// table keeps one entry for this action.
		mapActions.put("urn:nhs-itk:services:201005:SendCHCCancellation-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCCancellation-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCCancellation-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		// Repeats an earlier key with identical arguments; the map keeps a single entry.
		mapActions.put("urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCHCChecklistAssessment-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));


		mapActions.put("urn:nhs-itk:services:201005:createPatient-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:createPatient-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:createPatient-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCDADocument-v2-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCDADocument-v2-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCDADocument-v2-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendCDADocument-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendCDADocument-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendCDADocument-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendDocument-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendDocument-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendDocument-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:BroadcastDocument-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:BroadcastDocument-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:BroadcastDocument-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendInfrastructureAck-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));
		mapActions.put("urn:nhs-itk:services:201005:SendBusinessAck-v1-0", 
				new ProxyAction(
						"urn:nhs-itk:services:201005:SendBusinessAck-v1-0", 
						"urn:nhs-itk:ns:201005",
						"DistributionEnvelope",
						"urn:nhs-itk:services:201005:SendBusinessAck-v1-0Response",
						"urn:nhs-itk:ns:201005",
						"SimpleMessageResponse"
						));

		
		// Form actions, all in the "urn:ihe:iti:rfd:2007" namespace, with request and response
		// elements named after the action.
		mapActions.put("urn:ihe:iti:2007:SubmitForm"
				, new ProxyAction(
						"urn:ihe:iti:2007:SubmitForm"
						, "urn:ihe:iti:rfd:2007"
						, "SubmitFormRequest"
						, "urn:ihe:iti:2007:SubmitFormResponse"
						, "urn:ihe:iti:rfd:2007"
						, "SubmitFormResponse"
				));
		// Repeats the SubmitForm put just above with the same arguments; the map keeps one entry.
		mapActions.put("urn:ihe:iti:2007:SubmitForm"
				, new ProxyAction(
						"urn:ihe:iti:2007:SubmitForm"
						, "urn:ihe:iti:rfd:2007"
						, "SubmitFormRequest"
						, "urn:ihe:iti:2007:SubmitFormResponse"
						, "urn:ihe:iti:rfd:2007"
						, "SubmitFormResponse"
				));
		mapActions.put("urn:ihe:iti:2007:RetrieveForm"
				, new ProxyAction(
						"urn:ihe:iti:2007:RetrieveForm"
						, "urn:ihe:iti:rfd:2007"
						, "RetrieveFormRequest"
						, "urn:ihe:iti:2007:RetrieveFormResponse"
						, "urn:ihe:iti:rfd:2007"
						, "RetrieveFormResponse"
				));
		mapActions.put("urn:ihe:iti:2007:RetrieveClarification"
				, new ProxyAction(
						"urn:ihe:iti:2007:RetrieveClarification"
						, "urn:ihe:iti:rfd:2007"
						, "RetrieveClarificationRequest"
						, "urn:ihe:iti:2007:RetrieveClarificationResponse"
						, "urn:ihe:iti:rfd:2007"
						, "RetrieveClarificationResponse"
				));
		mapActions.put("urn:ihe:iti:2007:ArchiveForm"
				, new ProxyAction(
						"urn:ihe:iti:2007:ArchiveForm"
						, "urn:ihe:iti:rfd:2007"
						, "ArchiveFormRequest"
						, "urn:ihe:iti:2007:ArchiveFormResponse"
						, "urn:ihe:iti:rfd:2007"
						, "ArchiveFormResponse"
				));

		// Request and response action strings are equal here, and the two element names are in
		// different namespaces, so the response lookup uses a namespace other than the request's.
		mapActions.put("http://www.oasis-open.org/committees/security"
				, new ProxyAction(
						"http://www.oasis-open.org/committees/security"
						, "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol"
						, "XACMLPolicyQuery"
						, "http://www.oasis-open.org/committees/security"
						, "urn:oasis:names:tc:SAML:2.0:protocol"
						, "Response"
				));



		// Request and response action are the same string. The response element name differs from
		// the request's, so the two lookups find different elements.
		mapActions.put("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue"
				, new ProxyAction(
						"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue"
						, "http://docs.oasis-open.org/ws-sx/ws-trust/200512"
						, "RequestSecurityToken"
						, "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue"
						, "http://docs.oasis-open.org/ws-sx/ws-trust/200512"
						, "RequestSecurityTokenResponseCollection"
				));








		mapActions.put("com:spirit:proxy:FQService:processFQEntryRQ"
				, new ProxyAction(
						"com:spirit:proxy:FQService:processFQEntryRQ"
						, "com:spirit:proxy:FQService"
						, "processFQEntryRQ"
						, "com:spirit:proxy:FQService:processFQEntryRSP"
						, "com:spirit:proxy:FQService"
						, "processFQEntryRSP"
				));





		// Longer constructor form. After the six strings come a type label, four more values (null
		// here) and two callback objects. This entry and the next pass the XCPD callbacks; the
		// other "HL7-V3" entries pass the NotSupported pair.
		mapActions.put("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery",
				new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery"
						, "urn:hl7-org:v3"
						, "PRPA_IN201305UV02"
						, "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery"
						, "urn:hl7-org:v3"
						, "PRPA_IN201306UV02"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackXCPD()
						, new NhinWSCallbackXCPD()
				));


		// Same element names and callbacks as the entry above, under the shorter key.
		mapActions.put("urn:hl7-org:v3:PRPA_IN201305UV02",
				new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201305UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201305UV02"
						, "urn:hl7-org:v3:PRPA_IN201306UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201306UV02"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackXCPD()
						, new NhinWSCallbackXCPD()
				));

		// Continue and Cancel share the request element "QUQI_IN000003UV01" but differ in response
		// action and response element.
		mapActions.put("urn:hl7-org:v3:QUQI_IN000003UV01_Continue"
				, new ProxyAction(
						"urn:hl7-org:v3:QUQI_IN000003UV01_Continue"
						, "urn:hl7-org:v3"
						, "QUQI_IN000003UV01"
						, "urn:hl7-org:v3:PRPA_IN201306UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201306UV02"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));


		mapActions.put("urn:hl7-org:v3:QUQI_IN000003UV01_Cancel"
				, new ProxyAction(
						"urn:hl7-org:v3:QUQI_IN000003UV01_Cancel"
						, "urn:hl7-org:v3"
						, "QUQI_IN000003UV01"
						, "urn:hl7-org:v3:MCCI_IN000002UV01"
						, "urn:hl7-org:v3"
						, "MCCI_IN000002UV01"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));


		mapActions.put("urn:hl7-org:v3:PRPA_IN201301UV02"
				, new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201301UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201301UV02"
						, "urn:hl7-org:v3:MCCI_IN000002UV01"
						, "urn:hl7-org:v3"
						, "MCCI_IN000002UV01"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));
		mapActions.put("urn:hl7-org:v3:PRPA_IN201302UV02"
				, new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201302UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201302UV02"
						, "urn:hl7-org:v3:MCCI_IN000002UV01"
						, "urn:hl7-org:v3"
						, "MCCI_IN000002UV01"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));
		mapActions.put("urn:hl7-org:v3:PRPA_IN201303UV02"
				, new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201303UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201303UV02"
						, "urn:hl7-org:v3:MCCI_IN000002UV01"
						, "urn:hl7-org:v3"
						, "MCCI_IN000002UV01"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));
		mapActions.put("urn:hl7-org:v3:PRPA_IN201304UV02"
				, new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201304UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201304UV02"
						, "urn:hl7-org:v3:MCCI_IN000002UV01"
						, "urn:hl7-org:v3"
						, "MCCI_IN000002UV01"
						, "HL7-V3", null, null, null, null, 
						new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));
		mapActions.put("urn:hl7-org:v3:PRPA_IN201309UV02"
				, new ProxyAction(
						"urn:hl7-org:v3:PRPA_IN201309UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201309UV02"
						, "urn:hl7-org:v3:PRPA_IN201310UV02"
						, "urn:hl7-org:v3"
						, "PRPA_IN201310UV02"
						, "HL7-V3", null, null, null, null
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
				));






		// Query entries fill the four middle values with the rim namespace, "AdhocQuery", "id" and
		// a schema name. Retrieve and submit entries leave the first three null.
		mapActions.put("urn:ihe:iti:2009:MultiPatientStoredQuery",
				new ProxyAction(
						"urn:ihe:iti:2009:MultiPatientStoredQuery"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryRequest"
						, "urn:ihe:iti:2009:MultiPatientStoredQueryResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryResponse"
						, "XDS"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
						, "AdhocQuery"
						, "id"
						, "regihe.xsd"
						, new SWSCallbackXSQ()
						, new NhinWSCallbackXdsQ()
						)
		);

		mapActions.put("urn:ihe:iti:2007:RegistryStoredQuery",
				new ProxyAction(
						"urn:ihe:iti:2007:RegistryStoredQuery"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryRequest"
						, "urn:ihe:iti:2007:RegistryStoredQueryResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryResponse"
						, "XDS"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
						, "AdhocQuery"
						, "id"
						, "regihe.xsd"
						, new SWSCallbackXSQ()
						, new NhinWSCallbackXdsQ()
						)
		);

		mapActions.put("urn:ihe:iti:2007:RetrieveDocumentSet",
				new ProxyAction(
						"urn:ihe:iti:2007:RetrieveDocumentSet"
						, "urn:ihe:iti:xds-b:2007"
						, "RetrieveDocumentSetRequest"
						, "urn:ihe:iti:2007:RetrieveDocumentSetResponse"
						, "urn:ihe:iti:xds-b:2007"
						, "RetrieveDocumentSetResponse"
						, "XDS"
						, null
						, null
						, null
						, "IHEXDS.xsd"
						, new SWSCallbackXRetrieve()
						, new NhinWsCallbackNotSupported()
						));

		// The only entry with a fifteenth argument, the boolean true. Its response element is in
		// the "rs" namespace, not the request's.
		mapActions.put("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b",
				new ProxyAction(
						"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"
						, "urn:ihe:iti:xds-b:2007"
						, "ProvideAndRegisterDocumentSetRequest"
						, "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"
						, "RegistryResponse"
						, "XDS"
						, null
						, null
						, null
						, "IHEXDS.xsd"
						, new SWSCallbackXSubmit()
						, new NhinWsCallbackNotSupported(), true));

		mapActions.put("urn:ihe:iti:2010:UpdateDocumentSet",
				new ProxyAction(
						"urn:ihe:iti:2010:UpdateDocumentSet"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0"
						, "SubmitObjectsRequest"
						, "urn:ihe:iti:2010:UpdateDocumentSetResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"
						, "RegistryResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);

		mapActions.put("urn:ihe:iti:2010:DeleteDocumentSet",
				new ProxyAction(
						"urn:ihe:iti:2010:DeleteDocumentSet"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0"
						, "RemoveObjectsRequest"
						, "urn:ihe:iti:2010:DeleteDocumentSetResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"
						, "RegistryResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);

		mapActions.put("urn:ihe:iti:2007:RegisterDocumentSet-b",
				new ProxyAction(
						"urn:ihe:iti:2007:RegisterDocumentSet-b"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0"
						, "SubmitObjectsRequest"
						, "urn:ihe:iti:2007:RegisterDocumentSet-bResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"
						, "RegistryResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);

		// The response action drops "Entry" from the key before adding "Response", so it is not
		// simply the key plus a suffix.
		mapActions.put("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry",
				new ProxyAction(
						"urn:ihe:iti:2010:RegisterOnDemandDocumentEntry"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0"
						, "SubmitObjectsRequest"
						, "urn:ihe:iti:2010:RegisterOnDemandDocumentResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"
						, "RegistryResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);
		mapActions.put("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest",
				new ProxyAction(
						"http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest"
						, "http://docs.oasis-open.org/wsn/b-2"
						, "Subscribe"
						, "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse"
						, "http://docs.oasis-open.org/wsn/b-2"
						, "SubscribeResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);
		mapActions.put("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest",
				new ProxyAction(
						"http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest"
						, "http://docs.oasis-open.org/wsn/b-2"
						, "Unsubscribe"
						, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse"
						, "http://docs.oasis-open.org/wsn/b-2"
						, "UnsubscribeResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackNotSupported()
						, new NhinWsCallbackNotSupported()
						)
		);

		// Request and response action are the same string here.
		mapActions.put("urn:ihe:iti:2011:CrossGatewayFetch",
				new ProxyAction(
						"urn:ihe:iti:2011:CrossGatewayFetch"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryRequest"
						, "urn:ihe:iti:2011:CrossGatewayFetch"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryResponse"
						, "XDS"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
						, "AdhocQuery"
						, "id"
						, "regihe.xsd"
						, new SWSCallbackXSQ()
						, new NhinWSCallbackXdsQ()
						)
		);

		mapActions.put("urn:ihe:iti:2007:CrossGatewayQuery",
				new ProxyAction(
						"urn:ihe:iti:2007:CrossGatewayQuery"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryRequest"
						, "urn:ihe:iti:2007:CrossGatewayQueryResponse"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0"
						, "AdhocQueryResponse"
						, "XDS"
						, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0"
						, "AdhocQuery"
						, "id"
						, "regihe.xsd"
						, new SWSCallbackXSQ()
						, new NhinWSCallbackXdsQ()
						)
		);

		mapActions.put("urn:ihe:iti:2007:CrossGatewayRetrieve",
				new ProxyAction(
						"urn:ihe:iti:2007:CrossGatewayRetrieve"
						, "urn:ihe:iti:xds-b:2007"
						, "RetrieveDocumentSetRequest"
						, "urn:ihe:iti:2007:CrossGatewayRetrieveResponse"
						, "urn:ihe:iti:xds-b:2007"
						, "RetrieveDocumentSetResponse"
						, "XDS"
						, null
						, null
						, null
						, "regihe.xsd"
						, new SWSCallbackXRetrieve()
						, new NhinWsCallbackNotSupported()
						)
		);
		// Assigned after both maps are filled, with "ProxySoapLog" passed as the default when
		// "proxySoapLogDir" is not configured.
		logDir = ProxyCodeMapper.instance().getPropFile("proxySoapLogDir", "ProxySoapLog");
	}
}
