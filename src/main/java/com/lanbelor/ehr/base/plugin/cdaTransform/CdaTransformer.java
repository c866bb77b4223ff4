/*
 * Resolves a stylesheet name to a stream with getStylesheet, and then renders a DOM document
 * through a Saxon transformer. The PDF path runs the HTML path first and then hands the decoded
 * HTML to htmlToPdf. The level 1 path runs the PDF path and wraps the bytes in a copy of the level
 * 3 header. Each transform call consumes and closes the stylesheet stream it is given, so every
 * call needs a freshly opened stream. The only shared state is the static ConfigDirectory, which
 * is resolved once when the class loads.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.translation.Translation;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lowagie.text.PageSize;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Renders XML documents (CDA documents, report data) with XSLT stylesheets (Saxon-HE): to HTML, to
 * PDF (the HTML laid out by iText), and a CDA level 3 document to a CDA level 1 document carrying
 * its PDF rendering. The stylesheets live in {@link #ConfigDirectory} (the shipped ones are on the
 * class path under "styles/"). A stylesheet gets these parameters (declare those it uses):
 * <ul>
 * <li>baseStyleUrl: base URL of the style resources (CSS, images, logos)</li>
 * <li>dateFormat, timeFormat: java.text.SimpleDateFormat patterns of dates and times</li>
 * <li>language: language of the labels (e.g. "de")</li>
 * <li>encoding: character set of the output</li>
 * <li>translateLabels: "true" if the labels are to be translated</li>
 * <li>labels: element &lt;labels&gt; with one &lt;label key=".."&gt;text&lt;/label&gt; per label of the
 * language (see {@link Translation})</li>
 * <li>every further parameter the caller passes whose value is text, a number or a boolean</li>
 * </ul>
 */
public class CdaTransformer
{
  /**
   * Used only for the debug line that logs the output size and the time each transform takes.
   */
  private static final Logger sysLog = Logger.getLogger("CdaTransformer");

  /** the stylesheet folder */
  public static final File ConfigDirectory = CdaCodeMapper.instance().getPropDir("styles", "styles", true);
  /**
   * Passed together with ConfigDirectory to FileUtilities.readFile as the class path folder to
   * look in.
   */
  public static final String ResourcePath = "styles";
  public static final String StylesheetExtension = ".xsl";

  /**
   * New body elements of the level 1 document are created in this namespace so they belong to the
   * same vocabulary as the imported CDA header.
   */
  private static final String NS_CDA = "urn:hl7-org:v3";

  /**
   * @param strStylesheet a stylesheet of {@link #ConfigDirectory} or the class path folder
   *          "styles" (the extension ".xsl" may be left out), or a path of a stylesheet file
   * @return its content; the caller closes it
   */
  public InputStream getStylesheet(String strStylesheet) throws Exception
  {
    // A whitespace-only name such as "  " is rejected here, because trimming leaves nothing to
    // look up.
    if (strStylesheet == null || strStylesheet.trim().length() == 0)
      throw new IllegalArgumentException("no stylesheet given");
    String name = strStylesheet.trim();
    // Only absolute paths are tried as plain files; a relative name never reaches these checks and
    // goes straight to the folder lookup.
    File f = new File(name);
    if (f.isAbsolute() && f.isFile())
      return new java.io.FileInputStream(f);
    // An absolute path given without its extension, for example "/x/cda" when only "/x/cda.xsl"
    // exists, is opened through this branch.
    if (f.isAbsolute() && new File(name + StylesheetExtension).isFile())
      return new java.io.FileInputStream(name + StylesheetExtension);
    try
    {
      // The name is looked up first exactly as given. On FileNotFoundException it is retried once
      // with ".xsl" appended, so "cda" becomes "cda.xsl". A name that already ends in ".xsl" is
      // rethrown rather than turned into "cda.xsl.xsl".
      return FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, name);
    }
    catch (java.io.FileNotFoundException e)
    {
      if (name.endsWith(StylesheetExtension))
        throw e;
      return FileUtilities.readFile(ConfigDirectory.getPath(), ResourcePath, name + StylesheetExtension);
    }
  }

  /**
   * Transforms to HTML; the labels are translated when a language is given.
   */
  public ByteArrayOutputStream transformXmlToHtml(Document xmlDocument, String strBaseStyleUrl, InputStream objStylesheet, String strEncoding, String strDateFormat,
                                                  String strTimeFormat, String strLanguage, HashMap<String, Object> objParameters) throws Exception
  {
    // A null or empty language turns translation off, so the labels parameter then carries the
    // default-language labels.
    return transformXmlToHtml(xmlDocument, strBaseStyleUrl, objStylesheet, strEncoding, strDateFormat, strTimeFormat, strLanguage, objParameters,
                              strLanguage != null && strLanguage.length() > 0);
  }

  /**
   * @param xmlDocument the document to render
   * @param strBaseStyleUrl base URL of the style resources, may be null
   * @param objStylesheet the XSLT stylesheet; it is closed here
   * @param strEncoding character set of the output; null for UTF-8
   * @param strDateFormat date pattern, may be null
   * @param strTimeFormat time pattern, may be null
   * @param strLanguage language or locale of the labels; null for the default language
   * @param objParameters further stylesheet parameters, may be null
   * @param bolTranslateLabels whether the labels are translated
   * @return the HTML
   */
  public ByteArrayOutputStream transformXmlToHtml(Document xmlDocument, String strBaseStyleUrl, InputStream objStylesheet, String strEncoding, String strDateFormat,
                                                  String strTimeFormat, String strLanguage, HashMap<String, Object> objParameters, boolean bolTranslateLabels)
                                                  throws Exception
  {
    if (xmlDocument == null)
      throw new IllegalArgumentException("no document to transform");
    // The same resolved encoding becomes both the "encoding" parameter and the output property set
    // later, so the two can never disagree.
    String enc = (strEncoding == null || strEncoding.length() == 0) ? "UTF-8" : strEncoding;
    try
    {
      // The Saxon factory is named explicitly and loaded with this class's loader, which bypasses
      // the JAXP default lookup. The stylesheet is read and compiled from the stream at this
      // point.
      Transformer tr = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", CdaTransformer.class.getClassLoader())
                                         .newTransformer(new StreamSource(objStylesheet));
      String lang = Translation.getLanguageFromLocale(strLanguage);
      // _setParam skips null values, so the stylesheet's own default applies for any setting that
      // is not given.
      _setParam(tr, "baseStyleUrl", strBaseStyleUrl);
      _setParam(tr, "dateFormat", strDateFormat);
      _setParam(tr, "timeFormat", strTimeFormat);
      _setParam(tr, "language", lang);
      _setParam(tr, "encoding", enc);
      _setParam(tr, "translateLabels", String.valueOf(bolTranslateLabels));
      // The labels are always set, even when translation is off; in that case they are the default
      // language's labels. The value is a whole DOM document whose root element is labels.
      tr.setParameter("labels", _labels(bolTranslateLabels ? lang : Translation.DEFAULT_LANGUAGE));
      if (objParameters != null)
      {
        for (Map.Entry<String, Object> e : objParameters.entrySet())
        {
          Object v = e.getValue();
          // Entries with a null key or with a value that is not text, a number or a boolean are
          // dropped without notice. Because these entries are set after the fixed ones, a caller's
          // entry named, for example, "language" replaces the derived value.
          if (e.getKey() != null && (v instanceof String || v instanceof Number || v instanceof Boolean))
            tr.setParameter(e.getKey(), v);
        }
      }
      tr.setOutputProperty(OutputKeys.ENCODING, enc);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      long start = System.currentTimeMillis();
      // The DOM is transformed directly, without being serialized to text first.
      tr.transform(new DOMSource(xmlDocument), new StreamResult(out));
      sysLog.debug("transformXmlToHtml: " + out.size() + " bytes in " + (System.currentTimeMillis() - start) + " ms");
      return out;
    }
    finally
    {
      // The stylesheet is closed even when the transform fails, which is why callers must open a
      // new stream for every call.
      if (objStylesheet != null)
        objStylesheet.close();
    }
  }

  /**
   * Transforms to PDF: the HTML rendering laid out on A4 pages; the labels are translated when a
   * language is given.
   */
  public ByteArrayOutputStream transformXmlToPdf(Document xmlDocument, String strPdfBaseStyleUrl, InputStream objStylesheet, String strEncoding, String strDateFormat,
                                                 String strTimeFormat, String strLanguage, HashMap<String, Object> objParameters) throws Exception
  {
    return transformXmlToPdf(xmlDocument, strPdfBaseStyleUrl, objStylesheet, strEncoding, strDateFormat, strTimeFormat, strLanguage, objParameters,
                             strLanguage != null && strLanguage.length() > 0);
  }

  /**
   * Parameters as {@link #transformXmlToHtml(Document, String, InputStream, String, String, String, String, HashMap, boolean)};
   * relative image references of the HTML are resolved against the base style URL.
   *
   * @return the PDF
   */
  public ByteArrayOutputStream transformXmlToPdf(Document xmlDocument, String strPdfBaseStyleUrl, InputStream objStylesheet, String strEncoding, String strDateFormat,
                                                 String strTimeFormat, String strLanguage, HashMap<String, Object> objParameters, boolean bolTranslateLabels)
                                                 throws Exception
  {
    // The encoding is resolved here as well because the HTML bytes are decoded with it below; it
    // must match the output encoding the HTML was written in.
    String enc = (strEncoding == null || strEncoding.length() == 0) ? "UTF-8" : strEncoding;
    ByteArrayOutputStream html = transformXmlToHtml(xmlDocument, strPdfBaseStyleUrl, objStylesheet, enc, strDateFormat, strTimeFormat, strLanguage,
                                                    objParameters, bolTranslateLabels);
    // The PDF base URL serves twice: as the stylesheet's baseStyleUrl and as the base for image
    // references in htmlToPdf.
    return htmlToPdf(new String(html.toByteArray(), enc), strPdfBaseStyleUrl);
  }

  /**
   * Lays HTML out on A4 pages.
   *
   * @param strBaseUrl base of relative image references, may be null
   */
  public ByteArrayOutputStream htmlToPdf(String strHtml, String strBaseUrl) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The margins are 36 points on every side, which is half an inch at 72 points per inch.
    com.lowagie.text.Document pdf = new com.lowagie.text.Document(PageSize.A4, 36, 36, 36, 36);
    // The writer has to be attached before open so that all content is written to out.
    PdfWriter.getInstance(pdf, out);
    pdf.open();
    HashMap<String, Object> interfaceProps = new HashMap<String, Object>();
    if (strBaseUrl != null && strBaseUrl.length() > 0)
      interfaceProps.put("img_baseurl", strBaseUrl.endsWith("/") ? strBaseUrl : strBaseUrl + "/");
    ArrayList<?> elements = HTMLWorker.parseToList(new StringReader(_stripProlog(strHtml)), new StyleSheet(), interfaceProps);
    // Elements are added in document order; each one is cast to an iText Element.
    for (Object e : elements)
      pdf.add((com.lowagie.text.Element) e);
    // The PDF bytes in out are complete only after close.
    pdf.close();
    return out;
  }

  /**
   * Makes a CDA level 1 document of a CDA level 3 document: the same header, and as body a
   * nonXMLBody with the PDF rendering (base64, application/pdf) instead of the structured body.
   *
   * @param strStylesheet the stylesheet, see {@link #getStylesheet(String)}
   */
  public Document transformCdaL3ToL1(Document xmlCdaL3, String strPdfBaseStyleUrl, String strStylesheet, String strEncoding, String strDateFormat,
                                     String strTimeFormat, String strLanguage) throws Exception
  {
    // The rendering gets no extra parameters, and its labels are translated only when a language
    // is given, because it goes through the 8-argument overload.
    ByteArrayOutputStream pdf = transformXmlToPdf(xmlCdaL3, strPdfBaseStyleUrl, getStylesheet(strStylesheet), strEncoding, strDateFormat, strTimeFormat,
                                                  strLanguage, null);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // A new namespace-aware document receives a deep copy of the root, so the caller's level 3
    // document is left unchanged.
    Document l1 = dbf.newDocumentBuilder().newDocument();
    Element root = (Element) l1.importNode(xmlCdaL3.getDocumentElement(), true);
    l1.appendChild(root);
    Element component = null;
    NodeList nl = root.getChildNodes();
    // Only direct children of the root are checked, and the last element with the local name
    // "component" wins. A DOM built without namespaces has null local names, so no component would
    // be found and a new one would be appended.
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && "component".equals(n.getLocalName()))
        component = (Element) n;
    }
    if (component == null)
    {
      component = l1.createElementNS(NS_CDA, "component");
      root.appendChild(component);
    }
    // Every child of the component, including the structured body, is removed so the PDF body is
    // its only content.
    while (component.getFirstChild() != null)
      component.removeChild(component.getFirstChild());
    Element body = l1.createElementNS(NS_CDA, "nonXMLBody");
    component.appendChild(body);
    Element text = l1.createElementNS(NS_CDA, "text");
    text.setAttribute("mediaType", "application/pdf");
    text.setAttribute("representation", "B64");
    // The whole PDF is stored as one base64 text node; the basic encoder adds no line breaks.
    text.setTextContent(java.util.Base64.getEncoder().encodeToString(pdf.toByteArray()));
    body.appendChild(text);
    return l1;
  }

  private static void _setParam(Transformer tr, String name, String value)
  {
    if (value != null)
      tr.setParameter(name, value);
  }

  /**
   * The document is built without namespaces, so labels and label are plain, unqualified names.
   * Each property key becomes one label element; for example, key "title" yields a label element
   * with key="title" and the property's text as its content. Their order follows
   * stringPropertyNames and is not defined.
   */
  private static Node _labels(String lang) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Document d = dbf.newDocumentBuilder().newDocument();
    Element labels = d.createElement("labels");
    labels.setAttribute("language", lang);
    d.appendChild(labels);
    Properties p = Translation.getLabels(lang);
    for (String k : p.stringPropertyNames())
    {
      Element l = d.createElement("label");
      l.setAttribute("key", k);
      l.setTextContent(p.getProperty(k));
      labels.appendChild(l);
    }
    return d;
  }

  /** the simple HTML parser of iText does not take an XML declaration or a document type */
  private static String _stripProlog(String html)
  {
    // Both patterns are anchored to the start of the text. The declaration is removed first
    // because a document type can only follow it, so removing in the other order would leave the
    // document type in place.
    String s = html.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
    return s.replaceFirst("^\\s*<!DOCTYPE[^>]*>", "");
  }

  /**
   * @return the document parsed from the bytes, namespace aware
   */
  public static Document parse(byte[] bytes) throws Exception
  {
    // Namespace awareness is required because transformCdaL3ToL1 finds the component element by
    // its local name.
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
  }
}
