/*
 * Base for typed tag descriptors. Each tag holds an id, a display name and a tag reader, and
 * subclasses fetch their value from an XdsObjBase, using the tag itself as the key.
 */
package com.lanbelor.proxy.parser.xds.tags;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.tagreader.XdsTagReaderBase;

public abstract class XdsTagBase {

    private XdsTagReaderBase<?> reader 	= null;
    private String name 				= null;
    private String id					= null;

    /**
     * Subclasses narrow the return type to their own value class.
     */
    public abstract XdsValue<?> getXValue(XdsObjBase xObj) throws Exception;

    public XdsTagBase(String id, String name, XdsTagReaderBase<?> reader) {
        this.reader = reader;
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public XdsTagReaderBase<?> getReader() {
        return reader;
    }

    public String toString() {
        return name+"("+id+")";
    }
}
