package com.lanbelor.cda.edes.edr.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base ED Referral specific body extension
* of the base CDA body (CdaBody).
*/

public class EDReferralBody extends CdaBody
{

    /**
     * Wraps an existing ED Referral body given as raw file bytes and its media type.
     */
    public EDReferralBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Unlike the CCD bodies, the caller supplies the language code for the template and sections.
     */
    public EDReferralBody( String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
