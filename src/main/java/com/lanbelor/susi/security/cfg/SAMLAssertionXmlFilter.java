/*
 * Decides whether a SAML assertion carried in the transaction data passes a configured test. A
 * value is read at the configured path and compared with the configured match. afterInitCS reads
 * path, match and impl and prepares the path for the chosen reader. filter then reads from the
 * assertion with that reader and returns true on a match. The match is the word null, the word
 * notNull, or a regular expression that the whole value must match.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.SimpleXMLReader;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class SAMLAssertionXmlFilter extends SusiBaseInstanceFilter { 

    /**
     * Selects code objects that are SAMLAssertionIdentification instances.
     */
    public static final COBIteratorFilter FILTER_SAML_ASSERTION_IDENTIFICATION =
	new COBIteratorFilter() {
	    public boolean matches(CodeObject c) {
	    	return (c instanceof SAMLAssertionIdentification);
	    }
	};

    /**
     * ASSERTION_READER reads through SAMLAssertionReader, SIMPLE through a SimpleXMLReader path,
     * and SPATH matches a CNode expression against the assertion element.
     */
    private enum XmlReaderImpl { ASSERTION_READER, SPATH, SIMPLE };

    private static final List<String> ALT_INDEX_KEYS = new ArrayList<String>();
    static {
	ALT_INDEX_KEYS.add("key");
	ALT_INDEX_KEYS.add("path");
    }

    private String filterPath = null;
    private String match = null;
    private XmlReaderImpl xmlReaderImpl = null;
    /**
     * Built only for SPATH, in afterInitCS; being transient, it is not serialized with the filter.
     */
    private transient CNode sPathCNode = null;
    
    public List<String> alternativeKeyAttribute() {
	return ALT_INDEX_KEYS;
    }

    private static final long serialVersionUID = 1L;

    @Override
    public void afterInitCS() throws CodeSystemException {
        super.afterInitCS();
        
    	filterPath = getAttrValNotNull("path");
      	match = getAttrValNotNull("match");
    	// impl defaults to SIMPLE. An unknown or wrongly cased name makes Enum.valueOf throw
    	// IllegalArgumentException.
    	xmlReaderImpl = XmlReaderImpl.valueOf(
    			getAttrVal("impl", XmlReaderImpl.SIMPLE.name()));
    	
    	if (xmlReaderImpl == XmlReaderImpl.SPATH) {
    		
    	  // SPATH only reports how many nodes matched, never a value, so only the null and notNull
    	  // tests are accepted for it.
    	  if (!match.equalsIgnoreCase("null") &&
    			  !match.equalsIgnoreCase("notNull"))
    	    throw new CodeSystemException("SPath can only be used with null " +
    	    		"or notNull match");
    	  try {
    	  // The configured path is appended below an Assertion step that declares the SAML 2.0
    	  // assertion namespace, so paths are written relative to the assertion root.
    	  sPathCNode = new CNode(new CExpression(
    			  "saml2:Assertion[@xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion']/" + filterPath));
    	  } catch (Exception ex) {
    		  
    		  throw new CodeSystemException(ex);
    	  }
    	} else 
    	if (xmlReaderImpl == XmlReaderImpl.SIMPLE) {
    		
    		// Prefixes the namespace declaration in the form SimpleXMLReader takes; for example,
    		// path Subject/NameID becomes NS:urn:oasis:names:tc:SAML:2.0:assertion,Subject/NameID.
    		filterPath = "NS:urn:oasis:names:tc:SAML:2.0:assertion," + filterPath;
    	}
    }
  
    public boolean filter(SusiTransactionData data, SusiObject obj,
			  STL l) throws CodeSystemException {

	// This check sits before the try, so its exception is thrown as is rather than wrapped again.
	if (!(data instanceof SAMLAssertionTransactionData))
	    throw new CodeSystemException("Transaction data not instanceof SAMLAssertionTransactionData");

	WrappedSAMLAssertion assertion = ((SAMLAssertionTransactionData)data).assertion();
	
	if (l.shouldLog().debug())l.debug("SAMLAssertionXmlFilter with path:" + filterPath +", and match :" + match + ", using xmlReaderImpl :" + xmlReaderImpl);

	try {
		String string = null;
		
		if (xmlReaderImpl == XmlReaderImpl.ASSERTION_READER) {
			
		  string = 
			SAMLAssertionReader.readString(filterPath, assertion, false);
		  
		} else if (xmlReaderImpl == XmlReaderImpl.SIMPLE) {
			
			string = (new SimpleXMLReader()).getSinglePathValue(
		  				filterPath, assertion.assertionElement());
			
		} else {
			
			// For SPATH, a non-empty result becomes a descriptive string, which is used only for
			// whether it is null.
			ArrayList<Node> resultList = XmlInspector.compareNodes(assertion.assertionElement(), sPathCNode);
			if (resultList.size() == 0)string = null;
			else 
				string = "found '" + resultList.size() + "' results";
		}		
	  
		// Order matters: the null and notNull tests come first. When they do not hold, the word
		// itself is then tried as a regex, so match null with value abc reaches
		// string.matches("null") and returns false.
		if (match.equalsIgnoreCase("null") && string == null) {
			
	 		if (l.shouldLog().debug())
			  l.debug("SAMLAssertionXmlFilter with path:" + filterPath + ", << MATCHED with NULL>>");
			return true;
		}
		
		if (match.equalsIgnoreCase("notNull") && string != null) {

			if (l.shouldLog().debug())l.debug("SAMLAssertionXmlFilter with path:" + filterPath + ", << MATCHED with NOT NULL>>");
			return true;
		}
			
		if (string == null) {
		  
	 	  if (l.shouldLog().debug()) l.debug("SAMLAssertionXmlFilter with path:" + filterPath +", << NOT matched >> value :null, match :" + match);
		  return false;
		}
		  
		// String.matches needs the whole value to match. With match urn:.*:role, value urn:x:role
		// passes, but prefix-urn:x:role fails.
		if (string.matches(match)) {
			
	 	  if (l.shouldLog().debug())l.debug("SAMLAssertionXmlFilter with path:" + filterPath + ", << MATCHED >> value :" + string + ", match :" + match);
		  return true;
		  
		} else
			
	 	  if (l.shouldLog().debug())l.debug("SAMLAssertionXmlFilter with path:" + filterPath + ", << NOT matched >> value :" + string + ", match :" + match);    
		// Reached for any non-matching value; the else above guards only the debug line.
		return false;
		
	} catch (SException e) {

	    throw new CodeSystemException(e);
	    
	} catch (Exception ex) {

	    // Any failure while reading, SException included, surfaces as CodeSystemException with the
	    // cause kept.
	    throw new CodeSystemException(ex);
	} 
    }
}
