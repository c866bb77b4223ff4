/*
 * Local names of XACML 2.0 policy elements and attributes, plus the namespace URIs and HL7
 * attribute names, as written by EFAPolicySetToXMLConverter. Element names are combined with a
 * prefix there, so some entries are suffixes rather than full tags.
 */
package com.lanbelor.ehr.base.plugin.pap.constant;

public class ConstPolicySet
{
	public static final String PolicySet = "PolicySet";
	public static final String Policy = "Policy";
	public static final String PolicySetId = "PolicySetId";
	public static final String PolicyId = "PolicyId";
	public static final String Target = "Target";
	public static final String Subjects = "Subjects";
	public static final String Subject = "Subject";
	public static final String Resources = "Resources";
	public static final String Resource = "Resource";
	public static final String Actions = "Actions";
	public static final String Action = "Action";
	public static final String Environments = "Environments";
	public static final String Environment = "Environment";
	public static final String Rule = "Rule";
	public static final String Condition = "Condition";
	public static final String Apply = "Apply";
	public static final String FunctionId = "FunctionId";
	/**
	 * Match and AttributeDesignator are appended to a target kind such as Subject, which yields
	 * tag names like "SubjectMatch" and "SubjectAttributeDesignator".
	 */
	public static final String Match = "Match";
	public static final String AttributeDesignator = "AttributeDesignator";
	public static final String AttributeValue = "AttributeValue";
	public static final String MatchId = "MatchId";
	public static final String AttributeId = "AttributeId";
	public static final String DataType = "DataType";
	public static final String Effect = "Effect";
	public static final String RuleId = "RuleId";
	public static final String Description = "Description";
	public static final String PolicyCombiningAlgId = "PolicyCombiningAlgId";
	public static final String RuleCombiningAlgId = "RuleCombiningAlgId";
	
	/**
	 * Every XACML element the converter creates is placed in this namespace; the same URI is also
	 * the first half of the xsi:schemaLocation pair.
	 */
	public static final String XacmlNamespaceUri = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	
	public static final String CodedValue = "CodedValue";
	public static final String InstanceIdentifier = "InstanceIdentifier";
	/**
	 * CodedValue and InstanceIdentifier elements are created in this HL7 namespace, nested inside
	 * an XACML AttributeValue.
	 */
	public static final String NS_HL7 = "urn:hl7-org:v3";
	
	/**
	 * Unqualified attribute names set on those HL7 elements: code and codeSystem on CodedValue,
	 * root and extension on InstanceIdentifier.
	 */
	public static final String Attr_Code = "code";
	public static final String Attr_CodeSystem = "codeSystem";
	public static final String Attr_Root = "root";
	public static final String Attr_Extension = "extension";
	
}
