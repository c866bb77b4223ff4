/*
 * Accepts an XDR submission, works out one sender and one or more Direct recipients, queues a copy
 * of the message per recipient and answers with an XDS registration success. handleDispatch first
 * calls getFromAndTo, which reads the addresses from the SOAP header's direct addressing block or
 * from the first submission set's metadata. getFromFromSubSet and getTo map raw values to
 * configured groups to pick the final addresses and relay directions. getToListFromSubSet then
 * checks each sender-to-recipient relay pair against the accepted-relay map. Only after every
 * address is resolved and accepted are the messages queued, either as XDR SOAP or as mail.
 */
package com.lanbelor.proxy.handler.hisp;

import com.lanbelor.direct.client.HISPRelayFlow;
import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyDispatchBaseInjectionHandler;
import com.lanbelor.proxy.hispmail.HispUtil;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.proxy.util.obj.XONProx;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * 
 * this handler receives a XDR soap message, takes the sender and receiver information and queues
 * the message for each receiver, either as XDR soap message or as mail
 * 
 * if there are more than one addressee they will receive a separate message 
 * 
 * the response is a positive XDS registration answer
 *
 */
public class XDRHispHandler extends ProxyDispatchBaseInjectionHandler
{

  /**
   * Namespace used to find the addressBlock element and its from/to children in the SOAP header.
   */
  public static final String  NS_DirectAddressing     = "urn:direct:addressing:destination";

  public static final String  Attr_AddressBlock       = "addressBlock";

  public static final String  Attr_AddressFrom        = "from";

  public static final String  Attr_AddressTo          = "to";

  /**
   * When true the SOAP header is never inspected, so from and to always come from the submission
   * set metadata.
   */
  private boolean             skipDirectAddressBlockSearch               = false;

  /**
   * Comma-separated list of metadata tags tried in order for the sender; an entry written as
   * "group:NAME" names a configured group directly instead of a tag.
   */
  private String              fromSubSetAttribute;

  /**
   * Mail settings handed to every mail queue; the other two maps are read at init and fail there
   * if the configured name is missing.
   */
  private CodeMap             outGoingMailCfg =null;
  private CodeMap             authenticationMethodsMap = null;
  private CodeMap cmAcceptedRelayFlow = null;
  
  public XDRHispHandler() throws java.lang.Exception, java.lang.ClassNotFoundException
  {

  }

  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws java.lang.Exception, java.lang.ClassNotFoundException
  {
    // The base init must run first because the getCfgValue helpers below read the configuration it
    // stores.
    super.init(handlerCfgMap, index, log);

    this.skipDirectAddressBlockSearch = super.getCfgValueBool("skipDirectAddressBlockSearch", false);

    // The config key is "fromSubSetAttributes" and defaults to the single tag authorInstitution.
    this.fromSubSetAttribute = super.getCfgValueStr("fromSubSetAttributes", "authorInstitution");
    this.outGoingMailCfg = getCodeMap( this.getCfgValueStrNotNull("outgoingMailCfg"), true);
    
    this.authenticationMethodsMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull( this.getCfgValueStrNotNull("usedAuthenticationMethods"));
    this.cmAcceptedRelayFlow = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull( this.getCfgValueStrNotNull("acceptedRelayFlow"));
    
    log.finest("init XDRHispHandler - skipDirectAddressBlockSearch :" + this.skipDirectAddressBlockSearch);
  }

  @Override
  protected void handleDispatch(final ProxyTransaction trans, ProxyService service) throws Exception
  {

    ArchiveLogMessage log = trans.log();
    
    
    log.finest("XDRHispHandler received submission");

    // All addresses are resolved and relay-checked before anything is queued, so an exception here
    // leaves no message queued for any recipient.
    TransactionTimer tm = log.addOrCreateTransactionTimer("getMappedDirectAddressing");
    HispDirectAddressing[] fromAndTo = this.getFromAndTo(trans);
    tm.stopTimer();
    
    HispSOAP2XDRFq xdrFq = null;
    
    TransactionTimerSwap tSwap = new TransactionTimerSwap("queueMessages", log);
    for (int i = 0; i < fromAndTo.length; i++)
    {
      HispDirectAddressing destination = fromAndTo[i];
      log.info("XDRHispHandler - handle queue message for HispDirectDestination :" + destination);
      if(destination.isSoap())
      {
      	// The SOAP queue is created lazily and reused for all SOAP destinations of this
      	// submission, while a new mail queue is built for each mail destination.
      	if(xdrFq == null)
      	{
      	  xdrFq = new HispSOAP2XDRFq();
      	  xdrFq.init(this.getHandlerCfgMap(), 0, log);
      	}
      	xdrFq.queueMessage(destination, trans.getRqMessage(), trans);
      }
      else
      {	      
        new HispSOAP2MailFq( log).queueXDRMessage(  destination, trans, this.outGoingMailCfg);
      }
    }
  
    tSwap.stopAndReset();
    log.info("XDRHispHandler - handleDispatch - createXDSRegisterSuccessRsp and set as proxy RspMessage");
    // The success response is set only after every destination was queued; any exception thrown
    // earlier skips it.
    trans.setRspMessage( XdsUtil.createXDSRegisterSuccessRsp( trans)); 

  }

  /**
   * get from and to elements directly from the SOAP header - tag><br>
   * and if not found get the information from the metadata of the document.
   * 
   */
  private HispDirectAddressing[] getFromAndTo(ProxyTransaction trans) throws Exception
  {

    ArchiveLogMessage log = trans.log();
    
    String from = "";
    String to = "";
    // Both header values must be non-blank to skip the metadata; if only one is present the first
    // submission set is still parsed, and the present header value is used while the missing one
    // comes from metadata.
    if( this.skipDirectAddressBlockSearch == false)
    {
      log.info("XDRHispHandler - start handling directAddressBlock"); 
      final Element directAddressBlock = XmlInspector.getSpecificElementByName(trans.getRqMessage().getSOAPHeader(), Attr_AddressBlock, NS_DirectAddressing);
      if (directAddressBlock != null)
      {
        log.info("XDRHispHandler - getFromAndTo found directAddressBlock in header"); 
        if( log.shouldLogFine())
          log.fine(ProxyUtil.elemToString(directAddressBlock));
        from = XmlInspector.getContentByElementNameNS(directAddressBlock, Attr_AddressFrom, NS_DirectAddressing);
        to = XmlInspector.getContentByElementNameNS(directAddressBlock, Attr_AddressTo, NS_DirectAddressing);
        log.info("XDRHispHandler - getFromAndTo directAddressBlock From :" + from + ", To :" + to);

        if (from.length() == 0 || to.length() == 0)
          log.warn("XDRHispHandler - getFromAndTo found directAddressBlock but NO from or TO!");
      }
      else
      {
        log.info("XDRHispHandler -  directAddressBlock is NULL");
      }
    }

    XdsSubSet subSet = null;
    if( from.trim().length() != 0 && to.trim().length() != 0)
    {
      log.info("XDRHispHandler -  skip searching TO and From in subset took it from directAddressBlock");
    }
    else
    {
      log.info("XDRHispHandler -  searching TO and From in subset - didn't find To and From in directAddressBlock");
      // Only the first submission set is used; an empty set list means the body is not treated as
      // an XDR submission and the request fails.
      XdsQRspSubRqParser parser = TransactionCache.getXdsMParserQRspSubRq( trans.getRqMessage().getSOAPBody(), trans);
      XdsSubSets subSets = parser.getSubsets();
      if (subSets.size() == 0)
        throw new Exception("XDRHispHandler - getFromAndTo - NO XdsSubSet found - is this an XDR message ?\n");

      subSet = subSets.get(0);
    }
    
    // The relay item taken from the sender's connection has priority over any relay configured for
    // the sender's group in getFromFromSubSet.
    HispUtil.AcceptedAuthenticationMethodRsp acceptedAuthenticationMethod = new HispUtil().loadAcceptedAuthenticationMethods( trans.getSndAddress(), this.authenticationMethodsMap, log);
    
    HispDirectAddressing fromD = this.getFromFromSubSet(from, subSet, acceptedAuthenticationMethod.getConnectionFromRelay(), log);
    // The remote IP set here is copied onto every recipient in getToListFromSubSet.
    fromD.setRemoteIP(trans.getSndAddress());
    HispDirectAddressing[] directAddressing = this.getToListFromSubSet(to, subSet, fromD, log);

    return directAddressing;
  }

  private HispDirectAddressing getFromFromSubSet(String fromFromHeader, XdsSubSet subSet,HISPRelayFlow.HISPRelayItem clientConnectionRelay, ArchiveLogMessage log) throws Exception
  {
    //search FROM in the configured tags - default is authorInstitution
    String from = "";
    String fromGr = null;
    // The metadata search runs only when the header gave no sender; tags are tried in configured
    // order and the first with a non-null value wins.
    if (fromFromHeader.trim().length() <= 0)
    {
      
      log.info("XDRHispHandler -  search from from SubSet"); 
      String [] fromTags = this.fromSubSetAttribute.split(",");
      XdsValue<?> value = null;
      String usedMetaTag = null;
      for (int i = 0; i < fromTags.length; i++)
      {
        log.fine("XDRHispHandler - try to get from with tag :" + fromTags[i]); 
        // A group entry stops the search at once and bypasses any later tags, so "group:Lab"
        // yields fromGr "Lab" with from left empty.
        if(fromTags[i].startsWith("group:"))
        {
          //contains a group - use it directly
          fromGr = fromTags[i].replaceAll("group:", "");
          log.fine("XDRHispHandler - found group :" + fromGr + ", use it"); 
          break;
        }
        
        value = subSet.getTagFromReaderMap(fromTags[i]).getXValue(subSet);
        if (value.value() != null)
        {
          log.fine("XDRHispHandler - found from value " + value.value() + " with tag :" + fromTags[i] + ", use it"); 
          usedMetaTag = fromTags[i];
          break;
        }
      }
      // Reaching here without a group means the last tag tried also had no value, so no tag
      // produced a sender.
      if(fromGr == null && value.value() == null)
        throw new Exception("XDRHispHandler - getFromAndTo - unable to retrieve FROM information with tags:" + this.fromSubSetAttribute + ", skipDirectAddressBlockSearch :" + this.skipDirectAddressBlockSearch);

      if (fromGr == null && value != null && value instanceof XdsValueStringList)
      {
        from = ((XdsValueStringList) value).value().get(0);
        if( usedMetaTag.equalsIgnoreCase("authorInstitution"))
        {
          from = new XONProx( from).getXDSCompleteOrgID();
        }
        if( usedMetaTag.equalsIgnoreCase("authorTelecommunication"))
        {
          String [] arg = from.split("\\^");
          from = arg[arg.length - 1];
        }
      }
      else if (fromGr == null)
        from =  (String) value.value();


    }
    else
    {
      log.fine("XDRHispHandler - getFromAndTo - use FROM from directAddressBlock in SOAPHeader :" + fromFromHeader);
      from = fromFromHeader;
    }

    if( fromGr == null && (from == null || from.trim().length() == 0))
      throw new Exception("XDRHispHandler - getFromAndTo - unable to retrieve FROM information - from is NULL information! fromSubSetAttribute :"  + this.fromSubSetAttribute + ", skipDirectAddressBlockSearch :" + this.skipDirectAddressBlockSearch);
    
    // Without an explicit group the sender value itself is looked up as a key to find its group.
    if( fromGr == null)
      fromGr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(from);
    
    HISPRelayFlow.HISPRelayItem relay = clientConnectionRelay;
    if( fromGr != null)
    {
      log.info("XDRHispHandler - discovered DirectAddressFrom with fromGr :" + fromGr); 
      // A group's DirectAddressFrom replaces the raw value, so the raw metadata value only selects
      // the group and the configured address is what is sent.
      String fromDirectAddress = ProxyCodeMapper.hispFilterAccess().getCfgForGroup( fromGr, "DirectAddressFrom");
      if( fromDirectAddress != null)
      {
        // The group's Relay entry is read only when the connection gave no relay item.
        if( relay == null)
        {
          String relayVal = ProxyCodeMapper.hispFilterAccess().getCfgForGroup( fromGr, "Relay");
          if( relayVal != null)
            relay = HISPRelayFlow.HISPRelayItem.valueOf( relayVal);
        }
        log.info("XDRHispHandler - discovered DirectAddressFrom :" + fromDirectAddress + ", for received from value :" + from); 
        from = fromDirectAddress;  
      }
      else
        log.info("XDRHispHandler - discovered DirectAddressFrom is null for fromGr :" + fromGr); 
    }
    else
      log.info("XDRHispHandler - discovery from - fromGr is null"); 
    
        
    log.info("XDRHispHandler - use FROM :" + from + ", fromGr :" + fromGr); 
    if( from == null || from.trim().length() == 0)
      throw new Exception("XDRHispHandler - getFromAndTo - unable to retrieve FROM information - from is NULL information! fromSubSetAttribute :"  + this.fromSubSetAttribute + ", skipDirectAddressBlockSearch :" + this.skipDirectAddressBlockSearch);
    
    // REMOTE is the fallback relay item for the sender when neither connection nor group supplies
    // one.
    if( relay == null)
      relay = HISPRelayFlow.HISPRelayItem.REMOTE;
    HispDirectAddressing adr = new HispDirectAddressing( from);
    // Only the from side of the relay flow is set here; getToListFromSubSet copies it onto each
    // recipient's flow.
    adr.setRelayFlow(new HISPRelayFlow(relay, null));
    return adr;
  }
  
  private HispDirectAddressing[] getToListFromSubSet(String toFromHeader, XdsSubSet subSet, HispDirectAddressing from, ArchiveLogMessage log) throws Exception
  {
    ArrayList<HispDirectAddressing> tos = new ArrayList<HispDirectAddressing>();    
    if (toFromHeader.trim().length() == 0)
    {
      log.info("XDRHispHandler - getFromAndTo - use TO from metdata toFromHeader is NULL");
      // Each intendedRecipient entry is split on '|' into organisation, person and telecom parts;
      // an entry with no '|' is read as telecom only.
      XdsValueStringList strList = XdsSubSet.T_IntendedRecipient.getXValue(subSet);
      if (strList == null || strList.value() == null)
        throw new Exception("XDRHispHandler - getTo - unable to retrieve TO - XdsSubSet.T_IntendedRecipient is NULL");

      for (int i = 0; i < strList.value().size(); i++)
      {
        String value = strList.value().get(i);
        String[] args = value.split("\\|");
        String org=null;
        String person=null;
        String mail=null;
        if( args.length == 1)
        {
          String [] arg = args[0].split("\\^");
          // Only the last '^' component is kept as the mail address, since the telecom value
          // carries it at the end.
          mail = arg[arg.length - 1];
        }
        else
        {
          if( args.length > 0 && args[0].length() > 0)
            org =  new XONProx( args[0]).getXDSCompleteOrgID();

          if( args.length > 1 && args[1].length() > 0)
            person =   args[1].replaceAll("\\^", "").replaceAll(" ", "");

          if( args.length > 2 && args[2].length() > 0)
          {
            String [] arg = args[2].split("\\^");
            mail = arg[arg.length - 1];
          }
        }
        
        // String.split drops trailing empty parts, so a telecom like "^^Internet" ends in its use
        // code; that value is discarded as not being an address.
        if( mail != null && mail.equalsIgnoreCase("Internet"))
          mail = null;
        // Entries yielding no mail, person or organisation are skipped without error, so the
        // returned array can be empty.
        if( mail != null || person != null || org != null)
          tos.add( this.getTo(mail, person, org, log));
      }
    }
    else
    {
      log.info("XDRHispHandler - getFromAndTo - use TO from directAddressBlock in SOAPHeader :" + toFromHeader);
      // A header recipient is used as mail only and gives exactly one recipient.
      tos.add( this.getTo(toFromHeader, null, null, log));
    }
    
    HispDirectAddressing[] addresses = new HispDirectAddressing[tos.size()];
    for (int i = 0; i < tos.size(); i++)
    {
      addresses[i] = tos.get(i);
      // Each recipient carries the sender's relay item, mail and IP so the queues can treat it as
      // a complete sender-to-recipient pair.
      addresses[i].getRelayFlow().setFrom( from.getRelayFlow().getFrom());
      addresses[i].setFromMail( from.getFromMail());
      addresses[i].setRemoteIP(from.getRemoteIP());
      Iterator<String> it = this.cmAcceptedRelayFlow.keySet().iterator();
      boolean relayAccepted = false;
      log.info("XDRHispHandler handle address :" + addresses[i]);
      while( it.hasNext())
      {
        String key = it.next();
        // A key accepts the pair when it starts with the from item's name and ends with the to
        // item's name, e.g. a key "REMOTE-LOCAL" accepts a flow from REMOTE to LOCAL; one match is
        // enough.
        if( key.startsWith( addresses[i].getRelayFlow().getFrom().name()) && key.endsWith( addresses[i].getRelayFlow().getTo().name()))
          {
            relayAccepted = true;
          }
      }
      // One unaccepted recipient fails the whole request, including recipients that were accepted.
      if( relayAccepted == false)
        throw new Exception("Access denied - unauthorized RelayFlow :" +  addresses[i].getRelayFlow() +"\n " + addresses[i]);
        
    }
    
    return addresses;

  }

  
  /**
   * Finds the recipient's group by trying mail, then person, then organisation, then the mail's
   * domain, stopping at the first key that has a group.
   */
  private HispDirectAddressing  getTo(String mail, String person, String org, ArchiveLogMessage log) throws Exception
  {
    String gr = null;
    if( mail != null)
    {
      gr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(mail);
      log.fine("XDRHispHandler - getTo - mail from IntendedRecipient is not null - found GROUP :" + gr); 
    }
    //if NO group is configured for the above mail address check Person
    if( gr == null)
    {
      
      if( person != null)
      {
        
        gr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(person);
        log.fine("XDRHispHandler - getTo - person from IntendedRecipient is not null - found GROUP :" + gr); 
      }  

      if( gr == null)
      {
        //if NO group is configured for the above person check Organisation
        if( org != null)
        {
          gr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(org);
          log.fine("XDRHispHandler - getTo - org from IntendedRecipient is not null - found GROUP :" + gr); 
        }
        
        if( gr == null && mail != null)
        {
          // NO group found for mail value - try the domain of the given mail address as key for cfg ...
          
          String domain = mail.substring( mail.indexOf("@") + 1, mail.length());
          gr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(domain);
          log.fine("XDRHispHandler - getTo - mail from IntendedRecipient is not null - found GROUP :" + gr + ", with mailDomain :" + domain); 
        }
      }        
    }
    
    String directAddress = null;
    String mailTo = null;
    String XdrTo = null;
    // With no group the intendedRecipient mail is used unchanged as the address; without a mail
    // there is nothing to send to and the request fails.
    if( gr == null)
    {
      log.addWarn("NO GROUP found with mail :" + mail +", person :" + person + ", org :" + org + " - try to use IntendedRecipient.mail :" + mail);
      if( mail == null)
        throw new Exception("NO GROUP found with mail :" + mail +", person :" + person + ", org :" + org + " - AND MAIL of IntendedRecipient is also NULL");
      directAddress = mail;
    }
    else
    {
      // When a group has both entries, the XDR address becomes the primary address while the mail
      // address is still stored; mail is primary only when no XDR address is configured.
      XdrTo = ProxyCodeMapper.hispFilterAccess().getCfgForGroup(gr, "DirectAddressToXDR");
      if( XdrTo != null)
      {
        log.info("XDRHispHandler - getTo - use DirectAddressToXDR :" + XdrTo);
        directAddress = XdrTo;
      }
      
      mailTo = ProxyCodeMapper.hispFilterAccess().getCfgForGroup(gr, "DirectAddressToMail");
      if( mailTo != null)
      {
        // The "XDRMail:" prefix is removed from the configured value so only the mail address
        // remains.
        mailTo = mailTo.replaceAll("XDRMail:", "");
        log.info("XDRHispHandler - getTo - DirectAddressToMail is :" + mailTo);
        if( XdrTo == null)
        {
          log.info("XDRHispHandler - getTo - use DirectAddressToMail :" + mailTo);
          directAddress = mailTo;
        }
      }
      
      if( directAddress == null)
        throw new Exception("XDRHispHandler - getTo - found GROUP :" + gr + " but NO 'DirectAddressToXDR' and NO 'DirectAddressToMail'");
    }
      
    HISPRelayFlow.HISPRelayItem relay = null;
    if ( relay == null)
    {
      // The recipient's relay item comes from its group's Relay entry and falls back to REMOTE,
      // like the sender.
      String relayForGr = ProxyCodeMapper.hispFilterAccess().getCfgForGroup(gr, "Relay");
      if( relayForGr != null)
        relay = HISPRelayFlow.HISPRelayItem.valueOf( relayForGr);
    }
    if (relay == null)
      relay = HISPRelayFlow.HISPRelayItem.REMOTE;
        
    HispDirectAddressing adr = new HispDirectAddressing(directAddress, null);
    adr.setToMail(mailTo);
    adr.setToXdr(XdrTo);
    // Only the to side of the flow is set here; the from side is filled in by getToListFromSubSet
    // before the relay check.
    adr.setRelayFlow(new HISPRelayFlow(null, relay));
    log.info("XDRHispHandler - getTo - addess is:" + adr);
    return adr;
  }
  
}
