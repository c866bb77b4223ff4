/*
 * Builds a CDA structured body containing a single section whose code and title come from this
 * object. The section's text element is filled by a level-2 creator from the documentationOf
 * elements found under the owner element. The byte-array constructor leaves the code null and the
 * title empty, while the other resolves a type code into a concept descriptor.
 */
package com.lanbelor.cda.bppc.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.level2.CdaL2Creator;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BPPCBody extends CdaBody {
	
	// Members
	private ConceptDescriptor objCode;
	private String strTitle;
	
	public BPPCBody(byte[] byteFile, String strMediaType) {
		super(byteFile, strMediaType);
		objCode = null;
		strTitle = ""; 
	}

	public BPPCBody(String strL2TemplateFilename, String strLanguageCode, String strTypeCode, String strTitle) throws Exception {
		super(strL2TemplateFilename, strLanguageCode);
		// The descriptor is looked up in the XDS type-code scheme for the given language; any
		// exception propagates to the caller.
		objCode = CdaUtilities.createConceptDescriptor(CodeSystemDef.XdsCodes, SchemeSet.SchemeSets.TypeCodes, strLanguageCode, strTypeCode);
		this.strTitle = strTitle;
	}

	@Override
	protected Element createStructuredBody(Element elemOwnerDocument) throws Exception {
		
		Element elemComponent = (Element)XmlCreator.appendElement(elemOwnerDocument, "component");
		Element elemStructuredBody = (Element)XmlCreator.appendElement(elemComponent, "structuredBody");
		XmlCreator.addAttribute(elemStructuredBody, "classCode", strClassCode);
		XmlCreator.addAttribute(elemStructuredBody, "moodCode", strMoodCode);
		
		// With the byte-array constructor objCode is still null here and the title is empty.
		Element elemSection = createComponentSection(elemStructuredBody, null, objCode, strTitle);
		Element elemText = (Element)XmlCreator.appendElement(elemSection, "text");

		ArrayList<Node> objDocumentationOfNodeList = new ArrayList<Node>();
		// The search runs on the owner element after the new component was appended; the collected
		// nodes become the input that createLevel2 renders into elemText.
		XmlInspector.getSpecificElementsByName(objDocumentationOfNodeList, elemOwnerDocument, "documentationOf");
		// The creator is obtained for the template filename given at construction; it throws if
		// that fails.
		CdaL2Creator objCdaL2Creator = CdaL2Creator.getInstance(strL2TemplateFilename);
		objCdaL2Creator.createLevel2("documentationOf", strLanguageCode, elemText, objDocumentationOfNodeList);

		return elemStructuredBody;
	}
}
