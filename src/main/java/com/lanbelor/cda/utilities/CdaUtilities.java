/*
 * Static helpers that build and check the library's coded values and identifiers: concept
 * descriptors taken from value sets, from fixed code systems or from DOM attributes, identifiers
 * read from DOM elements, random OIDs, and lookup and removal of prescription items. The two
 * static maps decide, for each coded attribute, either the value set its codes must belong to or
 * the code system they get, and createConceptDescriptor(String, String) consults them in that
 * order. Each method either returns null or throws CDAException for missing data, as its own
 * comment states.
 */
package com.lanbelor.cda.utilities;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.exception.CDAException;
import com.lanbelor.exception.EnumFaultCode;
import com.lanbelor.valueset.model.impl.SchemeSetSystemLoader;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the CDA library: coded values from the value sets, identifiers, OIDs, and the
 * ePrescription item helpers of the eDispensation handling.
 */
public class CdaUtilities
{
	/**
	 * Maps an attribute name to the pair {code system OID, code system name}. languageCode maps to
	 * two nulls, so its codes get no system but still go through the four-argument constructor.
	 */
	private static final Map<String, String[]> ATTRIBUTE_CODE_SYSTEMS = new HashMap<String, String[]>();
	/**
	 * Attributes whose codes must be found in an XDS value set; this map is consulted before
	 * ATTRIBUTE_CODE_SYSTEMS.
	 */
	private static final Map<String, SchemeSet.SchemeSets> ATTRIBUTE_VALUE_SETS = new HashMap<String, SchemeSet.SchemeSets>();

	static
	{
		ATTRIBUTE_CODE_SYSTEMS.put("classCode", new String[] { "2.16.840.1.113883.6.1", "LOINC" });
		ATTRIBUTE_CODE_SYSTEMS.put("administrativeGenderCode", new String[] { "2.16.840.1.113883.5.1", "HL7 AdministrativeGender" });
		ATTRIBUTE_CODE_SYSTEMS.put("languageCode", new String[] { null, null });
		ATTRIBUTE_VALUE_SETS.put("typeCode", SchemeSet.SchemeSets.TypeCodes);
		ATTRIBUTE_VALUE_SETS.put("confidentialityCode", SchemeSet.SchemeSets.ConfidentialityCode);
	}

	/**
	 * @return a new OID, "2.25." followed by a UUID as integer (ISO/IEC 9834-8)
	 */
	public static String generateOID()
	{
		UUID u = UUID.randomUUID();
		// Long.toUnsignedString keeps the top bit as magnitude; BigInteger.valueOf on the raw long
		// would make a half with that bit set negative.
		BigInteger hi = new BigInteger(Long.toUnsignedString(u.getMostSignificantBits()));
		BigInteger lo = new BigInteger(Long.toUnsignedString(u.getLeastSignificantBits()));
		// Joins the halves as hi times 2^64 plus lo, a non-negative 128-bit integer; for example
		// hi 1 and lo 2 give 18446744073709551618.
		return "2.25." + hi.shiftLeft(64).add(lo);
	}

	/**
	 * @return the item of a code map of the CDA code maps (see CdaCodeMapper), else of the global
	 *         code maps; null if neither has the map or the item
	 */
	public static CodeItem getCodeItem(String strCodeMap, String strKey)
	{
		// A null key returns before any code map is loaded.
		if (strKey == null)
			return null;
		CodeMap cm = CdaCodeMapper.instance().getMapper().getCodeMap(strCodeMap);
		// The global maps are consulted only when the CDA maps lack the named map, not when the
		// map exists but lacks the key.
		if (cm == null)
			cm = GlobalCodeMapper.getCodeMapper().getCodeMap(strCodeMap);
		return cm == null ? null : cm.getCodeItem(strKey);
	}

	/**
	 * @return the code of the value set in the language, null if the value set or the code is not
	 *         configured
	 */
	public static Code getCode(CodeSystemDef objCodeSystem, SchemeSet.SchemeSets objSchemeSet, String strLanguageCode, String strCode) throws Exception
	{
		if (strCode == null)
			return null;
		SchemeSet ss = SchemeSetSystemLoader.getSchemeSetSystem(objCodeSystem, strLanguageCode).schemeSet(objSchemeSet);
		return ss == null ? null : ss.code(strCode);
	}

	/**
	 * @return the coded value of the code of the value set in the language (display name and code
	 *         system from the value set)
	 * @throws CDAException the code is not in the value set
	 */
	public static ConceptDescriptor createConceptDescriptor(CodeSystemDef objCodeSystem, SchemeSet.SchemeSets objSchemeSet, String strLanguageCode, String strCode)
			throws Exception
	{
		// getCode returns null for a missing value set, a missing code and a null strCode alike,
		// so all three end in this exception.
		Code c = getCode(objCodeSystem, objSchemeSet, strLanguageCode, strCode);
		if (c == null)
			throw new CDAException(EnumFaultCode.InvalidCode, "Code '" + strCode + "' not in " + objCodeSystem + "/" + objSchemeSet + " (" + strLanguageCode + ")");
		return new ConceptDescriptor(c.code(), c.codeSystem(), c.codeSystemName(), c.displayName());
	}

	/**
	 * @param strAttribute the coded attribute the code is for: typeCode and confidentialityCode
	 *            are looked up in their XDS value set (default language); classCode,
	 *            administrativeGenderCode and languageCode get the code system of the attribute;
	 *            others get no code system
	 * @return the coded value
	 * @throws CDAException no code given, or a typeCode / confidentialityCode not in its value set
	 */
	public static ConceptDescriptor createConceptDescriptor(String strAttribute, String strCode) throws CDAException
	{
		// Blank codes such as "  " are rejected just like null.
		if (strCode == null || strCode.trim().length() == 0)
			throw new CDAException(EnumFaultCode.InvalidCode, "no code for " + strAttribute);
		SchemeSet.SchemeSets objValueSet = ATTRIBUTE_VALUE_SETS.get(strAttribute);
		if (objValueSet != null)
		{
			// A CDAException from the value set check passes through unchanged; any other failure
			// while loading the value set is wrapped as InvalidCode.
			try
			{
				return createConceptDescriptor(CodeSystemDef.XdsCodes, objValueSet, SchemeSetSystemLoader.DEFAULT_LANGUAGE, strCode);
			}
			catch (CDAException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new CDAException(EnumFaultCode.InvalidCode, e, "value set " + objValueSet + " not readable");
			}
		}
		String[] cs = ATTRIBUTE_CODE_SYSTEMS.get(strAttribute);
		// Example: ("administrativeGenderCode", "F") gets the AdministrativeGender system from the
		// map, while an unknown attribute such as ("foo", "x") yields a code with no system. The
		// display name stays null in both cases.
		return cs == null ? new ConceptDescriptor(strCode) : new ConceptDescriptor(strCode, cs[0], cs[1], null);
	}

	/**
	 * @return the coded value of an element (attributes code, codeSystem, codeSystemName,
	 *         displayName); null for null
	 */
	public static ConceptDescriptor createConceptDescriptor(Element elemCode)
	{
		if (elemCode == null)
			return null;
		// Attributes that are absent become null rather than empty strings, through attr.
		return new ConceptDescriptor(attr(elemCode, "code"), attr(elemCode, "codeSystem"), attr(elemCode, "codeSystemName"), attr(elemCode, "displayName"));
	}

	/**
	 * @return the identifier of an element (attributes root, extension); null for null
	 */
	public static Identifier createIdentifer(Element elemIdentifier)
	{
		if (elemIdentifier == null)
			return null;
		return new Identifier(attr(elemIdentifier, "root"), attr(elemIdentifier, "extension"));
	}

	/**
	 * @return the identifier, if its root is an OID or a UUID
	 * @throws CDAException no identifier, no root, or a root that is neither
	 */
	public static Identifier getValidIdentifier(Identifier objId) throws CDAException
	{
		// hasValue decides whether a root is present; the null check comes first so a null
		// identifier reaches the same exception.
		if (objId == null || !objId.hasValue())
			throw new CDAException(EnumFaultCode.InvalidIdentifier, "no root in " + objId);
		String r = objId.getRoot();
		// The first pattern accepts OIDs whose first arc is 0, 1 or 2, with at least two arcs and
		// no leading zeros: "2.25.12" passes, while "2.05" and "3.1" fail. The second accepts a
		// hyphenated 8-4-4-4-12 hex UUID in either case.
		if (!r.matches("[0-2](\\.(0|[1-9][0-9]*))+") && !r.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
			throw new CDAException(EnumFaultCode.InvalidIdentifier, "root is neither OID nor UUID: " + r);
		return objId;
	}

	/**
	 * @return the attribute of an element of a prescription item (e.g. value or unit of a quantity)
	 * @throws Exception the element has no such attribute (the message names the item)
	 */
	public static String getPrescriptionItemAttributeValue(Element elem, String strAttribute, String strRoot, String strExtension) throws Exception
	{
		// A null element and an empty attribute both count as missing.
		String v = elem == null ? null : attr(elem, strAttribute);
		if (v == null || v.length() == 0)
			throw new Exception("No attribute '" + strAttribute + "' of '" + (elem == null ? null : elem.getNodeName()) + "' for PrescriptionItem (root '" + strRoot
					+ "' and extension '" + strExtension + "').");
		return v;
	}

	/**
	 * Removes a prescription item: its entry element from the document and its id node from the
	 * list of item ids.
	 */
	public static void removePrescriptionItem(Element elemItemEntry, ArrayList<Node> objItemIdNodeList, int intItemPosition)
	{
		// The element is detached only while it still has a parent, so a second call with the same
		// element does nothing.
		if (elemItemEntry != null && elemItemEntry.getParentNode() != null)
			elemItemEntry.getParentNode().removeChild(elemItemEntry);
		// An index out of range is ignored. Removing by index shifts later ids down, so a caller
		// removing several items has to go from the highest position down.
		if (objItemIdNodeList != null && intItemPosition >= 0 && intItemPosition < objItemIdNodeList.size())
			objItemIdNodeList.remove(intItemPosition);
	}

	private static String attr(Element e, String name)
	{
		// DOM getAttribute returns an empty string for an absent attribute; the hasAttribute test
		// turns that case into null.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
