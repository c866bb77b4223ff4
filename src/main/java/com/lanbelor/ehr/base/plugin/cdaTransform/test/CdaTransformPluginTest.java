/*
 * Command-line harness that loads a sample CDA XML file from ./documents and renders it to HTML
 * through CdaTransformer, using a stylesheet from src/styles. It writes the result to
 * ./output/<name>.html and prints the timing to the console. Every path is relative to the working
 * directory, so files are found only when it is started from the directory holding documents,
 * output and src. main drives createCDA, which feeds createHTML; readStylesheet instead compares
 * the stylesheet reference taken from a file-parsed document and from a string-parsed one.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.test;

import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class CdaTransformPluginTest {

	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException, EhrException, Exception {
		String strFilename;
		
		strFilename = "Cerner_Gateway_2015_BPPC";
		createCDA("", strFilename);
	}
	
	/**
	 * Parses the same file twice, once from disk and once after a round trip through a String
	 * built with the default charset, and prints the stylesheet URL each time so the two can be
	 * compared.
	 */
	private static void readStylesheet(String strFolder, String strFilename) throws Exception {
		File objCDA = new File("."+File.separator+"documents"+File.separator+strFolder+strFilename+".xml");
		System.out.println("CDA Path="+objCDA.getAbsolutePath());
		
		Document xmlDocument = new XmlReader().read(objCDA);
		String strStylesheet = XmlReader.extractStyleSheetUrl(xmlDocument, false);
		System.out.println("Stylesheet1="+strStylesheet);
		
		byte[] objByteCDA = FileSystemUtil.readFromFile(objCDA);
		String strXML = new String(objByteCDA);
		
		System.out.println("After String:\n"+strXML);
		
		xmlDocument = new XmlReader().read(strXML);
		strStylesheet = XmlReader.extractStyleSheetUrl(xmlDocument, false);
		System.out.println("Stylesheet2="+strStylesheet);		
	}
	
	private static void createCDA(String strFolder, String strFilename) throws Exception {
		String strStylesheet = "SpiritStylesheet.xsl";
		
		String strTranslationLanguage = "";
		
		String strEncoding = "UTF-8";
		                 
		// With the empty folder from main this yields a lone separator, so the path holds a
		// doubled separator, which java.io.File collapses when it normalises the path.
		strFolder = strFolder+File.separator;
		
		createHTML(strFolder, strFilename, strStylesheet, strEncoding, strTranslationLanguage);		
	}
	
	/**
	 * Same flow as createCDA but for the XDW subfolder, with the XDW stylesheet and translation
	 * language "en".
	 */
	private static void createXDW(String strFilename) throws Exception {
		String strStylesheet = "SpiritXdwStylesheet.xsl";
		String strTranslationLanguage = "en";
		String strEncoding = "UTF-8";
		String strFolder = "XDW"+File.separator;
		
		createHTML(strFolder, strFilename, strStylesheet, strEncoding, strTranslationLanguage);		
	}	
	
	private static void createHTML(String strFolder, String strFilename, String strStylesheet, String strEncoding, String strTranslationLanguage) throws Exception {
		System.out.println("createHTML");

		File objCDA = new File("."+File.separator+"documents"+File.separator+strFolder+strFilename+".xml");
		System.out.println("CDA Path="+objCDA.getAbsolutePath());

		Document xmlDocument = new XmlReader().read(objCDA);

		// An empty path resolves to the current working directory, which anchors the stylesheet
		// lookup under src/styles.
		File objBasePath = new File("");
		System.out.println("BasePath: "+objBasePath.getAbsolutePath());

		String strStylesheetPath = objBasePath.getAbsolutePath()+File.separator+"src"+File.separator+"styles"+File.separator+strStylesheet;
		System.out.println("StylesheetPath: "+strStylesheetPath);

		InputStream objStylesheetStream = new FileInputStream(new File(strStylesheetPath));
		
		// Only the transformXmlToHtml call is timed; parsing and file writing fall outside the
		// measured span.
		long start = System.currentTimeMillis();												
		ByteArrayOutputStream objHTMLOutStream = new CdaTransformer().transformXmlToHtml(xmlDocument, "../resources/Spirit", objStylesheetStream, strEncoding, "dd.MM.yyyy", "hh:mm:ss", strTranslationLanguage, null);
		long timeHTML = System.currentTimeMillis() - start;
		System.out.println("################ Time for transformings Document to HTML: "+timeHTML);
		
		File objHTML = new File("."+File.separator+"output"+File.separator+strFilename+".html");
		FileSystemUtil.writeBytesToFile(objHTML, objHTMLOutStream.toByteArray());
		objHTMLOutStream.close();
		System.out.println("Output: "+objHTML.getAbsolutePath());
	}
}
