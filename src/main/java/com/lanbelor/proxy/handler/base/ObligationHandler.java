package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.lang.reflect.Constructor;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObligationHandler {

  /**
   * Created lazily on first getInstance. The single instance holds no state of its own.
   */
  private static volatile ObligationHandler instance;

  private ObligationHandler() {
  }

  public static synchronized ObligationHandler getInstance() {
    if (instance == null) {

      synchronized (ObligationHandler.class) {
        if (instance == null) {
          try {
            instance = new ObligationHandler();
          }
          catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to instantiate the ObligationHandler: " + e.getMessage(), e);
          }
        }
      }

    }
    return instance;

  }

  /**
   * Instantiate the implementation of {@link ObligationHandlerBase} configured
   * as DefaultC2SObligationHandlerClass and run it
   * @param obligation_id the ID in the obligation
   * @param obligationElement DOM element representing the set of obligations (can be zero) as set by the PDP
   * @param rq The original request
   * @param response The response, including the attachments
   * @param policySet the policy set returned by the PDP
   * @param handlerCfgMap the {@link CodeMap} containing the class name, and extra parameters
   * @return the result document of the handler
   * @throws Exception for any kind of problem, particularly instantiation
   */
  public Document run(String obligation_id, Element obligationElement, SOAPMessage rq, SOAPMessage response, Element policySet, CodeMap handlerCfgMap, ArchiveLogMessage log, ProxyTransaction trans)
      throws Exception {
    try {
      // The class comes from this configuration key alone. obligation_id is used only for logging.
      String classname = handlerCfgMap.getNotNull("DefaultC2SObligationHandlerClass");
      log.addFinest("ObligationHandler: Instantiating " + classname + " for Obligation ID " + obligation_id);
      // Each call builds a new handler instance, so handlers keep no state between calls.
      return instantiate(Class.forName(classname), obligationElement, rq, response, policySet, handlerCfgMap, log, trans);
    }
    catch (Exception e) {      
      throw e;
    }

  }

  @SuppressWarnings("unchecked")
  private synchronized Document instantiate(Class clazz, Element obligationElement, SOAPMessage request, SOAPMessage response, Element policySet, CodeMap handlerCfgMap,
      ArchiveLogMessage log, ProxyTransaction trans) throws Exception {
    if (clazz == null) {
      throw new Exception("No clazz found for instantating");
    }
    // getConstructor finds only a public constructor taking (Element, SOAPMessage, SOAPMessage,
    // Element).
    Constructor constructor = clazz.getConstructor(new Class[] { Element.class, SOAPMessage.class, SOAPMessage.class, Element.class });
    Object t = constructor.newInstance(new Object[] { obligationElement, request, response, policySet });
    ObligationHandlerBase tOHB = (ObligationHandlerBase) t;
    // The setters must run before run(), because handlers read config, log and transaction there.
    tOHB.setHandlerConfigMap(handlerCfgMap);
    tOHB.setLog(log);
    tOHB.setProxyTransaction(trans);
    tOHB.run();
    // Taken after run; any exception from run propagates and no result is returned.
    Document res = tOHB.getResult();
    return res;
  }

}
