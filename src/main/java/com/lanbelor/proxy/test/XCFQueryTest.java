/*
 * Declares a main method whose body holds no statements, so running it performs no query and
 * returns at once. Its throws clause lists the query, SOAP, parsing, DOM and I/O exceptions from
 * the query exception package and the JDK.
 */
package com.lanbelor.proxy.test;

import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.exception.QueryFailedException;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;

public class XCFQueryTest {

  /**
   * @param args
 * @throws IOException 
   * @throws ResultParserException 
   * @throws QueryFailedException 
   * @throws SoapRequestException 
   * @throws QueryCreationException 
   * @throws ParserConfigurationException 
   * @throws MissingQueryArgumentException 
   * @throws DOMException 
   */
  public static void main(String[] args) throws DOMException, MissingQueryArgumentException, ParserConfigurationException, QueryCreationException, SoapRequestException, QueryFailedException, ResultParserException, IOException {
  }
}
