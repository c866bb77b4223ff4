/*
 * Models an acknowledgementDetail element: the shared base parts plus a required typeCode
 * attribute, a code concept descriptor and text content. The element constructor and toElement
 * both run validation(), so a detail without a non-empty typeCode can be neither read nor written.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKAcknowledgementDetail extends ITKAckBase
{
	private String strTypeCode;
	private ConceptDescriptor objCode;
	private String strText;

	/**
	 * Starts with an empty typeCode, so toElement throws until setTypeCode supplies a value.
	 */
	public ITKAcknowledgementDetail()
	{
		strTypeCode = "";
		objCode = null;
		strText = "";
	}

	public ITKAcknowledgementDetail(
		ArrayList<String> objRealmCodeList,
		Identifier objTypeId,
		ArrayList<Identifier> objTemplateIdList,
		String strTypeCode,
		ConceptDescriptor objCode,
		String strText)
	{
		super(objRealmCodeList, objTypeId, objTemplateIdList);

		this.strTypeCode = strTypeCode;
		this.objCode = objCode;
		this.strText = strText;
	}

	public ITKAcknowledgementDetail(Element elemAcknowledgementDetail) throws Exception
	{
		super(elemAcknowledgementDetail);

		strTypeCode = XmlInspector.getAttributeValue(elemAcknowledgementDetail, "typeCode");

		Element elemConceptDescriptor = XmlInspector.getSpecificElementByName(
			elemAcknowledgementDetail, "code", "urn:hl7-org:v3");
		// The code child is not checked. Whatever createConceptDescriptor returns is stored,
		// because validation only looks at typeCode.
		this.objCode = CdaUtilities.createConceptDescriptor(elemConceptDescriptor);

		strText = XmlInspector.getContentByElementNameNS(elemAcknowledgementDetail, "text", "urn:hl7-org:v3");

		validation();
	}

	private void validation() throws Exception
	{
		if (strTypeCode == null || strTypeCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable("Element 'acknowledgementDetail' requires the attribute 'typeCode'."));
		}
	}

	public String getTypeCode()
	{
		return strTypeCode;
	}

	public void setTypeCode(String strTypeCode)
	{
		this.strTypeCode = strTypeCode;
	}

	public ConceptDescriptor getCode()
	{
		return objCode;
	}

	public void setCode(ConceptDescriptor objCode)
	{
		this.objCode = objCode;
	}

	public String getText()
	{
		return strText;
	}

	public void setText(String strText)
	{
		this.strText = strText;
	}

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

		return "ITKAcknowledgementDetail [RealmCodeList=" + strRealmCodeList + ", TypeId=" + objTypeId
			+ ", TemplateIdList=" + strTemplateIdList + ", TypeCode=" + strTypeCode
			+ ", Code=" + objCode + ", Text=" + strText + "]";
	}

	/**
	 * Writes a new hl7:acknowledgementDetail child under elemParent. It holds typeCode first, then
	 * the shared base children, then code and text in that order. Returns the new element, not the
	 * parent.
	 */
	public Element toElement(Element elemParent) throws Exception
	{
		validation();

		Element elemAcknowledgementDetail = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:acknowledgementDetail");
		XmlCreator.addAttribute(elemAcknowledgementDetail, "typeCode", strTypeCode);
		super.toElement(elemAcknowledgementDetail);

		// objCode is handed to the helper even when it is null, together with NoInformation as the
		// null flavor argument.
		createConceptDescriptorNS(
			elemAcknowledgementDetail, "urn:hl7-org:v3", "hl7:code", objCode, EnumNullFlavor.NoInformation);

		this.appendElementOnlyWithContentNS(elemAcknowledgementDetail, "urn:hl7-org:v3", "hl7:text", strText);

		return elemAcknowledgementDetail;
	}
}
