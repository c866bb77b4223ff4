/*
 * Fills an already-built template PolicySet object tree with the values found in a PolicySet DOM
 * element, without creating any template objects. Conversion descends one level per method: a
 * PolicySet yields its Target plus child Policy and PolicySet elements, a Policy yields its Target
 * and Rules, a Rule yields an optional Target and Condition, and a Condition yields a recursive
 * Apply tree. Child elements are paired with template objects by id, or for Apply by function,
 * target and designator, and unmatched elements are serialized into an error log entry instead of
 * stopping the run. A wrong template name, a missing required Target or Apply, or a target
 * attribute absent from the template throws an exception.
 */
package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.ehr.base.plugin.pap.data.template.Apply;
import com.lanbelor.ehr.base.plugin.pap.data.template.Attribute;
import com.lanbelor.ehr.base.plugin.pap.data.template.Condition;
import com.lanbelor.ehr.base.plugin.pap.data.template.Policy;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.data.template.Rule;
import com.lanbelor.ehr.base.plugin.pap.data.template.Target;
import com.lanbelor.ehr.base.plugin.pap.utilities.SortingUtilities;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLToPolicySetConverter
{

	/**
	 * Shared by every converter method to record XML elements that have no counterpart in the
	 * template.
	 */
	private static final Logger sysLog = Logger.getLogger(XMLToPolicySetConverter.class.getSimpleName());

	/**
	 * Public entry point: rejects a null element, then converts with the template-name check
	 * enabled, so objPolicySet must already carry the template name that the element's PolicySetId
	 * is checked against.
	 */
	public static void convertXMLToPolicySet(PolicySet objPolicySet, Element elemPolicySet) throws Exception
	{
		if (elemPolicySet == null)
			throw new Exception("No PolicySet XML given to create PolicySet instance.");

		XMLToPolicySetConverter.convertXMLToPolicySet(objPolicySet, elemPolicySet, false);
	}

	/**
	 * XML element maybe equal to template definition or can be a PolicyTemplateInstance.
	 * 
	 * @param objPolicySet
	 * @param elemPolicySet
	 * @param bolPolicySetInTemplateIncluded Set to true if an embedded PolicySet in a Template-PolicySet is included. In this case the check
	 *        of the combined policy set id is skipped.
	 * @throws Exception
	 */
	private static void convertXMLToPolicySet(PolicySet objPolicySet, Element elemPolicySet,
			boolean bolPolicySetInTemplateIncluded) throws Exception
	{
		// PolicySet Description
		String strDescription = XmlInspector.getContentByElementName(elemPolicySet, "Description");
		// Description and id are written before the template-name check, so on a mismatch the
		// exception leaves them already set on objPolicySet.
		objPolicySet.getDescription().setValueList(strDescription);

		// PolicySet ID; TemplateName
		String strTemplatePolicySetId = XmlInspector.getAttributeValue(elemPolicySet, "PolicySetId");
		objPolicySet.setPolicySetId(strTemplatePolicySetId);
		// Nested policy sets reached through recursion pass true and skip this check, so their ids
		// need not follow the combined template id format.
		if (!bolPolicySetInTemplateIncluded)
		{
			String strTemplateName = XMLToPolicySetConverter.readTemplateNameFromCombinedPolicySetId(strTemplatePolicySetId);
			// Example: PolicySetId "urn:pap:template:Lab:42" yields "Lab", which must equal the
			// object's template name ignoring case, so "lab" passes and "Radiology" throws.
			if (!objPolicySet.getTemplateName().getFirstValue().equalsIgnoreCase(strTemplateName))
			{
				throw new Exception("Template-PolicySet '" + strTemplatePolicySetId + "' (TemplateName: '" + strTemplateName
						+ "') is NOT a template of PolicySetTemplate '" + objPolicySet.getTemplateName().getFirstValue() + "'.");
			}
		}

		// PolicySet PolicyCombiningAlgorithm
		String strPolicyCombiningAlgorithm = XmlInspector.getAttributeValue(elemPolicySet, "PolicyCombiningAlgId");
		objPolicySet.getPolicyCombiningAlgorithm().setValueList(strPolicyCombiningAlgorithm);

		// PolicySet Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemPolicySet, "Target");
		if (objTargetNode == null)
			throw new Exception("No required element Target is in PolicySet defined.");
		// A PolicySet without a Target fails the whole conversion, unlike a Rule, for which Target
		// is optional.
		XMLToPolicySetConverter.convertXMLToTarget(objPolicySet.getTarget(), (Element) objTargetNode);

		// Policy = Template of Policy or PolicyTemplateInstance
		ArrayList<Node> objPolicyNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objPolicyNodeList, elemPolicySet, "Policy");
		for (Node objPolicyNode : objPolicyNodeList)
		{
			String strPolicyId = XmlInspector.getAttributeValue(objPolicyNode, "PolicyId");

			// Get matching template
			int intIndex = SortingUtilities.searchPolicyInList(objPolicySet.getPolicyList(), strPolicyId);
			// A negative index from the search is treated as meaning the template has no policy
			// with this PolicyId.
			if (intIndex >= 0)
			{
				XMLToPolicySetConverter.convertXMLToPolicy(objPolicySet.getPolicyList().get(intIndex), (Element) objPolicyNode);
			}
			else
			{
				// The unmatched Policy is serialized only so its XML appears in the log message;
				// the loop then continues, so the remaining policies are still converted.
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize((Element) objPolicyNode, objOutStream);
				XMLToPolicySetConverter.sysLog.error("PolicySet includes a Policy which is NOT defined in Template '"
						+ objPolicySet.getTemplateName().getFirstValue() + "'. Cannot convert XML to template instance. \n "
						+ objOutStream.toString());

			}
		}

		// PolicySet
		ArrayList<Node> objPolicySetNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objPolicySetNodeList, elemPolicySet, "PolicySet");
		for (Node objPolicySetNode : objPolicySetNodeList)
		{
			String strPolicySetId = XmlInspector.getAttributeValue(objPolicySetNode, "PolicySetId");

			// Get matching template
			int intIndex = SortingUtilities.searchPolicySetInList(objPolicySet.getPolicySetList(), strPolicySetId);
			if (intIndex >= 0)
			{
				// Recursion passes true so the nested set is filled without the template-name
				// check applied to the top-level id.
				XMLToPolicySetConverter.convertXMLToPolicySet(objPolicySet.getPolicySetList().get(intIndex),
						(Element) objPolicySetNode, true);
			}
			else
			{
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize((Element) objPolicySetNode, objOutStream);
				XMLToPolicySetConverter.sysLog.error("PolicySet includes a PolicySet which is NOT defined in Template '"
						+ objPolicySet.getTemplateName().getFirstValue() + "'. Cannot convert XML to template instance. \n "
						+ objOutStream.toString());
			}
		}
	}

	/**
	 * Strips the fixed prefix and returns the text up to the next colon. Example:
	 * "urn:pap:template:Lab:abc-123" becomes "Lab:abc-123", the colon is at index 3, and "Lab" is
	 * returned. Null, empty or unprefixed ids throw.
	 */
	public static String readTemplateNameFromCombinedPolicySetId(String strTemplatePolicySetId) throws Exception
	{
		// PolicySetId
		if (strTemplatePolicySetId == null || strTemplatePolicySetId.equals(""))
			throw new Exception("No Template-PolicySetId given.");
		if (!strTemplatePolicySetId.startsWith("urn:pap:template:"))
		{
			throw new Exception("PolicySetId '" + strTemplatePolicySetId + "' is no defined Id for a policy template.");
		}
		strTemplatePolicySetId = strTemplatePolicySetId.replace("urn:pap:template:", "");
		int intEndIndex = strTemplatePolicySetId.indexOf(":");
		// indexOf returns -1 when no colon follows the name and 0 when the name is empty, as in
		// "urn:pap:template::abc", and both cases throw.
		if (intEndIndex <= 0)
		{
			throw new Exception("The PolicySetId '" + strTemplatePolicySetId
					+ "' is no correct Template-PolicySetId. Correct format: urn:pap:template:<TemplateName>:<UUID>");
		}
		// Template name is the part before the UUID
		String strTemplateName = strTemplatePolicySetId.substring(0, intEndIndex);
		if (strTemplateName == null || strTemplateName.equals(""))
		{
			throw new Exception("No Template-Name given in the Template-PolicySetId '" + strTemplatePolicySetId
					+ "'. Correct format: urn:pap:template:<TemplateName>:<UUID>");
		}
		return strTemplateName;
	}

	/**
	 * Fills one template Policy; its Target is mandatory, and its rules are paired with template
	 * rules by RuleId in the same way policies are paired by PolicyId.
	 */
	private static void convertXMLToPolicy(Policy objPolicy, Element elemPolicy) throws Exception
	{
		// Policy Description
		String strDescription = XmlInspector.getContentByElementName(elemPolicy, "Description");
		objPolicy.getDescription().setValueList(strDescription);

		// Policy ID
		objPolicy.setPolicyId(XmlInspector.getAttributeValue(elemPolicy, "PolicyId"));

		// Policy RuleCombiningAlgorithm
		String strRuleCombiningAlgorithm = XmlInspector.getAttributeValue(elemPolicy, "RuleCombiningAlgId");
		objPolicy.getRuleCombiningAlgorithm().setValueList(strRuleCombiningAlgorithm);

		// Policy Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemPolicy, "Target");
		if (objTargetNode == null)
			throw new Exception("No required element Target is in Policy defined.");
		// A missing Target throws here, so a Policy element must always contain one.
		XMLToPolicySetConverter.convertXMLToTarget(objPolicy.getTarget(), (Element) objTargetNode);

		// Rule
		ArrayList<Node> objRuleNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objRuleNodeList, elemPolicy, "Rule");
		for (Node objRuleNode : objRuleNodeList)
		{
			String strRuleId = XmlInspector.getAttributeValue(objRuleNode, "RuleId");

			// Get matching template
			int intIndex = SortingUtilities.searchRuleInList(objPolicy.getRuleList(), strRuleId);
			// Only rules found by RuleId in the template are converted; any other rule is logged
			// and skipped.
			if (intIndex >= 0)
			{
				XMLToPolicySetConverter.convertXMLToRule(objPolicy.getRuleList().get(intIndex), (Element) objRuleNode);
			}
			else
			{
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize((Element) objRuleNode, objOutStream);
				XMLToPolicySetConverter.sysLog.error("Policy includes a Rule which is NOT defined in Template. Cannot convert XML to template instance. \n "
						+ objOutStream.toString());
			}
		}
	}

	/**
	 * Target and Condition are both optional here; when either is absent, the matching template
	 * part is left unchanged.
	 */
	private static void convertXMLToRule(Rule objRule, Element elemRule) throws Exception
	{
		// Rule Description
		String strDescription = XmlInspector.getContentByElementName(elemRule, "Description");
		objRule.getDescription().setValueList(strDescription);

		// Rule ID
		objRule.setRuleId(XmlInspector.getAttributeValue(elemRule, "RuleId"));

		// Rule Effect
		String strEffect = XmlInspector.getAttributeValue(elemRule, "Effect");
		objRule.getEffect().setValueList(strEffect);

		// Rule Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemRule, "Target");
		if (objTargetNode != null)
		{
			XMLToPolicySetConverter.convertXMLToTarget(objRule.getTarget(), (Element) objTargetNode);
		}

		// Rule Condition
		Node objConditionNode = XmlInspector.getSpecificElementByName(elemRule, "Condition");
		if (objConditionNode != null)
		{
			XMLToPolicySetConverter.convertXMLToCondition(objRule.getCondition(), (Element) objConditionNode);
		}
	}

	/**
	 * A Condition must contain an Apply, otherwise the conversion fails; only that Apply is
	 * converted.
	 */
	private static void convertXMLToCondition(Condition objCondition, Element elemCondition) throws Exception
	{
		// Condition Apply
		Node objApplyNode = XmlInspector.getSpecificElementByName(elemCondition, "Apply");
		if (objApplyNode == null)
			throw new Exception("No required element Apply is in Condition defined.");
		XMLToPolicySetConverter.convertXMLToApply(objCondition.getApply(), (Element) objApplyNode);
	}

	/**
	 * Recursively fills a template Apply. AttributeValue elements are appended to this Apply's
	 * attribute, then each child Apply element is paired with a template child, first by function,
	 * target, attribute id and data type taken from an AttributeDesignator, and otherwise by
	 * function alone among template children without a target.
	 */
	private static void convertXMLToApply(Apply objApply, Element elemApply) throws Exception
	{
		// Condition-Apply AttributeValue (Find Apply)
		ArrayList<Node> objAttributeValueNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objAttributeValueNodeList, elemApply, "AttributeValue");
		Attribute objAttr = objApply.getAttribute();
		for (Node objAttrValueNode : objAttributeValueNodeList)
		{
			// Each raw text value is formatted according to the template attribute's data type and
			// appended, so existing entries in the value list are kept.
			objAttr.getValueList().add(ValueFormatter.formatXacmlValue(objAttr.getDataType(), objAttrValueNode.getTextContent()));
		}

		// Apply
		ArrayList<Node> objApplyNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objApplyNodeList, elemApply, "Apply");
		for (Node objApplyChildNode : objApplyNodeList)
		{
			// Tracks whether this child element found a template Apply; it ends the designator
			// scan early and gates the fallback and the error log.
			boolean bolSuccess = false;

			// Find ID of child-function
			String strFunction = XmlInspector.getAttributeValue(objApplyChildNode, "FunctionId");

			// Get attribute; if attribute(s) NOT available
			// Get first Apply search with Function ID
			// 1. Env-/Sub-/Res-/ActionAttributeDesignator
			NodeList objApplyChildNodeList = objApplyChildNode.getChildNodes();
			int intLen = objApplyChildNodeList.getLength();
			// Only element children whose name ends in "AttributeDesignator" are considered, and
			// scanning stops at the first designator that produced a match.
			for (int intIndex = 0; !bolSuccess && intIndex < intLen; intIndex++)
			{
				Node objChild = objApplyChildNodeList.item(intIndex);
				if (Node.ELEMENT_NODE == objChild.getNodeType()
						&& objChild.getNodeName().endsWith("AttributeDesignator"))
				{
					// Find Target
					String strTarget = objChild.getNodeName().replace("AttributeDesignator", "");
					// Find AttributeId (key)
					String strAttrId = XmlInspector.getAttributeValue(objChild, "AttributeId");
					String strDataType = XmlInspector.getAttributeValue(objChild, "DataType")
							.replace("http://www.w3.org/2001/XMLSchema#", "");

					for (Object objApplyEntry : objApply.getApplyList())
					{
						Apply objApplyChild = (Apply) objApplyEntry;
						Attribute objAttrChild = objApplyChild.getAttribute();
						// Check matching: Function, Target, AttributeId, DataType
						if (objAttrChild.getFunction().equals(strFunction)
								&& strTarget.equals(objApplyChild.getTarget())
								&& objAttrChild.getAttributeId().equals(strAttrId)
								&& objAttrChild.getDataType().equals(strDataType))
						{
							// Found match
							XMLToPolicySetConverter.convertXMLToApply(objApplyChild, (Element) objApplyChildNode);
							// The break leaves the template loop, and the flag stops the
							// designator loop, so each XML child fills at most one template Apply.
							bolSuccess = true;
							break;
						}
					}
				}
			}

			// 2. Attribute*
			if (!bolSuccess)// no AttributeDesignator in XACML available
			{
				// Fallback for a child Apply that no designator matched: the first template child
				// with the same function and a null or empty target is used.
				for (Object objApplyEntry : objApply.getApplyList())
				{
					Apply objApplyChild = (Apply) objApplyEntry;
					if (objApplyChild.getAttribute().getFunction().equals(strFunction)
							&& (objApplyChild.getTarget() == null || objApplyChild.getTarget().equals("")))
					{
						// Found match
						XMLToPolicySetConverter.convertXMLToApply(objApplyChild, (Element) objApplyChildNode);
						bolSuccess = true;
						break;
					}
				}
			}

			// When neither strategy matches, the whole enclosing Apply element, not just the
			// child, is serialized into the log message, and processing moves on to the next
			// child.
			if (!bolSuccess)
			{
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize(elemApply, objOutStream);
				XMLToPolicySetConverter.sysLog
						.error("Condition includes a Apply which is NOT defined in Template. Cannot convert XML to template instance. \n "
								+ objOutStream.toString());
			}
		}
	}

	/**
	 * Each of the four target categories is handled independently by the same routine; a category
	 * whose container element is absent is simply skipped.
	 */
	private static void convertXMLToTarget(Target objTarget, Element elemTarget) throws Exception
	{
		// Subjects
		XMLToPolicySetConverter.convertXMLToTargetBase(objTarget, elemTarget, "Subjects", "Subject");

		// Resources
		XMLToPolicySetConverter.convertXMLToTargetBase(objTarget, elemTarget, "Resources", "Resource");

		// Actions
		XMLToPolicySetConverter.convertXMLToTargetBase(objTarget, elemTarget, "Actions", "Action");

		// Environments
		XMLToPolicySetConverter.convertXMLToTargetBase(objTarget, elemTarget, "Environments", "Environment");
	}

	/**
	 * Walks container, then base element, then match element, for example Subjects, Subject,
	 * SubjectMatch, and adds each match value to the template attribute keyed by base name,
	 * MatchId and AttributeId.
	 */
	private static void convertXMLToTargetBase(Target objTarget, Element elemTarget, String strTargetBaseContainer,
			String strTargetBase) throws Exception
	{
		// Target Base Container
		Node objTargetChildNode = XmlInspector.getSpecificElementByName(elemTarget, strTargetBaseContainer);
		if (objTargetChildNode != null)
		{
			NodeList objTargetBaseNodeList = objTargetChildNode.getChildNodes();
			int intTargetBaseLen = objTargetBaseNodeList.getLength();
			for (int i = 0; i < intTargetBaseLen; i++)
			{
				Node objTargetBaseNode = objTargetBaseNodeList.item(i);
				if (Node.ELEMENT_NODE == objTargetBaseNode.getNodeType())
				{
					// Match
					NodeList objMatchNodeList = objTargetBaseNode.getChildNodes();
					int intMatchLen = objMatchNodeList.getLength();
					// getChildNodes also counts text nodes, so only a base element with no child
					// nodes at all triggers this exception.
					if (intMatchLen <= 0)
						throw new Exception("No required " + strTargetBase + "Match element available.");
					for (int j = 0; j < intMatchLen; j++)
					{
						Node objMatchNode = objMatchNodeList.item(j);
						if (Node.ELEMENT_NODE == objMatchNode.getNodeType())
						{
							// Find MatchId
							String strMatchId = XmlInspector.getAttributeValue(objMatchNode, "MatchId");

							// Find AttributeId
							Node objAttributeDesignatorNode = XmlInspector.getSpecificElementByName((Element) objMatchNode,
									strTargetBase + "AttributeDesignator");
							// AttributeId
							String strAttributeId = XmlInspector.getAttributeValue(objAttributeDesignatorNode, "AttributeId");

							// Find Attribute to MatchId
							Attribute objAttribute = objTarget.getAttributeMap()
									.get(strTargetBase + ";" + strMatchId + ";" + strAttributeId);
							// Example: base "Resource", MatchId "m1" and AttributeId "a1" look up
							// key "Resource;m1;a1"; if the template defines no attribute under
							// that key, the conversion fails.
							if (objAttribute == null)
							{
								throw new Exception("AttributeId '" + strAttributeId + "' (" + "MatchId" + "=" + strMatchId
										+ ") for element " + strTargetBase + "AttributeDesignator"
										+ " is not defined in template.");
							}

							// Add parsed value to attribute of target
							XMLToPolicySetConverter.convertXMLtoAttribute(objAttribute, (Element) objMatchNode);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the match's AttributeValue text, formats it by the template attribute's data type, and
	 * adds the result to that attribute.
	 */
	private static void convertXMLtoAttribute(Attribute objAttribute, Element elemMatch) throws Exception
	{
		String strValue = XmlInspector.getContentByElementName(elemMatch, "AttributeValue");
		strValue = ValueFormatter.formatXacmlValue(objAttribute.getDataType(), strValue);
		objAttribute.addValue(strValue);
	}

}
