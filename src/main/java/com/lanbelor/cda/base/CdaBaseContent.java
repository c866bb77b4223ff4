/*
 * Gives subclasses helpers that append elements in a namespace through XmlCreator.appendElementNS,
 * each taking parent, namespace and qualified name. Identifier and coded-value helpers share one
 * rule. A value whose hasValue is true becomes an element with attributes. Otherwise a given null
 * flavor becomes an element carrying only nullFlavor, and no null flavor means nothing is appended
 * and null is returned. The required-element helpers always append an element, while the
 * only-with-content helper appends only when there is text; hasText is the single test for text
 * throughout, also in CdaBaseSection.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the objects that write HL7 v3 / CDA content into DOM elements, with helpers for elements
 * in a namespace (qualified names like "hl7:id"). Values that are not set are left out; where an
 * element is required, a null flavor stands for the missing value.
 */
public abstract class CdaBaseContent
{
	/** the namespace of CDA and HL7 v3 */
	public static final String NS_HL7 = "urn:hl7-org:v3";

	/**
	 * Null and the empty string count as no text; a string of blanks such as " " counts as text
	 * and is written.
	 */
	protected static boolean hasText(String s)
	{
		return s != null && s.length() > 0;
	}

	/**
	 * Appends an identifier element (root, extension); for none (or one without root) an element
	 * with the null flavor, or nothing without a null flavor.
	 *
	 * @return the element, null if none was written
	 */
	protected Element createIdentifierNS(Element elemParent, String strNamespace, String strName, Identifier objId, EnumNullFlavor enumNullFlavor)
	{
		if (objId != null && objId.hasValue())
		{
			Element e = XmlCreator.appendElementNS(elemParent, strNamespace, strName);
			e.setAttribute("root", objId.getRoot());
			// The extension is optional: root 1.2.3 with an empty extension gives an id with only
			// root="1.2.3", and with extension 42 it also carries extension="42".
			if (hasText(objId.getExtension()))
				e.setAttribute("extension", objId.getExtension());
			return e;
		}
		// Without a null flavor the parent stays unchanged and the caller gets null, which is how
		// absent optional ids are left out.
		if (enumNullFlavor == null)
			return null;
		return XmlCreator.appendElementNS(elemParent, strNamespace, strName, "nullFlavor", enumNullFlavor.toString());
	}

	protected Element createIdentifierNS(Element elemParent, String strNamespace, String strName, Identifier objId)
	{
		return createIdentifierNS(elemParent, strNamespace, strName, objId, null);
	}

	/**
	 * Appends one element per template id.
	 */
	protected void createTemplateIds(Element elemParent, List<Identifier> objTemplateIdList, String strNamespace, String strName)
	{
		// A null list writes nothing, and each template id without value is skipped, since this
		// overload passes no null flavor.
		if (objTemplateIdList != null)
			for (Identifier id : objTemplateIdList)
				createIdentifierNS(elemParent, strNamespace, strName, id);
	}

	/**
	 * Appends a coded element (code, codeSystem, codeSystemName, displayName); for none (or one
	 * without code) an element with the null flavor, or nothing without a null flavor.
	 *
	 * @return the element, null if none was written
	 */
	protected Element createConceptDescriptorNS(Element elemParent, String strNamespace, String strName, ConceptDescriptor objCode, EnumNullFlavor enumNullFlavor)
	{
		if (objCode != null && objCode.hasValue())
		{
			Element e = XmlCreator.appendElementNS(elemParent, strNamespace, strName);
			fillConceptDescriptor(e, objCode);
			return e;
		}
		if (enumNullFlavor == null)
			return null;
		return XmlCreator.appendElementNS(elemParent, strNamespace, strName, "nullFlavor", enumNullFlavor.toString());
	}

	protected Element createConceptDescriptorNS(Element elemParent, String strNamespace, String strName, ConceptDescriptor objCode)
	{
		return createConceptDescriptorNS(elemParent, strNamespace, strName, objCode, null);
	}

	/**
	 * Sets the attributes of a coded element.
	 */
	protected static void fillConceptDescriptor(Element e, ConceptDescriptor objCode)
	{
		// The code is set without a text check, while codeSystem, codeSystemName and displayName
		// are added only when they have text.
		e.setAttribute("code", objCode.getCode());
		if (hasText(objCode.getCodeSystem()))
			e.setAttribute("codeSystem", objCode.getCodeSystem());
		if (hasText(objCode.getCodeSystemName()))
			e.setAttribute("codeSystemName", objCode.getCodeSystemName());
		if (hasText(objCode.getDisplay()))
			e.setAttribute("displayName", objCode.getDisplay());
	}

	/**
	 * Appends an element with the text, or with the null flavor when there is no text.
	 */
	protected Element appendRequiredElementNS(Element elemParent, String strNamespace, String strName, String strContent, EnumNullFlavor enumNullFlavor)
	{
		if (hasText(strContent))
			return XmlCreator.appendElementNS(elemParent, strNamespace, strName, strContent);
		// With no text the null flavor's toString becomes the nullFlavor attribute, so callers
		// must pass a non-null flavor whenever the content can be empty.
		return XmlCreator.appendElementNS(elemParent, strNamespace, strName, "nullFlavor", enumNullFlavor.toString());
	}

	/**
	 * Appends an element with the attribute, or with the null flavor when there is no value.
	 */
	protected Element appendRequiredElementNS(Element elemParent, String strNamespace, String strName, String strAttribute, String strValue, EnumNullFlavor enumNullFlavor)
	{
		if (hasText(strValue))
			return XmlCreator.appendElementNS(elemParent, strNamespace, strName, strAttribute, strValue);
		return XmlCreator.appendElementNS(elemParent, strNamespace, strName, "nullFlavor", enumNullFlavor.toString());
	}

	/**
	 * Appends an element with the text only if there is text.
	 *
	 * @return the element, null if none was written
	 */
	protected Element appendElementOnlyWithContentNS(Element elemParent, String strNamespace, String strName, String strContent)
	{
		return hasText(strContent) ? XmlCreator.appendElementNS(elemParent, strNamespace, strName, strContent) : null;
	}
}
