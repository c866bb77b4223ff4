/*
 * Tag for a date value. If no name is given, the id serves as the name, and getXValue returns the
 * value stored under this tag, cast to XdsValueDate; any other stored type throws
 * ClassCastException.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueDate;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public class XdsTagDate extends XdsTagBase {

    public XdsTagDate(String id, XdsTagReaderBase<?> reader) {
        super(id, id, reader);
    }

    public XdsTagDate(String id, String name, XdsTagReaderBase<?> reader) {
        super(id, name, reader);
    }

    @Override
    public XdsValueDate getXValue(XdsObjBase xObj) throws Exception {
        return (XdsValueDate)xObj.getValue(XdsTagDate.this);
    }
}
