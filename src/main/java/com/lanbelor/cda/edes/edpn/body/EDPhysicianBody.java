package com.lanbelor.cda.edes.edpn.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base ED Physician specific body extension
* of the base CDA body (CdaBody).
*/

public class EDPhysicianBody extends CdaBody
{

    /**
     * Wraps an existing ED Physician body given as raw file bytes and its media type.
     */
    public EDPhysicianBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Unlike the CCD bodies, the caller supplies the language code for the template and sections.
     */
    public EDPhysicianBody( String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
