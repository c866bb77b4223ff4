/*
 * Models an author element with required typeCode and contextControlCode attributes and one
 * assigned author device child, held as an ITKDevice. Unlike the other types in this package, it
 * has no realm, type or template id parts. Reading and writing both pass through validation(), so
 * an author missing either attribute or the device is rejected in both directions.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

public class ITKAuthor
{
	private String strTypeCode;
	private String strContextControlCode;
	private ITKDevice objAuthorDevice;

	/**
	 * With empty codes and no device, this object fails validation until all three are set.
	 */
	public ITKAuthor()
	{
		strTypeCode = "";
		strContextControlCode = "";
		objAuthorDevice = null;
	}

	public ITKAuthor(String strTypeCode, String strContextControlCode, ITKDevice objAuthorDevice)
	{
		this.strTypeCode = strTypeCode;
		this.strContextControlCode = strContextControlCode;
		this.objAuthorDevice = objAuthorDevice;
	}

	public ITKAuthor(Element elemAuthor) throws Exception
	{
		// Attributes
		strTypeCode = XmlInspector.getAttributeValue(elemAuthor, "typeCode");
		strContextControlCode = XmlInspector.getAttributeValue(elemAuthor, "contextControlCode");

		// Device
		Element elemDevice = XmlInspector.getSpecificElementByName(
			elemAuthor, "COCD_TP145207GB01.AssignedAuthorDevice", "urn:hl7-org:v3");
		// The device is constructed from whatever the lookup returns, so after this constructor
		// objAuthorDevice is never null. The device check in validation() therefore matters only
		// for the no-argument constructor and for setAuthorDevice(null).
		objAuthorDevice = new ITKDevice(elemDevice);

		validation();
	}

	private void validation() throws Exception
	{
		if (strTypeCode == null || strTypeCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'author' requires the attribute 'typeCode'."));
		}

		if (strContextControlCode == null || strContextControlCode.equals(""))
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'author' requires the attribute 'contextControlCode'."));
		}

		if (objAuthorDevice == null)
		{
			throw ITKException.schemaValidationFailure(new Throwable(
				"Element 'author' requires the child element 'COCD_TP145207GB01.AssignedAuthorDevice'."));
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

	public String getContextControlCode()
	{
		return strContextControlCode;
	}

	public void setContextControlCode(String strContextControlCode)
	{
		this.strContextControlCode = strContextControlCode;
	}

	public ITKDevice getAuthorDevice()
	{
		return objAuthorDevice;
	}

	public void setAuthorDevice(ITKDevice objAuthorDevice)
	{
		this.objAuthorDevice = objAuthorDevice;
	}

	public String toString()
	{
		return "ITKAuthor [TypeCode=" + strTypeCode + ", ContextControlCode=" + strContextControlCode
			+ ", AuthorDevice=" + objAuthorDevice + "]";
	}

	/**
	 * Adds an hl7:author child to elemParent carrying both attributes, lets the device write
	 * itself inside it, and returns the new author element. validation() runs first and guarantees
	 * the device is not null.
	 */
	public Element toElement(Element elemParent) throws Exception
	{
		validation();

		Element elemAuthor = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:author");

		XmlCreator.addAttribute(elemAuthor, "typeCode", strTypeCode);
		XmlCreator.addAttribute(elemAuthor, "contextControlCode", strContextControlCode);

		objAuthorDevice.toElement(elemAuthor);

		return elemAuthor;
	}
}
