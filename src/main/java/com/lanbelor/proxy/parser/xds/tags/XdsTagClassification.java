/*
 * Tag for a single classification value. The id-only constructor reuses the id as the name, and
 * getXValue looks the value up by this tag and casts it, so a stored value of another type throws
 * ClassCastException.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public class XdsTagClassification extends XdsTagBase {

    public XdsTagClassification(String id, XdsTagReaderBase<?> reader) {
        super(id, id, reader);
    }

    public XdsTagClassification(String id, String name, XdsTagReaderBase<?> reader) {
        super(id, name, reader);
    }

    @Override
    public XdsValueClassification getXValue(XdsObjBase xObj) throws Exception {
        return (XdsValueClassification)xObj.getValue(XdsTagClassification.this);
    }
}
