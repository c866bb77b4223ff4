package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.TextValueClass;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.os.diskinfo.DiskInfo;

import java.math.BigDecimal;

/**
 * Returns the total size of a store container's disk as text with at most two decimals, after
 * resolving the container name to a path through ArchiveSharedDeviceCfg or DcmContainerPathLoader.
 * Errors come back as their message text.
 */
public class DiskSizeValuesLoader extends TextValueClass{

    public String getTextValue()
    {
            // No container is given in this form, so null is returned.
            return null;
    }

    public String getTextValue(String s)
    {
            try{
                        
                // An empty name returns "0" at once; a null name throws here and is handled by the
                // catch.
                if (s.length()==0)
                        return "0";
                StoreContainer storeContainer = ArchiveSharedDeviceCfg.getInstance().getStoreContainerCfg(s);
                String containerpath = null;
                if (storeContainer==null)
                {
                    // For an unconfigured name the fallback gives back the name itself on a match,
                    // or "notfound".
                    containerpath = new DcmContainerPathLoader().getContainerPath(s);
                }
                else
                {
                    containerpath = storeContainer.getSeriesContainer();      
                }
                                
                if (containerpath==null)
                    throw new Exception("container not found "+s);
                                
                // DiskInfo reports -1 on failure, and this is turned into an exception.
                long ff = DiskInfo.diskSize(containerpath);
                if (ff == -1)
                    throw new Exception("diskSize error -1");
                        
                // keep at most two decimal places
                String strans = BigDecimal.valueOf(ff/1024.00).toPlainString();
                // Large values lose their exponent in toPlainString: ff 12582912000 gives
                // 1.2288E7, printed as "12288000", which has no dot and is returned unchanged.
                if (strans.indexOf(".")!=-1)
                        strans = strans.substring(0, (strans.length()>(strans.indexOf(".")+3))?strans.indexOf(".")+3:strans.length());
                return strans;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // The exception text, such as "diskSize error -1", is returned in place of a
                // number.
                return e.getMessage();
            }
    }
}
