/*
 * Manual harness for the query request parser. It wraps a logged request file in a SOAP message,
 * parses the body and prints the query ID twice: once through the content filter and once through
 * a static tag. It then branches on the query ID to print patient and status values. In the
 * find-documents branch it also appends an extra Value element next to the class code before
 * printing the changed XML.
 */
package com.lanbelor.proxy.parser.xds.test;

import com.lanbelor.proxy.contentfilter.XdsContentFilter;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsQGetAll;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestXdsParserQRq {

    public static void main(String[] args) throws Exception {
        // Reloads the log4j configuration every 60000 ms while the program runs.
        DOMConfigurator.configureAndWatch("log4j.xml", 60000);
        // Raises this audit logger to FINEST so its most detailed entries are emitted.
        LogFactory.getAuditLogger("EldaZo").setLevel(Level.FINEST);

        // Runs a single pass; raise the bound to repeat the parse.
        for(int i=0; i < 1; i++) {
            testQParse();
        }

    }

    static void testQParse() throws Exception {

        System.out.println("------------------------- start testQParse ......... ");

        // This log is passed into parseAllQueryRq below and collects its entries.
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("testQParse"), "testQParse ........", "EldaZo");

        //from local soaplog of spirit proxy
        SoapParameter para = new SoapParameter(new SoapEndpoint("/Users/jdoe/Downloads/xxxxxxxxx", "prot"), "rqAction", null, "msgID", "localhost", null);
        // The request XML read from disk becomes the content of a new SOAP message, and only its
        // body reaches the parser.
        SOAPMessage msg = new SoapMessageCreator().createSoap(para, new XmlReader().read(new File("/Users/jdoe/dev/workspaceHead/EldaZo/ProxySoapLog/XdsRegistryProxy/RQ/DispatcherRQ_egistryStoredQuery_FindDocuments_.xml")));

        XdsQRqParser qRqParser = new XdsQRqParser(msg.getSOAPBody());
        // Parsing runs first, because every lookup below reads the query object back from this
        // parser.
        qRqParser.parseAllQueryRq(log);


        System.out.println(qRqParser.toString());

        System.out.println("!!!!!!!!!!!!!!!!!!!!QueryID XdsContentFilter:"+XdsContentFilter.getValueForQuery(qRqParser.getXdsQRq(), "id", null));

        System.out.println("!!!!!!!!!!!!!!!!!!!!QueryID :"+XdsQGetAll.T_QID.getXValue(qRqParser.getXdsQRq().getqRq()));


        // Picks the typed query by comparing its ID against two fixed IDs; a null ID throws
        // NullPointerException here, and any other ID prints nothing in this block.
        if (qRqParser.getXdsQRq().getqRqID().equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3")) {
            System.out.println("is GetAll");
            XdsQGetAll getAll = ((XdsQGetAll) qRqParser.getXdsQRq().getqRq());
            System.out.println("patID :"+XdsQGetAll.T_PatId.getXValue(getAll));
            System.out.println("DocStatus :"+XdsQGetAll.T_DocumentStatus.getXValue(getAll));

        } else if (qRqParser.getXdsQRq().getqRqID().equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d")) {
            System.out.println("is FindDocuments");

            XdsQFindDocs findDocs  = (XdsQFindDocs) qRqParser.getXdsQRq().getqRq();
            // The tags are static and accept any XdsObjBase, so the tags declared on XdsQGetAll
            // are read here from the XdsQFindDocs object.
            System.out.println("patID :"+XdsQGetAll.T_PatId.getXValue(findDocs));
            System.out.println("DocStatus :"+XdsQGetAll.T_DocumentStatus.getXValue(findDocs));
            System.out.println("classCode :"+XdsQFindDocs.T_ClassCode.getXValue(findDocs));

            //
            //Test setting new ClassicificationList
            //

            ArrayList<Node> elems = XdsQFindDocs.T_ClassCode.getXValue(findDocs).getXmlRef();
            // Climbs two levels up from the first node behind the class code value, and the new
            // element is appended there; get(0) throws if that value has no XML nodes.
            Element classList = (Element)elems.get(0).getParentNode().getParentNode();
            // Creating the element through the same owner document lets DOM accept it as a child
            // of classList; the namespace is the ebXML RIM 3.0 one.
            Element Value = classList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
            Value.setTextContent("('jdoe^^Loinc123')");
            classList.appendChild(Value);
            System.out.println(ProxyUtil.elemToString((Element)elems.get(0).getParentNode().getParentNode()));
        }




        //---- query xml after changes ----------
        System.out.println(ProxyUtil.elemToString(qRqParser.getElement()));
    }

}
