package com.lanbelor.cda.edes.ctnn.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base Composite specific body extension
* of the base CDA body (CdaBody).
*/

public class CompositeBody extends CdaBody
{

    /**
     * Wraps an existing Composite body given as raw file bytes and its media type.
     */
    public CompositeBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Unlike the CCD bodies, the caller supplies the language code for the template and sections.
     */
    public CompositeBody( String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
