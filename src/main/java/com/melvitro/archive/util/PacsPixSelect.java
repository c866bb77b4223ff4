/*
 * Maps a dataset's PatientID through a PIX query. It opens a connection to the configured PIX
 * node, asks for the id from the calling domain mapped into the configured own domain, and closes
 * the connection. It returns the mapped id, or the dataset id when the answer is null or any step
 * throws.
 */
package com.melvitro.archive.util;

import ca.uhn.hl7v2.app.Connection;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.PixClient;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

public class PacsPixSelect {

    /**
     * Returns the dataset PatientID unless the PIX query answers non-null. Any exception keeps the
     * original id.
     */
    public String getPixIdFor(Dataset ds, PixDomainSettings pixSettings, String callingDomain, ArchiveLogMessage log) {
        String pixPatId = ds.getString(Tags.PatientID);
        try {
            String myDomain = pixSettings.getMyDomain();

            Connection c = PixClient.getConnection(
                DcmDeviceCfg.getInstance().getDeviceName(),
                pixSettings.getPixNode(), pixSettings.getPixPort(), log, false
            );

            String resp;
            try {
                resp =  PixClient.queryforDomain(c, pixPatId, callingDomain, myDomain);
            } finally {
                // The finally block frees the connection even when the query throws.
                c.close();
            }
            // Logged after the query returns, so a failing query leaves only the error entry.
            log.addInfo("calling PixClient.queryforDomain(c," + pixPatId + "," + callingDomain + "," + myDomain + ")");
            log.addInfo("returned:" + resp);

            if (resp != null){
                pixPatId = resp;
            }
        } catch (Exception e) {
            // pixPatId still holds the dataset id here, because it is replaced only after a
            // non-null answer.
            log.addError("Error PacsPixSelect getPixIdFor use dcmPacs id >" + pixPatId, e);
        }
        return pixPatId;
    }
}
