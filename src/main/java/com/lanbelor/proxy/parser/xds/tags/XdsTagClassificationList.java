/*
 * Tag for a classification list. With the id-only constructor the id doubles as the name, and
 * getXValue fetches the object's value keyed by this tag and casts it to
 * XdsValueClassificationList, which throws on another stored type.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public class XdsTagClassificationList extends XdsTagBase {

    public XdsTagClassificationList(String id, XdsTagReaderBase<?> reader) {
        super(id, id, reader);
    }

    public XdsTagClassificationList(String id, String name, XdsTagReaderBase<?> reader) {
        super(id, name, reader);
    }

    @Override
    public XdsValueClassificationList getXValue(XdsObjBase xObj) throws Exception {
        return (XdsValueClassificationList)xObj.getValue(XdsTagClassificationList.this);
    }
}
