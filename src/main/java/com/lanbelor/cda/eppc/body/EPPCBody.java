/*
 * Builds the XML body of a privacy consent document as one structured-body component that holds a
 * single section. The constructors only store values. The actual XML is written later when the
 * inherited machinery calls createStructuredBody. That method adds the component and
 * structuredBody elements, then the section. The section in turn gets an optional text, a policy
 * observation entry, and an optional media entry. The two constructors differ only in how the
 * consent is carried: as base64 binary content, or as a plain description with no media.
 */
package com.lanbelor.cda.eppc.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.ArrayList;

import org.w3c.dom.Element;

import java.util.Base64;

/**
* This class represents the base EPPC specific body extension
* of the base CDA body (CdaBody).
*/

public class EPPCBody extends CdaBody
{

    private String strObservationCode;
    private ConceptDescriptor objSectionCode;
    private String strTitle;
    private String strConsentDescription;
    private byte[] bytePolicy;
    private Multimedia objConsent;

    /**
     * byteConsent must be non-null, because Base64 encodeToString throws on null. An empty array
     * encodes to "", and the media entry is then skipped.
     */
    public EPPCBody( String strLanguageCode, String strObservationCode, ConceptDescriptor objSectionCode, String strTitle, byte[] bytePolicy, byte[] byteConsent, String strMediaType )
    {
        super( strLanguageCode, "COMP", "true" );

        this.strObservationCode = strObservationCode;
        this.objSectionCode = objSectionCode;
        this.strTitle = strTitle;
        this.bytePolicy = bytePolicy;
        this.strConsentDescription = null;

        // The MIME encoder breaks its output into lines of at most 76 characters separated by
        // CRLF, so the stored content can span several lines.
        String strNonXmlContent = Base64.getMimeEncoder().encodeToString( byteConsent );
        objConsent = new Multimedia( strNonXmlContent, strMediaType, "B64" );
    }

    /**
     * Leaving objConsent null means the media entry guard always fails, so the consent reaches the
     * section only through its text element.
     */
    public EPPCBody( String strLanguageCode, String strObservationCode, ConceptDescriptor objSectionCode, String strTitle, String strConsentDescription, byte[] bytePolicy )
    {
        super( strLanguageCode, "COMP", "true" );

        this.strObservationCode = strObservationCode;
        this.objSectionCode = objSectionCode;
        this.strTitle = strTitle;
        this.bytePolicy = bytePolicy;
        this.strConsentDescription = strConsentDescription;
        this.objConsent = null;
    }

    /**
     * The component wrapper takes its attributes from inherited fields, and the structuredBody
     * element goes inside it. The method returns the structuredBody, not the outer component.
     */
    @Override
    protected Element createStructuredBody( Element elemOwnerDocument ) throws Exception
    {
        Element elemComponent = (Element) XmlCreator.appendElement( elemOwnerDocument, "component" );
        XmlCreator.addAttribute( elemComponent, "contextConductionInd", strContextConductionInd );
        XmlCreator.addAttribute( elemComponent, "typeCode", strTypeCode );

        Element elemStructuredBody = (Element) XmlCreator.appendElement( elemComponent, "structuredBody" );

        createPrivacyConsentDetailsSection( elemStructuredBody );

        return elemStructuredBody;
    }

    private Element createPrivacyConsentDetailsSection( Element elemStructuredBody ) throws Exception
    {
        ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
        objTemplateIdList.add( new Identifier( "2.16.840.1.113883.3.445.17" ) );

        // Passes the section-level class, mood and conduction values together with the stored
        // section code and title.
        Element elemSection = this.createComponentSection( elemStructuredBody, "COMP", "true", "DOCSECT", "EVN", objTemplateIdList, this.objSectionCode, strTitle );

        // strConsentDescription is null when the binary-consent constructor was used.
        appendElementOnlyWithContent( elemSection, "text", strConsentDescription );

        createPrivacyConsentDetailsObservationEntry( elemSection );
        //Media entry is only added when base64 encoded consent content is present.
        createPrivacyConsentDetailsObservationMediaEntry( elemSection );

        return elemSection;
    }

    private Element createPrivacyConsentDetailsObservationEntry( Element elemSection ) throws Exception
    {
        Element elemEntry = XmlCreator.appendElement( elemSection, "entry", "typeCode", "COMP" );

        ArrayList<Identifier> objEntryTemplateIdList = new ArrayList<Identifier>();
        objEntryTemplateIdList.add( new Identifier( "2.16.840.1.113883.3.445.4" ) );
        this.createTemplateIds( elemEntry, objEntryTemplateIdList );

        Element elemObservation = (Element) XmlCreator.appendElement( elemEntry, "observation" );
        XmlCreator.addAttribute( elemObservation, "classCode", "OBS" );
        XmlCreator.addAttribute( elemObservation, "moodCode", "DEF" );

        ArrayList<Identifier> objObservationTemplateIdList = new ArrayList<Identifier>();
        objObservationTemplateIdList.add( new Identifier( "2.16.840.1.113883.3.445.16" ) );
        this.createTemplateIds( elemObservation, objObservationTemplateIdList );

        // The observation code is resolved from strObservationCode against the SectionTypeCodes
        // scheme set under the CDA code system, in the body's language.
        this.createConceptDescriptor( elemObservation, "code", CodeSystemDef.CDA, SchemeSet.SchemeSets.SectionTypeCodes, strLanguageCode, strObservationCode );

        Element elemValue = (Element) XmlCreator.appendElement( elemObservation, "value" );
        XmlCreator.addAttribute( elemValue, "xsi:type", "ED" );
        XmlCreator.addAttribute( elemValue, "mediaType", "text/xml" );
        XmlCreator.addAttribute( elemValue, "representation", "TXT" );
        // new String(bytePolicy) decodes with the platform default charset, so non-ASCII policy
        // text depends on the JVM default. A null bytePolicy throws here.
        XmlCreator.addCDATASection( elemValue, new String( bytePolicy ) );

        return elemEntry;
    }

    private Element createPrivacyConsentDetailsObservationMediaEntry( Element elemSection ) throws Exception
    {
        Element elemEntry = null;

        // All three checks must pass. A null objConsent (text constructor) or an empty encoding
        // (zero-length byteConsent) adds no entry.
        if( objConsent != null && objConsent.getEncodedContent() != null && !objConsent.getEncodedContent().equals("") )
        {
            elemEntry = XmlCreator.appendElement( elemSection, "entry", "typeCode", "COMP" );

            ArrayList<Identifier> objTemplateIdList = new ArrayList<Identifier>();
            objTemplateIdList.add( new Identifier( "2.16.840.1.113883.3.445.4" ) );
            this.createTemplateIds( elemEntry, objTemplateIdList );

            Element elemObservationMedia = (Element) XmlCreator.appendElement( elemEntry, "observationMedia" );
            // Every media entry gets this same fixed identifier, whatever the consent content.
            Identifier objId = new Identifier( "MDHT", "496522716" );
            this.createIdentifier( elemObservationMedia, "id", objId );

            Element elemMediaValue = (Element) XmlCreator.appendElement( elemObservationMedia, "value", objConsent.getEncodedContent() );
            this.addAttribute( elemMediaValue, "mediaType", objConsent.getMediaType() );
            this.addAttribute( elemMediaValue, "representation", objConsent.getRepresentation() );
        }

        // Returns null when the entry was skipped; the caller ignores the returned value.
        return elemEntry;
    }
}
