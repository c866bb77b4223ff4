/*
 * Decrypts the request SOAP message of a transaction and puts the decrypted message back in its
 * place. Each call loads remotehisp.properties, wraps the request in a DirectXDRSecurity built
 * from those properties, runs processIncoming, stores the result as the new request message and,
 * at finest log level only, writes the decrypted message to the log.
 */
package com.lanbelor.proxy.handler.hisp;

import com.lanbelor.direct.soap.DirectXDRSecurity;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.FileInputStream;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/** 
 * Handler to decrypt the incoming direct message (XDR)
 */
public class DirectDecryptRqHandler extends ProxyRqBaseInjectionHandler 
{  
	/**
	 * Constructor
	 * @throws Exception
	 * @throws ClassNotFoundException
	 */
	public DirectDecryptRqHandler() throws Exception, ClassNotFoundException  {
		super();
	}
		
	/** 
	 * decrypt the encrypted message
	 */
	@Override
	protected boolean handleRq(ProxyTransaction trans,ProxyService service ) throws Exception
	{
		ArchiveLogMessage log = trans.log();
        log.addInfo("DirectDecryptRqHandler - start to decrypt direct body of XDR message");
	    
		SOAPMessage rq = trans.getRqMessage();		
		log.addInfo("DirectDecryptRqHandler - Instantiating the remotehisp.properties");
		Properties prop = new Properties();
        // The relative path resolves against the process working directory, and the file is read
        // again on every request. If the file is missing, the exception leaves handleRq before the
        // request message has been changed.
        try (FileInputStream in = new FileInputStream("remotehisp.properties")) {
            prop.load(in);
        }
		log.addInfo("DirectDecryptRqHandler - Instantiating the DirectXDR Security");
        DirectXDRSecurity xdr = new DirectXDRSecurity(rq, trans.log(), prop);

        log.addInfo("DirectDecryptRqHandler - Starting to decrypt the incoming message");
		SOAPMessage back = xdr.processIncoming();
		// From here on the transaction holds the decrypted message, so later steps work on plain
		// content.
		trans.setRqMessage(back);

		// The check avoids turning the whole SOAP message into a string when finest logging is
		// off.
		if(log.shouldLogFinest())
		{
			log.addFinest("DirectDecryptRqHandler - Decrypted message is :");
			log.addFinest(ProxyUtil.soapToString(back));	
		}


		return false;
	}
}
