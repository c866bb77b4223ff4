/*
 * Holds the user name and timestamp of an ITK WS-Security header, either given directly or read
 * from a received element, checks them against a user map and the current UTC time, and writes
 * them out as a standalone wsse:Security document. Reading requires a user name but leaves the
 * timestamp element to ITKTimestamp. Validation is a separate call that reading does not perform.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.proxy.handler.itk.data.constants.ConstITK;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WS-Security header of an ITK message: a wsse:Security element holding a wsu:Timestamp and a
 * wsse:UsernameToken with the user name (no password), e.g.
 * <pre>
 * &lt;wsse:Security&gt;
 *   &lt;wsu:Timestamp wsu:Id="..."&gt;&lt;wsu:Created&gt;...&lt;/wsu:Created&gt;&lt;wsu:Expires&gt;...&lt;/wsu:Expires&gt;&lt;/wsu:Timestamp&gt;
 *   &lt;wsse:UsernameToken&gt;&lt;wsse:Username&gt;Sample Gateway User&lt;/wsse:Username&gt;&lt;/wsse:UsernameToken&gt;
 * &lt;/wsse:Security&gt;
 * </pre>
 */
public class ITKAssertion {

    /** tolerated clock difference of the sender for wsu:Created, in milliseconds */
    public static final long CREATION_TOLERANCE_MILLIS = 30000L;

    private ITKTimestamp objTimestamp;
    private String strUserName;

    /**
     * Stores both values without checks; a null user name fails only later, in validateAssertion.
     */
    public ITKAssertion(ITKTimestamp objTimestamp, String strUserName) {
        this.objTimestamp = objTimestamp;
        this.strUserName = strUserName;
    }

    /**
     * Reads a wsse:Security element (the header of a received message).
     */
    public ITKAssertion(Element elemSecurity) throws Exception {
        if (elemSecurity == null) {
            throw ITKException.missingElement(new Throwable("The SOAP header requires the element 'Security'."));
        }
        // Timestamp is looked up in the wsu namespace, and the token and user name in the wsse
        // namespace.
        objTimestamp = new ITKTimestamp(XmlInspector.getSpecificElementByName(elemSecurity, "Timestamp", ConstITK.NS_OasisWSU));
        Element elemToken = XmlInspector.getSpecificElementByName(elemSecurity, "UsernameToken", ConstITK.NS_OasisWSSE);
        // A missing UsernameToken leads to the same error as a missing Username.
        Element elemUser = elemToken == null ? null : XmlInspector.getSpecificElementByName(elemToken, "Username", ConstITK.NS_OasisWSSE);
        // Whitespace-only names count as missing; the stored name is trimmed, e.g. ' gw ' becomes
        // 'gw'.
        if (elemUser == null || elemUser.getTextContent().trim().length() == 0) {
            throw ITKException.noUserNameElement(new Throwable("Element 'Security' requires the element 'UsernameToken/Username'."));
        }
        strUserName = elemUser.getTextContent().trim();
    }

    public ITKTimestamp getTimestamp() {
        return objTimestamp;
    }

    public String getUserName() {
        return strUserName;
    }

    /**
     * The user must be a key of validUsers; wsu:Created may lie at most 30 seconds in the future
     * and before wsu:Expires, and wsu:Expires must not have passed.
     */
    public void validateAssertion(CodeMap validUsers) throws Exception {
        // The checks run in the order user, future creation, creation before expiry, expiry, and
        // the first failure decides the exception thrown.
        if (strUserName == null || !validUsers.containsKey(strUserName)) {
            throw ITKException.invalidUser(new Throwable("User '" + strUserName + "' is not a valid ITK user."));
        }
        // Joda comparisons use instants, so the zone of now does not change the outcome.
        DateTime now = new DateTime(DateTimeZone.UTC);
        // Allows 30 seconds of sender clock skew: with now at 12:00:00, Created 12:00:25 passes
        // and 12:00:31 fails.
        if (objTimestamp.getCreated().isAfter(now.plus(CREATION_TOLERANCE_MILLIS))) {
            throw ITKException.invalidTimeStamp(new Throwable("Timestamp 'Created' " + objTimestamp.getCreated() + " lies in the future."));
        }
        // Created equal to Expires is rejected as well.
        if (!objTimestamp.getCreated().isBefore(objTimestamp.getExpires())) {
            throw ITKException.invalidTimeStamp(new Throwable("Timestamp 'Created' " + objTimestamp.getCreated() + " is not before 'Expires' " + objTimestamp.getExpires() + "."));
        }
        // Strictly before now: an Expires equal to the current instant still passes.
        if (objTimestamp.getExpires().isBefore(now)) {
            throw ITKException.expiredMessage(new Throwable("Timestamp expired at " + objTimestamp.getExpires() + "."));
        }
    }

    /**
     * @return a new document whose root is the complete wsse:Security element
     */
    public Document toDocument() throws Exception {
        Document doc = XmlCreator.createDocumentWithNS(ConstITK.Prefix_WSSE + "Security", ConstITK.NS_OasisWSSE);
        Element elemSecurity = doc.getDocumentElement();
        // Declares both prefixes on the root so the timestamp's wsu elements and the token's wsse
        // elements serialize with bound prefixes.
        elemSecurity.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", ConstITK.NS_OasisWSSE);
        elemSecurity.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", ConstITK.NS_OasisWSU);
        // Appended first, so the Timestamp precedes the UsernameToken as in the layout above.
        objTimestamp.toElement(elemSecurity);
        Element elemToken = XmlCreator.appendElementNS(elemSecurity, ConstITK.NS_OasisWSSE, ConstITK.Prefix_WSSE + "UsernameToken");
        // Only the user name is written; the token carries no password.
        XmlCreator.appendElementNS(elemToken, ConstITK.NS_OasisWSSE, ConstITK.Prefix_WSSE + "Username", strUserName);
        return doc;
    }

    @Override
    public String toString() {
        return "ITKAssertion [UserName=" + strUserName + ", " + objTimestamp + "]";
    }
}
