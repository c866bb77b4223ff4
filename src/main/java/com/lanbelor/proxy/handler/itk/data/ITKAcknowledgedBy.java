/*
 * Models an acknowledgedBy element, which may carry a numeric name suffix, on top of the shared
 * realm code, type id and template id parts. Parsing runs the base constructor, then reads
 * typeCode and the suffix from the element name. It then builds one conveyingTransmission object
 * and one detail object per acknowledgementDetail child, and validates last. toElement validates
 * again, because setters can change the state. It then writes the element under the same suffixed
 * name, so a parsed acknowledgedBy1 is written back as hl7:acknowledgedBy1.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKAcknowledgedBy extends ITKAckBase
{
	private String strTypeCode;
	/**
	 * Text after "acknowledgedBy" in the element name. It is appended to the output element name
	 * and used in validation messages.
	 */
	private String strSuffix;
	private ITKConveyingTransmission objConvTransmission;
	private ArrayList<ITKAcknowledgementDetail> objAckDetailList;

	/**
	 * The implicit super() gives empty realm and template lists and a null type id. With an empty
	 * typeCode and no transmission, this object fails validation, so toElement throws until both
	 * are set.
	 */
	public ITKAcknowledgedBy()
	{
		strTypeCode = "";
		strSuffix = "";
		objConvTransmission = null;
		objAckDetailList = new ArrayList<ITKAcknowledgementDetail>();
	}

	public ITKAcknowledgedBy(
		ArrayList<String> objRealmCodeList,
		Identifier objTypeId,
		ArrayList<Identifier> objTemplateIdList,
		String strTypeCode,
		String strSuffix,
		ITKConveyingTransmission objConvTransmission,
		ArrayList<ITKAcknowledgementDetail> objAckDetailList)
	{
		super(objRealmCodeList, objTypeId, objTemplateIdList);
		this.strTypeCode = strTypeCode;
		this.strSuffix = strSuffix;
		this.objConvTransmission = objConvTransmission;
		this.objAckDetailList = objAckDetailList;
	}

	public ITKAcknowledgedBy(Element elemAcknowledgedBy) throws Exception
	{
		super(elemAcknowledgedBy);

		strTypeCode = XmlInspector.getAttributeValue(elemAcknowledgedBy, "typeCode");
		strSuffix = extractSuffix(elemAcknowledgedBy);

		Element elemConvTransmission = XmlInspector.getSpecificElementByName(
			elemAcknowledgedBy, "conveyingTransmission", "urn:hl7-org:v3");
		// A missing conveyingTransmission is recorded as null here and reported by validation() at
		// the end, after every other part has been read.
		if (elemConvTransmission != null)
		{
			objConvTransmission = new ITKConveyingTransmission(elemConvTransmission);
		}
		else
		{
			objConvTransmission = null;
		}

		// The field list is created before toAckDetailList runs, because that method appends to
		// it. The local list with the same name holds only the matching child elements.
		this.objAckDetailList = new ArrayList<ITKAcknowledgementDetail>();
		ArrayList<Element> objAckDetailList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objAckDetailList, elemAcknowledgedBy, "acknowledgementDetail", "urn:hl7-org:v3");
		toAckDetailList(objAckDetailList);

		validation();
	}

	private void toAckDetailList(ArrayList<Element> objAckDetailList) throws Exception
	{
		// Each detail constructor validates its own typeCode, so one bad acknowledgementDetail
		// child makes the whole parse throw.
		for (Element elemAckDetail : objAckDetailList)
		{
			this.objAckDetailList.add(new ITKAcknowledgementDetail(elemAckDetail));
		}
	}

	/**
	 * The suffix is the node name, without any prefix, with "acknowledgedBy" removed. For example, "acknowledgedBy1"
	 * gives "1" and plain "acknowledgedBy" gives "". The local name is only used when the node
	 * name is null or empty.
	 */
	private String extractSuffix(Element elemAcknowledgedBy) throws Exception
	{
		String strNodeName = elemAcknowledgedBy.getNodeName();
		
		if (strNodeName == null || strNodeName.equals(""))
		{
			strNodeName = elemAcknowledgedBy.getLocalName();
		}

		if (strNodeName != null && !strNodeName.equals(""))
		{
			// Without a prefix, indexOf returns -1 and substring(0) keeps the whole name. For
			// example, "hl7:acknowledgedBy2" is cut at index 3 to "acknowledgedBy2", which then
			// gives "2".
			return strNodeName.substring(strNodeName.indexOf(':') + 1).replace("acknowledgedBy", "");
		}

		return "";
	}

	/**
	 * Both checks throw the result of ITKException.schemaValidationFailure, with a message naming
	 * the suffixed element. The null check on the transmission is what lets toElement dereference
	 * it without a further guard.
	 */
	private void validation() throws Exception
	{
		if (strTypeCode == null || strTypeCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'acknowledgedBy" + strSuffix + "' requires the attribute '" + "typeCode" + "'."));
		}

		if (objConvTransmission == null)
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'acknowledgedBy" + strSuffix + "' requires the child element '" + "conveyingTransmission" + "'."));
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

	public String getSuffix()
	{
		return strSuffix;
	}

	public void setSuffix(String strSuffix)
	{
		this.strSuffix = strSuffix;
	}

	public ITKConveyingTransmission getConvTransmission()
	{
		return objConvTransmission;
	}

	public void setConvTransmission(ITKConveyingTransmission objConvTransmission)
	{
		this.objConvTransmission = objConvTransmission;
	}

	public ArrayList<ITKAcknowledgementDetail> getAckDetailList()
	{
		return objAckDetailList;
	}

	public void setAckDetailList(ArrayList<ITKAcknowledgementDetail> objAckDetailList)
	{
		this.objAckDetailList = objAckDetailList;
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

		String strAckDetailList = "";
		for (ITKAcknowledgementDetail objAckDetail : objAckDetailList)
		{
			strAckDetailList += objAckDetail + ";";
		}

		return "ITKAcknowledgedBy [RealmCodeList=" + strRealmCodeList + ", TypeId=" + objTypeId
			+ ", TemplateIdList=" + strTemplateIdList + ", TypeCode=" + strTypeCode + ", Suffix="
			+ strSuffix + ", ConvTransmission=" + objConvTransmission + ", AckDetail=" + strAckDetailList + "]";
	}

	public Element toElement(Element elemParent) throws Exception
	{
		validation();

		// typeCode is set as an attribute before any child is added. The children then follow in a
		// fixed order: shared base parts, conveyingTransmission, then each detail.
		Element elemAcknowledgedBy = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:acknowledgedBy" + strSuffix);
		XmlCreator.addAttribute(elemAcknowledgedBy, "typeCode", strTypeCode);
		super.toElement(elemAcknowledgedBy);
		objConvTransmission.toElement(elemAcknowledgedBy);

		// A null detail list, possible through the setter, writes no details rather than failing.
		if (objAckDetailList != null)
		{
			for (ITKAcknowledgementDetail objAckDetail : objAckDetailList)
			{
				objAckDetail.toElement(elemAcknowledgedBy);
			}
		}

		return elemAcknowledgedBy;
	}
}
