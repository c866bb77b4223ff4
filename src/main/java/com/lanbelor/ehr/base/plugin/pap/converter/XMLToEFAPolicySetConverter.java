package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.ehr.base.plugin.pap.data.template.Apply;
import com.lanbelor.ehr.base.plugin.pap.data.template.Attribute;
import com.lanbelor.ehr.base.plugin.pap.data.template.Condition;
import com.lanbelor.ehr.base.plugin.pap.data.template.Policy;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.data.template.Rule;
import com.lanbelor.ehr.base.plugin.pap.data.template.Subject;
import com.lanbelor.ehr.base.plugin.pap.data.template.Target;
import com.lanbelor.ehr.base.plugin.pap.utilities.SortingUtilities;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a PolicySet XML representation into a PolicySet template instance.
 */
public class XMLToEFAPolicySetConverter {

	/**
	 * The log category is "XMLToPolicySetConverter", not this class's name, which matters for
	 * logging configuration.
	 */
	private static final Logger sysLog = Logger.getLogger("XMLToPolicySetConverter");
	
	/**
	 * Shared by every value formatted in this class. Changing it changes how all date values read
	 * from policy XML are interpreted.
	 */
	private static String strDateTimeFormat = "yyyyMMddHHmmss";
	private static DateTimeZone objDateTimeZone = DateTimeZone.UTC;

	public static void convertXMLToPolicySet(PolicySet objPolicySet, Element elemPolicySet) throws Exception {
		// Only the element is checked here. objPolicySet must be non-null and must come with its
		// template policies, subjects and attribute maps already populated.
		if(elemPolicySet == null)
			throw new Exception("No PolicySet XML given to create PolicySet instance.");
		
		convertXMLToPolicySet(objPolicySet, elemPolicySet, true);
	}
	
	/**
	 * Converts a complete PolicySet XML document to a PolicySet object.
	 * @param objPolicySet The policy set object.
	 * @param elemPolicySet The policy set XML that includes the definions of the policy set.
	 * @param bolPolicySetInTemplateIncluded TRUE if the template name of the PolicySetId is not checked,
	 *                                       FALSE if the PolicySetId has to name the template of the policy set.
	 * @throws Exception If an error occurs while reading the policy document.
	 */
	private static void convertXMLToPolicySet(PolicySet objPolicySet, Element elemPolicySet, boolean bolPolicySetInTemplateIncluded) throws Exception {
		String strDescription = XmlInspector.getContentByElementName(elemPolicySet, "Description");
		objPolicySet.getDescription().setValueList(strDescription);
		
		String strTemplatePolicySetId = XmlInspector.getAttributeValue(elemPolicySet, "PolicySetId");
		objPolicySet.setPolicySetId(strTemplatePolicySetId);

		// When the given PolicySet is not the template PolicySet itself the PolicySetId has to match
		// the template-specific format 'urn:pap:template:<Policy template name>:<TemplatePolicySetId>'.
		// A mismatch indicates a wrong authorization policy set.
		if(!bolPolicySetInTemplateIncluded) {
			String strTemplateName = readTemplateNameFromCombinedPolicySetId(strTemplatePolicySetId);
			// The template name comparison ignores case.
			if(!objPolicySet.getTemplateName().getFirstValue().equalsIgnoreCase(strTemplateName))
				throw new Exception(
						"Template-PolicySet '" + strTemplatePolicySetId + "' (TemplateName: '" +
						strTemplateName + "') is NOT a template of PolicySetTemplate '" +
						objPolicySet.getTemplateName().getFirstValue() + "'.");
		}
		
		String strPolicyCombiningAlgorithm = XmlInspector.getAttributeValue(elemPolicySet, "PolicyCombiningAlgId");
		objPolicySet.getPolicyCombiningAlgorithm().setValueList(strPolicyCombiningAlgorithm);
		
		// Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemPolicySet, "Target");
		// Target is required on PolicySet and Policy but optional on Rule.
		if (objTargetNode == null) {
			throw new Exception("No required element Target is in PolicySet defined.");
		}
		convertXMLToTarget(objPolicySet.getTarget(), (Element)objTargetNode);

		// Delete all existing policies but save the first policy instance.
		// This policy instance is the clone template for all other new policy instances.
		ArrayList<Node> objPolicyNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objPolicyNodeList, elemPolicySet, "Policy");
		
		// The first policy is the clone template for every new policy, so the policy list must
		// hold at least one entry or this throws IndexOutOfBoundsException. It is kept aside
		// before clearing and is never filled itself, so each clone starts from the unfilled
		// template.
		Policy objPolicy = objPolicySet.getPolicyList().get(0);
		// After clearing, the policy list holds exactly one policy per Policy element in the XML.
		// With no Policy elements it stays empty and the template policy is gone from the set.
		objPolicySet.getPolicyList().clear();
		
		for(Node objPolicyNode : objPolicyNodeList) {
			// Clone before filling so that values from one Policy element never leak into the
			// next.
			Policy objPolicyClone = objPolicy.clone();
			objPolicySet.getPolicyList().add(objPolicyClone);
			convertXMLToPolicy(objPolicyClone, (Element)objPolicyNode);
		}
		
		// PolicySets
		ArrayList<Node> objPolicySetNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objPolicySetNodeList, elemPolicySet, "PolicySet");
		
		for(Node objPolicySetNode : objPolicySetNodeList) {
			String strPolicySetId = XmlInspector.getAttributeValue(objPolicySetNode, "PolicySetId");
			// Nested policy sets are not cloned like policies. They must already exist in the
			// template and are found by PolicySetId. An unknown one is logged and skipped instead
			// of failing the whole conversion.
			int intIndex = SortingUtilities.searchPolicySetInList(objPolicySet.getPolicySetList(), strPolicySetId);
			if(intIndex >= 0)
				convertXMLToPolicySet(objPolicySet.getPolicySetList().get(intIndex), (Element)objPolicySetNode, true);
			else {
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize((Element)objPolicySetNode, objOutStream);
				sysLog.error("PolicySet includes a PolicySet which is NOT defined in Template '" + objPolicySet.getTemplateName().getFirstValue() + "'. Cannot convert XML to template instance. \n " + objOutStream.toString());
			}
		}
	}

	/**
	 * Returns the name of the template reading the combined PolicySetId of a template.
	 * @param strTemplatePolicySetId The combined PolicySetID of the template.
	 * @return The name of the template defined by the combined PolicySetId 'urn:pap:template:<Policy template name>:<TemplatePolicySetId>'.
	 * @throws Exception If the strTemplatePolicySetId is no combined PolicySetId or no or an emtpy template is given.
	 */
	public static String readTemplateNameFromCombinedPolicySetId(String strTemplatePolicySetId) throws Exception {
		if(strTemplatePolicySetId == null || strTemplatePolicySetId.equals(""))
			throw new Exception("No Template-PolicySetId given.");
		else if(!strTemplatePolicySetId.startsWith("urn:pap:template:"))
			throw new Exception("PolicySetId '" + strTemplatePolicySetId + "' is no defined Id for a policy template.");
		else {
			// Removes every occurrence of the prefix, not just the leading one. For example,
			// "urn:pap:template:Consent:42" becomes "Consent:42", and the colon at index 7 yields
			// "Consent".
			strTemplatePolicySetId = strTemplatePolicySetId.replace("urn:pap:template:", "");
			int intEndIndex = strTemplatePolicySetId.indexOf(":");
			// A missing colon (-1) or a colon right after the prefix (0, as in
			// "urn:pap:template::42") means there is no template name.
			if(intEndIndex <= 0)
				throw new Exception("The PolicySetId '" + strTemplatePolicySetId + "' is no correct Template-PolicySetId. Correct format: urn:pap:template:<TemplateName>:<UUID>");
			
			String strTemplateName = strTemplatePolicySetId.substring(0, intEndIndex);
			if(strTemplateName == null || strTemplateName.equals(""))
				throw new Exception("No Template-Name given in the Template-PolicySetId '" + strTemplatePolicySetId + "'. Correct format: urn:pap:template:<TemplateName>:<UUID>");
			else
				return strTemplateName;
		}
	}

	/**
	 * Converts a policy XML node to a policy.
	 * @param objPolicy The policy to fill.
	 * @param elemPolicy The policy XML that includes the definions of one policy.
	 * @throws Exception If an error occurs while reading the policy node.
	 */
	private static void convertXMLToPolicy(Policy objPolicy, Element elemPolicy) throws Exception {
		String strDescription = XmlInspector.getContentByElementName(elemPolicy, "Description");
		objPolicy.getDescription().setValueList(strDescription);

		objPolicy.setPolicyId(XmlInspector.getAttributeValue(elemPolicy, "PolicyId"));
		
		String strRuleCombiningAlgorithm = XmlInspector.getAttributeValue(elemPolicy, "RuleCombiningAlgId");
		objPolicy.getRuleCombiningAlgorithm().setValueList(strRuleCombiningAlgorithm);
		
		// Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemPolicy, "Target");
		if (objTargetNode == null) {
			throw new Exception("No required element Target is in Policy defined.");
		}
		convertXMLToTarget(objPolicy.getTarget(), (Element)objTargetNode);
		
		// Rules
		ArrayList<Node> objRuleNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objRuleNodeList, elemPolicy, "Rule");
		
		for(Node objRuleNode : objRuleNodeList) {
			String strRuleId = XmlInspector.getAttributeValue(objRuleNode, "RuleId");
			// Rules, like nested policy sets, are matched by RuleId against the template's rules
			// and filled in place. Unknown rules are logged, not thrown.
			int intIndex = SortingUtilities.searchRuleInList(objPolicy.getRuleList(), strRuleId);
			if(intIndex >= 0)
				convertXMLToRule(objPolicy.getRuleList().get(intIndex), (Element)objRuleNode);
			else {
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize((Element)objRuleNode, objOutStream);
				sysLog.error("Policy includes a Rule which is NOT defined in Template. Cannot convert XML to template instance. \n " + objOutStream.toString());
			}
		}
	}
	
	/**
	 * Converts a rule XML node to a rule.
	 * @param objRule The rule to fill.
	 * @param elemRule The rule XML that includes the definions of one rule.
	 * @throws Exception If an error occurs while reading the rule node.
	 */
	private static void convertXMLToRule(Rule objRule, Element elemRule) throws Exception {
		String strDescription = XmlInspector.getContentByElementName(elemRule, "Description");
		objRule.getDescription().setValueList(strDescription);

		objRule.setRuleId(XmlInspector.getAttributeValue(elemRule, "RuleId"));
		
		String strEffect = XmlInspector.getAttributeValue(elemRule, "Effect");
		objRule.getEffect().setValueList(strEffect);
		
		// Target
		Node objTargetNode = XmlInspector.getSpecificElementByName(elemRule, "Target");
		// Unlike PolicySet and Policy, a Rule may omit both Target and Condition. The template's
		// values then stay untouched.
		if (objTargetNode != null) 
			convertXMLToTarget(objRule.getTarget(), (Element)objTargetNode);
		
		// Condition
		Node objConditionNode = XmlInspector.getSpecificElementByName(elemRule, "Condition");
		if (objConditionNode != null)
			convertXMLToCondition(objRule.getCondition(), (Element)objConditionNode);
	}
	
	/**
	 * Converts a condition XML node to a condition.
	 * @param objCondition The condition to fill.
	 * @param elemCondition The condition XML that includes the definions of one condition.
	 * @throws Exception If an error occurs while reading the condition node.
	 */
	private static void convertXMLToCondition(Condition objCondition, Element elemCondition) throws Exception {
		Node objApplyNode = XmlInspector.getSpecificElementByName(elemCondition, "Apply");
		if (objApplyNode == null) 
			throw new Exception("No required element Apply is in Condition defined.");
		convertXMLToApply(objCondition.getApply(), (Element)objApplyNode);
	}
	
	/**
	 * Converts an apply XML node to an apply.
	 * @param objApply The apply to fill.
	 * @param elemApply The apply XML that includes the definions of one apply.
	 * @throws Exception If an error occurs while reading the apply node.
	 */
	private static void convertXMLToApply(Apply objApply, Element elemApply) throws Exception {
		// 1. Fill all relevant apply attribute values.
		ArrayList<Node> objAttributeValueNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objAttributeValueNodeList, elemApply, "AttributeValue");
		
		Attribute objAttr =	objApply.getAttribute();
		for(Node objAttrValueNode : objAttributeValueNodeList) {
			// Each AttributeValue is appended, so values accumulate in document order. They are
			// normalised by the template attribute's data type, using the class-wide date format
			// and UTC.
			objAttr.getValueList().add(
					ValueFormatter.formatXacmlValue(
							objAttr.getDataType(),
							objAttrValueNode.getTextContent(),
							strDateTimeFormat,
							objDateTimeZone
					)
			);
		}
		
		// 2. Fill all relevant apply apply attributes.
		ArrayList<Node> objApplyNodeList = new ArrayList<Node>();
		XmlInspector.getSpecificElementsByName(objApplyNodeList, elemApply, "Apply");
		
		for(Node objApplyChildNode : objApplyNodeList) {
			boolean bolSuccess = false;
			String strFunction = XmlInspector.getAttributeValue(objApplyChildNode, "FunctionId");
			
			NodeList objApplyChildNodeList = objApplyChildNode.getChildNodes();			
			int intLen = objApplyChildNodeList.getLength();
			// Stops at the first designator that matches a template child, so one XML Apply fills
			// at most one template Apply.
			for(int intIndex = 0; !bolSuccess && intIndex < intLen; intIndex++) {
				Node objChild = objApplyChildNodeList.item(intIndex);
				// Look for the designator of the apply.
				if(1 == objChild.getNodeType() && objChild.getNodeName().endsWith("AttributeDesignator")) {
					// Find apply node that is defined in the apply set.
					String strTarget = objChild.getNodeName().replace("AttributeDesignator", "");
					String strAttrId = XmlInspector.getAttributeValue(objChild, "AttributeId");
					String strDataType = XmlInspector.getAttributeValue(objChild, "DataType").replace("http://www.w3.org/2001/XMLSchema#", "");
					for(Apply objApplyChild : objApply.getApplyList()) {
						Attribute objAttrChild = objApplyChild.getAttribute();
						// All four of function, target, attribute id and data type must match.
						// Function id alone is ambiguous when several template children share a
						// function.
						if(objAttrChild.getFunction().equals(strFunction) &&
						   strTarget.equals(objApplyChild.getTarget()) &&
						   objAttrChild.getAttributeId().equals(strAttrId) &&
						   objAttrChild.getDataType().equals(strDataType)) {
							// Recurses so that nested Apply elements and their values are filled
							// on the matching template child.
							convertXMLToApply(objApplyChild, (Element)objApplyChildNode);
							bolSuccess = true;
							break;
						}
					}
				}
			}
			
			// Some apply does not have a designator. Search the matching apply only by the function.
			if(!bolSuccess) {
				// The fallback only considers template children without a target. This keeps a
				// designator-less XML Apply from being bound to a child that expects a designator.
				for(Apply objApplyChild : objApply.getApplyList()) {
					if(objApplyChild.getAttribute().getFunction().equals(strFunction) &&
					   (objApplyChild.getTarget() == null || objApplyChild.getTarget().equals(""))) {
						convertXMLToApply(objApplyChild, (Element)objApplyChildNode);
						bolSuccess = true;
						break;
					}
				}
			}
			
			// Write a log entry if the apply is not defined.
			if(!bolSuccess) {
				ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
				new XmlSerializer().serialize(elemApply, objOutStream);
				sysLog.error("Condition includes a Apply which is NOT defined in Template. Cannot convert XML to template instance. \n " + objOutStream.toString());
			}
		}
	}
	
	/**
	 * Converts a target XML node to a target.
	 * @param objTarget The target to fill.
	 * @param elemTarget The target XML that includes the definions of one target.
	 * @throws Exception If an error occurs while reading the target node.
	 */
	private static void convertXMLToTarget(Target objTarget, Element elemTarget) throws Exception {
		// 1. Subjects
		convertXMLToSubject(objTarget, elemTarget);
		
		// 2. Resources
		convertXMLToTargetBase(objTarget, elemTarget, "Resources", "Resource");
		
		// 3. Actions
		convertXMLToTargetBase(objTarget, elemTarget, "Actions", "Action");
		
		// 4. Environments
		convertXMLToTargetBase(objTarget, elemTarget, "Environments", "Environment");
	}
		
	/**
	 * Converts the target subjects XML to a target.
	 * @param objTarget The target to fill.
	 * @param elemTarget The target XML that includes the definions of the subjects.
	 * @throws Exception If an error occurs while reading the target node.
	 */
	private static void convertXMLToSubject(Target objTarget, Element elemTarget) throws Exception {
		Node objSubjectsNode = XmlInspector.getSpecificElementByName(elemTarget, "Subjects");
		
		if (objSubjectsNode != null) {
			NodeList objSubjectNodeList = objSubjectsNode.getChildNodes();
			
			int intSubjectLen = objSubjectNodeList.getLength();
			
			// Delete all existing subjects but save the first subject instance.
			// This subject instance is the clone template for all other new subject instances.
			Subject objSubjectTemplate = objTarget.getSubjectList().get(0);
			objTarget.getSubjectList().clear();
			
			for(int i = 0; i < intSubjectLen; i++) {
				Node objSubjectNode = objSubjectNodeList.item(i);
				if (1 == objSubjectNode.getNodeType()) {
					NodeList objMatchNodeList = objSubjectNode.getChildNodes();
					
					int intMatchLen = objMatchNodeList.getLength();
					// Child nodes include text nodes. A Subject containing only whitespace
					// therefore passes this check and yields a subject with no match values. Only
					// a completely empty element throws.
					if (intMatchLen <= 0) {
						throw new Exception("No required SubjectMatch element available.");
					}
					
					// Clone a new subject instance for every found <Subject> element of the XML.
					Subject objSubject = objSubjectTemplate.clone();
					objTarget.getSubjectList().add(objSubject);
					
					for (int j = 0; j < intMatchLen; j++) {
						Node objMatchNode = objMatchNodeList.item(j);
						if (1 == objMatchNode.getNodeType()) {
							String strMatchId = XmlInspector.getAttributeValue(objMatchNode, "MatchId");

							Node objAttributeDesignatorNode = XmlInspector.getSpecificElementByName((Element)objMatchNode, "SubjectAttributeDesignator");
							String strAttributeId = XmlInspector.getAttributeValue(objAttributeDesignatorNode, "AttributeId");
							
							// An unknown subject attribute throws, whereas unknown rules, policy
							// sets and applies are only logged.
							setSubjectValue(objSubject, strAttributeId, strMatchId, (Element)objMatchNode);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets the values of the match element into the subject attribute given by the attribute id and the attribute (function) name.
	 * @param objSubject The subject object in which the defined value should be set.
	 * @param strAttributeId The attribute Id defined in the XML.
	 * @param strMatchId The function name defined in the XML.
	 * @param elemMatch The SubjectMatch element which includes the values of the Subject.
	 * @throws Exception If the attribute is not available in the representation of the template that includes all possible authorization values.
	 */
	private static void setSubjectValue(Subject objSubject, String strAttributeId, String strMatchId, Element elemMatch) throws Exception {
		for(Attribute objAttr : objSubject.getAttributeList()) {
			// Both AttributeId and MatchId must match. The same attribute id can therefore appear
			// once per match function in the template.
			if(objAttr.getAttributeId().equals(strAttributeId) && objAttr.getFunction().equals(strMatchId)) {
				convertXMLtoAttribute(objAttr, elemMatch);
				return;
			}
		}
		
		throw new Exception("AttributeId '" + strAttributeId + "' (" + "MatchId" + "=" + strMatchId + ") for element " + "Subject" + "AttributeDesignator" + " is not defined in template.");
	}
	
	/**
	 * Converts the target resources, actions, or environments to a target.
	 * @param objTarget The target to fill.
	 * @param elemTarget The target XML that includes the definions of the target bases.
	 * @param strTargetBaseContainer The root container tag name (Resources, Actions, Environments).
	 * @param strTargetBase The base node tag name (Resource, Action, Environment).
	 * @throws Exception If an error occurs while reading the target node.
	 */
	private static void convertXMLToTargetBase(Target objTarget, Element elemTarget, String strTargetBaseContainer, String strTargetBase) throws Exception {
		Node objTargetChildNode = XmlInspector.getSpecificElementByName(elemTarget, strTargetBaseContainer);
		
		if (objTargetChildNode != null) {
			NodeList objTargetBaseNodeList = objTargetChildNode.getChildNodes();
			
			int intTargetBaseLen = objTargetBaseNodeList.getLength();
			for(int i = 0; i < intTargetBaseLen; i++) {
				Node objTargetBaseNode = objTargetBaseNodeList.item(i);
				if (1 == objTargetBaseNode.getNodeType()) {
					NodeList objMatchNodeList = objTargetBaseNode.getChildNodes();
					
					int intMatchLen = objMatchNodeList.getLength();
					// Counts text nodes too, so only a completely empty Resource, Action or
					// Environment element throws.
					if (intMatchLen <= 0) {
						throw new Exception("No required " + strTargetBase + "Match element available.");
					}
					
					for (int j = 0; j < intMatchLen; j++) {
						Node objMatchNode = objMatchNodeList.item(j);
						if (1 == objMatchNode.getNodeType()) {
							String strMatchId = XmlInspector.getAttributeValue(objMatchNode, "MatchId");

							Node objAttributeDesignatorNode = XmlInspector.getSpecificElementByName((Element)objMatchNode, strTargetBase + "AttributeDesignator");
							String strAttributeId = XmlInspector.getAttributeValue(objAttributeDesignatorNode, "AttributeId");
							
							// The key has the form "<TargetBase>;<MatchId>;<AttributeId>", for
							// example "Action;<MatchId>;<AttributeId>". The attribute map must be
							// keyed the same way.
							Attribute objAttribute = objTarget.getAttributeMap().get(strTargetBase + ";" + strMatchId + ";" + strAttributeId);
							if(objAttribute == null)
								throw new Exception("AttributeId '" + strAttributeId + "' (" + "MatchId" + "=" + strMatchId + ") for element " + strTargetBase + "AttributeDesignator" + " is not defined in template.");
							// Values are added, not replaced, so repeated matches for the same key
							// accumulate on one attribute.
							convertXMLtoAttribute(objAttribute, (Element)objMatchNode);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Converts the attribute value of a match element to the defined attribute instance.
	 * @param objAttribute The attribute (AttributeDesignator, SubjectAttributeDesignator, ResourceAttributeDesignator, ActionAttributeDesignator, EnvironmentAttributeDesignator) 
	 *                     to be filled with the given XML values.
	 * @param elemMatch The match element that includes the AttributeValue of one attribute.
	 * @throws Exception If an error occurs while reading the attribute node.
	 */
	private static void convertXMLtoAttribute(Attribute objAttribute, Element elemMatch) throws Exception {
		Element elemAttributeValue = XmlInspector.getSpecificElementByName(elemMatch, "AttributeValue");
		
		// Check if an attribute value is a:
		// - concept descriptor (CodedValue)
		// - identifier (InstanceIdentifier)
		// - hard coded content value
		Element elemCodedValue = XmlInspector.getSpecificElementByName(elemAttributeValue, "CodedValue", "urn:hl7-org:v3");
		// A CodedValue in the HL7 v3 namespace takes precedence over an InstanceIdentifier. Only
		// when neither is present is the text content used.
		if(elemCodedValue != null) {
			ConceptDescriptor objCodedValue = CdaUtilities.createConceptDescriptor(elemCodedValue);
			objAttribute.addCodedValue(objCodedValue);
		}
		
		else {
			Element elemInstanceIdentifier = XmlInspector.getSpecificElementByName(elemAttributeValue, "InstanceIdentifier", "urn:hl7-org:v3");
			if(elemInstanceIdentifier != null) {
				Identifier objId = CdaUtilities.createIdentifer(elemInstanceIdentifier);
				objAttribute.addInstanceIdentifier(objId);
			}
			
			else {
				// Text content includes all descendant text, and it is then formatted by the
				// attribute's data type.
				String strValue = elemAttributeValue.getTextContent();
				strValue =
						ValueFormatter.formatXacmlValue(
								objAttribute.getDataType(),
								strValue,
								strDateTimeFormat,
								objDateTimeZone);
				objAttribute.addValue(strValue);
			}
		}
	}
}
