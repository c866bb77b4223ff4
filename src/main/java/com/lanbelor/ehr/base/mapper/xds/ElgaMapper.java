/*
 * Finds the organization ID in an ELGA-issued SAML assertion among the given tokens and adds it to
 * each author's institution list. The public method calls the array overload, which picks the
 * first token with an Issuer of urn:elga:ets. That overload calls the element overload to read the
 * value of the organization-id attribute.
 */
package com.lanbelor.ehr.base.mapper.xds;

import com.lanbelor.xds.metadata.AuthorMetadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElgaMapper {

    public static List<AuthorMetadata> addElgaIssuingAuthority(List<AuthorMetadata> authorMetadata, Element[] tokens) {
        String issuingAuthority = getELGAIssuingAuthority(tokens);

        // Without an authority or authors the list is returned untouched; otherwise the authors
        // are changed in place and the same list is returned.
        if (issuingAuthority != null && authorMetadata != null) {
            for (AuthorMetadata author : authorMetadata) {
                List<String> institutions = author.getAuthorInstitution();

                if (institutions != null) {
                    boolean containsIssuingAuthority = false;

                    for (String institution : institutions) {
                        // A substring match counts as present, so for example authority "1.2.3" is
                        // not added next to an entry "Org 1.2.3".
                        if (institution.equals(issuingAuthority) || institution.contains(issuingAuthority) ) {
                            containsIssuingAuthority = true;
                        }
                    }
                    if (!containsIssuingAuthority) {
                        institutions.add(issuingAuthority);
                    }
                }
                else {
                    // An author with no institution list gets a new list holding just the
                    // authority.
                    List<String> institution = new ArrayList<String>();
                    institution.add(issuingAuthority);
                    author.setAuthorInstitution(institution);
                }
            }
        }
        return authorMetadata;
    }

    private static String getELGAIssuingAuthority(Element[] tokens) {
        if (tokens == null) {
            return null;
        }
        for (Element token : tokens) {

            NodeList issuers = token.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer");
            if (issuers != null) {
                int issuersLength = issuers.getLength();

                // The first token with a matching Issuer decides: its result is returned even when
                // null, and later tokens are not searched.
                for (int i = 0; i < issuersLength; i++) {
                    Element issuer = (Element) issuers.item(i);
                    if ( "urn:elga:ets".equals(issuer.getTextContent()) ) {
                        return getELGAIssuingAuthority(token);
                    }
                }
            }
        }
        return null;
    }

    private static String getELGAIssuingAuthority(Element token) {
        NodeList attributes = token.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");

        if (attributes == null) {
            return null;
        }

        int attributesLength = attributes.getLength();

        for (int i = 0; i < attributesLength; i++) {
            Element attribute = (Element) attributes.item(i);

            if (attribute.getAttribute("Name").equals("urn:oasis:names:tc:xspa:1.0:subject:organization-id")) {

                // Child names are matched with contains, so prefixed names such as
                // saml:AttributeValue also match. An attribute without a value child lets the
                // search go on to the next attribute.
                for (Node subChild = attribute.getFirstChild(); subChild != null; subChild = subChild.getNextSibling()) {
                    if (subChild.getNodeName().contains("AttributeValue")) {
                        return ((Element) subChild).getTextContent();
                    }
                }
            }
        }

        return null;
    }

}
