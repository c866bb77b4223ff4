/*
 * Models a controlActEvent element with required classCode and moodCode attributes, an optional
 * author and any number of reason children. The element may carry a numeric name suffix. The
 * element constructor reads the base parts, then the suffix, attributes, author and reasons, and
 * validates last. toElement validates again and writes the element under the same suffixed name.
 * The suffix also selects extra rules: for suffix "1" an author is required and reasons are
 * forbidden, while other suffixes accept either.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKActEvent extends ITKAckBase
{
	private String strClassCode;
	private String strMoodCode;
	private ITKAuthor objAuthor;
	private ArrayList<ITKReason> objReasonList;
	/**
	 * Text after "controlActEvent" in the element name. The value "1" switches on the author and
	 * reason checks in validation().
	 */
	private String strSuffix;

	/**
	 * Empty classCode and moodCode make a fresh object fail validation, so toElement throws until
	 * both are set. The suffix starts empty, so the stricter suffix-1 rules are off.
	 */
	public ITKActEvent()
	{
		strClassCode = "";
		strMoodCode = "";
		objAuthor = null;
		objReasonList = new ArrayList<ITKReason>();
		strSuffix = "";
	}
	
	public ITKActEvent(
		ArrayList<String> objRealmCodeList,
		Identifier objTypeId,
		ArrayList<Identifier> objTemplateIdList,
		String strClassCode,
		String strMoodCode,
		ITKAuthor objAuthor,
		ArrayList<ITKReason> objReasonList,
		String strSuffix)
	{
		super(objRealmCodeList, objTypeId, objTemplateIdList);
		this.strClassCode = strClassCode;
		this.strMoodCode = strMoodCode;
		this.objAuthor = objAuthor;
		this.objReasonList = objReasonList;
		this.strSuffix = strSuffix;
	}

	public ITKActEvent(Element elemEvent) throws Exception
	{
		super(elemEvent);
		
		// The suffix is read before validation() runs, so the suffix-1 rules also apply to parsed
		// elements.
		strSuffix = extractSuffix(elemEvent);
		strClassCode = XmlInspector.getAttributeValue(elemEvent, "classCode");
		strMoodCode = XmlInspector.getAttributeValue(elemEvent, "moodCode");

		// Author
		Element elemAuthor = XmlInspector.getSpecificElementByName(elemEvent, "author", "urn:hl7-org:v3");
		// A missing author stays null here. Only validation() decides, based on the suffix,
		// whether that is an error.
		if (elemAuthor != null)
		{
			objAuthor = new ITKAuthor(elemAuthor);
		}
		else
		{
			objAuthor = null;
		}
		
		// Reason
		ArrayList<Element> objReasonList = new ArrayList<Element>();
		XmlInspector.getSpecificElementsByName(objReasonList, elemEvent, "reason", "urn:hl7-org:v3");
		toReasonList(objReasonList);

		validation();
	}
	
	/**
	 * The suffix is the node name, without any namespace prefix, with "controlActEvent" removed. For example, "controlActEvent1"
	 * gives "1" and plain "controlActEvent" gives "". The local name is only used when the node
	 * name is null or empty.
	 */
	private String extractSuffix(Element elemActEvent) throws Exception
	{
		String strNodeName = elemActEvent.getNodeName();
		
		if (strNodeName == null || strNodeName.equals(""))
		{
			strNodeName = elemActEvent.getLocalName();
		}

		if (strNodeName != null && !strNodeName.equals(""))
		{
			// For example, "hl7:controlActEvent1" has ':' at index 3, which leaves
			// "controlActEvent1" and then "1". A name without a prefix goes through substring(0)
			// unchanged.
			return strNodeName.substring(strNodeName.indexOf(':') + 1).replace("controlActEvent", "");
		}
		
		return "";
	}
	
	private void toReasonList(ArrayList<Element> objReasonList) throws Exception
	{
		for (Element elemReason : objReasonList)
		{
			this.objReasonList.add(new ITKReason(elemReason));
		}
	}
	
	/**
	 * Attribute checks run first, so a controlActEvent1 missing classCode reports the attribute,
	 * not the author. The suffix test is an exact string comparison with "1", so "01" skips the
	 * author and reason rules.
	 */
	private void validation() throws Exception
	{
		if (strClassCode == null || strClassCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'controlActEvent' requires the attribute 'classCode'."));
		}
		
		if (strMoodCode == null || strMoodCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'controlActEvent' requires the attribute 'moodCode'."));
		}
		
		// controlActEvent1 must have an author and no reasons
		if (strSuffix != null && strSuffix.equals("1"))
		{
			if (objAuthor == null)
			{
				throw ITKException.schemaValidationFailure(new Throwable(
					"Element 'controlActEvent" + strSuffix + "' requires the child element '" + "author" + "'."));	
			}
			
			// A suffix-1 event with one reason fails here, while one with an empty or null reason
			// list passes.
			if (objReasonList != null && objReasonList.size() > 0)
			{
				throw ITKException.schemaValidationFailure(new Throwable(
					"Element 'controlActEvent" + strSuffix + "' may not have any element '" + "reason" + "'."));
			}			
		}		
	}

	public String getClassCode()
	{
		return strClassCode;
	}

	public void setClassCode(String strClassCode)
	{
		this.strClassCode = strClassCode;
	}

	public String getMoodCode()
	{
		return strMoodCode;
	}

	public void setMoodCode(String strMoodCode)
	{
		this.strMoodCode = strMoodCode;
	}

	public ITKAuthor getAuthor()
	{
		return objAuthor;
	}

	public void setAuthor(ITKAuthor objAuthor)
	{
		this.objAuthor = objAuthor;
	}
	
	public ArrayList<ITKReason> getReasonList()
	{
		return objReasonList;
	}

	public void setReasonList(ArrayList<ITKReason> objReasonList)
	{
		this.objReasonList = objReasonList;
	}

	public String getSuffix()
	{
		return strSuffix;
	}

	public void setSuffix(String strSuffix)
	{
		this.strSuffix = strSuffix;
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
		
		String strReasonList = "";
		for(ITKReason objReason : objReasonList)
		{
			strReasonList += objReason + ";";
		}

		return "ITKEvent [RealmCodeList=" + strRealmCodeList + ", TypeId=" + objTypeId
			+ ", TemplateIdList=" + strTemplateIdList + ", ClassCode=" + strClassCode + ", MoodCode="
			+ strMoodCode + ", Suffix=" + strSuffix + ", Author=" + objAuthor + ", ReasonList=" + strReasonList + "]";
	}

	public Element toElement(Element elemParent) throws Exception
	{
		validation();

		// Attributes are written moodCode first, then classCode. The base children follow, then
		// the author if present, then each reason in list order.
		Element elemActEvent = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:controlActEvent" + strSuffix);
		XmlCreator.addAttribute(elemActEvent, "moodCode", strMoodCode);
		XmlCreator.addAttribute(elemActEvent, "classCode", strClassCode);

		super.toElement(elemActEvent);
		
		// A null author is accepted at this point because validation() above has already thrown
		// for suffix 1 when the author is missing.
		if (objAuthor != null)
		{
			objAuthor.toElement(elemActEvent);
		}
		
		for(ITKReason objReason: objReasonList)
		{
			objReason.toElement(elemActEvent);
		}
		
		return elemActEvent;
	}
}
