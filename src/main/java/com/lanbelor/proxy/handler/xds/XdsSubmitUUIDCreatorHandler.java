/*
 * Gives every document, submission set, association and folder in a register or update request a
 * fresh "urn:uuid:" identifier when its current ID does not already start with that prefix. The
 * request's root element is serialized into a text buffer on the first replacement only. Each old
 * ID is replaced wherever it appears as a complete quoted value, so references from other objects
 * follow the new ID. If anything changed, the buffer is parsed again and swapped into the SOAP
 * body in place of the old root, and the cached request parser is cleared.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsAssocs;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * fix rplc UUIDs
 * 
 */
public class XdsSubmitUUIDCreatorHandler extends ProxyRqBaseInjectionHandler
{

  public XdsSubmitUUIDCreatorHandler() throws Exception, ClassNotFoundException
  {
  }

  @Override
  protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction proxyTrans, ProxyService service) throws Exception
  {
    String rqAction = proxyTrans.getAction().getRqAction();
    // Delete requests are not handled here, unlike the destination routing handler.
    boolean use = rqAction.indexOf("RegisterDocumentSet") != -1 || rqAction.indexOf("UpdateDocumentSet") != -1;
    proxyTrans.log().info("XdsSubmitUUIDCreatorHandler - filterContentHandlerInternal rqAction is :" + rqAction + " - use this handler :" + use);
    return use;
  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
  {
    ArchiveLogMessage log = trans.log();
    log.addInfo("XdsIdentifierDispatchHandler start for action :" + trans.getAction().getRqAction());
    TransactionTimer tm = log.addOrCreateTransactionTimer("getXdsMParserQRspSubRq");
    XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
    Element rootElem = trans.getRootElemFromRq();
    tm.stopTimer();
    // Stays null when every ID already has the prefix, in which case the SOAP message is left
    // untouched.
    StringBuffer buffer = null;

    // All IDs are read from the parser before the message is modified, so later buffer edits
    // cannot change what is iterated.
    XdsDocs docs = parser.getDocs();
    for (XdsDoc doc : docs)
    {
      buffer = rplcUUID("XdsDoc", doc.getId().value(), buffer, rootElem, log);
    }

    XdsSubSets subs = parser.getSubsets();
    for (XdsSubSet sub : subs)
    {
      buffer = rplcUUID("XdsSubSet", sub.getId().value(), buffer, rootElem, log);
    }

    XdsAssocs assocs = parser.getAssocs();
    for (XdsAssoc assoc : assocs)
    {
      buffer = rplcUUID("XdsAssoc", assoc.getId().value(), buffer, rootElem, log);
    }

    XdsFolders folders = parser.getFodlers();
    for (XdsFolder folder : folders)
    {
      buffer = rplcUUID("XdsFolder", folder.getId().value(), buffer, rootElem, log);
    }

    if (buffer != null)
    {
      log.addInfo("XdsIdentifierDispatchHandler handleRq - map RPLC buffer back to SOAP");
      tm = log.addOrCreateTransactionTimer("mapRplcBufferToSOAP");
      mapRplcBufferToSOAP(buffer, rootElem, log);
      tm.stopTimer();
      log.addFine("XdsIdentifierDispatchHandler handleRq - clearXdsMParserQRspSubRq cache because SOAP is modified");
      // The cached parser still holds the old IDs, so it is dropped and later handlers parse the
      // rewritten body.
      TransactionCache.clearXdsMParserQRspSubRq(trans);
    }

    return false;
  }

  private StringBuffer rplcUUID(String what, String oldUUID, StringBuffer buffer, Element rootElem, ArchiveLogMessage l) throws DOMException, ParserConfigurationException, IOException
  {
    // For example, an ID "Document01" gets a new UUID, while "urn:uuid:..." IDs are kept.
    if (oldUUID.startsWith("urn:uuid:"))
    {
      l.info("XdsSubmitUUIDCreatorHandler do NOT rplcUUID (" + what + ") oldUUID '" + oldUUID + "' start with 'urn:uuid:' do not change it" );
      return buffer;
    }
    // else make rplc
    String newUUID = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
    l.info("XdsSubmitUUIDCreatorHandler rplcUUID (" + what + ") oldUUID '" + oldUUID + "' RPLC with newUUID '" + newUUID + "'");
    if (buffer == null)
    {
      l.fine("XdsSubmitUUIDCreatorHandler rplcUUID - rplc buffer is NULL - create it");
      TransactionTimer tm = l.addOrCreateTransactionTimer("getRplcBuffer");
      buffer = getBuffer(rootElem);
      tm.stopTimer();
    }

    // match only complete quoted attribute values
    oldUUID = "\"" + oldUUID + "\"";
    newUUID = "\"" + newUUID + "\"";

    // rplc
    int index = -1;
    index = buffer.indexOf(oldUUID);
    // Replaces every occurrence. The loop ends because the new quoted value begins with
    // "urn:uuid:", which an old ID cannot, so the old quoted value can never reappear inside an
    // inserted one.
    while (index != -1)
    {
      buffer.replace(index, index + oldUUID.length(), newUUID);
      index = buffer.indexOf(oldUUID);
    }
    return buffer;
  }

  private void mapRplcBufferToSOAP(StringBuffer buffer, Element oldRootElem, ArchiveLogMessage log) throws DOMException, ParserConfigurationException, IOException, SAXException
  {
    // read as xml
    log.fine("XdsSubmitUUIDCreatorHandler mapRplcBufferToSOAP - read to buffer to XML and extract the rootElem");
    // Takes the last element child of the temporary wrapper; the wrapper holds only the imported
    // root, so that is the rewritten root.
    Document doc = new XmlReader().read(buffer.toString().getBytes("UTF-8"));
    NodeList nl = doc.getDocumentElement().getChildNodes();
    Element elem = null;
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (n instanceof Element) elem = (Element) n;
    }
    // Assumes the old root's parent is an element. The new root is appended, so it ends up as the
    // body's last child.
    Element body = (Element) oldRootElem.getParentNode();
    log.fine("XdsSubmitUUIDCreatorHandler mapRplcBufferToSOAP - remove the old root elem from the body");
    body.removeChild(oldRootElem);
    log.fine("XdsSubmitUUIDCreatorHandler mapRplcBufferToSOAP - add the new root elem to the body");
    // importNode is needed because the parsed element belongs to a different document than the
    // SOAP body.
    body.appendChild(body.getOwnerDocument().importNode(elem, true));
  }

  /**
   * Get XML as StringBuffer, wrapped in a temporary 'tmpBuffer' root element.
   */
  private StringBuffer getBuffer(Element rootElem) throws DOMException, ParserConfigurationException, IOException
  {
    DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
    // The wrapper gives the imported root a single document element to sit under, which
    // mapRplcBufferToSOAP strips again.
    Document response = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("tmpBuffer", "tmpBuffer", null);
    Element root = response.getDocumentElement();
    root.appendChild(response.importNode(rootElem, true));
    return new StringBuffer(ProxyUtil.xmlToString(response));
  }

  // test
  public static void main(String[] args)
  {
    StringBuffer sb = new StringBuffer("<rim:Classification classificationScheme=\"urn:uuid:123\" classifiedObject=\"urn:uuid:123\" id=\"cl5\" nodeRepresentation=\"I\">");
    System.out.println("orgSB : " + sb.toString());
    {
      String oldUUID = "urn:uuid:123";
      String newUUID = "urn:uuid:NEW UID XYZ";

      oldUUID = "\"" + oldUUID + "\"";
      newUUID = "\"" + newUUID + "\"";

      // rplc
      int index = -1;
      index = sb.indexOf(oldUUID);
      while (index != -1)
      {
        sb.replace(index, index + oldUUID.length(), newUUID);
        index = sb.indexOf(oldUUID);
      }
    }
    System.out.println("new :\n" + sb.toString());
  }

}
