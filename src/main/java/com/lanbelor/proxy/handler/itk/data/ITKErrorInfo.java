/*
 * Moves the five ITK errorInfo values (ErrorID, ErrorCode with its codeSystem attribute, ErrorText
 * and ErrorDiagnosticText) between XML and Java. Parsing and writing both require ErrorID,
 * ErrorCode and ErrorText to be non-empty; codeSystem and the diagnostic text may be empty.
 * toElement lets the caller choose the namespace, prefix and element name, and the one-argument
 * form uses the ITK defaults.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.w3c.dom.Element;

/**
 * ITKErrorInfo represents the errorInfo element as described
 * in the specification of ITK... 
 *  
 */
@SuppressWarnings("nls")
public class ITKErrorInfo {

	/**
	 * The default constructor sets every field to "", so a default instance fails validation until
	 * the required fields are set.
	 */
	private String strId;
	private String	strCode;
	private String strCodeSystem;
	private String strText;
	private String strDiagnosticText;
	
	public ITKErrorInfo() {
		this.strId   = "";
		this.strCode = "";
		this.strCodeSystem = "";
		this.strText = "";
		this.strDiagnosticText = "";
	}
	
	public ITKErrorInfo(Element elemErrorInfo) throws Exception {
		// Each child is looked up in the ITK namespace.
		this.strId   = XmlInspector.getContentByElementNameNS(elemErrorInfo, "ErrorID", "urn:nhs-itk:ns:201005");
		//
		Element elemErrorCode = XmlInspector.getSpecificElementByName(elemErrorInfo, "ErrorCode", "urn:nhs-itk:ns:201005");
		// The code is the element's text, while its codeSystem is an attribute on the same
		// element.
		this.strCode  = elemErrorCode.getTextContent();
		this.strCodeSystem = XmlInspector.getAttributeValue(elemErrorCode, "codeSystem");
		//
		this.strText = XmlInspector.getContentByElementNameNS(elemErrorInfo, "ErrorText", "urn:nhs-itk:ns:201005");
		this.strDiagnosticText  = XmlInspector.getContentByElementNameNS(elemErrorInfo, "ErrorDiagnosticText", "urn:nhs-itk:ns:201005");
		//
		validation();
	}
	
	/**
	 * Performs no validation; toElement checks the values before writing.
	 */
	public ITKErrorInfo( String strId, 
						 String strCode, 
						 String strCodeSystem,
						 String strText, 
						 String strDiagnosticText ) {
		this.strId = strId;
		this.strCode = strCode;
		this.strCodeSystem = strCodeSystem;
		this.strText = strText;
		this.strDiagnosticText = strDiagnosticText;
	}
	
	/**
	 * Only these three values are required; codeSystem and DiagnosticText are not checked.
	 */
	private void validation() throws Exception {
		if ((strId==null) || (strId.equals(""))) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'errorInfo' requires the child element 'ErrorID'."));
		}
		if ((strCode==null) || (strCode.equals(""))) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'errorInfo' requires the child element 'ErrorCode'."));
		}
		if ((strText==null) || (strText.equals(""))) {
			throw ITKException.schemaValidationFailure(new Throwable("Element 'errorInfo' requires the child element 'ErrorText'."));
		}
	}

	public String getId() {
		return this.strId;
	}

	public void setId(String strId) {
		this.strId = strId;
	}

	public String getCode() {
		return this.strCode;
	}

	public void setCode(String strCode) {
		this.strCode = strCode;
	}

	public String getCodeSystem() {
		return this.strCodeSystem;
	}

	public void setCodeSystem(String strCodeSystem) {
		this.strCodeSystem = strCodeSystem;
	}

	public String getText() {
		return this.strText;
	}

	public void setText(String strText) {
		this.strText = strText;
	}
	
	public String getDiagnosticText() {
		return this.strDiagnosticText;
	}

	public void setDiagnosticText(String strDiagnosticText) {
		this.strDiagnosticText = strDiagnosticText;
	}

	@Override
	public String toString() {
		return 	"ITKErrorInfo ["+
				"Id=" + strId  + ", " +
				"Code=" + strCode + ", " +
				"CodeSystem=" + strCodeSystem + ", " +
				"Text=" + strText + ", " +
				"DiagnosticText=" + strDiagnosticText +
				"]";
	}

	/**
	 * strPrefix must include its colon, because it is joined directly to each name; for example
	 * "itk:" + "errorInfo" gives "itk:errorInfo".
	 */
	public Element toElement( Element elemParent, 
	                          String  strNamespaceURI,
	                          String  strPrefix,
	                          String  strNodeName ) throws Exception {
		// Validates first, so nothing is appended when a required value is empty.
		validation();
		//
		Element elemErrorInfo = XmlCreator.appendElementNS(elemParent, strNamespaceURI, strPrefix+strNodeName);
		// The children are written in a fixed order: ErrorID, ErrorCode, ErrorText,
		// ErrorDiagnosticText.
		XmlCreator.appendElementNS(elemErrorInfo, strNamespaceURI, strPrefix+"ErrorID", strId);
		Element elemErrorCode = XmlCreator.appendElementNS(elemErrorInfo, strNamespaceURI, strPrefix+"ErrorCode", strCode);
		XmlCreator.addAttribute(elemErrorCode, "codeSystem", strCodeSystem);
		XmlCreator.appendElementNS(elemErrorInfo, strNamespaceURI, strPrefix+"ErrorText", strText);
		XmlCreator.appendElementNS(elemErrorInfo, strNamespaceURI, strPrefix+"ErrorDiagnosticText", strDiagnosticText);
		return elemErrorInfo;
	}

	public Element toElement(Element elemParent) throws Exception {
		// Writes an ITK 'errorInfo' element using the 'itk:' prefix.
		return toElement(elemParent, "urn:nhs-itk:ns:201005", "itk:", "errorInfo");
	}
}
