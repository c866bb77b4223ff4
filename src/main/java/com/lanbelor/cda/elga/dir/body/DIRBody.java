package com.lanbelor.cda.elga.dir.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.List;

/**
* This class represents the base DIR specific body extension
* of the base CDA body (CdaBody).
*/

public class DIRBody extends CdaBody
{

    /**
     * Wraps an existing DIR body given as raw file bytes and its media type.
     */
    public DIRBody( byte[] byteFile, String strMediaType )
    {
        super( byteFile, strMediaType );
    }

    /**
     * Unlike the CCD bodies, the caller supplies the language code.
     */
    public DIRBody( String strL2TemplateFilename, String strLanguageCode, List<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
