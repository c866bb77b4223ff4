package com.lanbelor.cda.ic.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base Immunization specific body extension
* of the base CDA body (CdaBody).
*/

public class ImmunizationBody extends CdaBody
{

    /**
     * Wraps an existing Immunization body given as raw file bytes and its media type.
     */
    public ImmunizationBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Unlike the CCD bodies, the caller supplies the language code.
     */
    public ImmunizationBody( String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
