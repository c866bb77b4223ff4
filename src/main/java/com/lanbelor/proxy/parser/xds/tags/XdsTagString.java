/*
 * Tag for a plain string value. The id-only constructor copies the id into the name, and getXValue
 * reads the object's value keyed by this tag and casts it to XdsValueString, failing on another
 * type.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public class XdsTagString extends XdsTagBase {

    public XdsTagString(String id, XdsTagReaderBase<?> reader) {
        super(id, id, reader);
    }

    public XdsTagString(String id, String name, XdsTagReaderBase<?> reader) {
        super(id, name, reader);
    }


    @Override
    public XdsValueString getXValue(XdsObjBase xObj) throws Exception {
        return (XdsValueString)xObj.getValue(XdsTagString.this);
    }
}
