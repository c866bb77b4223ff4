/*
 * Rewrites SOAP request and response contents with XSLT stylesheets chosen by SOAP action. Each
 * handler call gets the action's stylesheet from getStylesheet. That method compiles the
 * stylesheet once from the configured file and caches the compiled Templates. The message root
 * element is then read into a Document, transformed by applyStylesheet, and wrapped in a new SOAP
 * message that replaces the original on the transaction. Actions with no configured stylesheet are
 * only logged, and the message passes through unchanged.
 */
package com.lanbelor.proxy.handler.general;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqRspBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Applies an XSLT stylesheet to the request and/or the response.
 * 
 * Configuration :
 *  - key   : SOAP action of the request or of the response to modify
 *  - value : path of the stylesheet
 *
 */
public class XSLTXMLContentHandler extends ProxyRqRspBaseInjectionHandler
{
  /**
   * Saxon factory shared by every instance; it only compiles stylesheets into Templates and never
   * runs a transformation directly.
   */
  private static TransformerFactoryImpl TRANSFORMER_FACTORY = new TransformerFactoryImpl();
  /**
   * Cache of compiled stylesheets keyed by SOAP action. Only successful compilations are stored,
   * so an action with no configured path is looked up again on every call.
   */
  protected Hashtable<String,Templates> stylesheets = new Hashtable<String,Templates>();

  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception,
      ClassNotFoundException
  {
    super.init(handlerCfgMap, index, log);
  }

  /******************************************************************************
   * 
   * 
   * CTOR
   * 
   ******************************************************************************/

  /**
   * Constructeur
   * 
   * @throws Exception
   *           exception
   */
  public XSLTXMLContentHandler() throws Exception
  {
  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
  {
    Templates stylesheet = getStylesheet(trans.getAction().getRqAction());
    if (stylesheet != null)
    {
      // The root element taken from the SOAP request is read into its own Document before it is
      // transformed.
      Document msg = new XmlReader().read(ProxyUtil.getRootElemFromSoapRq(trans.getRqMessage(),
          trans.getAction(), true));
      Document result = applyStylesheet(msg, stylesheet);
      // applyStylesheet returns null only when msg is null, and in that case the original request
      // is kept.
      if (result != null) {
        // The request is rebuilt for the transaction's endpoint and keeps the transaction's
        // attachments.
        SOAPMessage soapMsg = ProxyUtil.createSoapRq(trans.getEndPoint(), trans, result, trans.getAttachs());
        trans.setRqMessage(soapMsg);
      }
    }
    else
    {
      trans.log().addInfo("No StyleSheet found for the action:" + trans.getAction().getRqAction());
    }
    // Always returns false, whether or not a stylesheet was applied.
    return false;
  }

  @Override
  protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
  {
    Templates stylesheet = getStylesheet(trans.getAction().getRspAction());
    if (stylesheet != null)
    {
      Document msg = new XmlReader().read(ProxyUtil.getRootElemFromSoapRsp(trans.getRspMessage(),
          trans.getAction(), true));
      Document result = applyStylesheet(msg, stylesheet);
      if (result != null) {
        // The response is rebuilt as SOAP 1.2, addressed to the sender address, with the response
        // action and the sender message ID; the other parameters are left null.
        SoapParameter soap_parameter = new SoapParameter(new SoapEndpoint(trans.getSndAddress(), "SOAP 1.2 Protocol"), trans.getAction().getRspAction(), null, trans.getSndMsgID(), null, null);
        SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, result);            
        trans.setRspMessage(soapMsg);
      }
    }
    else
    {
      trans.log().addInfo("No StyleSheet found for the action:" + trans.getAction().getRspAction());
    }
    return false;
  }

  ////
  //
  //
  //  Private
  //
  //
  ///////////////////////////////////////////////////////////////////////////////////////
  private synchronized Templates getStylesheet(String action) throws Exception
  {
    // Synchronized so that concurrent calls on the same handler compile and store a given action's
    // stylesheet only once; a null action returns null without touching the cache.
    Templates ret = null;
    if (action != null)
    {
      ret = stylesheets.get(action);
      if (ret == null)
      {
        String path = getCfgValueStr(action);
        // The configured path is resolved to a file through ProxyCodeMapper, parsed
        // namespace-aware by readDocument, and compiled. The resulting Templates can be reused,
        // while each transformation creates its own Transformer.
        if (path != null) ret = TRANSFORMER_FACTORY.newTemplates(new DOMSource(readDocument(
            ProxyCodeMapper.instance().getPropFile(path))));
        if (ret != null) stylesheets.put(action, ret);
      }
    }
    return ret;
  }

  private static Document applyStylesheet(Document document, Templates stylesheet)
      throws Exception
  {
    Document ret = null;
    if (document != null && stylesheet != null)
    {
      // Transformer for doing the transformation
      Transformer transformer = stylesheet.newTransformer();

      // Do the transformation
      DOMResult result = new DOMResult();
      // A DOMResult with no target node lets the transformer create the result node itself, and
      // that node is inspected below.
      transformer.transform(new DOMSource(document), result);

      Node node = result.getNode();
      if (node instanceof Document)
      {
        ret = (Document) node;
      }
      else
      {
        // transformation didn't produce a "Document": import the node into a new one
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        ret = builder.newDocument();
        // The result node belongs to another document, so importNode deep-copies it before it can
        // be appended to the new one.
        Node importedNode = ret.importNode(node, true);
        ret.appendChild(importedNode);
      }
    }
    return ret;

  }

  /**
   * Parses a file into a namespace-aware DOM; a null file gives null rather than an exception, and
   * parse errors propagate to the caller.
   */
  private static Document readDocument(File file) throws Exception
  {
	  Document ret = null;
	  if (file != null)
	  {
		  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		  dbFactory.setNamespaceAware(true);
		  // no external entities
		  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		  ret = dBuilder.parse(file);
	  }
	  return ret;
  }
}
