/*
 * Supplies the store container configuration entries from ValuesLoaderFac as a multi-value list,
 * plain or labeled.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;

public class DcmStoreContainersLoader extends MultiValueClass{

    public String[] getMultiValues()
    {
        try
        {
            // On failure the trace is printed and a single-entry error array is returned in place
            // of the containers.
            return  ValuesLoaderFac.getStoreContainerConfigs();
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
        return new String[]{"error loading DcmStoreContainersLoader !!"};
    }

    /**
     * The argument is ignored; this returns the same container list as the no-argument form.
     */
    public String[] getMultiValues(String s)
    {
        return getMultiValues();
    }

    public String[][] getLabeledMultiValues()
    {
       return toLabeledMultiValues(getMultiValues());
    }

    /**
     * The argument is ignored; the full container list is labeled.
     */
    public String[][] getLabeledMultiValues(String s)
    {
        return toLabeledMultiValues(getMultiValues());
    }
}
