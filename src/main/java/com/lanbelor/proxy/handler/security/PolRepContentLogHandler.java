/*
 * Builds an XML content log for policy repository transactions (policy query, submit and update)
 * after a response or an error, and sends it as an audit log event. handleRsp and handleError both
 * go through handleLog, which picks a branch by action name, creates the LogEvent and base
 * document, and has a branch method fill a Data element. That element holds Request and Response
 * sections taken from the SOAP bodies. XACML policy sets, policies, rules, targets and condition
 * Applies are flattened into sibling Item elements. A running item counter is passed into each
 * recursive method and returned from it, and each child item points to its parent through a "ref:"
 * id. Configuration flags are cached in fields by afterProxyInit; until it runs they keep the Java
 * defaults false and null.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.ehr.base.plugin.pap.PapPluginCreator;
import com.lanbelor.ehr.base.plugin.pap.converter.ValueFormatter;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.general.ContentLogHandlerBase;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.LogEvent;
import com.melvitro.log.util.LogFactory;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Content log handler for policy repository traffic; both the normal response path and the error
 * path produce the same kind of log.
 */
public class PolRepContentLogHandler extends ContentLogHandlerBase {
	/**
	 * Namespaces passed with each element name when locating XACML policy, XACML SAML profile,
	 * SAML and WS-Trust elements in request and response bodies.
	 */
	private static final String XacmlPolicyNamespaceUri = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	private static final String XacmlProfileNamespaceUri = "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol";
	private static final String SamlAssertionNamespaceUri = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SamlProtocolNamespaceUri = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String OasisWsTrustNamespaceUri = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	private static final String InstanceNamespaceUri = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Configuration key, not a map name: createValueWithCodeMap reads the configured value under
	 * this key and uses that value as the code map name for function ids.
	 */
	private static final String CodeMapKey_XacmlFunction = "CodeMap_XacmlFunction";

	/**
	 * Enables content logs for QueryPolicy. Its fallback is false, whereas submitpolicy and
	 * updatepolicy are logged unconditionally.
	 */
	private boolean bolCreateQueryPolicyLog;
	/**
	 * When true, every logged Apply and Match value list gets one extra value carrying its
	 * FunctionId or MatchId.
	 */
	private boolean bolAppendXacmlFunction;
	/**
	 * Pattern passed to ValueFormatter whenever a logged XACML value has a data type; its fallback
	 * is yyyyMMddHHmmssZ.
	 */
	private String strDateTimeFormat;
	
	public PolRepContentLogHandler() throws Exception, ClassNotFoundException {
		super();
	}

	/**
	 * Reads the three settings once and caches them in fields, so later transactions use these
	 * values rather than rereading configuration.
	 */
	@Override
	protected void afterProxyInit(ArchiveLogMessage log) throws Exception {
		bolCreateQueryPolicyLog = getCfgValueBool("createQueryPolicyLog", false);
		bolAppendXacmlFunction = getCfgValueBool("appendXacmlFunction", true);
		strDateTimeFormat = getCfgValueStr("dateTimeFormat", "yyyyMMddHHmmssZ");
		log.addInfo("afterProxyInit: createQueryPolicyLog=" + bolCreateQueryPolicyLog + ", "
				+ "appendXacmlFunction=" + bolAppendXacmlFunction + ", "
				+ "dateTimeFormat=" + strDateTimeFormat);
		
		// Registers organizations and roles with the global code mapper. The two lookups after it
		// are only logged to show whether each map exists; the map objects are not kept.
		PapPluginCreator.addOrgsAndRolesToCodeMapper();
		
		CodeMap objOrgMap = GlobalCodeMapper.getCodeMapper().getCodeMap("Organization");
		CodeMap objAuthorInstitutionMap = GlobalCodeMapper.getCodeMapper().getCodeMap("authorInstitution");
		log.addFine("afterProxyInit: AuthorInstitutionMap does exist=" + (objAuthorInstitutionMap != null)
			+ ", OrganizationMap does exist=" + (objOrgMap != null));
	}

	/**
	 * Normal response path: writes the content log, then returns false, as handleError does.
	 */
	@Override
	protected boolean handleRsp(ProxyTransaction objTrans, ProxyService objService) throws Exception {
		handleLog(objTrans, objService);
		return false;
	}
	
	@Override
	public boolean handleError(ProxyTransaction objTrans, ProxyService objService) throws Exception {
		// The error path requires a recorded proxy exception; without one it throws instead of
		// logging.
		if (objTrans.getProxyException() == null)
			throw new Exception("PolRepContentLogHandler handleError was called but trans.getProxyException == NULL :"+objTrans+"\n service:"+objService );
		objTrans.log().addInfo("PolRepContentLogHandler handleError called, start create audit, error :"+objTrans.getProxyException().getMessage());
		// The same builders run here, and they still read the response message, so an error
		// response lacking the expected elements makes a builder throw and no log is written.
		handleLog(objTrans, objService);
		return false;
	}

	private void handleLog(ProxyTransaction objTrans, ProxyService objService) throws Exception
	{
		String strAction = objTrans.getSpecificAction();
		objTrans.log().addInfo("PolRepContentLogHandler: Action=" + strAction + ", createQueryPolicyLog=" + bolCreateQueryPolicyLog); 
		Document xmlContentLog = null;
		LogEvent le = null;

		// Action names are compared case-sensitively and spelled differently: QueryPolicy is
		// capitalized while submitpolicy and updatepolicy are lowercase. A value such as
		// "SubmitPolicy" therefore falls into the final else and is not logged.
		if (strAction.equals("QueryPolicy") && bolCreateQueryPolicyLog)
		{
			// Each branch creates its own LogEvent with a distinct Action name. That event is
			// passed down so setPatientId can set its workflow id before it is sent.
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT, new Action("ContentLogQueryPolicy"), "storeContentLog", "EldaZo", null, null, true);
			// Base document from the parent class; the branch methods append the Data element to
			// its root.
			xmlContentLog = getBaseXml(objTrans, objService);
			
			// handle request for query policy
			handleRetrieve(xmlContentLog, strAction, objTrans, le);
			
		} else if (strAction.equals("submitpolicy")) {
			// create log entry for submit policy
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT, new Action("ContentLogSubmitPolicy"), "storeContentLog", "EldaZo", null, null, true);
			xmlContentLog = getBaseXml(objTrans, objService);
			
			handleSubmit(xmlContentLog, strAction, objTrans, le);
		} else if (strAction.equals("updatepolicy")) {
			// create log entry for update policy
			le = new LogEvent(ArchiveLogMessage.LEVEL_CONTENT, new Action("ContentLogUpdatePolicy"), "storeContentLog", "EldaZo", null, null, true);
			xmlContentLog = getBaseXml(objTrans, objService);
			handleUpdate(xmlContentLog, strAction, objTrans, le);
		} else {
			objTrans.log().addInfo("PolRepContentLogHandler do not write ContentLog for Action=" + strAction
					+ ", createQueryPolicyLog=" + bolCreateQueryPolicyLog);
			return;
		}

		// Only reached after one of the three branches ran, because the else branch returns early.
		if (xmlContentLog != null)
		{
			objTrans.log().info("commit ArchiveLogMessage - ContentLog for PolRep action :" + strAction);
			// The document is serialized into the event only after it has been fully built. Any
			// exception thrown while building leaves this method before this point, so no partial
			// log is sent.
			le.setLongMessage(ArchiveLogMessage.xmlToString(xmlContentLog));
			LogFactory.getAuditLogger("EldaZo").log(le);
		}
		
	}
	
	/**
	 * Writes Data Type=QueryPolicy. The Request part is one item with id 0 describing the query,
	 * and the Response part holds the status plus any policies returned in an assertion.
	 */
	private void handleRetrieve(Document xmlContentLog, String strAction, ProxyTransaction objTrans, LogEvent le) throws Exception
	{
		Element elemData = (Element)XmlCreator.appendElement(xmlContentLog.getDocumentElement(), "Data");
		elemData.setAttribute("Type", "QueryPolicy");

    	Element elemSoapRequestBody = objTrans.getRqMessage().getSOAPBody();
    	Element elemPolicyQuery = XmlInspector.getSpecificElementByName(elemSoapRequestBody,
			"XACMLPolicyQuery", XacmlProfileNamespaceUri);
		// A query without an XACMLPolicyQuery element aborts the whole log.
		if (elemPolicyQuery == null)
			throw new Exception("No XACMLPolicyQuery is available in SoapBody.");
		
    	Element elemRequest = (Element)XmlCreator.appendElement(elemData, "Request");
		Element elemRqItem = createItem(elemRequest, "0", "QueryPolicyRequest", null);
		// Numbers the valueLists inside the request item: ID=0, IssuerInstant=1, Issuer=2,
		// Destination=3, PolicyIdReference=4, PolicySetIdReference=5.
		int intListCounter = 0;
		
		// ID
		String strId = XmlInspector.getAttributeValue(elemPolicyQuery, "ID");
		Element elemRqValueList = createValueList(elemRqItem, intListCounter + "", "ID", "ID");
		intListCounter++;
		createValue(elemRqValueList, strId);
		
		// IssuerInstant
		String strIssuerInstant = XmlInspector.getAttributeValue(elemPolicyQuery, "IssuerInstant");
		elemRqValueList = createValueList(elemRqItem, intListCounter + "", "IssuerInstant", "IssuerInstant");
		intListCounter++;
		createValue(elemRqValueList, strIssuerInstant);
		
		// Issuer
		String strIssuer = XmlInspector.getContentByElementNameNS(elemPolicyQuery, "Issuer", SamlAssertionNamespaceUri);
		elemRqValueList = createValueList(elemRqItem, intListCounter + "", "Issuer", "Issuer");
		intListCounter++;
		createValue(elemRqValueList, strIssuer);
		
		// Destination
		String strDestination = XmlInspector.getAttributeValue(elemPolicyQuery, "Destination");
		elemRqValueList = createValueList(elemRqItem, intListCounter + "", "Destination", "Destination");
		intListCounter++;
		createValue(elemRqValueList, strDestination);
		
		// PolicyIdReference
		elemRqValueList = createValueList(elemRqItem, intListCounter + "", "PolicyIdReference", "PolicyIdReference");
		intListCounter++;
		ArrayList<Element> objPolicyIdReferenceList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objPolicyIdReferenceList, elemPolicyQuery, "PolicyIdReference", XacmlPolicyNamespaceUri);
		for (Element elemPolicyIdRef : objPolicyIdReferenceList)
			createValue(elemRqValueList, elemPolicyIdRef.getTextContent());
		
		// PolicySetIdReference
		elemRqValueList = createValueList(elemRqItem, intListCounter + "", "PolicySetIdReference", "PolicySetIdReference");
		intListCounter++;
		ArrayList<Element> objPolicySetIdReferenceList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objPolicySetIdReferenceList, elemPolicyQuery, "PolicySetIdReference", XacmlPolicyNamespaceUri);
		for (Element elemPolicySetIdRef : objPolicySetIdReferenceList)
			createValue(elemRqValueList, elemPolicySetIdRef.getTextContent());
		
		Element elemSoapResponseBody = objTrans.getRspMessage().getSOAPBody();
		Element elemQueryPolicyResponse = XmlInspector.getSpecificElementByName(elemSoapResponseBody,
				"Response", SamlProtocolNamespaceUri);
		if (elemQueryPolicyResponse == null)
			throw new Exception("No Response is available in SoapBody.");
		
		// The QueryPolicyResponse item takes id 0 and the counter moves to 1, so policies logged
		// from the assertion start at item 1 and never reuse the response item's id.
		int intRspItemCounter = 0;
    	Element elemResponse = (Element)XmlCreator.appendElement(elemData, "Response");
		Element elemRspItem = createItem(elemResponse, intRspItemCounter + "", "QueryPolicyResponse", null);
		intRspItemCounter++;
		// Restarted for the response item, which receives only the Status list with id 0.
		intListCounter = 0;
		
		// Status
		Element elemStatus = XmlInspector.getSpecificElementByName(elemQueryPolicyResponse, "Status", SamlProtocolNamespaceUri);
		if (elemStatus == null)
			throw new Exception("No Status is available in RequestSecurityTokenResponse.");
		String strStatusCode = XmlInspector.getAttributeValue(elemStatus, "StatusCode");
		String strStatusMsg = "";
		// Status text is kept only for the deny code; any other status code gets an empty display.
		if ("urn:epsos:status:Deny".equals(strStatusCode))
			strStatusMsg = elemStatus.getTextContent();
		Element elemRspValueList = createValueList(elemRspItem, intListCounter + "", "Status", "Status");
		// The status code becomes the value text and the message becomes its Display attribute,
		// because this overload takes the display first.
		createValue(elemRspValueList, strStatusMsg, strStatusCode);

		// Assertion
		Element elemAssertion = XmlInspector.getSpecificElementByName(elemQueryPolicyResponse, "Assertion", SamlAssertionNamespaceUri, false);
		// A missing assertion here only produces a warning, whereas submit and update throw in the
		// same case.
		if (elemAssertion != null)
			createAssertionLog(objTrans.log(), elemResponse, elemAssertion, intRspItemCounter, le);
		else
			objTrans.log().addWarn("handleRetrieve: No Assertion found for logging retrieved Policies."); 

	}
	
	/**
	 * The request side logs the policies in the submitted assertion starting at item 0. The
	 * response side is a separate Response element whose SubmitPolicyResponse item is also id 0;
	 * ids are unique only within each element.
	 */
	private void handleSubmit(Document xmlContentLog, String strAction, ProxyTransaction objTrans, LogEvent le) throws Exception
	{
		Element elemData = (Element)XmlCreator.appendElement(xmlContentLog.getDocumentElement(), "Data");
		elemData.setAttribute("Type", "SubmitPolicy");
		
    	Element elemRequest = (Element)XmlCreator.appendElement(elemData, "Request");
    	handleSubmitAndUpdatePolicyRequest(objTrans, elemRequest, le);
    	
    	Element elemResponse = (Element)XmlCreator.appendElement(elemData, "Response");
		Element elemRspItem = createItem(elemResponse, "0", "SubmitPolicyResponse", null);
		handleSubmitOrUpdateResponse(objTrans, elemRspItem);
	}
	
	/**
	 * Same structure as handleSubmit; only the Data type and the response item type differ.
	 */
	private void handleUpdate(Document xmlContentLog, String strAction, ProxyTransaction objTrans, LogEvent le) throws Exception
	{
		Element elemData = (Element)XmlCreator.appendElement(xmlContentLog.getDocumentElement(), "Data");
		elemData.setAttribute("Type", "UpdatePolicy");
    	
    	Element elemRequest = (Element)XmlCreator.appendElement(elemData, "Request");
    	handleSubmitAndUpdatePolicyRequest(objTrans, elemRequest, le);

		Element elemResponse = (Element)XmlCreator.appendElement(elemData, "Response");
		Element elemRspItem = createItem(elemResponse, "0", "UpdatePolicyResponse", null);
		handleSubmitOrUpdateResponse(objTrans, elemRspItem);
	}
	
	/**
	 * Shared by submit and update. A request without a RequestSecurityToken, or without an
	 * Assertion inside it, aborts the whole log.
	 */
	private void handleSubmitAndUpdatePolicyRequest(ProxyTransaction objTrans, Element elemRequest, LogEvent le) throws Exception
	{
		Element elemSoapRequestBody = objTrans.getRqMessage().getSOAPBody();
    	Element elemRequestSecurityToken = XmlInspector.getSpecificElementByName(elemSoapRequestBody,
			"RequestSecurityToken", OasisWsTrustNamespaceUri);
		if (elemRequestSecurityToken == null)
			throw new Exception("No RequestSecurityToken is available in SoapBody.");
		
		// Assertion
		Element elemAssertion = XmlInspector.getSpecificElementByName(elemRequestSecurityToken, "Assertion", SamlAssertionNamespaceUri, false);
		if (elemAssertion == null)
			throw new Exception("No Assertion is available in RequestSecurityToken.");
		
		// Item numbering starts at 0 directly under the Request element.
		createAssertionLog(objTrans.log(), elemRequest, elemAssertion, 0, le);
	}
	
	/**
	 * Writes one Status valueList per RequestSecurityTokenResponse, numbered 0, 1, and so on in
	 * the order found. An empty collection leaves the response item with no lists.
	 */
	private void handleSubmitOrUpdateResponse(ProxyTransaction objTrans, Element elemResponseItem) throws Exception
	{
		Element elemSoapResponseBody = objTrans.getRspMessage().getSOAPBody();
		
		int intListCounter = 0;
    	Element elemRqSecurityTokenRspCollection = XmlInspector.getSpecificElementByName(elemSoapResponseBody,
			"RequestSecurityTokenResponseCollection", OasisWsTrustNamespaceUri);
		if (elemRqSecurityTokenRspCollection == null)
			throw new Exception("No RequestSecurityTokenResponseCollection is available in SoapBody.");

		// Status
		ArrayList<Element> objRqSecurityTokenRspList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objRqSecurityTokenRspList, elemRqSecurityTokenRspCollection, "RequestSecurityTokenResponse", OasisWsTrustNamespaceUri);
		for (Element elemRqSecurityTokenRsp : objRqSecurityTokenRspList)
		{
			// Status is looked up by name only here, with no namespace argument, unlike in
			// handleRetrieve.
			Node objStatusNode = XmlInspector.getSpecificElementByName(elemRqSecurityTokenRsp, "Status");
			if (objStatusNode == null)
				throw new Exception("No Status is available in RequestSecurityTokenResponse.");
			String strStatusCode = XmlInspector.getAttributeValue(objStatusNode, "StatusCode");
			String strStatusMsg = "";
			if ("urn:epsos:status:Deny".equals(strStatusCode))
				strStatusMsg = objStatusNode.getTextContent();
			Element elemRspValueList = createValueList(elemResponseItem, intListCounter + "", "Status", "Status");
			intListCounter++;
			createValue(elemRspValueList, strStatusMsg, strStatusCode);
		}
	}

	/**
	 * Walks the assertion's statements and logs those of the XACML policy statement type. Each
	 * statement's policies are logged first and its policy sets second, all as top-level items
	 * with no parent reference. Returns the next free item id.
	 */
	private int createAssertionLog(ArchiveLogMessage log, Element elemContentLog, Element elemAssertion, int intItemCounter, LogEvent le) throws Exception
	{
		// statement
		ArrayList<Element> objStatementList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objStatementList, elemAssertion, "Statement", SamlAssertionNamespaceUri);
		for (Element elemStatement : objStatementList)
		{
			String strNodeType = XmlInspector.getAttributeNSValue(elemStatement, "type", InstanceNamespaceUri);
			// The comparison is a literal match on the prefixed string, so the same type written
			// with a different namespace prefix is skipped.
			if ((strNodeType == null) || !strNodeType.equals("xacml-saml:XACMLPolicyStatementType"))
				continue;
			
			// Log policies
			ArrayList<Element> objPolicyList = new ArrayList<Element>();
			XmlInspector.getSpecificElementsByName(objPolicyList, elemStatement, "Policy", XacmlPolicyNamespaceUri);
			for (Element elemPolicy : objPolicyList)
			{
				intItemCounter = createPolicyLog(log, elemContentLog, elemPolicy, intItemCounter, null);
			}
			
			// Log policy sets
			ArrayList<Element> objPolicySetList = new ArrayList<Element>();
			XmlInspector.getSpecificElementsByName(objPolicySetList, elemStatement, "PolicySet", XacmlPolicyNamespaceUri);
			for (Element elemPolicySet : objPolicySetList)
			{
				// Only top-level policy sets pass true. Nested sets pass false, so the workflow id
				// is only ever derived from an outermost set.
				intItemCounter = createPolicySetLog(log, elemContentLog, elemPolicySet, intItemCounter, null, true, le);
			}
		}
		
		return intItemCounter;
	}
	
	/**
	 * Takes the incoming counter as this set's item id, then writes its own value lists, its
	 * target items, nested sets and policies, each pointing to this id. Example: called with 1,
	 * the set becomes item 1, its first target item becomes 2, and the method returns the next
	 * unused id.
	 */
	private int createPolicySetLog(ArchiveLogMessage log, Element elemContentLog, Element elemPolicySet, int intItemCounter, String strRefId, boolean bolSetPatientId, LogEvent le) throws Exception
	{
		String strPolicySetRefId = intItemCounter + "";
		intItemCounter++;
		Element elemPolicySetItem = createItem(elemContentLog, strPolicySetRefId, "PolicySet", strRefId);
		int intListCounter = 0;
		
		// PolicySetId
		String strPolicySetId = XmlInspector.getAttributeValue(elemPolicySet, "PolicySetId");
		// PolicySetId is mandatory: a null or empty value aborts the log, whereas PolicyId in
		// createPolicyLog is written without this check.
		if ((strPolicySetId == null) || strPolicySetId.equals(""))
			throw new Exception("PolicySetId is not given.");
		Element elemValueList = createValueList(elemPolicySetItem, intListCounter + "", "PolicySetId", "PolicySetId");
		intListCounter++;
		createValue(elemValueList, strPolicySetId);
		if (bolSetPatientId)
		{
			// Failing to read patient data is not fatal: the log line records why, and the raw
			// PolicySetId becomes the workflow id instead.
			try
			{
				setPatientId(log, strPolicySetId, le);
			} catch (Exception e)
			{
				log.addInfo("Tried to read Patient Information out of PolicySetId '" + strPolicySetId + "': " + e.getMessage());
				le.setWorkflowID(strPolicySetId);
			}
		}

		// PolicyCombiningAlgId
		String strPolicyCombiningAlgId = XmlInspector.getAttributeValue(elemPolicySet, "PolicyCombiningAlgId");
		elemValueList = createValueList(elemPolicySetItem, intListCounter + "", "PolicyCombiningAlgId", "PolicyCombiningAlgId");
		intListCounter++;
		createValue(elemValueList, strPolicyCombiningAlgId);
		
		// Description
		Node objDescriptionNode = XmlInspector.getSpecificElementByName(elemPolicySet, "Description", XacmlPolicyNamespaceUri);
		// Description is optional; when present it takes list id 2.
		if (objDescriptionNode != null)
		{
			elemValueList = createValueList(elemPolicySetItem, intListCounter + "", "Description", "Description");
			intListCounter++;
			createValue(elemValueList, objDescriptionNode.getTextContent());
		}
		
		// Target
		Element elemTarget = XmlInspector.getSpecificElementByName(elemPolicySet, "Target", XacmlPolicyNamespaceUri);
		// Policy sets and policies must have a Target, whereas for rules it is optional.
		if (elemTarget == null)
			throw new Exception("No Target element available in PolicySet.");
		intItemCounter = createTargetLog(log, elemContentLog, elemTarget, intItemCounter, strPolicySetRefId);
		
		ArrayList<Element> objPolicySetList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objPolicySetList, elemPolicySet, "PolicySet", XacmlPolicyNamespaceUri);
		for (Element objPolicySetNode : objPolicySetList)
		{
			intItemCounter = createPolicySetLog(log, elemContentLog, objPolicySetNode, intItemCounter, strPolicySetRefId, false, le);
		}
		
		ArrayList<Element> objPolicyList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objPolicyList, elemPolicySet, "Policy", XacmlPolicyNamespaceUri);
		for (Element objPolicyNode : objPolicyList)
		{
			intItemCounter = createPolicyLog(log, elemContentLog, objPolicyNode, intItemCounter, strPolicySetRefId);
		}
		
		return intItemCounter;
	}

	/**
	 * Same layout as createPolicySetLog: PolicyId list 0, RuleCombiningAlgId list 1, optional
	 * Description list 2, then target items and one item per Rule, each pointing to this policy's
	 * id.
	 */
	private int createPolicyLog(ArchiveLogMessage log, Element elemContentLog, Element elemPolicy, int intItemCounter, String strRefId) throws Exception
	{
		String strPolicyRefId = intItemCounter + "";
		intItemCounter++;
		Element elemPolicyItem = createItem(elemContentLog, strPolicyRefId, "Policy", strRefId);
		int intListCounter = 0;
		
		// PolicyId
		String strPolicyId = XmlInspector.getAttributeValue(elemPolicy, "PolicyId");
		Element elemValueList = createValueList(elemPolicyItem, intListCounter + "", "PolicyId", "PolicyId");
		intListCounter++;
		createValue(elemValueList, strPolicyId);
		
		// RuleCombiningAlgId
		String strRuleCombiningAlgId = XmlInspector.getAttributeValue(elemPolicy, "RuleCombiningAlgId");
		elemValueList = createValueList(elemPolicyItem, intListCounter + "", "RuleCombiningAlgId", "RuleCombiningAlgId");
		intListCounter++;
		createValue(elemValueList, strRuleCombiningAlgId);
		
		// Description
		Node objDescriptionNode = XmlInspector.getSpecificElementByName(elemPolicy, "Description", XacmlPolicyNamespaceUri);
		if (objDescriptionNode != null)
		{
			elemValueList = createValueList(elemPolicyItem, intListCounter + "", "Description", "Description");
			intListCounter++;
			createValue(elemValueList, objDescriptionNode.getTextContent());
		}
		
		// Target
		Element elemTarget = XmlInspector.getSpecificElementByName(elemPolicy, "Target", XacmlPolicyNamespaceUri);
		if (elemTarget == null)
			throw new Exception("No Target element available in Policy.");
		intItemCounter = createTargetLog(log, elemContentLog, elemTarget, intItemCounter, strPolicyRefId);
		
		ArrayList<Element> objRuleList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objRuleList, elemPolicy, "Rule", XacmlPolicyNamespaceUri);
		for (Element elemRule : objRuleList)
		{
			intItemCounter = createRuleLog(log, elemContentLog, elemRule, intItemCounter, strPolicyRefId);
		}

		return intItemCounter;
	}
	
	/**
	 * A rule's target items are numbered before its condition items. Both parts are optional, so a
	 * bare rule consumes exactly one id.
	 */
	private int createRuleLog(ArchiveLogMessage log, Element elemContentLog, Element elemRule, int intItemCounter, String strRefId) throws Exception
	{
		String strRuleRefId = intItemCounter + "";
		intItemCounter++;
		Element elemRuleItem = createItem(elemContentLog, strRuleRefId, "Rule", strRefId);
		int intListCounter = 0;
		
		// RuleId
		String strRuleId = XmlInspector.getAttributeValue(elemRule, "RuleId");
		Element elemValueList = createValueList(elemRuleItem, intListCounter + "", "RuleId", "RuleId");
		intListCounter++;
		createValue(elemValueList, strRuleId);
		
		// Effect
		String strEffect = XmlInspector.getAttributeValue(elemRule, "Effect");
		elemValueList = createValueList(elemRuleItem, intListCounter + "", "Effect", "Effect");
		intListCounter++;
		createValue(elemValueList, strEffect);
		
		// Description
		Node objDescriptionNode = XmlInspector.getSpecificElementByName(elemRule, "Description", XacmlPolicyNamespaceUri);
		if (objDescriptionNode != null)
		{
			elemValueList = createValueList(elemRuleItem, intListCounter + "", "Description", "Description");
			intListCounter++;
			createValue(elemValueList, objDescriptionNode.getTextContent());
		}
		
		// Target
		Element elemTarget = XmlInspector.getSpecificElementByName(elemRule, "Target", XacmlPolicyNamespaceUri);
		if (elemTarget != null)
			intItemCounter = createTargetLog(log, elemContentLog, elemTarget, intItemCounter, strRuleRefId);
		
		Element elemCondition = XmlInspector.getSpecificElementByName(elemRule, "Condition", XacmlPolicyNamespaceUri);
		if (elemCondition != null)
			intItemCounter = createConditionLog(log, elemContentLog, elemCondition, intItemCounter, strRuleRefId);
		
		return intItemCounter;
	}
	
	private int createConditionLog(ArchiveLogMessage log, Element elemContentLog, Element elemCondition, int intItemCounter, String strRefId) throws Exception
	{
		// A Condition must contain an Apply; only the single element returned by this lookup is
		// logged, and nested Applies are reached through createApplyLog's recursion.
		Element elemApply = XmlInspector.getSpecificElementByName(elemCondition, "Apply", XacmlPolicyNamespaceUri);
		if (elemApply == null)
			throw new Exception("No required element Apply is in Condition defined.");
		
		return createApplyLog(log, elemContentLog, elemApply, intItemCounter, strRefId, null);
	}
	
	/**
	 * Each Apply becomes a "Condition/Apply" item with one valueList, id 0, named after its
	 * attribute id. The list holds its AttributeValues and, if enabled, its FunctionId. Child
	 * Applies recurse with this item as parent and receive this attribute id to inherit.
	 */
	private int createApplyLog(ArchiveLogMessage log, Element elemContentLog, Element elemApply, int intItemCounter, String strRefId, String strAttributeId) throws Exception
	{
		String strApplyRefId = intItemCounter + "";
		intItemCounter++;
		Element elemApplyItem = createItem(elemContentLog, strApplyRefId, "Condition/Apply", strRefId);
		
		// Attribute
		Node objAttributeDesignatorNode = XmlInspector.getSpecificElementByName(elemApply, "ResourceAttributeDesignator", XacmlPolicyNamespaceUri);
		String strAttrId = XmlInspector.getAttributeValue(objAttributeDesignatorNode, "AttributeId");
		// Inheritance applies only when this Apply yields no id. Example: an outer Apply with
		// designator AttributeId X and an inner Apply without a designator gives the inner list
		// TagID X; an inner id of its own takes precedence.
		if (((strAttrId == null) || strAttrId.equals("")) && (strAttributeId != null) && !strAttributeId.equals(""))
		{
			log.addFine("createApplyLog: No AttributeId available in current Apply, inherit AttributeId '" + strAttributeId + "' from parent Apply. ");
			strAttrId = strAttributeId; 
		}
		
		// Value(s)
		ArrayList<Element> objAttrValueList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objAttrValueList, elemApply, "AttributeValue", XacmlPolicyNamespaceUri);
		// If no id is found or inherited, the list is written with a null id, and the code map key
		// below becomes "CodeMap_null" by string concatenation.
		Element elemValueList = createValueList(elemApplyItem, "0", strAttrId, strAttrId);
		for (Element elemAttributeValue : objAttrValueList)
		{
			String strValue = (elemAttributeValue != null) ? elemAttributeValue.getTextContent() : "";
			String strDataType = getDataType(elemAttributeValue);
			// Each attribute has its own code map setting: attribute id A reads configuration key
			// CodeMap_A.
			createValueWithCodeMap(log, elemValueList, "CodeMap_" + strAttrId, strValue, strDataType);
		}
		
		// Function
		if (bolAppendXacmlFunction)
		{
			String strFunction = XmlInspector.getAttributeValue(elemApply, "FunctionId");
			// The function id is appended after the attribute values in the same list and has no
			// data type, so it is not formatted.
			createValueWithCodeMap(log, elemValueList, CodeMapKey_XacmlFunction, strFunction);
		}
		
		ArrayList<Element> objApplyList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objApplyList, elemApply, "Apply", XacmlPolicyNamespaceUri);
		for (Element elemApplyChild : objApplyList)
		{
			intItemCounter = createApplyLog(log, elemContentLog, elemApplyChild, intItemCounter, strApplyRefId, strAttrId);
		}
		
		return intItemCounter;
	}
	
	/**
	 * Creates one item per Subject, Resource, Action and Environment inside their plural wrappers,
	 * always in that order and all pointing to strRefId. Example: starting at 3 with two Subjects
	 * and one Action gives Subjects 3 and 4 and Action 5, and returns 6.
	 */
	private int createTargetLog(ArchiveLogMessage log, Element elemContentLog, Element elemTarget, int intItemCounter, String strRefId) throws Exception
	{
		// Subject(s)
		ArrayList<Element> objSubjectList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByNameAndParent(objSubjectList, elemTarget, "Subjects", "Subject", XacmlPolicyNamespaceUri, false);
		for (Element elemSubject : objSubjectList)
		{
			Element elemItem = createItem(elemContentLog, intItemCounter + "", "Subject", strRefId);
			intItemCounter++;
			createTargetBaseLog(log, elemItem, elemSubject, "Subject");
		}
		
		// Resource(s)
		ArrayList<Element> objResourceList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByNameAndParent(objResourceList, elemTarget, "Resources", "Resource", XacmlPolicyNamespaceUri, false);
		for (Element elemResource : objResourceList)
		{
			Element elemItem = createItem(elemContentLog, intItemCounter + "", "Resource", strRefId);
			intItemCounter++;
			createTargetBaseLog(log, elemItem, elemResource, "Resource");
		}
		
		// Action(s)
		ArrayList<Element> objActionList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByNameAndParent(objActionList, elemTarget, "Actions", "Action", XacmlPolicyNamespaceUri, false);
		for (Element elemAction : objActionList)
		{
			Element elemItem = createItem(elemContentLog, intItemCounter + "", "Action", strRefId);
			intItemCounter++;
			createTargetBaseLog(log, elemItem, elemAction, "Action");
		}
		
		// Environment(s)
		ArrayList<Element> objEnvironmentList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByNameAndParent(objEnvironmentList, elemTarget, "Environments", "Environment", XacmlPolicyNamespaceUri, false);
		for (Element elemEnvironment : objEnvironmentList)
		{
			Element elemItem = createItem(elemContentLog, intItemCounter + "", "Environment", strRefId);
			intItemCounter++;
			createTargetBaseLog(log, elemItem, elemEnvironment, "Environment");
		}
		
		return intItemCounter;
	}

	/**
	 * The identifier builds the element names: "Subject" searches for SubjectMatch and
	 * SubjectAttributeDesignator. Each match becomes a valueList whose id is its index, holding
	 * the value and, if enabled, its MatchId.
	 */
	private void createTargetBaseLog(ArchiveLogMessage log, Element elemContentLog, Element elemTargetBase, String strTargetBaseIdentifier) throws Exception
	{
		ArrayList<Element> objTargetBaseList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objTargetBaseList, elemTargetBase, strTargetBaseIdentifier + "Match", XacmlPolicyNamespaceUri);
		for (int intIndex = 0; intIndex < objTargetBaseList.size(); intIndex++)
		{
			Element elemMatch = objTargetBaseList.get(intIndex);
			
			Node objAttributeValueNode = XmlInspector.getSpecificElementByName(elemMatch, "AttributeValue", XacmlPolicyNamespaceUri);
			// A match without an AttributeValue is logged with an empty value, and its data type
			// is read from the null node.
			String strValue = (objAttributeValueNode != null) ? objAttributeValueNode.getTextContent() : "";
			String strDataType = getDataType(objAttributeValueNode);
			
			Node objAttributeDesignatorNode = XmlInspector.getSpecificElementByName(elemMatch, strTargetBaseIdentifier + "AttributeDesignator", XacmlPolicyNamespaceUri);
			String strAttrId = XmlInspector.getAttributeValue(objAttributeDesignatorNode, "AttributeId");
			
			Element elemValueList = createValueList(elemContentLog, intIndex + "", strAttrId, strAttrId);
			createValueWithCodeMap(log, elemValueList, "CodeMap_" + strAttrId, strValue, strDataType);
			
			if (bolAppendXacmlFunction)
			{
				String strFunction = XmlInspector.getAttributeValue(elemMatch, "MatchId");
				createValueWithCodeMap(log, elemValueList, CodeMapKey_XacmlFunction, strFunction);
			}
		}
	}

	/**
	 * The parent link goes into attribute PatID as "ref:" plus the parent id, for example "ref:1".
	 * Top-level items pass null and get no attribute.
	 */
	private Element createItem(Element elemParent, String strId, String strType, String strRefId) throws Exception
	{
    	Element elemItem = (Element)XmlCreator.appendElement(elemParent, "Item");
    	XmlCreator.addAttribute(elemItem, "id", strId);
    	XmlCreator.addAttribute(elemItem, "Type", strType);
    	if ((strRefId != null) && !strRefId.equals(""))
    		XmlCreator.addAttribute(elemItem, "PatID", "ref:" + strRefId);
    	
		return elemItem;
	}
	
	private Element createValueList(Element elemParent, String strListId, String strTagId, String strTagName) throws Exception
	{
		Element elemValueList = (Element)XmlCreator.appendElement(elemParent, "valueList");
    	XmlCreator.addAttribute(elemValueList, "id", strListId);
    	XmlCreator.addAttribute(elemValueList, "TagID", strTagId);
    	XmlCreator.addAttribute(elemValueList, "TagName", strTagName);
    	
    	// When the PolRepTags code map is available, its entry for the tag name is added, with the
    	// tag name itself passed as the fallback.
    	CodeMap objCodeMap = getCodeMap("PolRepTags", false);
    	if (objCodeMap != null)
    		XmlCreator.addAttribute(elemValueList, "PolRepTags", objCodeMap.getCIValue(strTagName, strTagName));
		
		return elemValueList;
	}
	
	/**
	 * Formats typed values before lookup, so the code map is searched with the formatted text. If
	 * no map name is configured for the key, the value stays plain. A configured but unknown map
	 * throws and aborts the log. A value missing from the map gets an Info attribute; a value that
	 * is found gets CodeMap and Display attributes.
	 */
	private Element createValueWithCodeMap(ArchiveLogMessage log, Element elemValueList, String strCodeMapKey, String strValue, String strDataType) throws Exception
	{
		log.addInfo("createValueWithCodeMap: CodeMapKey=" + strCodeMapKey + ", Value=" + strValue + ", DataType=" + strDataType);

		// Values with an empty data type, including function ids and matches without a DataType,
		// skip formatting.
		if ((strDataType != null) && !strDataType.equals(""))
			strValue = ValueFormatter.formatXacmlValue(strDataType, strValue, strDateTimeFormat);
		
		Element elemValue = createValue(elemValueList, strValue);

		String strCodeMap = getCfgValueStr(strCodeMapKey);
		if (strCodeMap == null)
		{
			if (log.shouldLogFinest())
				log.addFinest("createValueWithCodeMap: No CodeMap for key '" + strCodeMapKey + "' available.");
			return elemValue;
		}

		CodeMap objCodeMap = GlobalCodeMapper.getCodeMapper().getCodeMap(strCodeMap);
		if (objCodeMap == null)
			throw new Exception("PolRepContentLogHandler - createValueWithCodeMap: CodeMap '" + strCodeMap + "' doesn't exist.");
		
		CodeItem objCodeItem = (CodeItem)objCodeMap.get(strValue);
		if (objCodeItem == null)
		{
			log.addFine("createValueWithCodeMap: No entry for value '" + strValue + "' in codeMap '" + strCodeMap + "' available.");
			XmlCreator.addAttribute(elemValue, "Info", "CodeItem '" + strValue + "' doesn't exist in CodeMap '" + strCodeMap + "'.");
		} else
		{
			XmlCreator.addAttribute(elemValue, "CodeMap", strCodeMap);
			XmlCreator.addAttribute(elemValue, "Display", objCodeItem.getDisplay());
		}
		
		return elemValue;
	}

	private Element createValueWithCodeMap(ArchiveLogMessage log, Element elemValueList, String strCodeMapKey, String strValue) throws Exception
	{
		return createValueWithCodeMap(log, elemValueList, strCodeMapKey, strValue, null);
	}
	
	/**
	 * The display comes first and the value second: the value becomes the element text and the
	 * display becomes an attribute.
	 */
	private Element createValue(Element elemValueList, String strDisplay, String strValue) throws Exception
	{
    	Element elemValue = createValue(elemValueList, strValue);
    	XmlCreator.addAttribute(elemValue, "Display", strDisplay);
		
		return elemValue;
	}
	
	private Element createValue(Element elemValueList, String strValue) throws Exception
	{
    	Element elemValue = (Element)XmlCreator.appendElement(elemValueList, "value");
    	XmlCreator.setContent(elemValue, strValue);
		
		return elemValue;
	}
	
	private String getDataType(Node objValueNode) throws Exception
	{
		String strDataType = "";
		String strXacmlDataType = XmlInspector.getAttributeValue(objValueNode, "DataType");
		if (strXacmlDataType != null)
			strDataType = strXacmlDataType.replace("http://www.w3.org/2001/XMLSchema#", "");
		return strDataType;
	}
	
	private void setPatientId(ArchiveLogMessage log, String strPolicySetId, LogEvent le) throws Exception
	{
		// These three settings are read on every call instead of being cached like those in
		// afterProxyInit.
		String strPrefix = getCfgValueStr("Prefix", "urn:");
		boolean bolIsB64Encoded = getCfgValueBool("IsB64Encoded", true);
		String strUsedDelimiter = getCfgValueStr("UsedDelimiter", "-");
		log.addInfo("setPatientId: PolicySetId=" + strPolicySetId + "Prefix=" + strPrefix 
			+ ", UsedDelimiter=" + strUsedDelimiter + ", IsB64Encoded=" + bolIsB64Encoded);
		
		if ((strPrefix != null) && !strPrefix.equals(""))
		{
			int intStartIndex = strPrefix.length();
			// The id must start with the prefix and be strictly longer than it: with the fallback
			// prefix "urn:", an id of exactly "urn:" is rejected.
			if ((strPolicySetId.length() <= intStartIndex) || !strPolicySetId.startsWith(strPrefix))
				throw new Exception("Cannot remove prefix '" + strPrefix + "' from PolicySetId '" + strPolicySetId + "'.");
			strPolicySetId = strPolicySetId.substring(intStartIndex);
		}
		
		if (bolIsB64Encoded)
		{
			strPolicySetId = Base64Util.decodeB64(strPolicySetId);
			log.addInfo("setPatientId: decoded PolicySetId=" + strPolicySetId);
		}

		// String.split treats the delimiter as a regular expression, so characters such as "." or
		// "|" split by regex meaning, not literally.
		String[] strPatientInfo = strPolicySetId.split(strUsedDelimiter);
		if (strPatientInfo.length < 2)
			throw new Exception("Splitting PolicySetId with delimiter '" + strUsedDelimiter + "' was not successful.");
		
		String strPatientId = strPatientInfo[0];
		String strDomainId = strPatientInfo[1];
		// OrgId is filled only when there are exactly three parts. Two parts give an empty OrgId,
		// and parts after the second are ignored when there are four or more.
		String strOrgId = (strPatientInfo.length == 3) ? strPatientInfo[2] : "";
		log.addInfo("setPatientId: PatientId=" + strPatientId + ", DomainId=" + strDomainId + ", OrgId=" + strOrgId);
		
		if ((strPatientId == null) || strPatientId.equals(""))
			throw new Exception("PatientId is null.");
		if ((strDomainId == null) || strDomainId.equals(""))
			throw new Exception("DomainId is null.");
		
		// Example: parts P and D produce P^^^&D&ISO, which becomes the event's workflow id.
		String strHL7PatientId = strPatientId + "^^^&" + strDomainId + "&ISO";
		log.addInfo("setPatientId: HL7 PatientId=" + strHL7PatientId);
		le.setWorkflowID(strHL7PatientId);
	}
}
