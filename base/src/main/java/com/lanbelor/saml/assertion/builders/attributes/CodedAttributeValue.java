/*
 * Holds one HL7 v3 CE coded value (element name, code, code system, code system name, display
 * name) as an attribute value. Its single plain value is the code and its type is CE, so code that
 * reads only getValues() still sees the code, while HL7-aware code reads the other parts from the
 * getters.
 */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.Collections;

/**
 * A coded attribute value of the HL7 v3 data type CE, as IHE XUA and XSPA carry roles and purposes
 * of use: &lt;Role xmlns="urn:hl7-org:v3" xsi:type="CE" code="..." codeSystem="..."
 * codeSystemName="..." displayName="..."/&gt;. getValues() holds the code.
 */
public class CodedAttributeValue extends GenericAttributeValue
{
	/**
	 * Passed to the superclass as the type, so getXsType() returns CE here rather than an XML
	 * Schema type.
	 */
	public static final String XS_CE = "CE";

	private final String elementName;
	private final String code;
	private final String codeSystem;
	private final String codeSystemName;
	private final String displayName;

	/**
	 * @param elementName local name of the HL7 v3 element (e.g. Role, PurposeOfUse)
	 */
	public CodedAttributeValue(String elementName, String code, String codeSystem, String codeSystemName, String displayName)
	{
		// The code becomes the only entry of getValues(); a null code gives a one-entry list that
		// holds null.
		super(Collections.singletonList(code), XS_CE);
		this.elementName = elementName;
		this.code = code;
		this.codeSystem = codeSystem;
		this.codeSystemName = codeSystemName;
		this.displayName = displayName;
	}

	public String getElementName()
	{
		return elementName;
	}

	public String getCode()
	{
		return code;
	}

	public String getCodeSystem()
	{
		return codeSystem;
	}

	public String getCodeSystemName()
	{
		return codeSystemName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String toString()
	{
		return elementName + "[code=" + code + ", codeSystem=" + codeSystem + ", codeSystemName=" + codeSystemName + ", displayName="
				+ displayName + "]";
	}
}
