/*
 * Wraps one entity name and returns its parts grouped by the Java class of each part, in document
 * order. All four getters share one generic scan of the name's mixed content, so each call rescans
 * the name and returns a fresh list.
 */
package com.lanbelor.hl7v3.ws.holders;

import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.EnFamily;
import com.lanbelor.hl7v3.ws.common.EnGiven;
import com.lanbelor.hl7v3.ws.common.EnPrefix;
import com.lanbelor.hl7v3.ws.common.EnSuffix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Reads the parts of an entity name (EN, PN) by kind.
 */
public class EntityNameHolder {

    /**
     * May be null; the getters then return empty lists.
     */
    private final EN name;

    public EntityNameHolder(EN name) {
        this.name = name;
    }

    public EN getName() {
        return name;
    }

    private <T> List<T> parts(Class<T> clazz) {
        List<T> ret = new ArrayList<T>();
        if (name != null) {
            for (Serializable s : name.getContent()) {
                // Selects by the class of the wrapped value, not by element name, and skips plain
                // text items. The returned parts are the name's own objects, so changing one
                // changes the name.
                if (s instanceof JAXBElement && clazz.isInstance(((JAXBElement<?>) s).getValue())) {
                    ret.add(clazz.cast(((JAXBElement<?>) s).getValue()));
                }
            }
        }
        return ret;
    }

    /** @return the family name parts in document order, an empty list if there are none */
    public List<EnFamily> getFamily() {
        return parts(EnFamily.class);
    }

    /** @return the given name parts in document order, an empty list if there are none */
    public List<EnGiven> getGiven() {
        return parts(EnGiven.class);
    }

    /** @return the prefix parts in document order, an empty list if there are none */
    public List<EnPrefix> getPrefix() {
        return parts(EnPrefix.class);
    }

    /** @return the suffix parts in document order, an empty list if there are none */
    public List<EnSuffix> getSuffix() {
        return parts(EnSuffix.class);
    }
}
