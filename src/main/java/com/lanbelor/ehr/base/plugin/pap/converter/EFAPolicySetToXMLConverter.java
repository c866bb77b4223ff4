/*
 * Turns an in-memory policy set tree into an XACML 2.0 DOM document and checks it against the
 * configured schema. convert builds the tree recursively (policy set, nested policy sets,
 * policies, rules, targets, conditions), serializes it, parses the bytes back and validates the
 * reparsed copy. Along the way each policy set, policy and rule gets a fresh random UUID written
 * back into the input object. Wildcard attributes have their value lists replaced by the
 * formatter's resolved value, so conversion changes the input. Containers that end up empty are
 * pruned bottom-up.
 */
package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.ehr.base.plugin.pap.PapConfiguration;
import com.lanbelor.ehr.base.plugin.pap.constant.ConstPolicySet;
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
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that converts policy objects to XML documents.
 * 
 */
public class EFAPolicySetToXMLConverter 
{
	/**
	 * Class to handle policy values (wildcards and formatting).
	 */
    private ValueFormatter objValueFormatter;
    /**
     * Checks the reparsed document in convert against the schema from PapConfiguration.
     */
    private XmlValidator objXmlValidator;
    /**
     * Parses the serialized bytes back into a Document in convert.
     */
    private XmlReader objXmlReader;
    
	/**
	 * Public constructor for the class.
	 * 
	 * @param intValidityPeriodInDays	Validity period in days.
	 * @param objUser					User creating the policy.
	 * @throws Exception				
	 */
	public EFAPolicySetToXMLConverter(int intValidityPeriodInDays, SpiritUserClientDto objUser) throws Exception 
	{	
		// The validity period and user go only to the formatter; the converter itself reads
		// neither.
		objValueFormatter = new ValueFormatter(intValidityPeriodInDays, objUser);
		objXmlValidator = new XmlValidator();
		objXmlReader = new XmlReader();
	}

	/**
	 * Method to convert policy from internal object to XML.
	 * 
	 * @param objPolicySet	Policy set to be converted.
	 * @param objTrans		Transaction.
	 * @return				Document object.
	 * @throws Exception
	 */
	public Document convert(PolicySet objPolicySet, Transaction objTrans) throws Exception
	{				
		// Building throws before anything is serialized if a policy set, policy or rule has no id,
		// or lacks its combining algorithm or effect.
		Document xmlPolicySet = convertPolicySetToXML(objPolicySet);
		
		// Serializing the document
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		// The whole tree is written to memory and parsed again, so validation runs on a freshly
		// parsed document rather than on the one assembled node by node.
		new XmlSerializer().serialize(xmlPolicySet, objOutStream);

		// Reading the document from stream
		Document xmlSerializedPolicy = objXmlReader.read(objOutStream.toByteArray());
		
		// Only validation failures are wrapped here; errors from building, serializing or parsing
		// propagate unchanged. The wrapped exception keeps the original message text but not the
		// original exception as its cause.
		try
		{
			// Schema validation of XACML PolicySet
			objXmlValidator.validate(xmlSerializedPolicy, PapConfiguration.getInstance().getXacmlPolicySchema());
			// The caller receives the reparsed copy, not xmlPolicySet.
			return xmlSerializedPolicy;
		} 
		catch (Exception e)
		{
			throw new Exception("Error: Schema validation wasn't successful. The XACML PolicySet is not valid. \n" + e.getMessage());
		}
	}
	
	/**
	 * Recursive method to convert policy set from internal object to XML.
	 * 
	 * @param objPolicySet		Policy element.
	 * @return					Document object representing the policyset.
	 * @throws Exception
	 */
	private Document convertPolicySetToXML(PolicySet objPolicySet) throws Exception
	{
		// The incoming id only has to be non-empty, because a new one is generated below.
		if (objPolicySet.getPolicySetId() == null || objPolicySet.getPolicySetId().equals(""))
			throw new Exception("No PolicySetId is set for PolicySet.");
		
		// Only the first algorithm value is written out, so additional values are ignored.
		if (objPolicySet.getPolicyCombiningAlgorithm().hasValues() == false)
			throw new Exception("No PolicyCombiningAlgId is set for PolicySet.");
		
		// Each call, including each nested policy set, starts its own Document; children are
		// imported into the parent's document further down.
		Document xmlPolicySet = XmlCreator.createDocumentWithNS(ConstPolicySet.PolicySet, ConstPolicySet.XacmlNamespaceUri);
		XmlCreator.addAttributeNS(xmlPolicySet.getDocumentElement(), "http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		// The schemaLocation pairs the XACML namespace with its public schema file; the xsi prefix
		// used here is declared on the line above.
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), "xsi:schemaLocation", "urn:oasis:names:tc:xacml:2.0:policy:schema:os http://docs.oasis-open.org/xacml/access_control-xacml-2.0-policy-schema-os.xsd");
			
		// The generated UUID is stored back into the policy set, so after conversion the object
		// carries the id that appears in the XML.
		objPolicySet.setPolicySetId(UUID.randomUUID().toString());		
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), ConstPolicySet.PolicySetId, objPolicySet.getPolicySetId());
		XmlCreator.addAttribute(xmlPolicySet.getDocumentElement(), ConstPolicySet.PolicyCombiningAlgId, objPolicySet.getPolicyCombiningAlgorithm().getFirstValue());
		// The target is passed without a null check; convertTargetToXML dereferences it, so a
		// policy set must always have a target object.
		convertTargetToXML(objPolicySet.getTarget(), xmlPolicySet.getDocumentElement());
		
		// Policies are appended before nested policy sets, so all Policy children precede all
		// PolicySet children under one parent.
		for (Policy objChildPolicy : objPolicySet.getPolicyList())
		{
			convertPolicyToXML(objChildPolicy, xmlPolicySet.getDocumentElement());
		}		
		
		for (PolicySet objChildPolicySet : objPolicySet.getPolicySetList())
		{
			// The child was built in a separate Document, so it must be imported with a deep copy
			// before it can be appended here.
			Node objPolicySetNode = xmlPolicySet.importNode(convertPolicySetToXML(objChildPolicySet).getDocumentElement(), true);
			xmlPolicySet.getDocumentElement().appendChild(objPolicySetNode);			
		}		

		return xmlPolicySet;
	}
	
	/**
	 * Method to convert policy from internal object to XML.
	 * 
	 * @param objPolicy		Policy element.
	 * @param elemPolicySet	Framework element.
	 * @throws Exception
	 */
	private void convertPolicyToXML(Policy objPolicy, Element elemPolicySet) throws Exception
	{
		if (objPolicy.getPolicyId() == null || objPolicy.getPolicyId().equals(""))
			throw new Exception("No PolicySetId is set for Policy.");
		
		if (objPolicy.getRuleCombiningAlgorithm().hasValues() == false)
			throw new Exception("No RuleCombiningAlgId is set for Policy.");
			
		// The Policy element is appended directly to the parent element, in the same document,
		// unlike nested policy sets.
		Element elemPolicy = XmlCreator.appendElementNS(elemPolicySet, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Policy);
		
		// As with policy sets, the checked id is replaced by a new UUID and written back into the
		// object.
		objPolicy.setPolicyId(UUID.randomUUID().toString());
		XmlCreator.addAttribute(elemPolicy, ConstPolicySet.PolicyId, objPolicy.getPolicyId());
		XmlCreator.addAttribute(elemPolicy, ConstPolicySet.RuleCombiningAlgId, objPolicy.getRuleCombiningAlgorithm().getFirstValue());
		// Policy targets are always converted, so a policy must not have a null target.
		convertTargetToXML(objPolicy.getTarget(), elemPolicy);		
		
		for (Rule objRule : objPolicy.getRuleList())
		{			
			convertRuleToXML(objRule, elemPolicy);
		}
	}
	
	/**
	 * Method to convert rule from internal object to XML.
	 * 
	 * @param objRule		Rule element to be converted.
	 * @param elemPolicy	Parent policy.
	 * @throws Exception
	 */
	private void convertRuleToXML(Rule objRule, Element elemPolicy) throws Exception
	{
		if (objRule.getRuleId() == null || objRule.getRuleId().equals(""))
			throw new Exception("No RuleId is set for Rule.");
		
		if (objRule.getEffect().hasValues() == false)
			throw new Exception("No Effect is set for Rule.");			

		// Rules are appended after the policy's Target, in list order.
		Element elemRule = XmlCreator.appendElementNS(elemPolicy, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Rule);
		
		objRule.setRuleId(UUID.randomUUID().toString());		
		XmlCreator.addAttribute(elemRule, ConstPolicySet.RuleId, objRule.getRuleId());
		// Only the first effect value is written.
		XmlCreator.addAttribute(elemRule, ConstPolicySet.Effect, objRule.getEffect().getFirstValue());
		
		// A rule's target and condition are optional; when either is null, its element is left
		// out.
		if (objRule.getTarget() != null)
		{
			convertTargetToXML(objRule.getTarget(), elemRule);
		}
		
		if (objRule.getCondition() != null)
		{
			convertConditionToXML(objRule.getCondition(), elemRule);
		}
	}
	
	/**
	 * Method to convert target from internal object to XML.
	 * 
	 * @param objTarget		Target element.
	 * @param elemParent	Framework element.
	 * @throws Exception
	 */
	private void convertTargetToXML(Target objTarget, Element elemParent) throws Exception
	{		
		// The Target element is always created, even if every section inside it is empty or
		// pruned.
		Element elemTarget = XmlCreator.appendElementNS(elemParent, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Target);

		// Each section (Subjects, Resources, Actions, Environments) is created only for a
		// non-empty list and is removed again if every entry under it was pruned.
		if (objTarget.getSubjectList().size() > 0)
		{
			Element elemSubjects = XmlCreator.appendElementNS(elemTarget, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Subjects);
			
			for (Subject objSubject : objTarget.getSubjectList())
			{
				convertTargetBaseToXML(objSubject, ConstPolicySet.Subject, elemSubjects); 
			}
			
			if (!elemSubjects.hasChildNodes())
				elemTarget.removeChild(elemSubjects);
		}
				
		if (objTarget.getResourceList().size() > 0)
		{
			Element elemResources = XmlCreator.appendElementNS(elemTarget, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Resources);
			
			for (Resource objResource : objTarget.getResourceList())
			{
				convertTargetBaseToXML(objResource, ConstPolicySet.Resource, elemResources); 
			}
			
			if (!elemResources.hasChildNodes())
				elemTarget.removeChild(elemResources);
		}		

		if (objTarget.getActionList().size() > 0)
		{
			Element elemActions = XmlCreator.appendElementNS(elemTarget, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Actions);
			
			for (Action objAction : objTarget.getActionList())
			{
				convertTargetBaseToXML(objAction, ConstPolicySet.Action, elemActions); 
			}
			
			if (!elemActions.hasChildNodes())
				elemTarget.removeChild(elemActions);
		}
		
		if (objTarget.getEnvironmentList().size() > 0)
		{
			Element elemEnvironments = XmlCreator.appendElementNS(elemTarget, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Environments);
			
			for (Environment objEnvironment : objTarget.getEnvironmentList())
			{
				convertTargetBaseToXML(objEnvironment, ConstPolicySet.Environment, elemEnvironments);
			}
			
			if (!elemEnvironments.hasChildNodes())
				elemTarget.removeChild(elemEnvironments);
		}		
	}
	
	/**
	 * Method to convert the subject, action, resource or environment element to xml.
	 * 
	 * @param objTargetBase		Element to be converted.
	 * @param strIdentifier		String identifier for the targetBase.
	 * @param elemParent		Parent element of the targetBase.
	 * @throws Exception
	 */
	private void convertTargetBaseToXML(TargetBase objTargetBase, String strIdentifier, Element elemParent) throws Exception 
	{		
        // The Subject, Resource, Action or Environment element is appended first and taken out
        // again at the end if no Match was produced.
        Element elemTargetBase = XmlCreator.appendElementNS(elemParent, ConstPolicySet.XacmlNamespaceUri, strIdentifier);

		for (Attribute objAttr : objTargetBase.getAttributeList())
		{		
			// A wildcard replaces the configured values with the resolved value
	    	if (objAttr.getWildcard() != null && objAttr.getWildcard().equals("") == false)
	    	{
				objAttr.getValueList().clear();
	    		String strValue = objValueFormatter.createWildcardValue(objAttr.getWildcard());    			
	    		if (strValue != null && strValue.equals("") == false)
	    			objAttr.getValueList().add(strValue);    			    		    			
	    	}

			// One Match is made per entry of the first non-empty list, checked in the order plain
			// values, coded values, instance identifiers; an attribute with none of them
			// contributes nothing.
			if (objAttr.getValueList() != null && objAttr.getValueList().size() > 0)
			{
			    for (int intIndex = 0; intIndex < objAttr.getValueList().size(); intIndex++)
			    {
			        createMatchXML(strIdentifier, elemTargetBase, objAttr, intIndex);
			    }
			}
			else if (objAttr.getCodedValueList() != null && objAttr.getCodedValueList().size() > 0)
			{
			    for (int intIndex = 0; intIndex < objAttr.getCodedValueList().size(); intIndex++)
			    {
			        createMatchXML(strIdentifier, elemTargetBase, objAttr, intIndex);
			    }
			}
			else if (objAttr.getInstanceIdentifierList() != null && objAttr.getInstanceIdentifierList().size() > 0)
			{
			    for (int intIndex = 0; intIndex < objAttr.getInstanceIdentifierList().size(); intIndex++)
			    {
			        createMatchXML(strIdentifier, elemTargetBase, objAttr, intIndex);
			    }
			}
		}
		
		// if no child-node found => remove the element
		if (elemTargetBase != null && elemTargetBase.hasChildNodes() == false)
			elemParent.removeChild(elemTargetBase);
	}
	
	/**
	 * Method to create a match node for the target base.
	 * 
	 * @param strTargetBase
	 * @param elemParent
	 * @param objAttribute
	 * @param intValueIndex
	 * @throws Exception
	 */
	private void createMatchXML(String strTargetBase, Element elemParent, Attribute objAttribute, int intValueIndex) throws Exception
	{
		// The tag is built from the target kind, as in "Resource" giving "ResourceMatch".
		Element elemMatch = XmlCreator.appendElementNS(elemParent, ConstPolicySet.XacmlNamespaceUri, strTargetBase + ConstPolicySet.Match);
		XmlCreator.addAttribute(elemMatch, ConstPolicySet.MatchId, objAttribute.getFunction());

		// AttributeValue is appended before the designator because the XACML schema requires that
		// order inside a Match.
		Element objAttributeValue = XmlCreator.appendElementNS(elemMatch, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.AttributeValue);
		
		// Determine data type
		String strDataType = null;
		if (!objAttribute.getCodedValueList().isEmpty())
		{
		    strDataType = objAttribute.getDataType();
		    ConceptDescriptor objCodedValue = objAttribute.getCodedValueList().get(intValueIndex);
			Element elemCodedValue = XmlCreator.appendElementNS(objAttributeValue, ConstPolicySet.NS_HL7, ConstPolicySet.CodedValue);
			XmlCreator.addAttribute(elemCodedValue, ConstPolicySet.Attr_Code, objCodedValue.getCode());
			XmlCreator.addAttribute(elemCodedValue, ConstPolicySet.Attr_CodeSystem, objCodedValue.getCodeSystem());
		}			
        else if (!objAttribute.getInstanceIdentifierList().isEmpty())
        {
            strDataType = objAttribute.getDataType();
            Identifier objId = objAttribute.getInstanceIdentifierList().get(intValueIndex);
            Element elemInstanceId = XmlCreator.appendElementNS(objAttributeValue, ConstPolicySet.NS_HL7, ConstPolicySet.InstanceIdentifier);
            XmlCreator.addAttribute(elemInstanceId, ConstPolicySet.Attr_Root, objId.getRoot());
            XmlCreator.addAttribute(elemInstanceId, ConstPolicySet.Attr_Extension, objId.getExtension());
        }
        else
        {
            strDataType = "http://www.w3.org/2001/XMLSchema#" + objAttribute.getDataType();
            String strFormattedValue = objValueFormatter.formatTemplateValue(objAttribute.getDataType(), objAttribute.getValueList().get(intValueIndex));
            objAttributeValue.setTextContent(strFormattedValue);
        }
		XmlCreator.addAttribute(objAttributeValue, ConstPolicySet.DataType, strDataType);
		
		
		// The designator repeats the AttributeValue's data type, so both carry the same DataType
		// string.
		Element elemAttributeDesignator = XmlCreator.appendElementNS(elemMatch, ConstPolicySet.XacmlNamespaceUri, strTargetBase + ConstPolicySet.AttributeDesignator);
		XmlCreator.addAttribute(elemAttributeDesignator, ConstPolicySet.DataType, strDataType);
		XmlCreator.addAttribute(elemAttributeDesignator, ConstPolicySet.AttributeId, objAttribute.getAttributeId());		
	}
	
	/**
	 * Method to convert the condition element to xml.
	 * 
	 * @param objCondition		Element to be converted.
	 * @param elemParent		Parent of the condition element.
	 * @throws Exception	
	 */
	private void convertConditionToXML(Condition objCondition, Element elemParent) throws Exception
	{
		// The whole condition is a single root Apply, converted starting at value index 0.
		Element elemCondition = XmlCreator.appendElementNS(elemParent, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Condition);
		
		convertApplyToXML(objCondition.getApply(), elemCondition, 0);
		
		// If the root Apply was removed as empty and removeable, the Condition element is removed
		// as well.
		if (!elemCondition.hasChildNodes())
			elemParent.removeChild(elemCondition);
	}
	
	/**
	 * Recursive Method to convert the apply element to xml.
	 * 
	 * @param objApply			Element to be converted.
	 * @param elemParent		Parent of the apply element.
	 * @param intValueIndex		Index which specifies the index of the value to be set.
	 * @return					True if the apply element has no values and all child applies are removeable.
	 * @throws Exception	
	 */
	private boolean convertApplyToXML(Apply objApply, Element elemParent, int intValueIndex) throws Exception
	{
		// Stays false unless this Apply has no values and nothing below it needs keeping; the
		// parent uses it to decide its own removal.
		boolean bolRemoveable = false;
		
		Attribute objAttr = objApply.getAttribute();
		
		Element elemApply = XmlCreator.appendElementNS(elemParent, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.Apply);		
		// The function id is taken from the attribute, so every Apply needs an attribute object.
		XmlCreator.addAttribute(elemApply, ConstPolicySet.FunctionId, objAttr.getFunction());
		
		String strDataType = objAttr.getDataType();
		
		// The same wildcard replacement as for targets; it runs again on every recursive call, so
		// a wildcard attribute ends with at most one value.
		if (objAttr.getWildcard() != null && objAttr.getWildcard().equals("") == false)
    	{
			objAttr.getValueList().clear();    		
    		String strValue = objValueFormatter.createWildcardValue(objAttr.getWildcard());    			
    		if (strValue != null && strValue.equals("") == false)
    			objAttr.getValueList().add(strValue);    			    		    			
    	}
		
		// A non-repeatable Apply holds all values as sibling AttributeValue elements.
		if (objApply.isRepeatable() == false)
		{
			for (String strValue : objAttr.getValueList())
			{		
				String strFormattedValue = objValueFormatter.formatTemplateValue(strDataType, strValue);
				Element objAttributeValue = XmlCreator.appendElementNS(elemApply, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.AttributeValue, strFormattedValue);
				XmlCreator.addAttribute(objAttributeValue, ConstPolicySet.DataType, "http://www.w3.org/2001/XMLSchema#" + strDataType);	
			}
		}
		else
		{
			// A repeatable Apply holds one value. Each further value gets its own sibling Apply
			// under the same parent through recursion with the next index. For values [a, b, c],
			// the call at index 0 writes a and recurses at 1, which writes b and recurses at 2,
			// which writes c and stops. The result is three sibling Apply elements, and the
			// recursive calls' return values are ignored.
			if (objAttr.getValueList() != null && intValueIndex < objAttr.getValueList().size())
			{
				String strValue = objAttr.getValueList().get(intValueIndex);
				String strFormattedValue = objValueFormatter.formatTemplateValue(strDataType, strValue);
				Element objAttributeValue = XmlCreator.appendElementNS(elemApply, ConstPolicySet.XacmlNamespaceUri, ConstPolicySet.AttributeValue, strFormattedValue);
				XmlCreator.addAttribute(objAttributeValue, ConstPolicySet.DataType, "http://www.w3.org/2001/XMLSchema#" + strDataType);	
				
				intValueIndex++;
				if (intValueIndex < objAttr.getValueList().size())
					convertApplyToXML(objApply, elemParent, intValueIndex);
			}
		}
		
		
		// The designator tag is prefixed with the target kind, as in "Subject" giving
		// "SubjectAttributeDesignator". It follows the AttributeValue elements inside the Apply.
		if (objApply.getTarget() != null && objApply.getTarget().equals("") == false)
		{
			Element elemAttributeDesignator = XmlCreator.appendElementNS(elemApply, ConstPolicySet.XacmlNamespaceUri, objApply.getTarget() + ConstPolicySet.AttributeDesignator);
			XmlCreator.addAttribute(elemAttributeDesignator, ConstPolicySet.DataType, "http://www.w3.org/2001/XMLSchema#" + objAttr.getDataType());
			XmlCreator.addAttribute(elemAttributeDesignator, ConstPolicySet.AttributeId, objAttr.getAttributeId());
		}		
		
		boolean bolAllChildrenRemoveable = true;
		for (Apply objChildApply : objApply.getApplyList())
		{
			// Child applies always start at index 0 and are nested inside this Apply, not beside
			// it.
			boolean bolChildRemoveable = convertApplyToXML(objChildApply, elemApply, 0);
			if (bolChildRemoveable == false)
				bolAllChildrenRemoveable = false;
		}
		
		// do not store if no value set and no child-applies found or if all children are removeable
		if (objAttr.getValueList().isEmpty() && (objApply.getApplyList().isEmpty() || bolAllChildrenRemoveable))
		{			
			bolRemoveable = true;
			if (objApply.isRemoveable())
				elemParent.removeChild(elemApply);
		}		
		
		return bolRemoveable;
	}
}
