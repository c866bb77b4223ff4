/*
 * Holds one coded value of the audit messages as four plain string properties, which are read and
 * written only through the getters and setters. Nothing is checked or converted on the way, so
 * each property stays null until a constructor or setter gives it a value.
 */
package generated.atna.dicom95;

/**
 * Stand-in for the class the JAXB compiler makes from the DICOM Supplement 95 audit message
 * schema: the coded value type (attributes csd-code, codeSystemName, displayName,
 * originalText) that the audit messages use for event IDs, event types and the audit source type.
 */
public class CodedValueType {

	protected String code;
	protected String codeSystemName;
	protected String displayName;
	protected String originalText;

	public CodedValueType() {
	}

	/**
	 * The arguments are taken in the order code, code system name, display name, original text,
	 * and each one is stored as it is, null included.
	 */
	public CodedValueType(String code, String codeSystemName, String displayName, String originalText) {
		this.code = code;
		this.codeSystemName = codeSystemName;
		this.displayName = displayName;
		this.originalText = originalText;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public void setCodeSystemName(String value) {
		this.codeSystemName = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setOriginalText(String value) {
		this.originalText = value;
	}
}
