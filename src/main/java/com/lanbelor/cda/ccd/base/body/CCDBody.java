package com.lanbelor.cda.ccd.base.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base CCD specific body extension
* of the base CDA body (CdaBody).
*/

public class CCDBody extends CdaBody
{

    /**
     * Wraps an existing, already built body given as raw file bytes and its media type.
     */
    public CCDBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Builds the body from a level 2 template and sections; the language is always en-US here, so
     * callers cannot choose it.
     */
    public CCDBody( String strL2TemplateFilename, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, "en-US", objSectionList );
    }
}
