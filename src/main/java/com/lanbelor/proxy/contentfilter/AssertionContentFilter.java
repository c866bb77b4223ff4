/*
 * Evaluates content filter rules against the SAML assertions carried in a transaction's MXUAToken.
 * The constructor registers the instance under the group "ASSERTION". filter checks that a token
 * with assertions exists, filterTags splits the key into assertion type and tag, and
 * getAssertionValue reads that tag through SAML2Utils. The configured value is the regular
 * expression matched against the value read. rplcVariables uses the same lookup to fill
 * {TOKEN_...} placeholders in a text.
 */
package com.lanbelor.proxy.contentfilter;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.opensaml.saml2.core.Assertion;

public class AssertionContentFilter extends ProxyContentFilter
{
    public AssertionContentFilter() throws Exception {
        addFilter("ASSERTION", this);
    }

    protected ContentFilterResult filter(CodeMap filterItems, String gr, String key, String value,
                                         String rqOrRspSoap,
                                         ProxyTransaction transaction,
                                         ProxyService service) throws Exception {
        // The debug text is built only when fine logging is enabled.
        if(transaction.log().shouldLogFine() == true) {
            transaction.log().addFine("AssertionContentFilter filter gr :" + gr + ", key :" + key + ", value :" + value + ", isRq :" + transaction.isRq());
        }
        MXUAToken token = transaction.getMXUAToken();
        // A missing token or missing assertions end the rule with a false result and a fixed
        // marker instead of an exception.
        if(token == null) {
            return new ContentFilterResult("MXUATokenIsNULL", "MXUATokenIsNULL", false);
        }
        if(!token.hasAssertion()) {
            return new ContentFilterResult("NoTokenInAssertion", "NoTokenInAssertion", false);
        }
        ContentFilterResult cfResult = filterTags(token, key, value, transaction, service);
        transaction.log().addInfo("AssertionContentFilter " + cfResult);
        return cfResult;
    }

    /**
     * Bearbeitet Keys der Form ASSERTIONTYPE_TAG (z.B. AUTHN_Role); ohne Praefix wird AUTHN verwendet.
     */
    private ContentFilterResult filterTags(MXUAToken token, String key, String value,
                                  ProxyTransaction transaction,
                                  ProxyService service) throws Exception
    {
        ArchiveLogMessage log = transaction.log();
        // Defaults to AUTHN; the split below overrides it only when the key contains an
        // underscore.
        String assertionType = "AUTHN";
        String secondKey = "";
        // Only the first underscore splits: "AUTHZ_Role" gives assertion AUTHZ and tag Role, and
        // "POT_PurposeOfTransaction" gives POT and PurposeOfTransaction.
        if(key.indexOf("_") != -1)
        {
            // Praefix vor '_' waehlt die Assertion, der Rest ist der Tag
            secondKey = key.substring(key.indexOf("_") +1, key.length());
            key = key.substring(0, key.indexOf("_"));
            assertionType = key;
            key = secondKey;
        }

        if(transaction.log().shouldLogFinest() == true) {
            transaction.log().addFinest("AssertionContentFilter filter assertionType :" + assertionType + ", key :" + key + ", value :" + value + ", isRq :" + transaction.isRq());
        }
        // Any assertion type other than the four below leaves assertion null, which
        // getAssertionValue turns into an exception that the catch below handles.
        Assertion assertion = null;
        if(assertionType.equals("AUTHN")) {
            assertion = token.getSamResult().getAuthnAssertionOpensaml();
        }
        else if(assertionType.equals("AUTHZ")) {
            assertion = token.getSamResult().getAuthzAssertionOpensaml();
        }
        else if(assertionType.equals("TRC")) {
            assertion = token.getSamResult().getTrcAssertionOpensaml();
        }
        else if(assertionType.equals("POT")) {
            assertion = token.getSamResult().getPoTAssertionOpensaml();
        }

        try {
            String assertionValue = getAssertionValue(key, assertion);
            // ContentFilterResult stores the configured value as its regEx and the assertion value
            // as its value.
            return new ContentFilterResult(value, assertionValue, matchRegEx(value, assertionValue, log));
        }
        catch(Exception e) {
            // A missing assertion or an unknown tag does not abort filtering; the pattern is
            // matched against null, and the error text is recorded as the value.
            log.addInfo("AssertionContentFilter.filterTag :" + e.getMessage());
            return new ContentFilterResult(value, "NULL-Vallue :" + e.getMessage(), matchRegEx(value, null, log));
        }
    }

    /**
     * Maps a tag name to the SAML2Utils getter that reads it; names are compared case-sensitively
     * and must match exactly. Throws for a null assertion or an unknown tag.
     */
    public static String getAssertionValue(String key, Assertion assertion) throws Exception
    {
        if(assertion == null) {
            throw new Exception("Unable to getAssertionValue :" + key + " - assertion is NULL");
        }
        String result = null;
        if(key.equals("PurposeOfUse"))                    result = SAML2Utils.getPurposeOfUse(assertion);
        else if(key.equals("AuthnContextClass"))         result = SAML2Utils.getAuthnContextClassRef(assertion);
        else if(key.equals("Organization"))               result = SAML2Utils.getOrganization(assertion);
        else if(key.equals("OrganizationID"))            result = SAML2Utils.getOrganizationID(assertion);
        else if(key.equals("Role"))                       result = SAML2Utils.getRole(assertion);
        else if(key.equals("SPECIALITY"))                 result = SAML2Utils.getSPECIALITY(assertion);
        else if(key.equals("SPProvidedID"))               result = SAML2Utils.getSPProvidedIDValue(assertion.getSubject());
        else if(key.equals("SubjectValue"))               result = SAML2Utils.getSubjectValue(assertion.getSubject());
        else if(key.equals("XSPASubject"))                result = SAML2Utils.getXSPASubject(assertion);
        else if(key.equals("PurposeOfTransaction"))       result = SAML2Utils.getPurposeOfTransaction(assertion);
        else throw new Exception("AssertionContentFilter Unknown tag :" + key);
        return result;
    }

    /**
     * Ersetzt {TOKEN_XXX} durch die Werte aus der Assertion (zb SPProvidedID).
     */
    public static String rplcVariables(String text, ProxyTransaction trans) throws Exception {
        // Fails before any replacement when the transaction has no MXUAToken.
        MXUAToken token = trans.getMXUAToken();
        if(token == null) {
            throw new Exception("AssertionContentFilter.rplcVariables. MXUAToken is null");
        }

        // Each placeholder is looked up only when it appears in the text, so a missing assertion
        // fails only if its placeholder is used. For example, "org={TOKEN_ORG}" becomes "org="
        // followed by the OrganizationID value, and every occurrence is replaced.
        if(text.indexOf("{TOKEN_ORG}") != -1) {
            text = text.replaceAll("\\{TOKEN_ORG\\}", AssertionContentFilter.getAssertionValue("OrganizationID", token.getSamResult().getAuthnAssertionOpensaml()));
        }

        if(text.indexOf("{TOKEN_ROLE}") != -1) {
            text = text.replaceAll("\\{TOKEN_ROLE\\}", AssertionContentFilter.getAssertionValue("Role", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_PURPOSE}") != -1) {
            text = text.replaceAll("\\{TOKEN_PURPOSE\\}", AssertionContentFilter.getAssertionValue("PurposeOfUse", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_USER_SUBJ}") != -1) {
            text = text.replaceAll("\\{TOKEN_USER_SUBJ\\}", AssertionContentFilter.getAssertionValue("SubjectValue", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_USER_XSBAJ}") != -1) {
            text = text.replaceAll("\\{TOKEN_USER_XSBAJ\\}", AssertionContentFilter.getAssertionValue("XSPASubject", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_SPProvidedID}") != -1) {
            text = text.replaceAll("\\{TOKEN_SPProvidedID\\}", AssertionContentFilter.getAssertionValue("SPProvidedID", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_SPECIALITY}") != -1) {
            text = text.replaceAll("\\{TOKEN_SPECIALITY\\}", AssertionContentFilter.getAssertionValue("SPECIALITY", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        if(text.indexOf("{TOKEN_AuthnContextClass}") != -1) {
            text = text.replaceAll("\\{TOKEN_AuthnContextClass\\}", AssertionContentFilter.getAssertionValue("AuthnContextClass", token.getSamResult().getAuthnAssertionOpensaml()));
        }
        // Unlike the placeholders above, which read the AUTHN assertion, this one reads the PoT
        // assertion.
        if(text.indexOf("{TOKEN_PoT}") != -1) {
            text = text.replaceAll("\\{TOKEN_PoT\\}", AssertionContentFilter.getAssertionValue("PurposeOfTransaction", token.getSamResult().getPoTAssertionOpensaml()));
        }
        return text;
    }

}
