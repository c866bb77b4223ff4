/*
 * Picks the endpoint URL for an XDS request by appending a routing identifier to the transaction's
 * configured endpoint, then stores that URL on the transaction as a SOAP 1.2 endpoint. Query
 * actions route by the domain of the patient ID in the query. If the query has no patient ID, they
 * route by the home community ID taken from the query or from the HCID request parameter. Other
 * actions route by the body's home community ID, or else by the patient ID domain of the first
 * submission set. mapHCID can rewrite the identifier through a configured code map, and rplcUrl
 * can replace the finished URL.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.XdsQueryRqParser;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.util.regex.Pattern;

public class XdsSetHomeUrlHandler extends ProxyRqBaseInjectionHandler
{
  public XdsSetHomeUrlHandler() throws Exception, ClassNotFoundException
  {
  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
  {
    // Matches by substring, so any action containing "Query" or "Find", or ending in "Fetch",
    // takes the query branch; everything else is treated as a submit or retrieve.
    boolean isQuery = trans.getAction().getRqAction().contains("Query") || trans.getAction().getRqAction().endsWith("Fetch") || trans.getAction().getRqAction().contains("Find");
    String urlHCID = trans.getHttpRequest().getParameter("HCID");
    String newUrl = null;
    if (isQuery)
    {
      String xdsID = XdsUtil.getPatientIDFromQueryRequest(trans.getRqMessage().getSOAPBody(), false, trans.log());
      if (xdsID != null)
      {
        // The URL is the endpoint, a slash, then the mapped domain ID of the patient, e.g.
        // endpoint E and domain D give E/D.
        newUrl = trans.getEndPoint().getEndpoint() + "/" + mapHCID(Hl7PatId.createHl7PatIdFromXdsPatID(xdsID).getDomainId(), trans, this);
        trans.log().info("XdsSetHomeUrlHandler received PatientID query transaction :" + trans.getAction().getRqAction() + ", with patientID :" + xdsID + ", url for domainID is :" + newUrl + ", urlHCID :" + urlHCID);
      }
      else
      {
        String hcID = XdsQueryRqParser.getQueryHCID(trans.getRqMessage(), trans.log());
        // The HCID request parameter is only a fallback when the query carries no home community
        // ID, and an empty parameter is ignored.
        if (hcID == null && urlHCID != null && urlHCID.length() > 0)
        {
          trans.log().info("XdsSetHomeUrlHandler use urlHCID :" + urlHCID);
          hcID = urlHCID;
        }
        hcID = mapHCID(hcID, trans, this);
        newUrl = trans.getEndPoint().getEndpoint() + "/" + hcID;
        trans.log().info("XdsSetHomeUrlHandler received NON PatientID query transaction :" + trans.getAction().getRqAction() + ", with hcID :" + hcID + ", url for homeCommunityID is :" + newUrl + ", urlHCID :" + urlHCID);
        // The check runs after mapping and logging, so the exception is thrown when hcID is still
        // null after mapHCID.
        if (hcID == null) throw new Exception("received NON PatientID query with NULL homeCommunityID");
      }
    }
    else
    {
      String hcID = XdsUtil.getHCID(trans.getRqMessage().getSOAPBody(), trans.log());
      // Same fallback as in the query branch: the body's home community ID wins over the HCID
      // parameter.
      if (hcID == null && urlHCID != null && urlHCID.length() > 0)
      {
        trans.log().info("XdsSetHomeUrlHandler use urlHCID :" + urlHCID);
        hcID = urlHCID;
      }
      if (hcID == null)
      {
        // no homeCommunityID - route by the patientID domain of the submission set
        XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
        // Only the first submission set is used; its patient ID decides the domain.
        if (parser.getSubsets().size() == 0) throw new Exception("NO SubmissionSet found - unable to get patientIDDomain to route the message");

        String xdsID = XdsSubSet.T_PatId.getXValue(parser.getSubsets().get(0)).value();
        if (xdsID == null) throw new Exception("NO PatientID in SubmissionSet found - unable to get patientIDDomain to route the message");
        newUrl = trans.getEndPoint().getEndpoint() + "/" + mapHCID(Hl7PatId.createHl7PatIdFromXdsPatID(xdsID).getDomainId(), trans, this);
        trans.log().info("XdsSetHomeUrlHandler received submit transaction :" + trans.getAction().getRqAction() + ", with patientID :" + xdsID + ", url for domainID is :" + newUrl + ", urlHCID :" + urlHCID);
      }
      else
      {
        // use homeCommunityID for routing
        hcID = mapHCID(hcID, trans, this);
        newUrl = trans.getEndPoint().getEndpoint() + "/" + hcID;
        trans.log().info("XdsSetHomeUrlHandler received retrieve transaction :" + trans.getAction().getRqAction() + ", with hcID :" + hcID + ", url for HomeCommunityId is :" + newUrl + ", urlHCID :" + urlHCID);
      }
    }
    // Every branch passes its URL through rplcUrl, so a configured urlReplace applies to queries
    // and submits alike.
    newUrl = rplcUrl(newUrl, trans, this);
    trans.log().info("XdsSetHomeUrlHandler - set new endpoint to '" + newUrl + "'");
    trans.setUsedSoapEndPoint(new SoapSecurityEndpoint(newUrl, "SOAP 1.2 Protocol", trans.getAssertionsFor(null)));
    // Returns false on every path that does not throw.
    return false;
  }

  /**
   * Static and driven by the handler passed in, so the urlReplace setting comes from that
   * handler's configuration.
   */
  public static String rplcUrl(String url, ProxyTransaction trans, ProxyBaseInjectionHandler handler)
  {
    String urlReplace = handler.getCfgValueStr("urlReplace", null);
    String newUrl = url;
    if (urlReplace != null)
    {
      trans.log().fine("XdsSetHomeUrlHandler - urlReplace is '" + urlReplace + "' tmp endpoint is '" + newUrl + "'");
      // Because the quoted pattern is the whole URL, the match covers the full string, and the
      // result is urlReplace with any $ or backslash in it read as replacement syntax.
      newUrl = newUrl.replaceAll(Pattern.quote(newUrl), urlReplace);
      trans.log().fine("XdsSetHomeUrlHandler - replaced endpoint is '" + newUrl + "'");
    }
    else
    {
      trans.log().fine("XdsSetHomeUrlHandler - urlReplace is NULL use endpoint '" + newUrl + "'");
    }
    return newUrl;
  }

  /**
   * Looks the identifier up in the code map named by urlMapper, e.g. an entry A to B turns "A"
   * into "B", while an unmapped "C" stays "C"; with no urlMapper the identifier passes unchanged.
   */
  public static String mapHCID(String hcid, ProxyTransaction trans, ProxyBaseInjectionHandler handler) throws Exception
  {
    String urlMapper = handler.getCfgValueStr("urlMapper", null);
    if (urlMapper != null)
    {
      trans.log().fine("XdsSetHomeUrlHandler - urlMapper is '" + urlMapper + "' tmp identifier is '" + hcid + "'");
      CodeMap cmMapper = getCodeMap(urlMapper, true);
      String hcidNew = cmMapper.getCIValue(hcid, null);
      if (hcidNew == null)
      {
        trans.log().fine("XdsSetHomeUrlHandler - identifier '" + hcid + "' NOT found - use received one");
        return hcid;
      }
      trans.log().fine("XdsSetHomeUrlHandler - replaced identifier is '" + hcidNew + "'");
      return hcidNew;
    }
    else
    {
      trans.log().fine("XdsSetHomeUrlHandler - urlMapper is NULL use identifier '" + hcid + "'");
      return hcid;
    }
  }
}
