/*
 * Routes register, update and delete document set requests either to the transaction's own
 * endpoint (primary) or to a configured secondary destination. init reads the secondary URL and
 * three filter code maps into fields, and every dispatch reads those fields. handleDispatch asks
 * isPrimaryDestinationDocument where the request belongs. If it belongs to the primary, the
 * request is sent there first. A registry error or SOAP fault that matches primaryErrorFilter
 * sends the same request again to the secondary. For updates and replacements, the decision also
 * depends on the existing target document, which is fetched from the secondary destination.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.exception.SException;
import com.lanbelor.proxy.cache.ProxyXdsConsumer;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.XdsStatusParser;
import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.util.ProxyDispatcher;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;

public class XdsSubmitDestinationRoutingHandler extends ProxyDispatchBaseInjectionHandler
{

  /**
   * Mandatory configuration value, read with getCfgValueStrNotNull in init.
   */
  private String secondaryDestination = null;

  /**
   * Any of these can be null when not configured. A null primaryDestinationFilter treats new
   * submissions as primary, and a null primaryErrorFilter never forwards after a primary failure.
   */
  private CodeMap primaryDestinationFilter = null;
  private CodeMap primaryQueryFilter = null;
  private CodeMap primaryErrorFilter = null;

  public XdsSubmitDestinationRoutingHandler() throws Exception, ClassNotFoundException
  {
  }

  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException
  {
    super.init(handlerCfgMap, index, log);
    secondaryDestination = getCfgValueStrNotNull("secondaryDestination");

    primaryDestinationFilter = getCodeMap(getCfgValueStr("primaryDestinationFilter"), false);
    primaryQueryFilter = getCodeMap(getCfgValueStr("primaryQueryFilter"), false);
    primaryErrorFilter = getCodeMap(getCfgValueStr("primaryErrorFilter"), false);

    // Without a configured primaryQueryFilter, a default map with the items XDS_DOC.elgaHash =
    // NOT_NULL and XDS_DOC.elgaFlag = true is applied to the looked-up target document.
    if (primaryQueryFilter == null)
    {
      // use default
      primaryQueryFilter = new CodeMap(null, "primaryDestinationFilter", null, "primaryDestinationFilter", null, null);
      primaryQueryFilter.addCodeItem(new CodeItem("XDS_DOC.elgaHash", "NOT_NULL", null, null, null));
      primaryQueryFilter.addCodeItem(new CodeItem("XDS_DOC.elgaFlag", "true", null, null, null));
    }
  }

  @Override
  protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction proxyTrans, ProxyService service) throws Exception
  {
    String rqAction = proxyTrans.getAction().getRqAction();
    // Substring checks on the action; all other actions skip this handler.
    boolean use = rqAction.indexOf("RegisterDocumentSet") != -1 || rqAction.indexOf("UpdateDocumentSet") != -1 || rqAction.indexOf("DeleteDocumentSet") != -1;
    proxyTrans.log().info("XdsSubmitDestinationRouting - filterContentHandlerInternal rqAction is :" + rqAction + " - use this handler :" + use);
    return use;
  }

  @Override
  protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
  {
    ArchiveLogMessage log = trans.log();
    log.fine("XdsSubmitDestinationRouting start for action :" + trans.getAction().getRqAction());
    XdsQRspSubRqParser rqParser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
    boolean forwardToSecondary = false;
    // Documents judged non-primary never reach the primary endpoint.
    if (isPrimaryDestinationDocument(trans, rqParser))
    {
      log.info("XdsSubmitDestinationRouting - isPrimaryDestinationDocument is TRUE - forward to <PRIMARY> destination :" + trans.getEndPoint().getEndpoint());
      try
      {
        ProxyDispatcher.dispatchRq(service, trans, trans.log());

        XdsStatusParser status = new XdsStatusParser(trans.getRspMessage().getSOAPBody(), trans.log().stl());
        // When several registry errors come back, the first one that matches primaryErrorFilter
        // stops the loop and triggers forwarding. If none match, forwardToSecondary stays false
        // and the primary's failed response is left in place.
        if (status.success() == false)
        {
          trans.log().stl().notice("received registryErrors while forwarding to primaryDestination :\n" + status.toString());
          // check error
          Iterator iterator = status.registryErrors().iterator();
          while (iterator.hasNext())
          {
            SException e = (SException) iterator.next();
            forwardToSecondary = isPrimaryErrorMatching(e.getInfo().getCode(), e.getInfo().getText(), trans.log().stl());
            if (forwardToSecondary)
            {
              break;
            }
          }
        }
        else
        {
          log.info("XdsSubmitDestinationRouting - received success status for primary destination - do not forward to secondary");
        }
      }
      catch (SoapFaultException e)
      {
        trans.log().stl().notice("received SOAP fault while forwarding to primaryDestination :" + e.getMessage());
        forwardToSecondary = isPrimaryErrorMatching(e.getCode(), e.getReason(), trans.log().stl());
        // A fault that does not match the error filter is rethrown. A matching one is swallowed so
        // that the secondary dispatch below runs instead.
        if (forwardToSecondary == false) throw (e);
      }
    }
    else
    {
      forwardToSecondary = true;
    }

    if (forwardToSecondary)
    {
      log.info("XdsSubmitDestinationRouting - isPrimaryDestinationDocument is FALSE - forward to <SECONDARY> destination :" + secondaryDestination);
      // change URL to second destination
      trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(secondaryDestination, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
      // The same request message is dispatched again, now to the secondary URL set just above.
      ProxyDispatcher.dispatchRq(service, trans, trans.log());
    }
  }

  /**
   * Starts from true and can only be turned false by the two filters. Each timing part opened here
   * is closed in its own finally, so the parts stay balanced even when an exception is thrown.
   */
  private boolean isPrimaryDestinationDocument(ProxyTransaction trans, XdsQRspSubRqParser parser) throws Exception
  {
    trans.log().stl().startPart("XdsSubmitDestinationRouting", "isPrimaryDestinationDocument");
    try
    {
      boolean isPrimary = true;

      boolean isUpdate = trans.getAction().getRqAction().indexOf("UpdateDocumentSet") != -1;

      List<XdsAssoc> rplcAssocs = parser.getAssocWithType("RPLC");
      // More than one replace association is rejected outright, because only one target document
      // can be checked.
      if (rplcAssocs.size() > 1) throw new Exception("only one RPLC assoc supported");

      // Updates skip primaryDestinationFilter and are decided only by the existing-document check
      // below.
      if (isUpdate == false)
      {
        if (primaryDestinationFilter != null)
        {
          isPrimary = ProxyContentFilter.filter(primaryDestinationFilter, trans, trans.getService()).result();
        }
        else
        {
          trans.log().stl().warn("XdsSubmitDestinationRouting - 'primaryDestinationFilter' configured");
        }
      }

      if (isPrimary)
      {
        // The target check runs only for updates or for submissions with a replace association,
        // e.g. a register with one RPLC pointing at T queries the secondary destination for T.
        if (primaryQueryFilter != null && (isUpdate || rplcAssocs.size() > 0))
        {
          trans.log().stl().startPart("XdsSubmitDestinationRouting", "checkExistingDocument");
          try
          {
            // check if RPLC exists
            List<XdsAssoc> statusUpdAssocs = parser.getAssocWithType("UpdateAvailabilityStatus");
            if (isUpdate && statusUpdAssocs.size() == 0) throw new Exception("UpdateDocumentSet only supported with UpdateAvailabilityStatus association");

            // use "UpdateAvailabilityStatus" as additional assoc
            String targetID = (statusUpdAssocs.size() > 0) ? statusUpdAssocs.get(0).targetUUID() : rplcAssocs.get(0).targetUUID();
            SOAPMessage rsp = ProxyXdsConsumer.instance().queryForDocsWithUIDsCached(null, targetID, trans, secondaryDestination);
            // A separate transaction carries the query response as its request message, so
            // primaryQueryFilter judges the stored target document and not the incoming
            // submission.
            ProxyTransaction proxyTrans = new ProxyTransaction(trans.log(), trans.getService().getProxyServiceName());
            proxyTrans.setAction(trans.getAction());
            proxyTrans.setRqMessage(rsp);
            isPrimary = ProxyContentFilter.filter(primaryQueryFilter, proxyTrans, trans.getService()).result();
          }
          finally
          {
            trans.log().stl().stopActPart();
          }
        }
      }
      return (isPrimary);
    }
    finally
    {
      trans.log().stl().stopActPart();
    }
  }

  /**
   * Keys are regular expressions tried against the fault code, and values are regular expressions
   * tried against the display text. String.matches needs a full match, e.g. key ".*Unknown.*"
   * matches code "XDSUnknownPatientId". The first hit returns true.
   */
  private boolean isPrimaryErrorMatching(String code, String display, STL stl) throws Exception
  {
    if (primaryErrorFilter == null)
    {
      stl.warn("isPrimaryErrorMatching is false - primaryErrorFilter is null - return <FALSE>");
      return false;
    }

    Iterator<String> it = primaryErrorFilter.keySet().iterator();
    while (it.hasNext())
    {
      String key = it.next();
      if (code.matches(key))
      {
        stl.notice("isPrimaryErrorMatching - configured key '" + key + "' is matching FaultCode :" + code + " - return <TRUE>");
        return true;
      }

      String value = primaryErrorFilter.getCIValue(key, null);
      if (value != null && display.matches(value))
      {
        stl.notice("isPrimaryErrorMatching - configured value '" + value + "' is matching FaultDisplay :" + display + " - return <TRUE>");
        return true;
      }
    }
    stl.warn("isPrimaryErrorMatching is false - configured primaryErrorFilter did not match - return <FALSE>");
    return false;
  }

}
