/*
 * A single ArchiveLogMessage and its transaction timer are shared by the transaction, the proxy
 * device lookup, the handler run and the shutdown. The handler injection is looked up on the proxy
 * device by name. Its handler is cast to ODDGeneralQueryHandler and run on the response side with
 * the services of a named proxy. The finally block pauses, stops the device, stops the timer and
 * then writes the log, so a failure anywhere still leaves a written log.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.HandlerInjection;
import com.lanbelor.proxy.handler.odd.src.ODDGeneralQueryHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.log.base.Action;

import java.io.File;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Test class for running the {@link ODDGeneralQueryHandler} on a stored query response.
 * 
 * <p><b>NOTE :<b> <i>this file contains hardcoded references, so change file names before run. </i></p>
 *  
 *
 */
public class OddQueryHandlerTest
{
    /**
     * Reads a RegistryStoredQuery response from file, sets it as response message of a
     * {@link ProxyTransaction} and runs ODDGeneralQueryHandler.execRsp(...) of the 'XdsODDQuery' handler injection.
     */
    public static void main(String[] args) throws Exception
    {
        // Log4j re-reads its configuration on change, checked every 60000 ms (60 s).
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("OddQueryHandlerTest"), "OddQueryHandlerTest", "EldaZo");
        TransactionTimer tm = log.addOrCreateTransactionTimer("OddQueryHandlerTest");

        try
        {
            log.info("create ProxyTransaction for RegistryStoredQuery");
            // setRq(false) marks the transaction as response side, matching the execRsp call below
            // that reads the response message.
            ProxyTransaction proxyTrans = new ProxyTransaction("OddQueryHandlerTest", "urn:ihe:iti:2007:RegistryStoredQuery");
            proxyTrans.setLog(log);
            proxyTrans.setRq(false);

            log.info("create dummy SoapParameter .....");
            
            // These parameters are only used to build the SOAP message from the file below.
            SoapParameter soapParams = new SoapParameter(new SoapEndpoint("/Users/alex/Downloads/xxxxxxxxx", "prot"), "rqAction", "msgId", "localhost", "msgID", null);

            File f = new File("ProxySoapLog/XdsRegistryProxy/RSP/3-Docs-urn:ihe:iti:2007:RegistryStoredQuery_GetAll.xml");

            log.info("SoapMessageCreator read file :" + f.getAbsolutePath());
            
            // The stored response file becomes the SOAP content, and the message is then set as
            // the transaction's response.
            SOAPMessage msgToIntercept = new SoapMessageCreator().createSoap(soapParams, new XmlReader().read(f));

            log.addInfo("SAMPLE_XDS_QUERY Message :" + ProxyUtil.soapToString(msgToIntercept));

            proxyTrans.setRspMessage(msgToIntercept);

            log.info("try to access HandlerInjection XdsODDQuery");
            
            // instance(log) is given the shared log. A null lookup ends the test with a named
            // Exception instead of a NullPointerException at the cast.
            HandlerInjection handlerInjection = ProxyDevice.instance(log).getHandlernjections().getHandlerInjectionWithName("XdsODDQuery");

            
            if (handlerInjection == null)
            {
                throw new Exception("HandlerInjection with name 'XdsODDQuery' NOT found ");
            }
            
            // The handler must be an ODDGeneralQueryHandler; any other type fails here with
            // ClassCastException.
            ODDGeneralQueryHandler queryHandler = (ODDGeneralQueryHandler) handlerInjection.getHandler();
                
            log.info("ODDGeneralQueryHandler execRsp");

            queryHandler.execRsp(proxyTrans, ProxyDevice.instanceNullAble().getProxyServices("XdsRegistyProxyLocal"));
        }
        finally
        {
            // Pauses 1000 ms before the device stops. The timer is stopped before log() so the
            // written log includes it.
            Thread.currentThread().sleep(1000);
            ProxyDevice.instanceNullAble().stop(log);
            tm.stopTimer();
            log.log();
        }
    }

}
