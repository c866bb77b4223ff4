package com.lanbelor.cda.ccd.dsc.body;

import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.base.body.CCDBody;

import java.util.List;

/**
* This class represents the base DSC specific body extension
* of the base CCD Body (CCDBody).
*/

public class DSCBody extends CCDBody
{

    /**
     * Wraps an existing DSC body given as raw file bytes and its media type.
     */
    public DSCBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * The language is fixed to en-US by CCDBody, so no language code is accepted.
     */
    public DSCBody( String strL2TemplateFilename, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, objSectionList );
    }
}
