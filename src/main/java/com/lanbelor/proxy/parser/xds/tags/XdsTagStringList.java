/*
 * Tag for a list of strings. If the name is omitted, the id is used in its place, and getXValue
 * returns the value filed under this tag, cast to XdsValueStringList, so a value of another type
 * throws.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueStringList;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public class XdsTagStringList extends XdsTagBase {

    public XdsTagStringList(String id, XdsTagReaderBase<?> reader) {
        super(id, id, reader);
    }

    public XdsTagStringList(String id, String name, XdsTagReaderBase<?> reader) {
        super(id, name, reader);
    }

    @Override
    public XdsValueStringList getXValue(XdsObjBase xObj) throws Exception {
        return (XdsValueStringList)xObj.getValue(XdsTagStringList.this);
    }
}
