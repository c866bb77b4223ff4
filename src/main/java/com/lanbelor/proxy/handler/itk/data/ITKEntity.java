/*
 * Holds the entity's classCode, determinerCode and id on top of the fields shared through
 * ITKAckBase, and moves them between an HL7 entity element and Java values. Parsing from an
 * element and writing with toElement both reject an empty or missing classCode or determinerCode;
 * the value constructors and setters do not check anything.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.constant.EnumNullFlavor;
import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * ITKEntity represents the entity element as described
 * in the specification of ITK... 
 *  
 */
@SuppressWarnings("nls")
public class ITKEntity extends ITKAckBase {

	private String 			strClassCode;
	private String 			strDeterminerCode;
	/**
	 * The id is null after the default constructor, and no validation step checks it.
	 */
	private Identifier 		objId;
	
	public ITKEntity() {
		this.strClassCode 		= "";
		this.strDeterminerCode 	= "";
		this.objId 				= null;
	}
	
	/**
	 * Performs no validation; invalid codes are reported only when toElement runs.
	 */
	public ITKEntity( ArrayList<String>		objRealmCodeList,
			  		  Identifier 			objTypeId,
			  		  ArrayList<Identifier>	objTemplateIdList, 
					  String 				strClassCode, 
					  String 				strDeterminerCode,
					  Identifier 		    objId ) {
		super(objRealmCodeList, objTypeId, objTemplateIdList);
		this.strClassCode 		= strClassCode;
		this.strDeterminerCode 	= strDeterminerCode;
		this.objId 				= objId;
	}
	
	public ITKEntity(Element elemEntity) throws Exception {
		// The base constructor reads the shared parts of the element before the entity-specific
		// attributes below are read.
		super(elemEntity);
		this.strClassCode       = XmlInspector.getAttributeValue(elemEntity, "classCode");
		this.strDeterminerCode  = XmlInspector.getAttributeValue(elemEntity, "determinerCode");
		//
		Element elemIdentifier 	= XmlInspector.getSpecificElementByName(elemEntity, "id", "urn:hl7-org:v3");
		// The id is taken from the child 'id' element in the HL7 namespace.
		this.objId 				= CdaUtilities.createIdentifer(elemIdentifier);
		//
		validation();		
	}
	
	/**
	 * Both attributes are required; null and "" fail in the same way.
	 */
	private void validation() throws Exception {
		if ((strClassCode==null) || (strClassCode.equals(""))) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'entity' requires the attribute 'classCode'."));
		}
		if ((strDeterminerCode==null) || (strDeterminerCode.equals(""))) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'entity' requires the attribute 'determinerCode'."));
		}
	}

	public String getClassCode() {
		return this.strClassCode;
	}

	public void setClassCode(String strClassCode) {
		this.strClassCode = strClassCode;
	}
	
	public String getDeterminerCode() {
		return this.strDeterminerCode;
	}

	public void setDeterminerCode(String strDeterminerCode) {
		this.strDeterminerCode = strDeterminerCode;
	}

	public Identifier getId() {
		return this.objId;
	}
	
	public void setId(Identifier objId) {
		this.objId = objId;
	}

	@Override
	public String toString() {
	  	String strRealmCodeList = "";
		for (String strRealmCode : objRealmCodeList) {
			strRealmCodeList += strRealmCode+";";
		}
		//
		String strTemplateIdList = "";
		for (Identifier objTemplateId : objTemplateIdList) {
			strTemplateIdList += objTemplateId+";";
		}
		return 	"ITKEntity ["+
				"RealmCodeList=" + strRealmCodeList 			+ ", " +
				"TypeId=" + objTypeId 						+ ", " +
				"TemplateIdList=" + strTemplateIdList 		+ ", " +
				"ClassCode=" + strClassCode 						+ ", " +
				"DeterminerCode=" + strDeterminerCode 			+ ", " +
				"Id=" + objId 										+ 
				"]";
	}

	@Override
	public Element toElement(Element elemParent) throws Exception {
		// Validates before anything is appended, so a bad entity throws without leaving a partial
		// element under the parent.
		validation();
		//
		Element elemEntity = XmlCreator.appendElementNS(elemParent, "urn:hl7-org:v3", "hl7:entity");
		// Writes the two attributes first, then the base class's content, then the id as the last
		// child.
		XmlCreator.addAttribute(elemEntity, "determinerCode", this.strDeterminerCode);
		XmlCreator.addAttribute(elemEntity, "classCode", this.strClassCode);
		super.toElement(elemEntity);
		// EnumNullFlavor.NoInformation is handed to the helper together with objId, which may be
		// null.
		createIdentifierNS(elemEntity, "urn:hl7-org:v3", "hl7:id", objId, EnumNullFlavor.NoInformation);
		//
		return elemEntity;
	}

}
