/*
 * A named list whose elements are added through the inherited ArrayList methods; toString and
 * logSettings report only the name and the current element count, the latter at fine level.
 */
package com.melvitro.archive.config.services;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

public class DcmSrvServiceCfg extends ArrayList  {

    /**
     * The empty default is always overwritten by the constructor, so this holds exactly what was
     * passed in, null included.
     */
    private String serviceName="";


    public DcmSrvServiceCfg(String aServiceName) {
        super();
        this.serviceName = aServiceName;
    }

    public String getServiceName() {
        return serviceName;
    }

   public String toString() {

      return "\r\nDcmSrvServiceCfg : serviceName = " + this.serviceName + "TransferCapabilities.size: " + size();

   }

    public void logSettings(ArchiveLogMessage l) {

            l.addFine(" ------------------------------- DcmSrvNetworkAeCfg serviceName = " + this.serviceName
                    + "TransferCapabilities.size: " + size());

    }

}
