/*
 * Serializable holder for one set of CDA rendering settings keyed by a class code: stylesheet
 * name, character encoding, date and time formats, base style URLs for HTML and PDF output, two
 * translation flags and a media-embedding setting. It has no behaviour beyond getters, setters, a
 * field-by-field toString and a copying clone.
 */
package config.data;

import java.io.Serializable;

public class CdaStylesheet implements Serializable {

	/**
	 * Fixed identifier checked on deserialization, so recompiling without field changes still
	 * reads earlier serialized instances.
	 */
	private static final long serialVersionUID = -8337918861784422550L;

	private String strClassCode;
	private String strStylesheet;
	private String strEncoding;
	private String strDateFormat;
	private String strTimeFormat;

	private String strBaseStyleUrl;
	private String strPdfBaseStyleUrl;
	private boolean bolDisplayTranslation;
	private boolean bolTranslateLabels;
	private String strMediaEmbedding;
	
	/**
	 * Starts every string at "" and both flags at false, so a default instance returns empty
	 * values rather than null; only the full constructor or the setters can bring in null.
	 */
	public CdaStylesheet() {
		strStylesheet  = "";
		strEncoding    = "";
		strDateFormat  = "";
		strTimeFormat  = "";
		strClassCode   = "";
		
		strBaseStyleUrl     = "";
		strPdfBaseStyleUrl = "";
		
		bolDisplayTranslation = false;
		bolTranslateLabels = false;
		strMediaEmbedding  = "";
	}
	
	/**
	 * Stores every argument as given, with no null or empty checks; argument order matters because
	 * eight of the ten parameters are Strings.
	 */
	public CdaStylesheet(String strClassCode, String strStylesheet, String strEncoding, String strDateFormat, String strTimeFormat, 
			String strBaseStyleUrl, String strPdfBaseStyleUrl, boolean bolDisplayTranslation, boolean bolTranslateLabels, String strMediaEmbedding) {
		this.strClassCode = strClassCode;
		this.strStylesheet = strStylesheet;
		this.strEncoding = strEncoding;
		this.strDateFormat = strDateFormat;
		this.strTimeFormat = strTimeFormat;
		
		this.strBaseStyleUrl = strBaseStyleUrl;
		this.strPdfBaseStyleUrl = strPdfBaseStyleUrl;
		this.bolDisplayTranslation = bolDisplayTranslation;	
		this.bolTranslateLabels = bolTranslateLabels;
		this.strMediaEmbedding = strMediaEmbedding;
	}
	
	/**
	 * Lists all ten fields in a fixed order; null fields print as "null".
	 */
	public String toString() {
		String strValue = "CdaStylesheet ["
			+ "ClassCode=" + strClassCode
			+ ", Stylesheet=" + strStylesheet 
			+ ", Encoding=" + strEncoding
			+ ", DateFormat=" + strDateFormat
			+ ", TimeFormat=" + strTimeFormat 
			+ ", BaseStyleUrl=" + strBaseStyleUrl
			+ ", PdfBaseStyleUrl=" + strPdfBaseStyleUrl 
			+ ", DisplayTranslation=" + bolDisplayTranslation
			+ ", TranslateLabels=" + bolTranslateLabels
			+ ", MediaEmbedding=" + strMediaEmbedding + "]";
		return strValue;
	}

	public String getClassCode() {
		return strClassCode;
	}

	public void setClassCode(String strClassCode) {
		this.strClassCode = strClassCode;
	}

	public String getStylesheet() {
		return strStylesheet;
	}

	public void setStylesheet(String strStylesheet) {
		this.strStylesheet = strStylesheet;
	}

	public String getEncoding() {
		return strEncoding;
	}

	public void setEncoding(String strEncoding) {
		this.strEncoding = strEncoding;
	}

	public String getDateFormat() {
		return strDateFormat;
	}

	public void setDateFormat(String strDateFormat) {
		this.strDateFormat = strDateFormat;
	}

	public String getTimeFormat() {
		return strTimeFormat;
	}

	public void setTimeFormat(String strTimeFormat) {
		this.strTimeFormat = strTimeFormat;
	}

	public String getBaseStyleUrl() {
		return strBaseStyleUrl;
	}

	public void setBaseStyleUrl(String strBaseStyleUrl) {
		this.strBaseStyleUrl = strBaseStyleUrl;
	}

	public String getPdfBaseStyleUrl() {
		return strPdfBaseStyleUrl;
	}

	public void setPdfBaseStyleUrl(String strPdfBaseStyleUrl) {
		this.strPdfBaseStyleUrl = strPdfBaseStyleUrl;
	}

	public boolean isDisplayTranslation() {
		return bolDisplayTranslation;
	}

	public void setDisplayTranslation(boolean bolDisplayTranslation) {
		this.bolDisplayTranslation = bolDisplayTranslation;
	}
	
	public boolean isTranslateLabels() {
		return bolTranslateLabels;
	}

	public void setTranslateLabels(boolean bolTranslateLabels) {
		this.bolTranslateLabels = bolTranslateLabels;
	}

	public String getMediaEmbedding() {
		return strMediaEmbedding;
	}

	public void setMediaEmbedding(String strMediaEmbedding) {
		this.strMediaEmbedding = strMediaEmbedding;
	}	

	/**
	 * Builds the copy through the full constructor instead of Object.clone, so no Cloneable is
	 * needed and no CloneNotSupportedException can arise; because every field is a String or a
	 * boolean, the copy shares nothing mutable with the original.
	 */
	public CdaStylesheet clone() {
		return new CdaStylesheet(strClassCode, strStylesheet, strEncoding, strDateFormat, strTimeFormat, strBaseStyleUrl, strPdfBaseStyleUrl, bolDisplayTranslation, bolTranslateLabels, strMediaEmbedding);
	}
}
