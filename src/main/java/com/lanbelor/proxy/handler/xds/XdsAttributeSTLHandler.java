/*
 * Copies selected XDS metadata from a request or a response into the transaction's STL log. The
 * first submission set supplies the author institution under ORG and the author person under USR.
 * The first document supplies the class code under XCC. Request and response handling both go
 * through handle with the message of that phase. Dispatch is rejected with an exception.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.ObjectValue;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.STLTagType;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.SOAPMessage;

public class XdsAttributeSTLHandler extends ProxyBaseInjectionHandler {
  
  public XdsAttributeSTLHandler() throws Exception, ClassNotFoundException {
    super();
  }

  
  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    handle(trans, trans.getRqMessage());
    return false;
  }

  
  @Override
  protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception {
    throw new Exception("XdsAttributeSTLHandler unable to handle DISPATCH !!!! only Rq & Rsp supported");
  }

  
  @Override
  protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception {
    handle(trans, trans.getRspMessage());
    return false;
  }

  
  public void handle(ProxyTransaction proxyTrans, SOAPMessage msg) throws Exception {
    // This default form uses persistsInfo true and requireHome false.
    handle(proxyTrans, msg, true, false);
  }

  
  public void handle(ProxyTransaction proxyTrans, SOAPMessage msg, boolean persistsInfo, boolean requireHome) throws Exception {
    
    ArchiveLogMessage log = proxyTrans.log();
    
    log.addFine("XdsAttributeSTLHandler, start, persistsInfo :" + persistsInfo);
    
    // Values are parsed from the given message: the request, or in the response phase the response.
    XdsQRspSubRqParser parser = new XdsQRspSubRqParser(msg.getSOAPBody());
    // The message is pre-parsed as a query or register message before any subsets or documents are
    // read.
    parser.preParseQueryOrRegister(proxyTrans.log());
    
    // get 1st subset only, for stl can check subset[0] only
    XdsSubSet subSet = parser.getSubsets().get(0);
    
    XdsDocs docs = parser.getDocs();
    
    // get other values for STL
    XdsValueStringList authors = XdsSubSet.T_AuthorInstitution.getXValue(subSet);
    STL stl = proxyTrans.log().stl();
    // Each value is added only when its list exists and is not empty, and only the first entry is
    // used.
    if ((authors != null) && (authors.value() != null) && (authors.value().size() > 0)) {
      XONProx xon = new XONProx(authors.value().get(0));
      String name = xon.getOrganizationName();
      String id = xon.getOrganizationIdentifier();
      // The organization name is preferred. When the name is null, the organization identifier is
      // logged instead.
      addStlValue("ORG", name != null ? name : id, stl);
    }
    
    XdsValueStringList person = XdsSubSet.T_AuthorPerson.getXValue(subSet);
    if ((person != null) && (person.value() != null) && (person.value().size() > 0)) {
      addStlValue("USR", person.value().get(0), stl);
    }
    
    if ((docs != null) && (docs.size() > 0)) {
      // Only the first document is inspected, so class codes of any further documents are not
      // logged.
      String classCode = XdsDoc.T_ClassCode.getXValue(docs.get(0)).getValue();
      addStlValue("XCC", classCode, stl);
    }
  }
  
  protected void addStlValue(String key, Object value, STL stl) {
    // Spaces are removed before the lookup, so "X CC" would resolve to the same tag as "XCC".
    key = key.replaceAll(" ", "");
    // A key without a predefined tag gets a new METADATA tag that uses the key for both of its
    // name arguments.
    STLTag<?> tag = STLTag.getMapkeys().get(key);
    if (tag == null) {
      tag = new STLTag<String>(STLTagType.METADATA, key, key);
    }
    // The value is turned into a string by concatenation, so a null value is stored as the text
    // "null".
    ObjectValue stlValue = new ObjectValue(tag, value + "");
    stl.addValue(stlValue);
  }
}
