/*
 * Holds the realmCode, typeId and templateId children shared by several HL7 v3 elements in the
 * urn:hl7-org:v3 namespace, reads them from a DOM element and writes them back. Subclasses run the
 * element constructor first and then read their own attributes and children. When writing, a
 * subclass creates its own element and passes it to toElement here, which appends the shared
 * children into that element rather than creating a wrapper. Realm codes are kept as strings taken
 * from each code attribute, and template ids as Identifier objects.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.CdaBaseContent;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKAckBase extends CdaBaseContent
{
	/**
	 * Realm code strings in document order. The element constructor fills it through
	 * toRealmCodeList, and toElement writes one realmCode child per entry.
	 */
	protected ArrayList<String> objRealmCodeList;
	/**
	 * Stays null after the no-argument constructor. The element constructor stores whatever
	 * createIdentifer returns for the typeId child.
	 */
	protected Identifier objTypeId;
	protected ArrayList<Identifier> objTemplateIdList;

	public ITKAckBase()
	{
		objRealmCodeList = new ArrayList<String>();
		objTypeId = null;
		objTemplateIdList = new ArrayList<Identifier>();
	}

	/**
	 * Stores the caller's list references as they are, without copying, so later changes the
	 * caller makes to those lists show up here. A null realm list is tolerated by toElement.
	 */
	public ITKAckBase(ArrayList<String> objRealmCodeList, Identifier objTypeId, ArrayList<Identifier> objTemplateIdList)
	{
		this.objRealmCodeList = objRealmCodeList;
		this.objTypeId = objTypeId;
		this.objTemplateIdList = objTemplateIdList;
	}

	public ITKAckBase(Element elemAckBase) throws Exception
	{
		// Both field lists must exist before the helpers below run, because the helpers append to
		// the fields. The locals declared further down reuse the fields' names but only carry the
		// matching elements.
		objRealmCodeList = new ArrayList<String>();
		objTemplateIdList = new ArrayList<Identifier>();

		// TypeId
		Element elemIdentifier = XmlInspector.getSpecificElementByName(elemAckBase, "typeId", "urn:hl7-org:v3");
		objTypeId = CdaUtilities.createIdentifer(elemIdentifier);

		// RealmCode
		ArrayList<Element> objRealmCodeList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objRealmCodeList, elemAckBase, "realmCode", "urn:hl7-org:v3");
		toRealmCodeList(objRealmCodeList);

		// Template Id
		ArrayList<Element> objTemplateIdList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objTemplateIdList, elemAckBase, "templateId", "urn:hl7-org:v3");
		toTemplateIdList(objTemplateIdList);
	}

	private void toTemplateIdList(ArrayList<Element> objTemplateIdNodeList) throws Exception
	{
		Identifier objTemplateId = null;

		for (Element elemTemplateId : objTemplateIdNodeList)
		{
			objTemplateId = CdaUtilities.createIdentifer(elemTemplateId);
			// A templateId whose identifier comes back null is skipped, so this list can be
			// shorter than the number of templateId children.
			if (objTemplateId != null)
			{
				objTemplateIdList.add(objTemplateId);
			}
		}
	}

	private void toRealmCodeList(ArrayList<Element> objRealmCodeList) throws Exception
	{
		String strRealmCode;

		for (Element elemRealmCode : objRealmCodeList)
		{
			strRealmCode = XmlInspector.getAttributeValue(elemRealmCode, "code");
			// A realmCode with no code attribute, or with code set to "", is dropped rather than
			// stored as an empty entry.
			if (strRealmCode != null && !strRealmCode.equals(""))
			{
				this.objRealmCodeList.add(strRealmCode);
			}
		}
	}

	public ArrayList<String> getRealmCodeList()
	{
		return objRealmCodeList;
	}

	public void setRealmCodeList(ArrayList<String> objRealmCodeList)
	{
		this.objRealmCodeList = objRealmCodeList;
	}

	public Identifier getTypeId()
	{
		return objTypeId;
	}

	public void setTypeId(Identifier objTypeId)
	{
		this.objTypeId = objTypeId;
	}

	public ArrayList<Identifier> getTemplateIdList()
	{
		return objTemplateIdList;
	}

	public void setTemplateIdList(ArrayList<Identifier> objTemplateIdList)
	{
		this.objTemplateIdList = objTemplateIdList;
	}

	/**
	 * Each entry is followed by ';', so realm codes GB and UK give "GB;UK;" and an empty list
	 * gives an empty string.
	 */
	public String toString()
	{
		String strRealmCodeList = "";
		for (String strRealmCode : objRealmCodeList)
		{
			strRealmCodeList += strRealmCode + ";";
		}

		String strTemplateIdList = "";
		for (Identifier objTemplateId : objTemplateIdList)
		{
			strTemplateIdList += objTemplateId + ";";
		}

		return "ITKEvent [RealmCodeList=" + strRealmCodeList + ", TypeId=" + objTypeId + ", TemplateIdList=" + strTemplateIdList + "]";
	}

	/**
	 * Appends the shared children straight into elemParent in the order realmCode, typeId,
	 * templateId, then returns that same parent. Subclasses call it right after setting their
	 * attributes, so these children come ahead of their own.
	 */
	public Element toElement(Element elemParent) throws Exception
	{
		// Realm code list
		if (this.objRealmCodeList != null)
		{
			for (String strRealmCode : this.objRealmCodeList)
			{
				XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:realmCode", "code", strRealmCode);
			}
		}

		// Type id
		createIdentifierNS(elemParent, "urn:hl7-org:v3", "hl7:typeId", objTypeId);

		// Template Id List
		createTemplateIds(elemParent, objTemplateIdList, "urn:hl7-org:v3", "hl7:templateId");

		return elemParent;
	}
}
