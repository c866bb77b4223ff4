package com.lanbelor.proxy.handler.hisp;

import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.direct.soap.DirectXDRSecurity;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.xds.XdsSubmitFqHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.FileInputStream;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * This fq handler implementation is for use cases where the HISP get an XDR message via the SOAP interface 
 * and needs to forward the message to a remote HISP message via an XDR interface (post the message from one HISP to another)
 * 
 */
public class HispSOAP2XDRFq extends XdsSubmitFqHandler  {

	
	/**
	 * Constructor
	 * @throws Exception
	 * @throws ClassNotFoundException
	 */
	public HispSOAP2XDRFq() throws Exception, ClassNotFoundException 
	{		
	}
	
	@Override
	protected void init( CodeMap handlerCfgMap, int index,ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
	}
	
	@Override
	protected boolean handleRq(ProxyTransaction trans,ProxyService service ) throws Exception
	{
		return super.handleRq(trans, service);
	
	}
	
	/**
	 * Adds the direct addressing, optionally secures the message and queues it for the destination's XDR endpoint
	 * @param destination
	 * @param soap
	 * @param trans
	 * @throws Exception
	 */
	void queueMessage(HispDirectAddressing destination,SOAPMessage soap,ProxyTransaction trans) throws Exception
	{
		if(trans.log().shouldLogFine()) trans.log().fine("HispXDRFq - 'queueMessage' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		
		//the endpoint is taken from the XDR address of the destination
		String direct_endpoint = destination.getToXdr();
		// Encryption is required unless the config explicitly sets requireEncryption to false. The
		// addressing block is only added on this path.
		if (getCfgValueBool("requireEncryption", true))
		{
			trans.log().info("HispSOAP2XDRFq - requireEncryption == true start DirectXDRSecurity.processOutgoing ");
			
			Properties prop = new Properties();
	        try (FileInputStream in = new FileInputStream("remotehisp.properties")) {
	        	prop.load(in);
	        }

			//add the direct addressing block
	        this.addDirectAddressing(soap,destination,trans.log());
	        
			DirectXDRSecurity sec = new DirectXDRSecurity(soap, trans.log(), prop);
			// Boolean.valueOf gives false for a missing property or any value other than "true",
			// ignoring case.
			sec.isEncryptBeforeSign = Boolean.valueOf(prop.getProperty("direct.is.encrypt.before.sign"));			
			
			// The security recipient is the destination mail address, falling back to the XDR
			// endpoint.
			soap = sec.processOutgoing(destination.getToMail() != null ? destination.getToMail() : direct_endpoint);
		}
		else
		{
			trans.log().info("HispSOAP2XDRFq - requireEncryption == false");
		}
		
		// The queue always targets the XDR endpoint, whatever mail address is set.
		destinations = new String[] { direct_endpoint};
		trans.log().info("HispXDRFq - addMessageToQueue ");
		super.addMessageToQueue(trans, soap, "RQ", "XdsSubmitFqHandler");
	}
	
	
	private void addDirectAddressing(SOAPMessage soap, HispDirectAddressing destination, ArchiveLogMessage log)throws Exception		
	{
		log.info("start to addDirectAddressing");
		// Existing addressBlock, from and to elements are reused, and their text is overwritten. A
		// newly created block is the only one that gets the role and relay attributes.
		Element addressBlock = ProxyUtil.getElemFromElem(soap.getSOAPHeader(), "urn:direct:addressing", "addressBlock", false);		
		if (addressBlock == null){
			addressBlock = soap.getSOAPHeader().getOwnerDocument().createElementNS("urn:direct:addressing", "addressBlock");
			//add atributes
			addressBlock.setAttributeNS(soap.getSOAPHeader().getNamespaceURI(), "env:role", "urn:direct:addressing:destination");
			addressBlock.setAttributeNS(soap.getSOAPHeader().getNamespaceURI(), "env:relay", "true");
			soap.getSOAPHeader().appendChild(addressBlock);
		}
   	
		Element from = ProxyUtil.getElemFromElem(soap.getSOAPHeader(), "urn:direct:addressing", "from", false);		
		// The search covers the whole header, but a missing element is always appended to the
		// addressBlock.
		if (from == null){
			from = soap.getSOAPHeader().getOwnerDocument().createElementNS("urn:direct:addressing", "from");
			addressBlock.appendChild(from);
		}
		
		Element to = ProxyUtil.getElemFromElem(soap.getSOAPHeader(), "urn:direct:addressing", "to", false);		
		if (to == null){
			to = soap.getSOAPHeader().getOwnerDocument().createElementNS("urn:direct:addressing", "to");
			addressBlock.appendChild(to);
		}
				
		if (destination.getFromMail() != null){
			from.setTextContent("mailto:" + destination.getFromMail());
		}
		else {
			// The sender falls back to the configured DirectMailFrom value. getCfgValueStrNotNull
			// is used for this value.
			from.setTextContent("mailto:" + this.getCfgValueStrNotNull("DirectMailFrom"));
		}

		if (destination.getToMail() != null){
			to.setTextContent("mailto:" + destination.getToMail());
		}
		else {
			// With no mail address, the XDR endpoint is written as-is, without the "mailto:"
			// prefix.
			to.setTextContent(destination.getToXdr());
		}
		
		log.info("addressBlock is :" + ProxyUtil.elemToString(addressBlock));
	}
	
}
