/*
 * Wraps one Tidy parser per instance and uses it to turn HTML into cleaned-up markup, a
 * re-serialized string or a DOM Document. Each constructor creates the Tidy, attaches a
 * JTidyMsgListener and applies jtidy.properties; if loading fails, the error is logged and Tidy
 * keeps its defaults. Encodings set through a constructor or setEncoding stay on the instance and
 * apply to every later call. Both stream methods close the caller's input stream whether they
 * succeed or throw.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform.jtidy;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

public class JTidy {

	private static final Logger sysLog = Logger.getLogger("JTidy");

	/**
	 * Resolved once when the class is initialised; if this lookup throws, the class fails to
	 * initialise and no JTidy can be built.
	 */
	private static final File 	ConfigDirectory		= CdaCodeMapper.instance().getPropDir("jtidy", "jtidy", true);
	private static final String ResourcePath		= "com/lanbelor/ehr/base/plugin/cdaTransform/jtidy";
	private static final String ConfigFile			= "jtidy.properties";
	
	private Tidy objTidy;
	
	public JTidy() {
		super();
		
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try {			
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		} catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}
	}
	
	/**
	 * A null or empty encoding keeps whatever the properties file or Tidy defaults set; otherwise
	 * one value, such as "UTF-8", becomes both the input and the output encoding.
	 */
	public JTidy(String strCharEncoding) throws Exception {
		super();
		
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try {
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		} catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}
		if (strCharEncoding==null || strCharEncoding.equals("")) {
		} else {
			objTidy.setInputEncoding(strCharEncoding);
			objTidy.setOutputEncoding(strCharEncoding);
		}
		sysLog.info("JTidy: InputEncoding:"+objTidy.getInputEncoding() +" OutputEncoding:"+objTidy.getOutputEncoding());		
	}
	
	/**
	 * Each encoding is checked on its own, so JTidy(null, "UTF-8") keeps the configured input
	 * encoding and overrides only the output.
	 */
	public JTidy(String strInputEncoding, String strOutputEncoding) throws Exception {
		super();
		
		objTidy = new Tidy();
		objTidy.setMessageListener(new JTidyMsgListener());
		try {	
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		} catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. Default configuration is set. ", e);
		}		
		if (strInputEncoding==null || strInputEncoding.equals("")) {
		} else {
			objTidy.setInputEncoding(strInputEncoding);
		}
		if (strOutputEncoding==null || strOutputEncoding.equals("")) {
		} else {
			objTidy.setOutputEncoding(strOutputEncoding);
		}
		sysLog.info("JTidy: InputEncoding:"+objTidy.getInputEncoding() +" OutputEncoding:"+objTidy.getOutputEncoding());
	}
	
	/**
	 * Any read or parse failure is thrown to the caller; every caller in this class catches it and
	 * logs it.
	 */
	private Properties loadProperties() throws Exception {
		InputStream objPropertiesStream = FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, ConfigFile);					
		Properties objProperties = new Properties();
		objProperties.load(objPropertiesStream);	
		return objProperties;
	}
	
	/**
	 * Reapplies the properties file to the existing Tidy; on failure it only logs, so the current
	 * configuration stays as it was.
	 */
	public void resetProperties() throws Exception {
		try {			
			Properties objProps = loadProperties();
			objTidy.setConfigurationFromProps(objProps);
		} catch (Exception e) {
			sysLog.error("JTidy: Reading from Properties file was not successful. ", e);
		}	
	}	
	
	public void setEncoding(String strCharEncoding) {
		if (strCharEncoding==null || strCharEncoding.equals("")) {
		} else {
			objTidy.setInputEncoding(strCharEncoding);
			objTidy.setOutputEncoding(strCharEncoding);
		}
	}
	
	public void setEncoding(String strInputEncoding, String strOutputEncoding) {
		if (strInputEncoding==null || strInputEncoding.equals("")) {
		} else {
			objTidy.setInputEncoding(strInputEncoding);
		}
		if (strOutputEncoding==null || strOutputEncoding.equals("")) {
		} else {
			objTidy.setOutputEncoding(strOutputEncoding);
		}
	}

	public InputStream cleanUpHtml(InputStream objHtmlInStream) throws Exception {
		// Clean-Up HTML with tidy
		ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
		try {  	
			sysLog.debug("cleanUpHtml: InputEncoding: "+objTidy.getInputEncoding() + " OutputEncoding: "+objTidy.getOutputEncoding());
			objTidy.parseDOM(objHtmlInStream, objOutStream);	// writes the cleaned-up markup to objOutStream
			// The return value is built before the finally block runs, and closing a
			// ByteArrayOutputStream does not discard the bytes already in it.
			return FileSystemUtil.copyOutIn(objOutStream);
		} finally {
			objHtmlInStream.close();
			objOutStream.close();
		}
	}
	
	/**
	 * On any exception this logs a warning and returns the input unchanged instead of throwing.
	 * The string is turned into bytes, and the serialized result back into a string, with the
	 * platform default charset rather than the Tidy encodings.
	 */
	public String cleanUpHtml(String strHTMLContent) throws Exception {
		try {  	
			ByteArrayInputStream objHtmlInStream = new ByteArrayInputStream(strHTMLContent.getBytes());
			sysLog.debug("transformHtmlToXml: InputEncoding: "+objTidy.getInputEncoding() + " OutputEncoding: "+objTidy.getOutputEncoding());
			// A null output stream makes Tidy only build the DOM; XmlSerializer then writes it out
			// in place of Tidy's own printer.
			Document xmlContent = objTidy.parseDOM(objHtmlInStream, null);
			ByteArrayOutputStream objOutStream = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlContent, objOutStream);
			return new String(objOutStream.toByteArray());
		} catch (Exception e) {
			sysLog.warn("HTML clean-up wasn't successful. Return original HTML content.",e);
			return strHTMLContent;
		}
	}
	
	/**
	 * Returns Tidy's DOM directly, and nothing is printed.
	 */
	public Document transformHtmlToXml(InputStream objHtmlInStream) throws Exception {
		// converts HTML to XML
		try { 
			sysLog.debug("transformHtmlToXml: InputEncoding: "+objTidy.getInputEncoding() + " OutputEncoding: "+objTidy.getOutputEncoding());
			return objTidy.parseDOM(objHtmlInStream, null);
		} finally {
			objHtmlInStream.close();
		}
	}
}
