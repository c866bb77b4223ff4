package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.ehr.base.plugin.pap.PapConfiguration;
import com.lanbelor.ehr.base.plugin.pap.data.template.Action;
import com.lanbelor.ehr.base.plugin.pap.data.template.Apply;
import com.lanbelor.ehr.base.plugin.pap.data.template.Attribute;
import com.lanbelor.ehr.base.plugin.pap.data.template.Condition;
import com.lanbelor.ehr.base.plugin.pap.data.template.Environment;
import com.lanbelor.ehr.base.plugin.pap.data.template.Policy;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.data.template.Resource;
import com.lanbelor.ehr.base.plugin.pap.data.template.Rule;
import com.lanbelor.ehr.base.plugin.pap.data.template.Subject;
import com.lanbelor.ehr.base.plugin.pap.data.template.Target;
import com.lanbelor.ehr.base.plugin.pap.data.template.TargetBase;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.XmlValidator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PolicySetToXMLConverter {

	private ValueFormatter objValueFormatter;
	private XmlValidator objXmlValidator;
	private XmlReader objXmlReader;

	public PolicySetToXMLConverter(int intValidityPeriodInDays, SpiritUserClientDto objUser) throws Exception {
		objValueFormatter = new ValueFormatter(intValidityPeriodInDays, objUser);
		objXmlValidator = new XmlValidator();
		objXmlReader = new XmlReader();
	}

	public Document convert(PolicySet objPolicySet, Transaction objTrans) throws Exception {
		// create the policy XML
		Document xmlPolicySet = convertPolicySetToXML(objPolicySet);

		// check if policy XML is valid
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlPolicySet, objOutStream);
		// Validation and the return value both use a fresh parse of the serialized bytes. The
		// caller therefore gets exactly what was logged and validated, not the DOM built above.
		Document xmlSerializedPolicy = objXmlReader.read(objOutStream.toByteArray());
		if (objTrans.shouldLogFinest()) {
			objTrans.addFinest("XACML PolicySet:\n" + objOutStream.toString());
		}
		try {
			objXmlValidator.validate(xmlSerializedPolicy, PapConfiguration.getInstance().getXacmlPolicySchema());
		} catch (Exception e) {
			objTrans.addError("Error: Schema validation wasn't successful. The XACML PolicySet is not valid.\n", e);
			objTrans.addError("XACML PolicySet:\n" + objOutStream.toString());
			// The new exception carries only the message text. The cause itself is recorded only
			// in the transaction log.
			throw new Exception("Error: Schema validation wasn't successful. The XACML PolicySet is not valid. \n"
					+ e.getMessage());
		}

		return xmlSerializedPolicy;
	}

	private Document convertPolicySetToXML(PolicySet objPolicySet) throws Exception {
		// check policy
		if (objPolicySet.getPolicySetId() == null || objPolicySet.getPolicySetId().equals("")) {
			// An empty id and a missing combining algorithm are both rejected before any node is
			// created.
			throw new Exception("No PolicySetId is set for PolicySet.");
		}
		if (!objPolicySet.getPolicyCombiningAlgorithm().hasValues()) {
			throw new Exception("No PolicyCombiningAlgId is set for PolicySet.");
		}
		// create document
		Document xmlPolicySet = XmlCreator.createDocumentWithNS("PolicySet",
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os");

		// add namespaces and attributes
		XmlCreator.addAttributeNS(xmlPolicySet.getDocumentElement(), "http://www.w3.org/2000/xmlns/", "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), "xsi:schemaLocation",
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os http://docs.oasis-open.org/xacml/access_control-xacml-2.0-policy-schema-os.xsd");
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), "PolicySetId", objPolicySet.getPolicySetId());
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), "PolicyCombiningAlgId", objPolicySet
				.getPolicyCombiningAlgorithm().getFirstValue());

		// add description
		// if no description is given, the template name is used instead
		String strDescription = objPolicySet.getDescription().getFirstValue();
		// A null or empty description falls back to the template name.
		if (strDescription == null || strDescription.equals("")) {
			strDescription = objPolicySet.getTemplateName().getFirstValue();
		}
		// Description precedes Target and the children, the element order the XACML 2.0 schema
		// checked in convert expects.
		XmlCreator.appendElementNS(xmlPolicySet.getDocumentElement(), "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"Description", strDescription);

		// add target
		convertTargetToXML(objPolicySet.getTarget(), xmlPolicySet.getDocumentElement());

		// add policies
		for (Policy objChildPolicy : objPolicySet.getPolicyList()) {
			convertPolicyToXML(objChildPolicy, xmlPolicySet.getDocumentElement());
		}
		for (PolicySet objChildPolicySet : objPolicySet.getPolicySetList()) {
			// Each child set is built as its own Document. DOM forbids appending a node owned by
			// another document, so the child is deep-imported first. All Policy elements come
			// before any nested PolicySet element.
			Node objPolicySetNode = xmlPolicySet.importNode(convertPolicySetToXML(objChildPolicySet)
					.getDocumentElement(), true);
			xmlPolicySet.getDocumentElement().appendChild(objPolicySetNode);
		}

		return xmlPolicySet;
	}

	private void convertPolicyToXML(Policy objPolicy, Element elemPolicySet) throws Exception {
		// violated xml schema if policy id is not set at all
		if (objPolicy.getPolicyId() == null || objPolicy.getPolicyId().equals("")) {
			throw new Exception("No PolicySetId is set for Policy.");
		}
		if (!objPolicy.getRuleCombiningAlgorithm().hasValues()) {
			throw new Exception("No RuleCombiningAlgId is set for Policy.");
		}

		// add policy
		Element elemPolicy = XmlCreator.appendElementNS(elemPolicySet,
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Policy");
		XmlCreator.addAttribute(elemPolicy, "PolicyId", objPolicy.getPolicyId());
		XmlCreator.addAttribute(elemPolicy, "RuleCombiningAlgId", objPolicy.getRuleCombiningAlgorithm()
				.getFirstValue());

		// add optional description
		String strDescription = objPolicy.getDescription().getFirstValue();
		if (strDescription == null || strDescription.equals("")) {
			// With policy id "p1" the fallback text is "Description of p1".
			strDescription = "Description of " + objPolicy.getPolicyId();
		}
		XmlCreator.appendElementNS(elemPolicy, "urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Description",
				strDescription);

		// add target
		convertTargetToXML(objPolicy.getTarget(), elemPolicy);

		// add rules
		for (Rule objRule : objPolicy.getRuleList()) {
			convertRuleToXML(objRule, elemPolicy);
		}

	}

	private void convertRuleToXML(Rule objRule, Element elemPolicy) throws Exception {
		// violated xml schema if rule id is not set at all
		if (objRule.getRuleId() == null || objRule.getRuleId().equals("")) {
			// Rules need an id and an effect before anything is appended to the policy.
			throw new Exception("No RuleId is set for Rule.");
		}
		if (!objRule.getEffect().hasValues()) {
			throw new Exception("No Effect is set for Rule.");
		}

		// add rule
		Element elemRule = XmlCreator.appendElementNS(elemPolicy, "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"Rule");
		XmlCreator.addAttribute(elemRule, "RuleId", objRule.getRuleId());
		XmlCreator.addAttribute(elemRule, "Effect", objRule.getEffect().getFirstValue());

		// add description
		XmlCreator.appendElementNS(elemRule, "urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Description", objRule
				.getDescription().getFirstValue());

		// add target if exists
		if (objRule.getTarget() != null) {
			convertTargetToXML(objRule.getTarget(), elemRule);
		}

		// add condition if exists
		if (objRule.getCondition() != null) {
			convertConditionToXML(objRule.getCondition(), elemRule);
		}

	}

	private void convertTargetToXML(Target objTarget, Element elemParent) throws Exception {
		// add new target
		Element elemTarget = XmlCreator.appendElementNS(elemParent, "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"Target");

		// add subjects
		if (objTarget.getSubjectList().size() > 0) {
			Element elemSubjects = XmlCreator.appendElementNS(elemTarget,
					"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subjects");
			for (Subject objSubject : objTarget.getSubjectList()) {
				convertTargetBaseToXML(objSubject, "Subject", elemSubjects);
			}

			// if no child elements were added, remove "Subjects"
			if (!elemSubjects.hasChildNodes()) {
				elemTarget.removeChild(elemSubjects);
			}
		}

		// add resources
		if (objTarget.getResourceList().size() > 0) {
			Element elemResources = XmlCreator.appendElementNS(elemTarget,
					"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Resources");
			for (Resource objResource : objTarget.getResourceList()) {
				convertTargetBaseToXML(objResource, "Resource", elemResources);
			}

			// if no child elements were added, remove "Resources"
			if (!elemResources.hasChildNodes()) {
				elemTarget.removeChild(elemResources);
			}

		}

		// add actions
		if (objTarget.getActionList().size() > 0) {
			Element elemActions = XmlCreator.appendElementNS(elemTarget,
					"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Actions");
			for (Action objAction : objTarget.getActionList()) {
				convertTargetBaseToXML(objAction, "Action", elemActions);
			}

			// if no child elements were added, remove "Actions"
			if (!elemActions.hasChildNodes()) {
				elemTarget.removeChild(elemActions);
			}

		}

		// add environments
		if (objTarget.getEnvironmentList().size() > 0) {
			Element elemEnvironments = XmlCreator.appendElementNS(elemTarget,
					"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Environments");
			for (Environment objEnvironment : objTarget.getEnvironmentList()) {
				convertTargetBaseToXML(objEnvironment, "Environment", elemEnvironments);
			}

			// if no child elements were added, remove "Environments"
			if (!elemEnvironments.hasChildNodes()) {
				elemTarget.removeChild(elemEnvironments);
			}

		}

	}

	/**
	 * Generic method for all child elements of the target.
	 */
	private void convertTargetBaseToXML(TargetBase objTargetBase, String strIdentifier, Element elemParent)
			throws Exception {
		// the elements to create
		Element elemTargetBase = null;

		// array for the combinations
		// first dimension: 0=sizes, 1=counter
		int[][] intCounterArray = new int[2][objTargetBase.getAttributeList().size()];

		// pointer for current counter level (initializing always max, so we start at the 
		// last column)
		int intCurrentPointer = objTargetBase.getAttributeList().size() - 1;
		// pointer for incrementation level
		int intIncPointer = objTargetBase.getAttributeList().size() - 1;

		// check attributes and insert maximum sizes and counter enhancement level
		for (int col = 0; col < objTargetBase.getAttributeList().size(); col++) {
			Attribute objAttr = objTargetBase.getAttributeList().get(col);
			// wildcards: we create them right here to avoid crazy recursions
			// but we clear the value list first to not try to distribute it.
			if (objAttr.getWildcard() != null && !objAttr.getWildcard().equals("")) {
				// This rewrites the template's own value list. The wildcard value replaces any
				// listed values, and if it formats to null or empty the list stays empty, so the
				// attribute contributes no Match.
				objAttr.getValueList().clear();
				String strValue = objValueFormatter.createWildcardValue(objAttr.getWildcard());
				if (strValue != null && !strValue.equals("")) {
					objAttr.getValueList().add(strValue);
				}
			}

			// set the counter array entries
			intCounterArray[0][col] = objAttr.getValueList().size();
			intCounterArray[1][col] = 0;
		}

		// One element is built per combination of attribute values, like an odometer with the last
		// column turning fastest. Row 0 holds each attribute's value count and row 1 its current
		// index. With counts 2 and 2 the elements carry index pairs (0,0), (0,1), (1,0), (1,1).
		// The loop ends once intCurrentPointer, the leftmost column still turning, drops below 0.
		while (intCurrentPointer >= 0) {
			// create element
			elemTargetBase = XmlCreator.appendElementNS(elemParent, "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
					strIdentifier);

			// add match-elements
			for (int i = 0; i < intCounterArray[0].length; i++) {
				// An attribute with no values never gets a Match. Counts 1 and 0 give a single
				// element with one Match, and a count of 0 alone leaves the element empty, so it
				// is removed below.
				if (intCounterArray[0][i] > intCounterArray[1][i]) {
					// only if counter is in range of values
					createMatchXML(strIdentifier, elemTargetBase, objTargetBase.getAttributeList().get(i),
							intCounterArray[1][i]);
				}
			}

			// increment value at incrementation level
			intCounterArray[1][intIncPointer]++;
			// if max of value array is reached:
			if (intCounterArray[0][intIncPointer] <= intCounterArray[1][intIncPointer]) {
				// next counter level has to be checked
				if (intCurrentPointer < intIncPointer - 1) {
					// set one level down
					intIncPointer--;
					intCounterArray[1][intIncPointer]++;
					// check max value
					while (intCounterArray[0][intIncPointer] <= intCounterArray[1][intIncPointer]
							&& intIncPointer > intCurrentPointer) {
						if (intCurrentPointer < --intIncPointer) {
							// set one level down
							intCounterArray[1][intIncPointer]++;
						} else {
							intCounterArray[1][intCurrentPointer]++;
							// check max value, then go to the next counter level
							while (intCounterArray[0][intCurrentPointer] <= intCounterArray[1][intCurrentPointer]
									&& intCurrentPointer >= 0 && --intCurrentPointer >= 0) {
								intCounterArray[1][intCurrentPointer]++;
							}

							// reset
							if (intCurrentPointer >= 0) {
								for (int j = intCurrentPointer + 1; j < intCounterArray[1].length; j++) {
									intCounterArray[1][j] = 0;
								}
							}
							// new incrementation level
							intIncPointer = intCounterArray[1].length - 1;
							break;
						}
					}

					// reset all counters below incrementation level
					for (int j = intIncPointer + 1; j < intCounterArray[1].length; j++) {
						intCounterArray[1][j] = 0;
					}
					intIncPointer = intCounterArray[1].length - 1;
				} else {
					if (intCurrentPointer == intIncPointer) {
						// The column being carried into was the leftmost still turning, so it is
						// retired. At column 0 this ends the enumeration.
						if (--intCurrentPointer < 0) {
							break;
						}
					}
					intCounterArray[1][intCurrentPointer]++;
					// check max value, then go to the next counter level
					while (intCounterArray[0][intCurrentPointer] <= intCounterArray[1][intCurrentPointer]
							&& intCurrentPointer >= 0 && --intCurrentPointer >= 0) {
						intCounterArray[1][intCurrentPointer]++;
					}

					// only if there is a next level to reset
					if (intCurrentPointer >= 0) {
						// reset
						for (int j = intCurrentPointer + 1; j < intCounterArray[1].length; j++) {
							intCounterArray[1][j] = 0;
						}
					} else {
						// stop loop
						break;
					}
				}
			}
		}

		// if no child-elements were added, remove the target element
		if (elemTargetBase != null && !elemTargetBase.hasChildNodes()) {
			elemParent.removeChild(elemTargetBase);
		}

	}

	private void createMatchXML(String strTargetBase, Element elemParent, Attribute objAttribute, int intValueIndex)
			throws Exception {
		Element elemMatch = XmlCreator.appendElementNS(elemParent, "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				strTargetBase + "Match");
		XmlCreator.addAttribute(elemMatch, "MatchId", objAttribute.getFunction());

		// AttributeValue
		String strFormattedValue = objValueFormatter.formatTemplateValue(objAttribute.getDataType(), objAttribute
				.getValueList().get(intValueIndex));
		Element objAttributeValue = XmlCreator.appendElementNS(elemMatch,
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue", strFormattedValue);
		XmlCreator.addAttribute(objAttributeValue, "DataType", "http://www.w3.org/2001/XMLSchema#"
				+ objAttribute.getDataType());

		// AttributeDesignator
		Element elemAttributeDesignator = XmlCreator.appendElementNS(elemMatch,
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os", strTargetBase + "AttributeDesignator");
		XmlCreator.addAttribute(elemAttributeDesignator, "DataType", "http://www.w3.org/2001/XMLSchema#"
				+ objAttribute.getDataType());
		XmlCreator.addAttribute(elemAttributeDesignator, "AttributeId", objAttribute.getAttributeId());
	}

	private void convertConditionToXML(Condition objCondition, Element elemParent) throws Exception {
		// add new condition
		Element elemCondition = XmlCreator.appendElementNS(elemParent,
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Condition");

		// add apply
		convertApplyToXML(objCondition.getApply(), elemCondition, 0);

		// if no child-elements were added, remove the condition element
		if (!elemCondition.hasChildNodes()) {
			// The condition goes away when its top Apply was removed and left it empty.
			elemParent.removeChild(elemCondition);
		}

	}

	/**
	 * Adds an Apply child element to the current parent element. 
	 */
	private boolean convertApplyToXML(Apply objApply, Element elemParent, int intValueIndex) throws Exception {
		// return value indicating, if the apply-element can be removed
		boolean bolRemoveable = false;

		// Element class of the apply:
		// Only one value it contained.
		Attribute objAttr = objApply.getAttribute();

		// create element for attribute
		Element elemApply = XmlCreator.appendElementNS(elemParent, "urn:oasis:names:tc:xacml:2.0:policy:schema:os",
				"Apply");
		// TODO: map datatypes
		XmlCreator.addAttribute(elemApply, "FunctionId", objAttr.getFunction());

		// add value
		String strDataType = objAttr.getDataType();

		// wildcards: we create them right here to avoid crazy recursions
		// but we clear the value list first to not try to distribute it.
		if (objAttr.getWildcard() != null && !objAttr.getWildcard().equals("")) {
			// This is the same in-place rewrite as for target attributes. An empty wildcard value
			// leaves the list empty, which makes this Apply a removal candidate below.
			objAttr.getValueList().clear();
			String strValue = objValueFormatter.createWildcardValue(objAttr.getWildcard());
			if (strValue != null && !strValue.equals("")) {
				objAttr.getValueList().add(strValue);
			}
		}

		// if apply is not repeatable, distribute all AttributeValue-values
		// or target, repeat Apply and set first AttributeValue
		if (!objApply.isRepeatable()) {
			for (String strValue : objAttr.getValueList()) {
				String strFormattedValue = objValueFormatter.formatTemplateValue(strDataType, strValue);
				// create and add AttributeValue
				Element objAttributeValue = XmlCreator.appendElementNS(elemApply,
						"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue", strFormattedValue);
				// TODO: map datatype
				XmlCreator.addAttribute(objAttributeValue, "DataType", "http://www.w3.org/2001/XMLSchema#"
						+ strDataType);
			}
		} else {
			// An index past the end of the list, including any index on an empty list, emits no
			// AttributeValue and no sibling.
			if (objAttr.getValueList() != null && intValueIndex < objAttr.getValueList().size()) {
				String strValue = objAttr.getValueList().get(intValueIndex);
				String strFormattedValue = objValueFormatter.formatTemplateValue(strDataType, strValue);
				// create and add AttributeValue
				Element objAttributeValue = XmlCreator.appendElementNS(elemApply,
						"urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue", strFormattedValue);
				// TODO: map datatype
				XmlCreator.addAttribute(objAttributeValue, "DataType", "http://www.w3.org/2001/XMLSchema#"
						+ strDataType);

				// recursion if more attribute values exist
				intValueIndex++;
				if (intValueIndex < objAttr.getValueList().size()) {
					// A repeatable apply emits one AttributeValue per Apply. Three values give
					// three sibling Apply elements under the same parent, each repeating the
					// designator and the child applies. The siblings' removal results are not
					// passed back to the caller.
					convertApplyToXML(objApply, elemParent, intValueIndex);
				}
			}
		}
		// target designator
		if (objApply.getTarget() != null && !objApply.getTarget().equals("")) {
			// XML element - create and add
			Element elemAttributeDesignator = XmlCreator.appendElementNS(elemApply,
					"urn:oasis:names:tc:xacml:2.0:policy:schema:os", objApply.getTarget() + "AttributeDesignator");
			XmlCreator.addAttribute(elemAttributeDesignator, "DataType", "http://www.w3.org/2001/XMLSchema#"
					+ objAttr.getDataType());
			XmlCreator.addAttribute(elemAttributeDesignator, "AttributeId", objAttr.getAttributeId());
		}

		// In all cases: convert child applies (value indices start with 0 again)
		boolean bolAllChildrenRemoveable = true;
		for (Apply objChildApply : objApply.getApplyList()) {
			// Child applies restart at index 0 whatever this apply's index is.
			boolean bolChildRemoveable = convertApplyToXML(objChildApply, elemApply, 0);
			if (!bolChildRemoveable) {
				bolAllChildrenRemoveable = false;
			}
		}

		// Remove, if no values AND all child applies could be removed
		// OR no values AND no child applies existent.
		if ((objAttr.getValueList().isEmpty())
				&& (objApply.getApplyList().isEmpty() || bolAllChildrenRemoveable == true)) {

			// The apply element can be removed.
			bolRemoveable = true;

			// Remove if Apply is removable
			if (objApply.isRemoveable()) {
				// A non-removable Apply still reports true, so its parent can decide about its own
				// element.
				elemParent.removeChild(elemApply);
			}
		}

		// return if the apply could be removed so that the caller can decide on the removal of his apply-element
		return bolRemoveable;
	}

}
