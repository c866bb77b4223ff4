package com.lanbelor.cda.ccd.crd.body;

import com.lanbelor.cda.base.data.section.base.Section;
import com.lanbelor.cda.ccd.base.body.CCDBody;

import java.util.List;

/**
* This class represents the base CRD specific body extension
* of the base CCD Body (CCDBody).
*/

public class CRDBody extends CCDBody
{

    /**
     * Wraps an existing CRD body given as raw file bytes and its media type.
     */
    public CRDBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * The language is fixed to en-US by CCDBody, so no language code is accepted.
     */
    public CRDBody( String strL2TemplateFilename, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, objSectionList );
    }
}
