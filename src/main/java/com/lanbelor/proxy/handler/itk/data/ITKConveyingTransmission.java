/*
 * Maps an HL7 v3 conveyingTransmission element to an identifier and an optional controlActEvent,
 * on top of the realm codes, type id and template ids handled by ITKAckBase. The element
 * constructor reads the id child and, when present, the event child. toElement writes the element,
 * the base content, the id and then the event, in that order. No required fields are checked, so a
 * missing event leaves objEvent null and it is simply not written.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKConveyingTransmission extends ITKAckBase {
	private Identifier			objId;
	private ITKActEvent			objEvent;

	public ITKConveyingTransmission() {
		objId = null;
		objEvent = null;
	}

	public ITKConveyingTransmission(ArrayList<String> objRealmCodeList, Identifier objTypeId, ArrayList<Identifier> objTemplateIdList, Identifier objId, ITKActEvent objEvent) {
		super(objRealmCodeList, objTypeId, objTemplateIdList);

		this.objId = objId;
		this.objEvent = objEvent;
	}

	public ITKConveyingTransmission(Element elemConveyingTransmission) throws Exception {
		super(elemConveyingTransmission);

		Element elemId = XmlInspector.getSpecificElementByName(elemConveyingTransmission, "id", "urn:hl7-org:v3");
		objId = CdaUtilities.createIdentifer(elemId);

		Element elemEvent = XmlInspector.getSpecificElementByName(elemConveyingTransmission, "controlActEvent", "urn:hl7-org:v3");
		// The event is optional here, unlike the entity of a communication function, so its
		// absence raises no error.
		if (elemEvent != null) {
			objEvent = new ITKActEvent(elemEvent);
		}
	}

	public Identifier getId() {
		return objId;
	}

	public void setId(Identifier objId) {
		this.objId = objId;
	}

	public ITKActEvent getEvent() {
		return objEvent;
	}

	public void setEvent(ITKActEvent objEvent) {
		this.objEvent = objEvent;
	}

	public String toString() {
		String strRealmCodeList = "";
		// Each list is joined with a trailing ";", so template ids [x, y] print as "x;y;" and an
		// empty list adds nothing.
		for (String strRealmCode : objRealmCodeList) {
			strRealmCodeList += strRealmCode + ";";
		}

		String strTemplateIdList = "";
		for (Identifier objTemplateId : objTemplateIdList) {
			strTemplateIdList += objTemplateId + ";";
		}

		return "ITKConveyingTransmission " +
				"[RealmCodeList=" + strRealmCodeList +
				", TypeId=" + objTypeId +
				", TemplateIdList=" + strTemplateIdList +
				", Id=" + objId +
				", Event=" + objEvent +
				"]";
	}

	public Element toElement(Element elemParent) throws Exception {
		Element elemConveyingTransmission = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:conveyingTransmission");

		super.toElement(elemConveyingTransmission);

		// The inherited identifier helper receives NoInformation as the null flavour for this id.
		createIdentifierNS(elemConveyingTransmission, "urn:hl7-org:v3", "hl7:id", objId, EnumNullFlavor.NoInformation);

		// Written only when set, matching the parser, which leaves objEvent null when no
		// controlActEvent child exists.
		if (objEvent != null) {
			objEvent.toElement(elemConveyingTransmission);
		}

		return elemConveyingTransmission;
	}
}
