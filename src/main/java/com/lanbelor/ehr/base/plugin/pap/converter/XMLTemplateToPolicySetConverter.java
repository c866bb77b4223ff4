/*
 * Builds an in-memory policy-set object tree from a DOM template element: PolicySet, Policy, Rule,
 * Target, Condition, Apply and Attribute objects. The public entry calls a private recursive
 * builder, which descends through nested PolicySet, Policy, Rule, Target and Condition/Apply
 * elements, with each level calling the builder for the level below. Each builder reads its id
 * attribute and its required child elements, and throws an Exception naming the first missing
 * piece, so a conversion either yields a whole tree or nothing. Within one Target, every attribute
 * list shares that Target's attribute map, which rejects duplicate attributes. Attribute builders
 * split comma-separated lists and caret-separated parts into values, coded values and identifiers.
 */
package com.lanbelor.ehr.base.plugin.pap.converter;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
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
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static builders and no fields, so calls share no state beyond the objects passed
 * between them.
 */
public class XMLTemplateToPolicySetConverter {

	/**
	 * Entry point for a top-level template element; a null element returns null, and any missing
	 * required attribute or element propagates as an Exception instead of a partial PolicySet.
	 */
	public static PolicySet createPolicySetFromTemplate(Element policySetTemplate) throws Exception 
	{
		return XMLTemplateToPolicySetConverter.createPolicySetFromTemplate(policySetTemplate, false);
	}
	
	/**
	 * The flag is false only for the outermost element; nested PolicySet elements are built with
	 * true, which skips the TemplateName requirement for them.
	 */
	private static PolicySet createPolicySetFromTemplate(Element policySetTemplate, boolean policySetInTemplateIncluded) throws Exception 
	{
		if(policySetTemplate == null)
		{
			return null;
		}

		PolicySet policySet = new PolicySet();

		// A null or empty PolicySetId is rejected in the else branch before any child is read, so
		// the id check always comes first.
		policySet.setPolicySetId( XmlInspector.getAttributeValue( policySetTemplate, "PolicySetId") );

		if(policySet.getPolicySetId() != null && !policySet.getPolicySetId().equals("") )
		{
			// Only the outermost policy set must carry an Attribute with id TemplateName; nested
			// sets may omit it.
			if( !policySetInTemplateIncluded )
			{
	        	Node templateNameNode = XmlInspector.getSpecificElementByNameAndAttribute(policySetTemplate, "Attribute", "id", "TemplateName" );
	        	if(templateNameNode != null)
	        	{
	        		policySet.setTemplateName( createAttributeFromTemplate( templateNameNode ) );
	        	}
	        	else
	        	{
	        		throw new Exception("No required element Attribute (id=TemplateName) in template defined.");
	        	}
			}
        	
        	// Description, PolicyCombiningAlgId and Target are then required in this order, and
        	// the first one missing decides which message is thrown.
        	Node descriptionNode = XmlInspector.getSpecificElementByNameAndAttribute( policySetTemplate, "Attribute", "id", "Description" );
        	if(descriptionNode != null)
        	{
        		policySet.setDescription( createAttributeFromTemplate( descriptionNode ) );
        	}
        	else
        	{
        		throw new Exception("No required element Attribute (id=Description) is for PolicySet in template defined.");
        	}
        	
        	Node policyCombiningAlgorithmNode = XmlInspector.getSpecificElementByNameAndAttribute( policySetTemplate, "Attribute", "id", "PolicyCombiningAlgId" );
        	if(policyCombiningAlgorithmNode != null)
        	{
        		policySet.setPolicyCombiningAlgorithm( createAttributeFromTemplate( policyCombiningAlgorithmNode ) );
        	}
        	else
        	{
        		throw new Exception("No required element Attribute (id=PolicyCombiningAlgId) is for PolicySet in template defined.");
        	}
        	
        	Node targetNode = XmlInspector.getSpecificElementByName( policySetTemplate, "Target" );
	        if(targetNode != null)
	        {
	        	policySet.setTarget( createTargetFromTemplate( targetNode ) );
	        }
	        else
	        {
	        	throw new Exception("No required element Target is for PolicySet in template defined.");
	        }
	        
	        /*
	         * Policy
	         * */
	        ArrayList<Node> policyNodeList = new ArrayList<Node>();
	        // Policy children are collected by element name and converted in document order, so
	        // the policy list keeps the template's ordering.
	        XmlInspector.getSpecificElementsByName( policyNodeList, policySetTemplate, "Policy");

	        for(Node policyNode : policyNodeList)
	        {
	        	Policy policyChild = createPolicyFromTemplate( policyNode );
	        	if(policyChild != null)
	        	{
	        		policySet.getPolicyList().add( policyChild );
	        	}
	        }

	        /*
	         * Policy Set
	         * */
	        ArrayList<Node> policySetNodeList = new ArrayList<Node>();
	        XmlInspector.getSpecificElementsByName( policySetNodeList, policySetTemplate, "PolicySet" );

	        for(Node policySetNode : policySetNodeList )
	        {
	        	// The recursive call passes true, so a nested set is checked for PolicySetId,
	        	// Description, combining algorithm and Target, but not TemplateName.
	        	PolicySet policySetChild = createPolicySetFromTemplate( (Element) policySetNode, true );
	        	if(policySetChild != null)
	        	{
	        		policySet.getPolicySetList().add( policySetChild );
	        	}
	        }
			
		}
		else
		{
			throw new Exception("No required PolicySetId is for PolicySet in template defined.");
		}
		
		return policySet;
	}

	/**
	 * Builds one Policy; it requires a non-empty PolicyId, Description and RuleCombiningAlgId
	 * attributes, a Target, and at least one Rule, and throws for the first one missing.
	 */
	private static Policy createPolicyFromTemplate(Node policyNode) throws Exception
	{
		Policy policy = new Policy();
		
		policy.setPolicyId( XmlInspector.getAttributeValue( policyNode, "PolicyId") );
		
		if(policy.getPolicyId() != null && !policy.getPolicyId().equals("") )
		{
        	Node descriptionNode = XmlInspector.getSpecificElementByNameAndAttribute( (Element) policyNode, "Attribute", "id", "Description" );
        	if(descriptionNode != null)
        	{
        		policy.setDescription( createAttributeFromTemplate( descriptionNode ) );
        	}
        	else
        	{
        		throw new Exception("No required element Attribute (id=Description) is for Policy in template defined.");
        	}
        	
        	Node ruleCombiningAlgIdNode = XmlInspector.getSpecificElementByNameAndAttribute( (Element) policyNode, "Attribute", "id", "RuleCombiningAlgId" );
        	if(ruleCombiningAlgIdNode != null)
        	{
        		policy.setRuleCombiningAlgorithm( createAttributeFromTemplate( ruleCombiningAlgIdNode ) );
        	}
        	else
        	{
        		throw new Exception("No required element Attribute (id=RuleCombiningAlgId) is for Policy in template defined.");
        	}
	        
	        Node targetNode = XmlInspector.getSpecificElementByName( (Element) policyNode, "Target" );
	        if(targetNode != null)
	        {
	        	policy.setTarget( createTargetFromTemplate( targetNode ) );
	        }
	        else
	        {
	        	throw new Exception("No required element Target is for Policy in template defined.");
	        }
	        
	        /*
	         * Rule
	         * */
	        ArrayList<Node> ruleNodeList = new ArrayList<Node>();
	        XmlInspector.getSpecificElementsByName( ruleNodeList, (Element) policyNode, "Rule" );
	        
	        // A policy with zero Rule elements is rejected here rather than producing an empty
	        // rule list.
	        if(ruleNodeList != null && !ruleNodeList.isEmpty() )
	        {
		        for(Node ruleNode : ruleNodeList )
		        {
		        	// Each rule is converted in document order; a failure in any rule aborts the
		        	// whole conversion.
		        	policy.getRuleList().add( createRuleFromTemplate( ruleNode ) );
		        }
	        }
	        else
	        {
	        	throw new Exception("No required element Rule is for Policy in template defined. There has to be at least one Rule element.");
	        }
	        
		}
		else
		{
			throw new Exception("No required PolicyId is for Policy is defined in template.");
		}
		
		return policy;
	}
	
	/**
	 * Builds one Rule; RuleId, Effect and Description are required, while Target and Condition are
	 * optional and stay unset when their elements are absent.
	 */
	private static Rule createRuleFromTemplate(Node ruleNode) throws Exception
	{
		Rule rule = new Rule();
		
		rule.setRuleId( XmlInspector.getAttributeValue( ruleNode, "RuleId") );
		
		if(rule.getRuleId() != null && !rule.getRuleId().equals("") )
		{
			Node effectNode = XmlInspector.getSpecificElementByNameAndAttribute( (Element) ruleNode, "Attribute", "id", "Effect" );
			if(effectNode != null)
			{
				rule.setEffect( createAttributeFromTemplate( effectNode ) );
			}
			else
			{
				throw new Exception("No required element Attribute (id=Effect) is for Rule in template defined.");
			}

        	Node descriptionNode = XmlInspector.getSpecificElementByNameAndAttribute( (Element) ruleNode, "Attribute", "id", "Description" );
        	if(descriptionNode != null)
        	{
        		rule.setDescription( createAttributeFromTemplate( descriptionNode ) );
        	}
        	else
        	{
        		throw new Exception("No required element Attribute (id=Description) is for Rule in template defined.");
        	}
        	
			Node targetNode = XmlInspector.getSpecificElementByName( (Element) ruleNode, "Target" );
			if(targetNode != null)
			{
				rule.setTarget( createTargetFromTemplate( targetNode ) );
			}
			
			Node conditionNode = XmlInspector.getSpecificElementByName( (Element) ruleNode, "Condition" );
			if(conditionNode != null)
			{
				rule.setCondition( createConditionFromTemplate( conditionNode ) );
			}
			
		}
		else
		{
			throw new Exception("No required RuleId is for Rule is defined in template.");
		}
		
		return rule;
	}

	/**
	 * Creates Target objects from Target element.
	 * 
	 * @param targetNode
	 * @return
	 * @throws Exception 
	 */
	private static Target createTargetFromTemplate(Node targetNode) throws Exception 
	{
		// Scans only the direct children of Target and skips text and comment nodes; any element
		// other than Subjects, Actions, Environments or Resources is ignored without error.
		Target target = new Target();
		
		NodeList targetChildNodeList = targetNode.getChildNodes();
		int targetChildCount = targetChildNodeList.getLength();
		
		for(int i=0; i<targetChildCount; i++)
		{
			Node targetChildNode = targetChildNodeList.item(i);
			if(Node.ELEMENT_NODE == targetChildNode.getNodeType())
			{
				NodeList targetBaseNodeList = targetChildNode.getChildNodes();
				int targetBaseCount = targetBaseNodeList.getLength();
				
				// Group names are matched case-sensitively, so an element named subjects would be
				// silently skipped.
				String targetBaseNodeName = targetChildNode.getNodeName();
				
				if(targetBaseNodeName.equals("Subjects") )
				{
					for(int j=0; j<targetBaseCount; j++)
					{
						Node targetBaseNode = targetBaseNodeList.item(j);
						if(Node.ELEMENT_NODE == targetBaseNode.getNodeType() && targetBaseNode.getNodeName().equals("Subject") )
						{
							// Each Subject element becomes one Subject with its description
							// attribute and its Attribute children; the shared target map means
							// two Subject elements in one Target cannot both hold the same
							// function and attribute id.
							target.getSubjectList().add( new Subject(XmlInspector.getAttributeValue(targetBaseNode, "description"), createAttributeListFromTemplate(targetBaseNode, target.getAttributeMap()) ) );
						}
					}
				}
				else if(targetBaseNodeName.equals("Actions") )
				{
					for(int j=0; j<targetBaseCount; j++)
					{
						Node targetBaseNode = targetBaseNodeList.item(j);
						if(Node.ELEMENT_NODE == targetBaseNode.getNodeType() && targetBaseNode.getNodeName().equals("Action") )
						{
							// Actions follow the same pattern; because the duplicate key includes
							// the parent element name, an attribute already used under a Subject
							// may be reused under an Action.
							target.getActionList().add( new Action(XmlInspector.getAttributeValue(targetBaseNode, "description"), createAttributeListFromTemplate(targetBaseNode, target.getAttributeMap()) ) );
						}
					}
				}
				else if(targetBaseNodeName.equals("Environments") )
				{
					for(int j=0; j<targetBaseCount; j++)
					{
						Node targetBaseNode = targetBaseNodeList.item(j);
						if(Node.ELEMENT_NODE == targetBaseNode.getNodeType() && targetBaseNode.getNodeName().equals("Environment") )
						{
							// Environment entries share the same Target-wide map, so duplicates
							// across different Environment elements are also rejected.
							target.getEnvironmentList().add( new Environment(XmlInspector.getAttributeValue(targetBaseNode, "description"), createAttributeListFromTemplate(targetBaseNode, target.getAttributeMap())) );
						}
					}
				}
				else if(targetBaseNodeName.equals("Resources") )
				{
					for(int j=0; j<targetBaseCount; j++)
					{
						Node targetBaseNode = targetBaseNodeList.item(j);
						if(Node.ELEMENT_NODE == targetBaseNode.getNodeType() && targetBaseNode.getNodeName().equals("Resource") )
						{
							// Resource entries are built identically; the order of groups in the
							// template does not matter because each group fills its own list.
							target.getResourceList().add( new Resource(XmlInspector.getAttributeValue(targetBaseNode, "description"), createAttributeListFromTemplate(targetBaseNode, target.getAttributeMap())) );
						}
					}
				}
				
			}
		}

		return target;
	}
	
	/**
	 * Creates a Condition object from Condition element.
	 * 
	 * @param conditionNode
	 * @return
	 * @throws Exception
	 */
	private static Condition createConditionFromTemplate(Node conditionNode) throws Exception
	{
		// Only the single Apply element returned by the lookup becomes the condition's root; a
		// Condition without an Apply is an error.
		Node applyNode = XmlInspector.getSpecificElementByName( (Element) conditionNode, "Apply" );
		if(applyNode != null)
		{
			return new Condition( createApplyFromTemplate(applyNode) );
		}
		else
		{
			throw new Exception("No required element Apply is for Condition in template defined.");
		}
	}
	
	/**
	 * Creates an Apply object form Apply element.
	 * 
	 * @param applyNode
	 * @return
	 * @throws Exception
	 */
	private static Apply createApplyFromTemplate(Node applyNode) throws Exception
	{
		// Builds one Apply node and its nested Apply children recursively; exactly one Attribute
		// element is looked up as the operand and is required.
		Apply apply = new Apply();
		apply.setDescription( XmlInspector.getAttributeValue(applyNode, "description" ) );
		
		Node attributeNode = XmlInspector.getSpecificElementByName( (Element) applyNode, "Attribute" );
		if(attributeNode != null)
		{
			apply.setAttribute( createAttributeFromTemplate(attributeNode) );
		}
		else
		{
			throw new Exception("No required element Attribute is for Apply in template defined.");
		}
		
		/*
		 * target attribute
		 * Subject|Resource|Action|Environment
		 * */
		String targetName = XmlInspector.getAttributeValue(applyNode, "target" );
		// A missing target attribute becomes an empty string, and surrounding spaces are trimmed,
		// so " Subject " is accepted.
		targetName = (targetName == null) ? "" : targetName.trim();
		
		// Only the four exact, case-sensitive names set a target; any other value, including an
		// empty one, leaves the Apply target unset without an error.
		if(targetName.equals("Subject") )
		{
			apply.setTarget("Subject");
		}
		else if(targetName.equals("Resource") )
		{
			apply.setTarget("Resource");
		}
		else if(targetName.equals("Action") )
		{
			apply.setTarget("Action");
		}
		else if(targetName.equals("Environment") )
		{
			apply.setTarget("Environment");
		}
		
		/*
		 * isRemoveable attribute
		 * */
        String removeableValue = XmlInspector.getAttributeValue( applyNode, "isRemoveable");
        if( (removeableValue != null) && (!removeableValue.equals("")) )
        {
        	// Boolean.parseBoolean treats only "true" in any case as true, so "TRUE" gives true
        	// while "yes" or "1" give false; an absent or empty attribute keeps the Apply's
        	// default.
        	apply.setRemoveable( Boolean.parseBoolean( removeableValue ) );
        }

		/*
		 * isRepeatable attribute
		 * */
        String repeatableValue = XmlInspector.getAttributeValue( applyNode, "isRepeatable");
        if( (repeatableValue != null) && (!repeatableValue.equals("")) )
        {
        	// Same parsing as isRemoveable: "True" yields true, and any other non-empty text
        	// yields false.
        	apply.setRepeatable( Boolean.parseBoolean( repeatableValue ) );
        }
        
        /*
         * child Apply(s)
         * */
        ArrayList<Node> applyNodeList = new ArrayList<Node>();
        // Child Apply elements are converted with this same method, so every nested Apply must
        // also have its own Attribute child.
        XmlInspector.getSpecificElementsByName( applyNodeList, (Element) applyNode, "Apply" );
        for(Node applyChildNode : applyNodeList)
        {
        	apply.getApplyList().add( createApplyFromTemplate(applyChildNode) );
        }
        
		return apply;
	}
	
	/**
	 * Creates a list of Attribute objects from parent node's child Attribute nodes.
	 * 
	 * @param parentNode
	 * @param attributeMap
	 * @return
	 * @throws Exception
	 */
	private static ArrayList<Attribute> createAttributeListFromTemplate(Node parentNode,HashMap<String, Attribute> attributeMap) throws Exception 
	{
		// Turns the direct Attribute children of one Subject, Action, Environment or Resource
		// element into a list, and records each in the caller's map as a side effect;
		// non-Attribute elements are ignored.
		ArrayList<Attribute> attributeList = new ArrayList<Attribute>();
		
		NodeList attributeNodeList = parentNode.getChildNodes();
		int attributeCount = attributeNodeList.getLength();
		
		for(int i=0; i<attributeCount; i++)
		{
			Node attributeNode = attributeNodeList.item(i);
			if(Node.ELEMENT_NODE == attributeNode.getNodeType()  && attributeNode.getNodeName().equals("Attribute") )
			{
				Attribute attribute = createAttributeFromTemplate(attributeNode);
				// The key joins the parent element name, the attribute's function and its
				// attribute id with semicolons, for example Subject, string-equal and role give
				// "Subject;string-equal;role".
				String key = parentNode.getNodeName() + ";" + attribute.getFunction() + ";" + attribute.getAttributeId();

				if(attributeMap.containsKey(key))
				{
					// A repeated key aborts the whole conversion; attributes added before the
					// duplicate remain in the map, but the exception discards the result anyway.
					throw new Exception("Attribute the following is already used in Template:\n" + attribute.toString() );
				}
				else
				{
					attributeMap.put(key, attribute);
					attributeList.add(attribute);
				}
			}
		}
		
		return attributeList;
	}

	/**
	 * Creates a single Attribute object from Attribute element.
	 * 
	 * @param attributeNode
	 * @return
	 * @throws Exception 
	 */
	private static Attribute createAttributeFromTemplate(Node attributeNode) throws Exception
	{
		// Parses one Attribute element; id and component are required, and all other template
		// attributes are optional.
		Attribute attribute = new Attribute();

		String attributeId = XmlInspector.getAttributeValue( attributeNode, "id" );
		if(attributeId != null && !attributeId.equals("") )
		{
			// The id is split at the last colon, so "urn:a:b:role" yields namespace "urn:a:b" and
			// id "role"; an id ending in a colon yields an empty id, and an id without a colon
			// leaves the namespace unset.
			int splitIndex = attributeId.lastIndexOf(':');
			if(splitIndex >= 0)
			{
				attribute.setId( attributeId.substring(splitIndex + 1) );
				attribute.setNamespace( attributeId.substring(0, splitIndex) );
			}
			else
			{
				attribute.setId( attributeId );
			}
		}
		else
		{
			throw new Exception("No required attribute id for element Attribute in template defined.");
		}
		
		String component = XmlInspector.getAttributeValue( attributeNode, "component" );
		if(component != null && !component.equals("") )
		{
			// The component value "invisible", in any letter case, hides the attribute and clears
			// its component; every other non-empty value makes it visible and is stored unchanged.
			if(component.equalsIgnoreCase("invisible") )
			{
				attribute.setVisible(false);
				attribute.setComponent("");
			}
			else
			{
				attribute.setVisible(true);
				attribute.setComponent(component);
			}
		}
		else 
		{
			throw new Exception("No required attribute component for element Attribute in template defined.");
		}
        
        /*
         * isEnabled attribute
         * */
        String enabledValue = XmlInspector.getAttributeValue( attributeNode, "isEnabled");
        if( (enabledValue != null) && (!enabledValue.equals("")) )
        {
        	// Parsed like the Apply flags: only "true", ignoring case, enables; other non-empty
        	// text disables, and absence keeps the default.
        	attribute.setEnabled( Boolean.parseBoolean( enabledValue ) );
        }
        
        String resources = XmlInspector.getAttributeValue( attributeNode, "resource" );
        setResources(attribute, resources);
        
        String values = XmlInspector.getAttributeValue( attributeNode, "value" );
        if(values != null && !values.equals("") )
        {
    		// Values are split on commas without trimming, so "a, b" gives "a" and " b";
    		// String.split drops trailing empty pieces, so "a,b," also gives two values.
    		String[] valueArray = values.split(",");
        	for(String value : valueArray)
        	{
        		attribute.getValueList().add( value );
        	}
        }
        
        String codedValues = XmlInspector.getAttributeValue( attributeNode, "codedValue" );
        if(codedValues != null && !codedValues.equals("") )
        {
    		String[] codedValuesArray = codedValues.split(",");
        	for(String codedValue : codedValuesArray)
        	{
        		// Each coded value splits on caret into one to four parts, for example "X^Y^Z"
        		// gives the three-part form with an empty fourth argument; five or more parts
        		// match no branch and are skipped silently.
        		String[] codedValueParts = codedValue.split("\\^");
        		// A piece made only of carets, such as "^^", splits to an empty array, so the
        		// length check keeps it from being indexed.
        		if(codedValueParts != null && codedValueParts.length > 0 )
        		{
        			ConceptDescriptor codedValueDescriptor = null;
        			
        			if(codedValueParts.length == 4)
        			{
        				codedValueDescriptor = new ConceptDescriptor(codedValueParts[0], codedValueParts[1], codedValueParts[2], codedValueParts[3]); 
        			}
        			else if(codedValueParts.length == 3)
        			{
        				codedValueDescriptor = new ConceptDescriptor(codedValueParts[0], codedValueParts[1], codedValueParts[2], ""); 
        			}
        			else if(codedValueParts.length == 2)
        			{
        				codedValueDescriptor = new ConceptDescriptor(codedValueParts[0], codedValueParts[1]); 
        			}
        			else if(codedValueParts.length == 1)
        			{
        				codedValueDescriptor = new ConceptDescriptor(codedValueParts[0]);
        			}

        			if(codedValueDescriptor != null)
        			{
            			attribute.getCodedValueList().add( codedValueDescriptor );
        			}
        		}
        	}
        }
        
        String instanceIdentifiers = XmlInspector.getAttributeValue( attributeNode, "instanceId" );
        if(instanceIdentifiers != null && !instanceIdentifiers.equals("") )
        {
    		String[] instanceIdentifiersArray = instanceIdentifiers.split(",");
        	for(String instanceId : instanceIdentifiersArray)
        	{
        		String[] instanceIdParts = instanceId.split("\\^");
        		if(instanceIdParts != null && instanceIdParts.length > 0 )
        		{
        			Identifier instanceIdentifier = null;
        			// Instance ids accept one or two caret-separated parts, for example "A^B" uses
        			// the two-argument constructor; three or more parts are skipped silently.
        			if( instanceIdParts.length == 2 )
        			{
        				instanceIdentifier = new Identifier( instanceIdParts[0], instanceIdParts[1] );
        			}
        			else if( instanceIdParts.length == 1 )
        			{
        				instanceIdentifier = new Identifier( instanceIdParts[0] );
        			}
        			
        			if(instanceIdentifier != null)
        			{
        				attribute.getInstanceIdentifierList().add( instanceIdentifier );
        			}
        		}
        	}
        }
        
        // Description, dataType and function are copied as read; no check is made, so each may be
        // absent.
        attribute.setDescription( XmlInspector.getAttributeValue( attributeNode, "description" ) );
        attribute.setDataType( XmlInspector.getAttributeValue( attributeNode, "dataType" ) );
        attribute.setFunction( XmlInspector.getAttributeValue( attributeNode, "function" ) );
        
        return attribute;
	}

	/**
	 * Fills one of three resource forms from the resource attribute; a null or empty value leaves
	 * the attribute untouched.
	 */
	private static void setResources(Attribute attribute, String resources) throws Exception
	{
        if(resources != null && !resources.equals("") )
        {
        	// The CodeMapper prefix is tested before the wildcard check, so "CodeMapper.Gender"
        	// always becomes the mapper key "Gender".
        	if( resources.startsWith("CodeMapper.") )
        	{
        		// The key starts after the first dot, so "CodeMapper.a.b" yields "a.b".
        		attribute.setCodeMapperKey( resources.substring( resources.indexOf('.') + 1) ); 
        	}
        	else if ( ValueFormatter.isWildcard(resources) ) 
        	{
        		attribute.setWildcard( resources );
        	}
        	else
        	{
        		// The remaining values are split on commas without trimming and appended to any
        		// resources the attribute already holds.
        		attribute.getResourceList().addAll( Arrays.asList(resources.split(",")) );
        	}
        }
	}
}
