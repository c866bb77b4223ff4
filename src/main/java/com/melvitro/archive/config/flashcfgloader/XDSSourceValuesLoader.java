/*
 * Supplies the XDS source connection names as choices: the keys of the map from
 * ValuesLoaderFac.getMapXdsSourceConnections(true), in that map's iteration order, with
 * no_connection always last.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

import java.util.HashMap;
import java.util.Iterator;

public class XDSSourceValuesLoader extends MultiValueClass{

    public String[] getMultiValues() {

        try
        {
            HashMap map = ValuesLoaderFac.getMapXdsSourceConnections(true);
            Iterator it = map.keySet().iterator();
            // The array is sized one past the map so no_connection fits after the keys; an empty
            // map yields only no_connection.
            String[] values = new String[map.size()+1];
            int i=0;
            while(it.hasNext()){
                values[i] = it.next().toString();
                i++;
            }
            values[i] = "no_connection";
            return values;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // Errors are printed and turned into a single error-text entry, so this method never
            // throws.
            return new String[]{"error loading XDSSourceValuesLoader !!"};
        }
    }

    public String[] getMultiValues(String parameter) {
        return new String[0];
    }

    public String[][] getLabeledMultiValues() {
        return toLabeledMultiValues(getMultiValues());
    }

    /**
     * Ignores parameter and labels the same list as the no-argument version.
     */
    public String[][] getLabeledMultiValues(String parameter) {
        return toLabeledMultiValues(getMultiValues());
    }
    
}
