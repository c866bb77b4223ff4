/*
 * Maps an HL7 v3 COCD_TP145207GB01.AssignedAuthorDevice element, which wraps an
 * assignedAuthoringDevice element, to flat fields split between those two levels, plus an
 * ITKOrganization for the represented organization. The element constructor reads the outer
 * attributes and identifiers, then the inner device attributes, names, template id and
 * organization, and validates. toElement validates, then rebuilds the same two-level structure,
 * delegating the organization to ITKOrganization. Setters and the field-by-field constructor do
 * not validate, so missing values are only caught when toElement runs.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.CdaBaseContent;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

public class ITKDevice extends CdaBaseContent {
	/**
	 * The outer AssignedAuthorDevice element's own classCode and templateId, kept apart from the
	 * same-named values of the nested assignedAuthoringDevice.
	 */
	private String											strAuthorClassCode;
	private Identifier										objAuthorTemplateId;

	/**
	 * Values of the nested assignedAuthoringDevice element, except objId, which is read from and
	 * written to the outer element.
	 */
	private String											strClassCode;
	private String											strDeterminerCode;
	private Identifier										objId;
	private String											strManufacturerModelName;
	private String											strSoftwareName;
	private Identifier										objTemplateId;
	private ITKOrganization									objOrganization;

	/**
	 * Empty codes and null template ids and organization fail validation, so toElement throws
	 * until the setters fill every required value.
	 */
	public ITKDevice() {
		strAuthorClassCode = "";
		objAuthorTemplateId = null;

		strClassCode = "";
		strDeterminerCode = "";
		objId = null;
		strManufacturerModelName = "";
		strSoftwareName = "";
		objTemplateId = null;
		objOrganization = null;
	}

	public ITKDevice(String strAuthorClassCode, Identifier objAuthorTemplateId, String strClassCode, String strDeterminerCode, Identifier objId, String strManufacturerModelName, String strSoftwareName, Identifier objTemplateId, ITKOrganization objOrganization) {
		this.strAuthorClassCode = strAuthorClassCode;
		this.objAuthorTemplateId = objAuthorTemplateId;

		this.strClassCode = strClassCode;
		this.strDeterminerCode = strDeterminerCode;
		this.objId = objId;
		this.strManufacturerModelName = strManufacturerModelName;
		this.strSoftwareName = strSoftwareName;
		this.objTemplateId = objTemplateId;
		this.objOrganization = objOrganization;
	}

	public ITKDevice(Element elemDevice) throws Exception {
		// Read from the outer element, as are the id and the first templateId below; the inner
		// device's own attributes come from the assignedAuthoringDevice child.
		strAuthorClassCode = XmlInspector.getAttributeValue(elemDevice, "classCode");

		Element elemIdentifier = XmlInspector.getSpecificElementByName(elemDevice, "id", "urn:hl7-org:v3");
		objId = CdaUtilities.createIdentifer(elemIdentifier);

		Element elemAuthorTemplateId = XmlInspector.getSpecificElementByName(elemDevice, "templateId", "urn:hl7-org:v3");
		objAuthorTemplateId = CdaUtilities.createIdentifer(elemAuthorTemplateId);

		// The lookups below start from this child rather than elemDevice, which is how the inner
		// templateId is kept separate from the outer one read above.
		Element elemAssignedAuthoringDevice = XmlInspector.getSpecificElementByName(elemDevice, "assignedAuthoringDevice", "urn:hl7-org:v3");

		strClassCode = XmlInspector.getAttributeValue(elemAssignedAuthoringDevice, "classCode");
		strDeterminerCode = XmlInspector.getAttributeValue(elemAssignedAuthoringDevice, "determinerCode");

		strManufacturerModelName = XmlInspector.getContentByElementNameNS(elemAssignedAuthoringDevice, "manufacturerModelName", "urn:hl7-org:v3");
		strSoftwareName = XmlInspector.getContentByElementNameNS(elemAssignedAuthoringDevice, "softwareName", "urn:hl7-org:v3");

		Element elemTemplateId = XmlInspector.getSpecificElementByName(elemAssignedAuthoringDevice, "templateId", "urn:hl7-org:v3");
		objTemplateId = CdaUtilities.createIdentifer(elemTemplateId);

		Element elemOrganization = XmlInspector.getSpecificElementByName(elemAssignedAuthoringDevice, "representedOrganization", "urn:hl7-org:v3");
		// An absent representedOrganization leaves the field null, which validation then rejects.
		if (elemOrganization != null) {
			objOrganization = new ITKOrganization(elemOrganization);
		} else {
			objOrganization = null;
		}

		// Runs only after every field is read, so an instance built from an element has both class
		// codes, the determiner code, both template ids and an organization.
		validation();
	}

	/**
	 * Checks six required values, outer ones first; an identifier must be non-null and report
	 * hasValue, and the first failure throws a schema validation failure naming the element and
	 * the missing attribute or child. objId, manufacturerModelName and softwareName are not
	 * checked here.
	 */
	private void validation() throws Exception {
		if (strAuthorClassCode == null || strAuthorClassCode.equals("")) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'COCD_TP145207GB01.AssignedAuthorDevice' requires the attribute '" + "classCode" + "'."));
		}

		if (objAuthorTemplateId == null || objAuthorTemplateId.hasValue() == false) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'COCD_TP145207GB01.AssignedAuthorDevice' requires the child element '" + "templateId" + "'."));
		}

		if (strClassCode == null || strClassCode.equals("")) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'assignedAuthoringDevice' requires the attribute '" + "classCode" + "'."));
		}

		if (strDeterminerCode == null || strDeterminerCode.equals("")) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'assignedAuthoringDevice' requires the attribute '" + "determinerCode" + "'."));
		}

		if (objTemplateId == null || objTemplateId.hasValue() == false) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'assignedAuthoringDevice' requires the child element '" + "templateId" + "'."));
		}

		if (objOrganization == null) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'assignedAuthoringDevice' requires the child element '" + "representedOrganization" + "'."));
		}
	}

	public String getAuthorClassCode() {
		return strAuthorClassCode;
	}

	public void setAuthorClassCode(String strAuthorClassCode) {
		this.strAuthorClassCode = strAuthorClassCode;
	}

	public Identifier getAuthorTemplateId() {
		return objAuthorTemplateId;
	}

	public void setAuthorTemplateId(Identifier objAuthorTemplateId) {
		this.objAuthorTemplateId = objAuthorTemplateId;
	}

	public String getClassCode() {
		return strClassCode;
	}

	public void setClassCode(String strClassCode) {
		this.strClassCode = strClassCode;
	}

	public String getDeterminerCode() {
		return strDeterminerCode;
	}

	public void setDeterminerCode(String strDeterminerCode) {
		this.strDeterminerCode = strDeterminerCode;
	}

	public Identifier getId() {
		return objId;
	}

	public void setId(Identifier objId) {
		this.objId = objId;
	}

	public String getManufacturerModelName() {
		return strManufacturerModelName;
	}

	public void setManufacturerModelName(String strManufacturerModelName) {
		this.strManufacturerModelName = strManufacturerModelName;
	}

	public String getSoftwareName() {
		return strSoftwareName;
	}

	public void setSoftwareName(String strSoftwareName) {
		this.strSoftwareName = strSoftwareName;
	}

	public Identifier getTemplateId() {
		return objTemplateId;
	}

	public void setTemplateId(Identifier objTemplateId) {
		this.objTemplateId = objTemplateId;
	}

	public ITKOrganization getOrganization() {
		return objOrganization;
	}

	public void setOrganization(ITKOrganization objOrganization) {
		this.objOrganization = objOrganization;
	}

	public String toString() {
		return "ITKDevice " +
				"[Author:ClassCode=" + strAuthorClassCode +
				", Author:TemplateId=" + objAuthorTemplateId +

				", ClassCode=" + strClassCode +
				", DeterminerCode=" + strDeterminerCode +
				", Id=" + objId +
				", ManufacturerModelName=" + strManufacturerModelName +
				", SoftwareName=" + strSoftwareName +
				", TemplateId=" + objTemplateId +
				", Organization=" + objOrganization +
				"]";
	}

	public Element toElement(Element elemParent) throws Exception {
		// Validation comes first so that a missing value throws before anything is appended to the
		// parent, and objOrganization is non-null by the time it is written.
		validation();

		Element elemITKAuthorDevice = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:COCD_TP145207GB01.AssignedAuthorDevice");
		XmlCreator.addAttribute(elemITKAuthorDevice, "classCode", strAuthorClassCode);

		// The outer element gets its id before its templateId; the inner element then gets its
		// attributes, model name, software name, templateId and organization, in that order.
		createIdentifierNS(elemITKAuthorDevice, "urn:hl7-org:v3", "hl7:id", objId, EnumNullFlavor.NoInformation);
		createIdentifierNS(elemITKAuthorDevice, "urn:hl7-org:v3", "hl7:templateId", objAuthorTemplateId, EnumNullFlavor.NoInformation);

		Element elemAuthoringDevice = XmlCreator.appendElementNS(elemITKAuthorDevice, "urn:hl7-org:v3", "hl7:assignedAuthoringDevice");
		XmlCreator.addAttribute(elemAuthoringDevice, "classCode", strClassCode);
		XmlCreator.addAttribute(elemAuthoringDevice, "determinerCode", strDeterminerCode);
		// Neither name is checked by validation; each is passed to appendRequiredElementNS with
		// NoInformation as the null flavour.
		appendRequiredElementNS(elemAuthoringDevice, "urn:hl7-org:v3", "hl7:manufacturerModelName", strManufacturerModelName, EnumNullFlavor.NoInformation);
		appendRequiredElementNS(elemAuthoringDevice, "urn:hl7-org:v3", "hl7:softwareName", strSoftwareName, EnumNullFlavor.NoInformation);

		createIdentifierNS(elemAuthoringDevice, "urn:hl7-org:v3", "hl7:templateId", objTemplateId, EnumNullFlavor.NoInformation);

		// Appended inside assignedAuthoringDevice, after its templateId.
		objOrganization.toElement(elemAuthoringDevice);

		return elemITKAuthorDevice;
	}
}
