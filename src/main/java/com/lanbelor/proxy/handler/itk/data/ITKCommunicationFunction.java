/*
 * Maps an HL7 v3 communicationFunction element, whose name may carry a suffix such as "Rcv", to a
 * type code, that suffix and an ITKEntity, on top of the realm codes, type id and template ids
 * handled by ITKAckBase. The element constructor reads the typeCode attribute, the suffix and the
 * entity child, then validates. toElement validates again, then writes the element name with the
 * same suffix, the typeCode attribute, the base content and the entity, in that order. Setters do
 * not validate, so a bad state only shows up when toElement runs.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKCommunicationFunction extends ITKAckBase {
	private String				strTypeCode;
	private String				strSuffix;
	private ITKEntity			objEntity;

	/**
	 * Leaves typeCode empty and entity null, which validation rejects, so toElement throws until
	 * setTypeCode and setEntity supply values; the empty suffix yields the plain element name
	 * communicationFunction.
	 */
	public ITKCommunicationFunction() {
		strTypeCode = "";
		strSuffix = "";
		objEntity = null;
	}

	public ITKCommunicationFunction(ArrayList<String> objRealmCodeList, Identifier objTypeId, ArrayList<Identifier> objTemplateIdList, String strTypeCode, String strSuffix, ITKEntity objEntity) {
		super(objRealmCodeList, objTypeId, objTemplateIdList);

		this.strTypeCode = strTypeCode;
		this.strSuffix = strSuffix;
		this.objEntity = objEntity;
	}

	public ITKCommunicationFunction(Element elemCommunicationFunction) throws Exception {
		super(elemCommunicationFunction);

		strTypeCode = XmlInspector.getAttributeValue(elemCommunicationFunction, "typeCode");

		// Read before validation runs because its error messages embed the suffix to name the
		// failing element.
		strSuffix = extractSuffix(elemCommunicationFunction);

		Element elemEntity = XmlInspector.getSpecificElementByName(elemCommunicationFunction, "entity", "urn:hl7-org:v3");
		if (elemEntity != null) {
			objEntity = new ITKEntity(elemEntity);
		}

		validation();
	}

	/**
	 * Returns the node name without its prefix and with "communicationFunction" removed, e.g. "communicationFunctionRcv"
	 * gives "Rcv". Falls back to the local name, and returns "" when both are empty.
	 */
	private String extractSuffix(Element elemCommFunction) throws Exception {
		String strNodeName = elemCommFunction.getNodeName();
		if (strNodeName == null || strNodeName.equals("")) {
			strNodeName = elemCommFunction.getLocalName();
		}

		if (strNodeName == null || strNodeName.equals("")) {
			return "";
		} else {
			// indexOf gives -1 when there is no prefix, so substring(0) keeps the whole name;
			// "hl7:communicationFunctionSnd" becomes "communicationFunctionSnd" and then "Snd".
			return strNodeName.substring(strNodeName.indexOf(':') + 1).replace("communicationFunction", "");
		}
	}

	/**
	 * Requires a non-empty typeCode and a non-null entity; the first missing one raises a schema
	 * validation failure, so only one problem is reported per call.
	 */
	private void validation() throws Exception {
		if (strTypeCode == null || strTypeCode.equals("")) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'communicationFunction" + strSuffix + "' requires the attribute '" + "typeCode" + "'."));
		}

		if (objEntity == null) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'communicationFunction" + strSuffix + "' requires the child element '" + "entity" + "'."));
		}
	}

	public String getTypeCode() {
		return strTypeCode;
	}

	public void setTypeCode(String strTypeCode) {
		this.strTypeCode = strTypeCode;
	}

	public String getSuffix() {
		return strSuffix;
	}

	/**
	 * The suffix becomes part of the element name written by toElement, so changing it renames the
	 * output element.
	 */
	public void setSuffix(String strSuffix) {
		this.strSuffix = strSuffix;
	}

	public ITKEntity getEntity() {
		return objEntity;
	}

	public void setEntity(ITKEntity objEntity) {
		this.objEntity = objEntity;
	}

	public String toString() {
		String strRealmCodeList = "";
		// Realm codes and template ids are each joined with a trailing separator, so ["a","b"]
		// prints as "a;b;" and an empty list prints as nothing.
		for (String strRealmCode : objRealmCodeList) {
			strRealmCodeList += strRealmCode + ";";
		}

		String strTemplateIdList = "";
		for (Identifier objTemplateId : objTemplateIdList) {
			strTemplateIdList += objTemplateId + ";";
		}

		return "ITKCommunicationFunction " +
				"[RealmCodeList=" + strRealmCodeList +
				", TypeId=" + objTypeId +
				", TemplateIdList=" + strTemplateIdList +
				", TypeCode=" + strTypeCode +
				", Suffix=" + strSuffix +
				", Entity=" + objEntity +
				"]";
	}

	public Element toElement(Element elemParent) throws Exception {
		// Validates before appending anything, so a missing typeCode or entity throws without
		// leaving a half-built element under the parent, and objEntity is known to be non-null
		// when it is written below.
		validation();

		// Appending the parsed suffix back onto the name means an element read as
		// communicationFunctionRcv is written out under the same name.
		Element elemCommunicationFunction = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:communicationFunction" + strSuffix);

		XmlCreator.addAttribute(elemCommunicationFunction, "typeCode", strTypeCode);

		super.toElement(elemCommunicationFunction);

		objEntity.toElement(elemCommunicationFunction);

		return elemCommunicationFunction;
	}
}
