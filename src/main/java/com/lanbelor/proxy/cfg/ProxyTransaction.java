package com.lanbelor.proxy.cfg;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.handler.ProxyDispatchCallBack;
import com.lanbelor.proxy.handler.ProxyRspCallBack;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyAction;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ProxyTransaction is a class , which contains all informations for a transaction from Soap-Client to Soap-Server and replay of Server back to Client, it
 * contains all informations which will be needed by the handlers:<br>
 * <ul>
 *   <li> requestMessage: a parsed SOAP-Object, which contains the soap-request</li>
 *   <li> httpRequest: the HTTP request of a transaction, contains all information (sender, request, header, ...)</li>
 *   <li> rqMsgID : an unique id for a transaction</li>
 *   <li> remote-Adress: the senders Ip-address</li>
 *   <li> remoteHost: the senders host,
 *   <li> requestUri : the requested transaction id</li>
 *   <li> requestUrl :the requested url, the target of the transaction</li>
 *   <li> servletPath :the url of the responsive (servlet), which started the handling</li>
 *   <li> pAction: the proxyAction, which comes from action(String)-value</li>
 *   <li> receivingService: the proxy-service</li>
 *   <li> fullIDString: the request-values of the Transaction, without any additions and without add</li>
 *   <li> isRq: indicates <code>true</code> if the Transaction is the RequestTransaction </code></li>
 *   <li> usedEndPoint: the end-point which should be used for sending the request</li>
 *   <li> replyTo: the address, where the Reply should be sent</li>
 *   <li> specificAction: the readable name of the SOAP-Transaction
 *   <li> proxyTransProps: a HashMap for ProxyTransaction properties (<code>ProxyTransactionProperty</code>)</li>
 *   <li> proxyTransID: the readable and unique Transaction-ID for a transaction (TimeStamp+hashcode)
 *   <li> log: the actual loggingProfile (<code>ArchiveLogProfile</code>) created for this transaction</li>
 *   <li> assertions: the SAML-Assertions (<code>Element[]</code>) from the message-header</li>
 *   <li> service: the object for service-description (<code>ProxyService</code>), which created for this transaction</li>
 *   <li> lastExecutedHandlerIndex: the indicator, to which Handler the transaction was already routed</li>
 *   <li> proxyException: the proxyException, if any Exception occurs (<code>Exception</code>), else it should be <code>null</code></li>
 *   <li> transCounter: the transaction number, counted using this class</li>
 *   <li> rspChanged: the indicator (<code>boolean</code>), that the reply for the actual request has already been received</li>
 *   <li> dispatchCallBacks: all callBack-Handlers, which should be called after Dispatch  </li>
 *   <li> rspCallBacks: all callBack-Handlers, which should be called before reply to the Client </li>
 *   <li> hasPartialError: indicator, that ReplyMessage contais a RegistryError hasPartialError</li>
 *   <li> usedClientHttpURLConnection: The used HttpURLConnection after doDispatch</li>
 *   <li> connectedServerCerts: the certificates, which have beed used to connect to Server</li>
 *   <li> startTime: the time, when this Transaction was created</li>
 *   <li> attachs: Attachments received with SOAP-Messages</li>
 *   <li> forwardedFor: The optional IP-Address of Client</li>
 *   <li> skipDispatch: if set to true no dispatch takes place, default = false</li>
 * </ul>
 */
public class ProxyTransaction
{
  /**
   * Captured at construction. getStartTime() returns this value unchanged.
   */
  private long startTime = System.currentTimeMillis();
  /**
   * This one formatter is shared by all instances, since it is static.
   */
  private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
  private String      receivingService    = null;
  private SOAPMessage rqMessage           = null;
  private HttpServletRequest httpRequest  = null;
  private String      rqMsgID             = null;  
  private String      remoteAddress       = null;
  private String      remoteHost          = null;
  private String      rqUri               = null;
  private String      replyTo             = null;
  private String      rqUrl               = null;
  private String      servletPath         = null;
  private String      receivingMsgID      = null;
  private String      receivingAddress    = null;
  private String      receivingHost       = null;
  private String      fullIdString        = null;
/** the found proxy action for this transaction */
  private ProxyAction pAction             = null;
  private SoapSecurityEndpoint usedSoapEndPoint  = null;
  private SOAPMessage rspMessage          = null;
  private boolean     rspChanged          = false;
  private String specificAction           = null;
  /**
   * Keys are unique. Setting a property with an existing key replaces the earlier element.
   */
  private HashMap<String,TransactionCacheElement<?>> proxyTransProps = new HashMap<String,TransactionCacheElement<?>>();
  /**
   * The ID is built once at construction: a timestamp to the second, then '_' and this object's
   * hashCode. Two transactions created in the same second differ only by the hash part.
   */
  private String      proxyTransID        = formatNow()+"_"+ hashCode();
  private ArchiveLogMessage log           = null;
/** false: the Transaction is the reply-part for a request */
  private boolean     isRq                = true;
  private Element[]   assertions          = null;
  private ProxyService service            = null;
  /**
   * -1 means no handler has run yet.
   */
  private int lastExecutedHandlerIndex    = -1;
/** needed to store the Exception, which could occur during transaction */  
  private Exception   proxyException      = null;
  /**
   * -1 means no counter was assigned (see the full constructor).
   */
  private long        transCounter        = -1;
  private String      receivingCountry         = null;
  /**
   * The list is returned live, and callbacks keep the order in which they were added.
   */
  private ArrayList<ProxyDispatchCallBack> dispatchCallBacks = new ArrayList<ProxyDispatchCallBack>();
  private ArrayList<ProxyRspCallBack> rspCallBack = new ArrayList<ProxyRspCallBack>();  
  private boolean hasPartialError         = false;
  private HttpURLConnection usedClientHttpURLConnection = null;
  private java.security.cert.Certificate[] connectedServerCerts = null;
  private SoapAttachment[] attachs          = null;
  private String      forwardedFor        = null;
  private boolean     logOnDispatch       = true;
/** The readable action, which comes from TmpServlet/Invoked Url */
  private String      readableAction      = null;
/** The handler, which is used for this Transaction */  
  private ProxyBaseInjectionHandler actualHandler = null;
/** The Http-Error, if any exceptoin */  
  private int         httpErrorCode       = -1;
  private String      httpErrorText       = null;
  private String      soapVersion         = null;
  private String      fromAdr             = null;
  private boolean     skipDispatch        = false;
 
/**
 * Creates a new ProxyTransaction. <BR>
 * @param receivingService      the diliverd Service 
 * @param requestAction         the request action (HTTP)
 * @throws Exception            if any exception occurs
 */
 public ProxyTransaction(String receivingService, String requestAction) throws Exception
 {
  this.receivingService = receivingService;
  this.pAction = ProxyUtil.getAction(requestAction);
 }
 
/**
 * Creates a new ProxyTransaction-Hilfsobjekt. <BR>
 * @param log                  the actual logging profile
 * @param receivingService     the diliverd Service 
 * @throws Exception           if any error occurs
 */
 public ProxyTransaction(ArchiveLogMessage log, String receivingService) throws Exception
 {
  this.log = log;
  this.receivingService = receivingService;
 }

 /**
 * Creates a new ProxyTransaction object. <BR>
 * @param log                 the actual logging profile
 * @param receivingService    the diliverd SOAP-Service 
 * @param readableAction      the readable action, which comes from TmpServlet/Invoked Url
 * @param requestMessage      the parsed SOAP-Object 
 * @param httpRequest         the HTTP request of the transaction
 * @param requestAction       the requested action (HTTP)
 * @param rqMsgID             the msg-id of the request
 * @throws Exception          if rqMsgID is <code>null</code> or any other error occurs
 */
 public ProxyTransaction(ArchiveLogMessage log, String receivingService, String readableAction, 
                         SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, 
                         String rqMsgID) throws Exception
 {
  // httpRequest must not be null, and requestMessage must carry a SOAP header. Both are used
  // without a null check.
  this.receivingService  = receivingService;
  this.rqMessage       = requestMessage;
  this.readableAction  = readableAction;
  this.httpRequest     = httpRequest;
  this.rqMsgID         = rqMsgID;
  this.remoteAddress   = httpRequest.getRemoteAddr();
  this.remoteHost      = httpRequest.getRemoteAddr();
  this.pAction         = ProxyUtil.getAction(requestAction);
  this.servletPath     = httpRequest.getServletPath();
  this.rqUri           = httpRequest.getRequestURI();
  this.rqUrl           = httpRequest.getRequestURL().toString(); 
  this.log             = log;
  //get the specific Action
  if (pAction.getSpecificRqActionNS() != null && pAction.getSpecificRqActionTag() != null)
  {
     //get from the nS the readable name of the request 
     String containerID = ProxyUtil.getAttributeFromSoap(requestMessage, pAction.getSpecificRqActionNS(), pAction.getSpecificRqActionElem(), 
                                                         pAction.getSpecificRqActionTag(), false);
     if (containerID != null)
     {  
      specificAction = ProxyUtil.getXdsQueryActionForID(containerID);
     }  
     // This also covers the case where a container ID was found but has no known query action.
     // Either way the action name without its URN prefix is used.
     if (specificAction == null)
     {
      // The prefix strip works on a regex, but the pattern holds only literal characters. For
      // example, "urn:ihe:iti:2007:RegistryStoredQuery" becomes "RegistryStoredQuery". Actions
      // without this prefix stay unchanged.
      specificAction = pAction.getRqAction().replaceAll("urn:ihe:iti:2007:", "");
     } 
  }
  else
  {
   specificAction = pAction.getRqAction().replaceAll("urn:ihe:iti:2007:", "");
  }
  // This must come after specificAction is set. The fields are joined with '|' and the string ends
  // with a trailing '|'.
  this.fullIdString = receivingService+"|"+requestAction+"|"+pAction.getRspAction()+"|"+remoteAddress+"|"+remoteHost+"|"+servletPath+"|"+this.rqUri+"|"+specificAction+"|";
  // Only this constructor assigns transCounter. Transactions built by the other constructors keep
  // -1.
  transCounter = ProxyDevice.instanceNullAble().increaseTransactionCounter(log);
  // Servlet header lookup ignores letter case. Both spellings are tried, and forwardedFor stays
  // null if neither header is present.
  forwardedFor = getHttpRequest().getHeader("HTTP_X_FORWARDED_FOR");
  //without the underline  
  if (forwardedFor == null)
  {
   forwardedFor = getHttpRequest().getHeader("X-Forwarded-For");
  }  
  // The counter was already increased above, so a request rejected here still uses up a
  // transaction number.
  if (this.rqMsgID == null)
  {
   throw new Exception("ProxyTransaction rqMsgID of SOAP is NULL");
  } 
  // Any header namespace other than the SOAP 1.1 envelope namespace is counted as SOAP 1.2.
  if (rqMessage.getSOAPHeader().getNamespaceURI().indexOf("http://schemas.xmlsoap.org/soap/envelope") != -1)
  {
   soapVersion = "SOAP 1.1 Protocol";
  }   
  else
  {
   soapVersion = "SOAP 1.2 Protocol";
  } 
  Element elemSenderAddress = XmlInspector.getSpecificElementByNameAndParent(getRqMessage().getSOAPHeader(), "From", "Address", "http://www.w3.org/2005/08/addressing", false);
  // fromAdr is null when the WS-Addressing From/Address element is absent. getFromAdr() then falls
  // back to the remote address.
  fromAdr = elemSenderAddress != null && elemSenderAddress.getTextContent() != null ? elemSenderAddress.getTextContent() : null;
 }
 
 private static String formatNow()
 {
  synchronized (dateFormater)
  {
   return dateFormater.format(new java.util.Date());
  }
 }

 /**
 * Get the ReplyTo address
 * @return the address, where the reply should be sent
 */
 public String getReplyTo()
 {
  return replyTo;
 }
 
 /**
 * Set the ReplyTo
 * @param replyTo the address, where the reply should be sent
 */
 public void setReplyTo(String replyTo)
 {
  this.replyTo = replyTo;
 }
 
 /**
 * The string-description for a transaction, without the request/reply-body
 * @return the transaction as string
 */
 @Override
 public String toString()
 {
  return "ProxyTransaction: receivingService (SoapVersion:"+soapVersion+") '"+receivingService+"',\n\t\t\t\t"+
         "actionInfo '"+pAction+"',\n\t\t\t\t"+
         " rqMsgID '"+rqMsgID+"', remoteHost '"+remoteHost+"', remoteAddr '"+remoteAddress+"', "+
         "rqURI '"+rqUri+"', rqURL '"+rqUrl+"', isRQ '"+isRq+"'"+
         ", transCounter :"+transCounter;
 }

 /**
 * true if the Transaction is a request
 * @return true if transaction is a Request
 */
 public boolean isRq()
 {
  return isRq;
 }

 /**
 * true if the Transaction is a reply
 * @return true if transaction is a Reply
 */
 public boolean isRsp()
 {
  return !isRq;
 }

 /**
 * Set the indicator for a transaction Request
 * @param isRq false, if a transaction is Reply
 */
 public void setRq(boolean isRq)
 {
  // log must not be null here.
  if (log.shouldLogFinest())
  {
   log.addFinest("setIsRq to :"+isRq);
  } 
  this.isRq = isRq;
 }

 /**
 * The String-version of a transaction
 * @return the ProxyTransaction as String
 */
 public String toShortString()
 {
  // Strips the same URN prefix as the specificAction fallback, so both strings read alike in logs.
  return "recServ '"+receivingService+"', specAct '"+specificAction+"', rqAct '"+pAction.getRqAction().replaceAll("urn:ihe:iti:2007:", "")+ 
         ", isRq:"+isRq+", RqUrl '"+rqUrl+"', transCounter :"+transCounter;
 } 
  
/**
 * The requested response
 * @return the response, sent by service
 */
 public SOAPMessage getRspMessage()
 { 
  return rspMessage;
 }

 /**
 * Set the requested response
 * @param rspMessage the response, sent by service
 */
 public void setRspMessage(SOAPMessage rspMessage)
 {
  this.rspMessage = rspMessage;
 }

/**
 * The used end-point, which is used for this transaction, could be <code>null</code> is it has been not set before
 * @return the end-point, which is used to send this message
 */
 SoapSecurityEndpoint getEndPointNullAble()
 { 
  // Returns only what setUsedSoapEndPoint stored, or null.
  return usedSoapEndPoint;
 }

/**
 * The end-point, which the service determines for this transaction
 * @return the end-point, which is used to send this message
 * @throws Exception if any error occurs
 */
 public SoapSecurityEndpoint getEndPoint() throws Exception
 { 
  // Asks the service on every call and does not store the result in usedSoapEndPoint. service must
  // be set first.
  return service.getEndPointForTransaction(this, log());
 }

/**
 * Set the used end-point
 * @param usedSoapEndPoint the end-point, which is used to send this message
 */
 public void setUsedSoapEndPoint(SoapSecurityEndpoint usedSoapEndPoint)
 {
  this.usedSoapEndPoint = usedSoapEndPoint;
 }

/**
 * The specific proxy action (request/reply) for this transaction
 * @return the ProxyAction
 */
 public ProxyAction getAction()
 {
  return pAction;
 }

 /**
 * Set the specific proxy action (request/reply) for this transaction
 * @param pAction the ProxyAction
 */
 public void setAction(ProxyAction pAction)
 {
  this.pAction = pAction;
 }
 
 /**
 * The full requested url
 * @return the requested Url
 */
 public String getRqUrl()
 {
  return rqUrl;
 }

 /**
 * The full action information for the transaction
 * @return the full action information as String
 */
 public String getFullIdString()
 {
  return fullIdString;
 }

 /**
 * The serviceID for the transaction
 * @return the receivingService-ID for this transaction
 */
 public String getReceivingService()
 {
  return receivingService;
 }

 /**
 * Set the serviceID for the transaction
 * @param receivingService the receivingService-ID for this transaction
 */
 public void setReceivingService(String receivingService)
 {
  this.receivingService = receivingService;
 }

 /**
 * The requested transaction
 * @return the request, sent by client
 */
 public SOAPMessage getRqMessage()
 {
  return rqMessage;
 }

 /**
 * Set the requested transaction
 * @param requestMessage the request, sent by client
 */
 public void setRqMessage(SOAPMessage requestMessage)
 {
  this.rqMessage = requestMessage;
 }

 /**
 * The requested HTTP-Request-Object
 * @return the HTTP-Request-Object
 */
 public HttpServletRequest getHttpRequest()
 {
  return httpRequest;
 }

 /**
 * Set the HTTP-Request-Object
 * @param httpRequest the HTTP-Request-Object
 */
 public void setHttpRequest(HttpServletRequest httpRequest)
 {
  this.httpRequest = httpRequest;
 }

 /**
 * Returns the message-ID of the request
 * @return the message-ID of the request
 */
 public String getSndMsgID()
 {
  return rqMsgID;
 }

 /**
 * Set the message-ID of the request
 * @param rqMsgID the msg-id of the request
 */
 public void setRqMsgID(String rqMsgID)
 {
  this.rqMsgID = rqMsgID;
 }

 /**
 * Returns the sender-Addres
 * @return sender-Addres
 */
 public String getSndAddress()
 {
  return remoteAddress;
 }

 /**
 * Set sender-Address
 * @param remoteAddress sender-Address
 */
 public void setRemoteAddress(String remoteAddress)
 {
  this.remoteAddress = remoteAddress;
 }

 /**
 * Returns the sender-Host
 * @return sender-Host
 */
 public String getSndHost()
 {
  return remoteHost;
 }

 /**
 * Set the sender-Host
 * @param remoteHost sender-Host
 */
 public void setRemoteHost(String remoteHost)
 {
  this.remoteHost = remoteHost;
 }

 /**
 * The requestURI for the transaction
 * @return the requestURI
 */
 public String getRqUri()
 {
  return rqUri;
 }

 /**
 * The requestServlet Path for the transaction
 * @return the servlet Path
 */
 public String getServletPath()
 {
  return servletPath;
 }

 /**
 * Boolean to identify that a reply exists
 * @return true if a reply for the transaction existst
 */
 public boolean isRspChanged()
 {
  return rspChanged;
 }

 /**
 * Set an indicator for already exists reply
 */
 public void setRspChanged(boolean rspChanged)
 {
  this.rspChanged = rspChanged;
 }

 /**
 * The identifier, for the specific transaction (query-request-action without urn:..)
 * @return the specific SOAP-Action id
 */
 public String getSpecificAction()
 {
  return specificAction;
 }

 /**
 * The proxy-transactionProperty for the specified key
 * @return the proxy-transactionProperty
 */
 public TransactionCacheElement<?> getProxyTransProp(String key)
 {
  return proxyTransProps.get(key);
 }

 /**
 * The proxy-transactionProperties, which are related to the transaction
 * @return Hashmap of ProxyTransactionProperties
 */
 public HashMap<String,TransactionCacheElement<?>> getProxyTransProps()
 {
  // The map itself is returned, so changes by the caller affect this transaction.
  return proxyTransProps;
 }

 /**
 * The proxy-transactionProperty for the specified key
 * @param key the HashMap key
 * @param prop the ProxyTransactionProperty
 */
 public void setProxyTransProps(String key, TransactionCacheElement<?> prop)
 {
  this.proxyTransProps.put(key, prop);
 }

 /**
 * The transaction, identified for every transaction uniquely
 * @return the transaction-ID for every transaction
 */
 public String getProxyTransID()
 {
  return proxyTransID;
 }

 /**
 * The actual transaction-LoggingProfile
 * @return the actual logging Profile for transaction
 */
 public ArchiveLogMessage log()
 {
  return log;
 }

/**
 * Set the logging Profile for the transaction
 * @param log the actual logging Profile for transaction
 */
 public void setLog(ArchiveLogMessage log)
 {
  this.log = log;
 }

/**
 * The assertions related to the received soap-request
 * @return The assertions for the request, an empty array if none have been set
 */
 Element[] getAssertions()
 {
  // Never returns null: an empty array stands in when no assertions are set.
  return assertions == null ? new Element[0] : assertions; 
 }

/**
 * The assertions related to the received soap-request
 * @return The assertions for the request
 */
 public Element[] getAssertionsFor(String url)
 {
  // The url argument is ignored. Unlike getAssertions(), this may return null.
  return assertions; 
 }
 
/**
 * Set the assertions related to the received soap-request
 * @param assertions the assertions for the request
 */
 public void setAssertions(Element[] assertions)
 {
  this.assertions = assertions;
 }

/**
 * The service description, which is related to the transaction
 * @return the Service description
 */
 public ProxyService getService()
 {
  return service;
 }

 /**
 * Set the type description in transaction
 * @param service the Service description, which is related to the transaction
 */
 public void setService(ProxyService service)
 {
  this.service = service;
 }

/**
 * Replace the root element of the SOAP-Body request by the root element of the new action
 * @param action the new action
 * @param startCpLevel the level, from which the values should be copied. <code>0</code> is beginning 
 * @param log the actual logging profile
 * @throws Exception if any error occurs
 */
 public void changeSoapRqAction(String action, int startCpLevel, ArchiveLogMessage log) throws Exception
 {
  ProxyAction newAction = ProxyUtil.getAction(action);
  log.addInfo("ProxyTransaction changeSoapRqAction \nfrom :"+pAction+",\n TO :"+newAction);
  // The old root is located with the current pAction, so this lookup must happen before pAction is
  // replaced.
  Element oldRoot = ProxyUtil.getRootElemFromSoapRq(getRqMessage(), pAction, true);
  Element elemBody = (Element)oldRoot.getParentNode();
  NodeList nl = oldRoot.getChildNodes();
  // The new root is built in a separate scratch document, so it must be imported into the
  // envelope's document before appending. Appending it directly would raise a DOM wrong-document
  // error.
  Element newRoot = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder().newDocument().
                                                createElementNS(newAction.getNsRq(), newAction.getRootElemRq());
  copyNodes(newRoot, nl, startCpLevel, 0, log);
  // The old root's children were already imported as copies into newRoot, so removing the old root
  // here loses no data.
  elemBody.removeChild(oldRoot);
  elemBody.appendChild(elemBody.getOwnerDocument().importNode(newRoot, true));
  // pAction is switched only after the body has been rebuilt. After this, getRootElemFromRq() and
  // getAction() follow the new action.
  this.pAction = newAction;
 }
 
/**
 * Copy the children for the specified level
 * @param newRoot the new root element
 * @param nl list of elements, which should be copied
 * @param startCpLevel the level, from which the values should be copied. <code>0</code> is beginning 
 * @param actIndex the actual index of the specific level
 * @param log the actual logging profile
 */
 private void copyNodes(Element newRoot, NodeList nl, int startCpLevel, int actIndex, ArchiveLogMessage log)
 {
  // actIndex is the depth below the old root, not a position in the list. With startCpLevel 0, the
  // old root's direct children are copied. With 1, its grandchildren are copied and the children
  // themselves are dropped as wrappers.
  int len = nl.getLength();
  for (int i=0; i<len; i++) 
  {
   // At the copy depth every node type is imported, including whitespace text nodes. Above that
   // depth, text nodes have no children and so add nothing.
   if (actIndex == startCpLevel)
   {
    if (nl.item(i) != null)
    {
     log.addFine("copyNodes.appendChild :"+nl.item(i).getNodeName());
     newRoot.appendChild(newRoot.getOwnerDocument().importNode(nl.item(i), true));
    }  
   } 
   else
   {
    if (nl.item(i) != null)
    {
     log.addFine("copyNodes.slipp :"+nl.item(i).getNodeName());
     // Recursion goes one level deeper per call and stops at startCpLevel. A negative startCpLevel
     // is never matched, so nothing is copied.
     copyNodes(newRoot, nl.item(i).getChildNodes(), startCpLevel, actIndex + 1, log);
    }  
   }   
  } 
 }
 
/**
 * Returns the request/response related assertions
 * @param whichAssertion the name of the assertion
 * @return the assertion from the transaction cache or <code>null</code> if no such Assertion exists
 */
 @SuppressWarnings("unchecked")
public Element getAssertion(String whichAssertion)
 {
  // Looked up under the cache group "assertions". Because of erasure, an element of another type
  // fails with ClassCastException at getElem(), not at this cast.
  TransactionCacheElement<Element> tokenC = (TransactionCacheElement<Element>)TransactionCache.getCacheElem(this, "assertions", whichAssertion, false);
  if (tokenC == null)
  {
   return null; 
  } 
  return tokenC.getElem(); 
 }

/**
 * Returns the MXUA-token from saml assertion
* @return the mxua token from saml assertion  
 */
@SuppressWarnings("unchecked")
public MXUAToken getMXUAToken()
{
// Same cache group as getAssertion(), under the fixed key "MXUAToken".
TransactionCacheElement<MXUAToken> tokenC = (TransactionCacheElement<MXUAToken>)TransactionCache.getCacheElem(this, "assertions", "MXUAToken", false);
if (tokenC == null)
{
 return null; 
} 
return tokenC.getElem(); 
}
 
 /**
 * The SOAP-Message for the actual direction of the transaction
 * @return the request message if this is a request, else the response message
 */
 public SOAPMessage getSoapForTransactionPointer() 
 {
  // In reply direction this returns null until a response has been set.
  return isRq() ? getRqMessage() : getRspMessage();
 }

 /**
 * The last handler, which was called
 * @return the index of last Handler, which was called (going along list of handlers to right side)
 */
 public int getLastExecutedHandlerIndex()
 {
  return lastExecutedHandlerIndex;
 }

 /**
 * The last handler, which was called
 * @param lastExecutedHandlerIndex the index of last Handler, which was called
 */
 public void setLastExecutedHandlerIndex(int lastExecutedHandlerIndex)
 {
  this.lastExecutedHandlerIndex = lastExecutedHandlerIndex;
 }
 
/**
 * Add the given proxyException; if an exception is already set, its exception list is extended
 * @param exc the Exception, which occured
 */
 public void addException(ProxyException exc)
 {
  if (this.proxyException == null)
  {
   this.proxyException = exc;
  } 
  else
  {
   ((ProxyException)this.proxyException).getListExceptions().addAll(exc.getListExceptions());
  }  
 }

/**
 * The ProxyException, if any, this should be <code>null</code> if no exception has occured for ProxyTransaction
 * @return the ProxyException, if any error occurs
 */
 public Exception getProxyException()
 {
  return proxyException;
 }
 
/**
 * The ProxyExceptionCode, if any, this should be <code>null</code> if no exception has occured for ProxyTransaction
 * @return the code of the first exception detail, or the message of another exception
 */
 public String getProxyExceptionCode()
 {
  if (proxyException != null)
  {
   if (proxyException instanceof ProxyException)
   {
    // Only the first detail's code is reported. The detail list must hold at least one entry, or
    // get(0) throws.
    return ((ProxyException)proxyException).getListExceptions().get(0).getCode();
   } 
   else
   {
    return proxyException.getMessage();
   }  
  }  
  return null;
 }

/**
 * The given proxyException, if any, this should be <code>null</code> if no exception has been set for ProxyTransaction
 * @param proxyException Exception, if any error occurs
 */
 public void setProxyException(Exception proxyException)
 {
  this.proxyException = proxyException;
 }

 /**
 * The Transaction-Counter for this transaction
 * @return the transction counter
 */
 public long getTransCounter()
 {
  return transCounter;
 }

 /**
 * The next received MsgID for the transaction
 * @return the next reveiver msgID
 */
 public String getReceivingMsgID()
 {
  return receivingMsgID;
 }

 /**
 * Set the next target-msgID for the transaction
 * @param receivingMsgID the next reveiver msgID
 */
 public void setReceivingMsgID(String receivingMsgID)
 {
  this.receivingMsgID = receivingMsgID;
 }
 
 /**
 * The receivingAddress by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @return the dispatchhAddress
 */
 public String getReceivingAddress()
 {
  return receivingAddress;
 }

 /**
 * The set the receivingAddress by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @param receivingAddress the dispatchh-Address
 */
 public void setReceivingAddress(String receivingAddress)
 {
  this.receivingAddress = receivingAddress;
 }   

 /**
 * The receivingHost by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @return the dispatchHost
 */
 public String getReceivingHost()
 {
  return receivingHost;
 }
 
 /**
 * Set the receivingHost by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @param receivingHost the dispatchh-Host
 */
 public void setReceivingHost(String receivingHost)
 {
  this.receivingHost = receivingHost;
 }
 
 /**
 * The receiving country, that's the country, to which this request has been sent, could be later determined by dispatching to URL in HandlerClass
 * @return the dispatch country
 */
 public String getReceivingCountry()
 {
  return receivingCountry;
 }

 /**
 * Set the receiving country, that's the country, to which this request has been sent, could be later determined by dispatching to URL in HandlerClass
 * @param receivingCountry set the receiving country, to which this transaction has been sent
 */
 public void setReceivingCountry(String receivingCountry)
 {
  this.receivingCountry = receivingCountry;
 }   

 /**
 * Add the callBackHandler. This Handler will be called after successfull Dispatch
 * @param callBack a callBack which should be called after dispatch
 */
 public void addDispatchCallBack(ProxyDispatchCallBack callBack)
 {
  this.dispatchCallBacks.add(callBack);
 }   

 /**
 * The DispatchCallBackHandlers, which should be called after Dispatch
 * @return the dispatch CallBackHandler
 */
 public ArrayList<ProxyDispatchCallBack> getDispatchCallBacks()
 {
  return dispatchCallBacks;
 }

 /**
 * Add the RspCallBack. This Handler will be called before the Reply to client
 */
 public void addRspCallBack(ProxyRspCallBack callBack)
 {
  this.rspCallBack.add(callBack);
 }
 
 /**
 * The CallBackHandlers, which should be called before Replying to client
 * @return the CallBackHandlers, which should be called before Replying to client
 */
 public ArrayList<ProxyRspCallBack> getRspCallBacks()
 {
  return rspCallBack;
 } 

/**
 * Set the identifier, for the specific transaction (query-request-action without urn:..)
 * @param specificAction the specific SOAP-Action id
 */
 public void setSpecificAction(String specificAction)
 {
  this.specificAction = specificAction;
 }
 
/**
 * The Indicator that Transaction has a partial Error, message with more then one Document, but ONE Document is broken
 * @return the Indicator for a soap-Message, that Transaction has a partial Error, message with more then one Document, but ONE Document is broken 
 */
 public boolean hasPartialError()
 {
  return hasPartialError;
 } 

/**
 * Set the Indicator that Transaction has a partial Error, message with more then one Document, but ONE Document is broken
 */
 public void setHasPartialError(boolean hasPartialError)
 {
  this.hasPartialError = hasPartialError;
 } 
 
/**
 * The used HTTP-URL-Connection after dispatching
 * @return the used HTTP-URL-Connection after dispatching
 */
 public HttpURLConnection getUsedClientHttpURLConnection()
 {
  return usedClientHttpURLConnection;
 } 
 
/**
 * Set the used HTTP-URL-Connection after dispatching
 * @param usedClientHttpURLConnection the used HTTP-URL-Connection after dispatching
 */
 public void setUsedClientHttpURLConnection(HttpURLConnection usedClientHttpURLConnection)
 {
  this.usedClientHttpURLConnection = usedClientHttpURLConnection;
 } 
 
/**
 * The certificate of connected server
 * @return the certificate of connected server
 */
 public java.security.cert.Certificate[] getConnectedServerCerts()
 {
  return connectedServerCerts;
 } 
 
/**
 * Set the certificate of connected server
 * @param connectedServerCerts the certificate of connected server
 */
 public void setConnectedServerCerts(java.security.cert.Certificate[] connectedServerCerts)
 {
  this.connectedServerCerts = connectedServerCerts;
 } 
 
/**
 * The server time in milliseconds, at which this instance has been created
 * @return the time of ProxyTransaction on server
 */
 public long getStartTime()
 {
  return startTime;
 } 

/**
 * The attachs for this transaction
 * @return the attachs for this transaction
 */
 public SoapAttachment[] getAttachs()
 {
  return attachs;
 } 

/**
 * the attachs to be sent with this transaction
 * @param attachs the attachs to be sent with this transaction
 */
 public void setAttachs(SoapAttachment[] attachs)
 {
  this.attachs = attachs;
 } 
  
/**
 * Get the RootElement of Request-Message serialized into a ByteArrayOutputStream
 * @return the serialized rootElement
 * @throws Exception if any error occurs
 */
 public ByteArrayOutputStream rootElemToByteArr() throws Exception
 {
  Element rootBodyElem = getRootElemFromRq();   
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  // Only the body's root element is serialized, not the SOAP envelope or header.
  new XmlSerializer().serialize(rootBodyElem, out);
  return out;
 }   

/**
 * Get the RootElement from SOAP-Body request
 * @return the rootElement of RQ-value 
 * @throws Exception if the ROOT Element cannot be determined
 */
 public Element getRootElemFromRq() throws Exception
 {
  // Uses the current action, so after changeSoapRqAction() this returns the rebuilt root.
  return ProxyUtil.getRootElemFromSoapRq(getRqMessage(), getAction(), true);
 } 

/**
 * Get the RootElement from SOAP-Body response
 * @return the rootElement of response-value 
 * @throws Exception if the ROOT Element cannot be determined
 */
 public Element getRootElemFromRsp() throws Exception
 {
  // The response message must be set, and the root is resolved with the current action.
  return ProxyUtil.getRootElemFromSoapRsp(getRspMessage(), getAction(), true);
 } 

 
 public String getForwardedFor()
 {
  // Set only by the full constructor. Otherwise this is null.
  return this.forwardedFor;
 } 

 
 public boolean isLogOnDispatch() 
 {
  return logOnDispatch;
 }

 
 public void setLogOnDispatch(boolean logOnDispatch) 
 {
  this.logOnDispatch = logOnDispatch;
 } 

/**
 * The readable action, which comes from TmpServlet/Invoked Url
 * @return the readable action, which comes from TmpServlet or Url
 */
 public String getReadableAction() 
 {
  return readableAction;
 }

/**
 * The handler for this request
 * @return the handler, which is responsible for this request
 */
 public ProxyBaseInjectionHandler getActualHandler() 
 {
  return actualHandler;
 } 
 
/**
 * The handler for this request
 * @param actualHandler the handler, which is responsible for this request
 */
 public void setActualHandler(ProxyBaseInjectionHandler actualHandler) 
 {
  this.actualHandler = actualHandler;
 }
 
 /**
 * The HTTP-Error-Code, which has been received by dispatch, this should be -1 if no dispatch occurs within transaction
 * @return the HTTP-Error-Code
 */
 public int getHttpErrorCode()
 {
  return httpErrorCode;
 }

/**
 * The HTTP-Error-Code, which has been received by dispatch, this should be -1 if no dispatch occurs within transaction
 * @param httpErrorCode the HTTP-Error-Code
 */
 public void setHttpErrorCode(int httpErrorCode)
 {
  this.httpErrorCode = httpErrorCode;
 }
 
 /**
 * The HTTP-Error-Text, which has been received by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @return the HTTP-Error-Text
 */
 public String getHttpErrorText()
 {
  return httpErrorText;
 }  
 
/**
 * The HTTP-Error-Text, which has been received by dispatch, this should be <code>null</code> if no dispatch occurs within transaction
 * @param httpErrorText the HTTP-Error-Text
 */
 public void setHttpErrorText(String httpErrorText)
 {
  this.httpErrorText = httpErrorText;
 } 

/**
 * The received SOAP-Version
 * @return the received SOAP-Version
 */
 public String getSoapVersion()
 {
  return soapVersion;
 } 

/**
 * Set the received SOAP-Version
 * @param soapVersion the received SOAP-Version
 */
 public void setSoapVersion(String soapVersion)
 {
  this.soapVersion = soapVersion;
 }

 /**
 * The readable Address, which comes from from-Adress, the address of sender, if not set from the RemoteAddr
 * @return the readable Address
 */
 public String getFromAdr()
 {
  // A blank or whitespace-only From address also falls back to the HTTP remote address.
  return fromAdr != null && fromAdr.trim().length() != 0 ? fromAdr : getSndAddress(); 
 } 
 
/**
 * Boolean value, to skip dispatch
 * @return true, if no dispatch takes place
 */
 public boolean isSkipDispatch() 
 {
  return skipDispatch;
 }
 
/**
 * Set boolean value, to skip dispatch
 * @param skipDispatch skip dispatch, if called during requestHandling initialization
 */
 public void setSkipDispatch(boolean skipDispatch) 
 {
  this.skipDispatch = skipDispatch;
 }
}
