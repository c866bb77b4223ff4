/*
 * Builds a report from a template in a base directory, chosen by file name: a name ending in
 * "xslt" is applied as a stylesheet to an XML document, and any other name is treated as a
 * JasperReports source whose compiled .jasper file is opened as a stream. The constructor fills
 * one shared parameter map with directory paths, date formats, user attributes and
 * configuration-mapper values. The setters then add a data source (an XML document or a JDBC
 * connection) and further parameters before a generate method is called. The PDF, XLS, XLSX and
 * XML generate methods close the connection and the compiled-template stream in a finally block,
 * so an instance serves one generation. Static helpers compile templates and parse XML.
 */
package com.lanbelor.ehr.base.plugin.reporting.worker;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.cfgmapper.MappingValue;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.plugin.cdaTransform.CdaTransformer;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportParameter;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperRunManager;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRProperties;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ReportGenerator {

	private static final String	PREDEF_PARAM__REPORT_CONNECTION	= "REPORT_CONNECTION";
    private static final String PREDEF_PARAM__DATETIME_FORMAT = "DATETIME_FORMAT";
    private static final String PREDEF_PARAM__DATE_FORMAT = "DATE_FORMAT";
	private static final String	PREDEF_PARAM__SUBREPORT_DIR	= "SUBREPORT_DIR";
	private static final String	PREDEF_PARAM__REPORT_DIR	= "REPORT_DIR";

	/**
	 * Every logging call goes through this without a null check, and _prepare logs during
	 * construction, so it must be non-null.
	 */
	private Transaction			t				= null;
	/**
	 * Opened only for Jasper templates and stays null for XSLT ones; the generate methods close it
	 * after one fill.
	 */
	private InputStream			compTemplStream	= null;
	/**
	 * Kept only so _closeConnection can release it after a generate call.
	 */
	private Connection			connection		= null;
	/**
	 * Passed whole to every fill and transform; later puts replace earlier ones, so a parameter
	 * added after construction with key DATE_FORMAT overrides the constructor's pattern.
	 */
	private HashMap<String,Object>	params			= new HashMap<String,Object>();
	
	private String				templFileName	= null;
	private String				templBaseDir	= null;
	
	/**
	 * t is assigned before _prepare because _prepare logs; a failed compile or a missing .jasper
	 * file surfaces here as an exception.
	 */
	public ReportGenerator(String templBaseDir, String templFileName, EhrBaseUser usr,  String dateFormatPattern, String dateTimeFormatPattern, boolean forceCompile, Transaction t) throws Exception{
		this.t = t;
		_prepare(templBaseDir, templFileName, usr, dateFormatPattern, dateTimeFormatPattern, forceCompile);
	}
	


	/**
	 * A null document is ignored, so any earlier document stays; generateXml and both XHtml
	 * methods read this key.
	 */
	public void setDataSource(Document xml){
		if (xml != null){
			params.put("XML_DATA_DOCUMENT", xml);
		}
		
	}
	
	/**
	 * The connection is stored under REPORT_CONNECTION so Jasper queries run on it, and in the
	 * field so a generate call can close it.
	 */
	public void setDataSource(String dbConnectionUrl, String usr, String pwd) throws SQLException{
		Connection connection = DriverManager.getConnection(dbConnectionUrl, usr, pwd);
		this.connection = connection;
		params.put("REPORT_CONNECTION",connection);
	}
	
	/**
	 * A null or empty list does nothing; keys already in the map are overwritten.
	 */
	public void setReportParameter(ArrayList<ReportParameter> listParameter){
		if (listParameter == null || listParameter.size() == 0){
			return;
		}
		for (ReportParameter rp : listParameter) {
			t.addFinestIfShouldLog("ReportGenerator.setReportParameter: " + rp);
			params.put(rp.getKey(), rp.getValue());
		}
	}
	
	public void addReportParameter(ReportParameter pararm){
		if (pararm == null){
			return;
		}
		t.addFinestIfShouldLog("ReportGenerator.addReportParameter: " + pararm.toString());
		params.put(pararm.getKey(), pararm.getValue());
	}
	
	
	/**
	 * The logged time covers the whole fill and export in generatePdfBytes, since the result is
	 * fully buffered first.
	 */
	public InputStream generatePdf() throws Exception{
		long start = System.currentTimeMillis();
		InputStream in =  new ByteArrayInputStream(generatePdfBytes());
		t.addInfo("ReportGenerator.generateReportPdf: Generating Pdf took: " + (System.currentTimeMillis() - start));
		return in;
	}
	/**
	 * Writes straight to the caller's stream; the caller still owns and closes pdfOut.
	 */
	public void generatePdf(OutputStream pdfOut)throws Exception{
		long start = System.currentTimeMillis();
		try {
			JasperRunManager.runReportToPdfStream(compTemplStream, pdfOut, params);
			t.addInfo("ReportGenerator.generatePdf: Generating Pdf took: " + (System.currentTimeMillis() - start));
		} finally{
			_closeConnection();
			if (compTemplStream != null){
				compTemplStream.close();
			}			
		}
	}
	
	
	public byte[] generatePdfBytes() throws Exception{
		long start = System.currentTimeMillis();
		byte[] bytes = null;
		try {
			bytes = JasperRunManager.runReportToPdf(compTemplStream, params);
			t.addInfo("ReportGenerator.generateReportPdfBytes: Generating Pdf took: " + (System.currentTimeMillis() - start));
		} finally{
			_closeConnection();
			if (compTemplStream != null){
				compTemplStream.close();
			}			
		}
		
		return bytes;
	}

	public void generateXls(OutputStream out) throws Exception{
		long start = System.currentTimeMillis();
		try {
			JasperPrint jasperPrint = JasperFillManager.fillReport(compTemplStream, params);
			JRXlsExporter exporterXls = new JRXlsExporter();
	
			exporterXls.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporterXls.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
	
			exporterXls.exportReport();
			
			t.addInfo("ReportGenerator.generateXls: Generating Xls took: " + (System.currentTimeMillis() - start));
		} finally{
			_closeConnection();
			if (compTemplStream != null){
				compTemplStream.close();
			}			
		}
	}
	
	/**
	 * Buffers the whole workbook in memory; closing a ByteArrayOutputStream has no effect, so
	 * toByteArray before it is safe either way.
	 */
	public byte[] generateXlsBytes() throws Exception{
		byte[] bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generateXls(out);
		bytes = out.toByteArray();
		out.close();
		return bytes;
	}
	
	public void generateXlsx(OutputStream out) throws Exception{
		long start = System.currentTimeMillis();
		try {
			JasperPrint jasperPrint = JasperFillManager.fillReport(compTemplStream, params);
			
			JRXlsxExporter exporter = new JRXlsxExporter();
	
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
	
			exporter.exportReport();
			t.addInfo("ReportGenerator.generateXlsx: Generating Xlsx took: " + (System.currentTimeMillis() - start));
		} finally{
			_closeConnection();
			if (compTemplStream != null){
				compTemplStream.close();
			}			
		}
	}
	
	public byte[] generateXlsxBytes() throws Exception{
		byte[] bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generateXlsx(out);
		bytes = out.toByteArray();
		out.close();
		return bytes;
	}
	
	public InputStream generateXml() throws Exception{
		long start = System.currentTimeMillis();
		InputStream in =  new ByteArrayInputStream(generateXmlBytes());
		t.addInfo("ReportGenerator.generateXml: Generating Xml took: " + (System.currentTimeMillis() - start));
		return in;
	}
	/**
	 * Serializes the data document as is, without the template, yet still releases the connection
	 * and compiled stream.
	 */
	public void generateXml(OutputStream out) throws Exception{
		long start = System.currentTimeMillis();
		try {
			Document xml = (Document)params.get("XML_DATA_DOCUMENT");
			XmlSerializer seri = new XmlSerializer();
			seri.serialize(xml, out);
			t.addInfo("ReportGenerator.generateXml: Generating Xml took: " + (System.currentTimeMillis() - start));
		} finally{
			_closeConnection();
			if (compTemplStream != null){
				compTemplStream.close();
			}			
		}
	}
	
	public byte[] generateXmlBytes() throws Exception{
		byte[] bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generateXml(out);
		bytes = out.toByteArray();
		out.close();
		return bytes;
	}
	
	/**
	 * Uses fixed UTF-8 encoding and dd.MM.yyyy / HH:mm patterns rather than the constructor's
	 * formats, and does not close the connection.
	 */
	public byte[] generateXHtmlBytes() throws Exception{
		Document xml = (Document)params.get("XML_DATA_DOCUMENT");
		return new CdaTransformer().transformXmlToHtml(xml, null, new FileInputStream(_getXsltStylesheet()), "UTF-8", "dd.MM.yyyy", "HH:mm", null, params, true).toByteArray();
	}
	public byte[] generateXHtmlPdfBytes() throws Exception{
		Document xml = (Document)params.get("XML_DATA_DOCUMENT");
		return new CdaTransformer().transformXmlToPdf(xml, null, new FileInputStream(_getXsltStylesheet()), "UTF-8", "dd.MM.yyyy", "HH:mm", null, params, true).toByteArray();
	}	
	
	/**
	 * For templBaseDir "/tpl" and templFileName "a.xslt" this resolves to "/tpl/a.xslt" and throws
	 * if that file is absent.
	 */
	private File _getXsltStylesheet() throws Exception{
		File fXslt = new File(templBaseDir + File.separatorChar + templFileName);
		if (!fXslt.exists()) {
			throw new Exception("File not found: " + fXslt.getAbsolutePath());
		}		
	
		
		return fXslt;
	}
	
	public static void main(String[] args) throws Exception {
	}

	/**
	 * Safe to call repeatedly because the field is nulled; a failing close is printed, not
	 * rethrown, so it cannot mask the report's own exception.
	 */
	private void _closeConnection() {
		if (connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			connection = null;
		}
	}

	/**
	 * JRProperties is global, so this font mapping applies to every report exported in the JVM.
	 */
	private void _addCustomPdfFont() {
		//For CODE2000
		JRProperties.setProperty("net.sf.jasperreports.export.pdf.font.Code2000", "fonts/CODE2000.TTF");
		
	}
	/**
	 * The directory fields are set first because _prepareForJasper and _getXsltStylesheet build
	 * paths from them. Parameters go in as user values, then directories and formats, then
	 * configuration values, so a configuration key equal to one of the earlier names wins.
	 */
	private void _prepare(String tmplBaseDir, String tmplFileName, EhrBaseUser usr, String dateFormatPattern, String dateTimeFormatPattern, boolean forceCompile) throws Exception{
		this.templBaseDir = tmplBaseDir;
		this.templFileName=tmplFileName;
		if (!templFileName.endsWith("xslt")){
			_prepareForJasper(tmplFileName, forceCompile);
		}
		
		_mapUsr(usr);
		
		// With a trailing separator, "/tpl" becomes "/tpl/", letting templates append a file name
		// directly.
		String r = templBaseDir+File.separator;
		
		
		t.addInfo("ReportGenerator._prepare: Passing Paramter to Report: " + PREDEF_PARAM__REPORT_DIR + "= " + r);
		t.addInfo("ReportGenerator._prepare: Passing Paramter to Report: " + PREDEF_PARAM__SUBREPORT_DIR + "= " + r);
		
		//for subreports
		params.put(PREDEF_PARAM__REPORT_DIR, r);
		params.put(PREDEF_PARAM__SUBREPORT_DIR,r);
		
		params.put(PREDEF_PARAM__DATE_FORMAT, dateFormatPattern);
		params.put(PREDEF_PARAM__DATETIME_FORMAT, dateTimeFormatPattern);
		
		// Iterates a copy returned by getMapClone; an empty or null map passes nothing.
		LinkedHashMap<String,MappingValue> cfgMap = CfgMapper.getMapClone();
		if (cfgMap != null && cfgMap.size() > 0){
			t.addInfo("ReportGenerator._prepare: Passing " + cfgMap.size() + " CfgMapper-Values as Parameter to Report");
			t.addFine("ReportGenerator._prepare: use _S_ instead of $ for these Parameters");
			Iterator<String> it = cfgMap.keySet().iterator();
			
			
			
			while (it.hasNext()) {
				String cfgParamName = it.next();
				String mappedValue = cfgMap.get(cfgParamName).getValue();
				// The dollar sign is regex-escaped, so a key "$HOST" becomes "_S_HOST" as the
				// parameter name.
				cfgParamName = cfgParamName.replaceAll("\\$", "_S_");
			
				
				
				t.addFinestIfShouldLog("ReportGenerator._prepare: " + cfgParamName + " -> " + mappedValue);
				params.put(cfgParamName, mappedValue);
			}
		} else {
			t.addInfo("ReportGenerator._prepare: no CfgMapper-Values found --> nothing to pass");
		}
	}
	
	/**
	 * For "lab.jrxml" in "/tpl" the target is "/tpl/lab.jasper"; a name without a dot makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private void _prepareForJasper(String tmplFileName, boolean forceCompile) throws IOException, Exception {		
		String destFile = this.templBaseDir + File.separator + tmplFileName.substring(0, tmplFileName.lastIndexOf(".")) + ".jasper";
		// Compiling recompiles every .jrxml in the directory, not only this template.
		if (new File(destFile).exists() && !forceCompile){
			t.addFine("ReportGenerator._prepareForJasper: compiled Template (" + destFile +") already exists -> not compiling again");
			t.addFine("ReportGenerator._prepareForJasper: To force recompiling delete " + destFile);
		}else{
			t.addInfo("ReportGenerator._prepareForJasper: compiled Template (" + destFile +") not found or forceCompile==true -> compiling now");
			compileALLJRXML(this.templBaseDir , t);		
		}
		_addCustomPdfFont();
		// Opened after compiling so it reads the fresh file; if the .jasper file still does not
		// exist, FileNotFoundException propagates to the constructor.
		this.compTemplStream = new FileInputStream(new File(destFile));
	}

	/**
	 * A null user adds no USR_ parameters; USR_NAME and USR_USRID both receive the user ID.
	 */
	private void _mapUsr(EhrBaseUser usr) {
		if (usr == null){
			return;
		}
		params.put("USR_NAME", usr.getUserID());
		params.put("USR_APPNAME", usr.getApplicationName());
		
		params.put("USR_PORTALTHEME", usr.getEhrPortalTheme());
		params.put("USR_LOCALE", usr.getLocale());
		params.put("USR_ORGDN", usr.getLoginOrganisationDN());
		params.put("USR_ORGNAME", usr.getLoginOrganisationName());
		params.put("USR_ORGOID", usr.getLoginOrganisationOID());
		params.put("USR_LOGINROLE", usr.getLoginRole());
		params.put("USR_USERDN", usr.getUserDN());
		params.put("USR_USRNAME", usr.getUserFullName());
		params.put("USR_USRID", usr.getUserID());
		
		InputStream in = null;
		try {
			
			in = new ByteArrayInputStream(usr.getJpegPhotoBinary()[0]);
			// ImageIO.read returns null for an unrecognized image format, in which case USR_PHOTO
			// is put with a null value rather than skipped.
			BufferedImage image = ImageIO.read(in);
			params.put("USR_PHOTO",image);
			
		} catch (Exception e) {
			// the photo is optional; a missing or unreadable one is skipped
		} finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Uses the same naming rule as _prepareForJasper, so the output lands beside the source with a
	 * .jasper extension.
	 */
	public static void compileJRXML(String templBaseDir, String templFileName, Transaction t) throws JRException{
		long start = System.currentTimeMillis();
		String sourceFile = templBaseDir + File.separator + templFileName;
		String destFile = templBaseDir + File.separator + templFileName.substring(0, templFileName.lastIndexOf(".")) + ".jasper";
		t.addFine("ReportGenerator.compileJRXML: Compiling Template (" + sourceFile +") to " + destFile);
		
		JasperCompileManager.compileReportToFile(sourceFile, destFile);


		t.addFine("ReportGenerator.compileJRXML: Compiling " + destFile + " took: " + (System.currentTimeMillis() - start));
	}
	
	public static void compileALLJRXML(String templBaseDir, Transaction t) throws IOException, Exception{
		File dir = FileSystemUtil.createDirAndOrFile(templBaseDir, null);
		String[] files = FileSystemUtil.listFiles(dir, "jrxml", true, false);
		t.addInfo("ReportGenerator.compileALLJRXML: going to compile *.jrxml in " + dir.getAbsolutePath());
		
		// Reads the current compiler classpath so the JasperReports jar location can be appended
		// to it.
		String jrCP = JRProperties.getProperty("net.sf.jasperreports.compiler.classpath");
		
		// Turns the code-source location of the JasperReports classes into a plain path by
		// dropping "file:" and "!/".
		String jasperreportsJar = JasperCompileManager.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceAll("file:", "").replace("!/", "");
		JRProperties.setProperty("net.sf.jasperreports.compiler.classpath", jrCP+File.pathSeparator+jasperreportsJar);
		jrCP = JRProperties.getProperty("net.sf.jasperreports.compiler.classpath");
		t.addFinest("ReportGenerator.compileALLJRXML: setting JR-Classpath: " + jrCP );
		// Each listed name is joined to templBaseDir by compileJRXML, and the first failing
		// compile stops the loop with a JRException.
		for (String fName : files) {
			compileJRXML(templBaseDir, fName, t);
		}
	}

	/**
	 * Parses a stream into a DOM document suitable for setDataSource(Document).
	 */
	public static Document readXml(InputStream in) throws SAXException, IOException, ParserConfigurationException {
		XmlReader reader = new XmlReader();
		return reader.read(in);
	}
	
	
}
