/*
 * Supplies fixed class, mood and conduction values to the base body for the binary and multimedia
 * forms. The template form passes its arguments through unchanged.
 */
package com.lanbelor.cda.itk.ncc.body;

import com.lanbelor.cda.base.body.CdaBody;
import com.lanbelor.cda.base.data.Multimedia;
import com.lanbelor.cda.base.data.section.base.Section;

import java.util.ArrayList;

/**
* This class represents the base NCC specific body extension
* of the base CDA body (CdaBody).
*/

public class NCCBody extends CdaBody
{

    public NCCBody( byte[] byteFile, String strMediaType )
    {
        // The raw bytes and media type go up together with fixed component and body codes.
        super( byteFile, strMediaType, "COMP", "true", "DOCBODY", "EVN" );
    }

    public NCCBody( Multimedia objMultimedia )
    {
        super( objMultimedia, "COMP", "true", "DOCBODY", "EVN" );
    }

    public NCCBody( String strL2TemplateFilename, String strLanguageCode, ArrayList<Section> objSectionList ) throws Exception
    {
        super( strL2TemplateFilename, strLanguageCode, objSectionList );
    }
}
