/*
 * Runs an XPathValidator once against a single stored message, using a rule configuration read
 * from disk, and prints the report and the elapsed milliseconds.
 */
package com.lanbelor.ihe.validators.utils;

import com.lanbelor.xml.validation.xpath.XPathValidator;

import java.io.File;

import org.w3c.dom.Document;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try{
            Document document = TestUtils.readDOMDocument("../MileZo/messages/v3/QueryContinuation/QueryContinuation(1).xml");
            // The timer starts after the document is read, so the printed time covers parsing the
            // configuration and validating only.
            long startTime = System.currentTimeMillis();
            XPathValidator validator = new XPathValidator();
            validator.parseConfigFile(new File("/usr/local/jboss/bin/spiritCfg/proxy/v3validation/QueryContinuation-Cancellation.xml"), true);
            System.out.println(validator.validate(document));
            System.out.println(System.currentTimeMillis() - startTime);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
