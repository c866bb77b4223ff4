/*
 * Checks a container name against the store container paths from ValuesLoaderFac and returns the
 * matching entry, or "notfound" when there is no match or the lookup fails.
 */
package com.melvitro.archive.config.flashcfgloader;

public class DcmContainerPathLoader{


    public String getContainerPath(String container)
    {
        try{
            String[] containerPathes = ValuesLoaderFac.getStoreContainerPathes();
            //this used for calculate disk storage size!!
            for (int i=0;i<containerPathes.length;i++)
            {
                // Exact, case-sensitive match, so the value returned equals the argument; a null
                // container throws NullPointerException here, which the catch prints before
                // "notfound" is returned.
                if (container.equals(containerPathes[i]))
                {
                    return containerPathes[i];
                }
            }
            throw new Exception("container not found >"+container);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "notfound";
    }



}
