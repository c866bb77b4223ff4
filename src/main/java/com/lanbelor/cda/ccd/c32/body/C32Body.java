package com.lanbelor.cda.ccd.c32.body;

import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.base.body.CCDBody;

import java.util.List;

/**
* This class represents the base C32 specific body extension
* of the base CCD Body (CCDBody).
*/

public class C32Body extends CCDBody
{

    /**
     * Wraps an existing C32 body given as raw file bytes and its media type.
     */
    public C32Body( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * The language is fixed to en-US by CCDBody, so no language code is accepted.
     */
    public C32Body( String strL2TemplateFilename, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, objSectionList );
    }
}
