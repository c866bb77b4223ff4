/*
 * Sends audit messages one by one to the configured audit repository, counting the successes.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.audit.dicomsupp95.Audit;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends audit messages to the audit record repository.
 */
public class AuditUtils {

    private static final Logger logger = Logger.getLogger(AuditUtils.class);

    /**
     * Sends each audit; a failure is logged and the others are still sent.
     *
     * @return the number of audits sent
     */
    public static int sendAudits(List<Audit> audits, AuditRepositoryClientConfiguration configuration) {
        int sent = 0;
        if (audits == null) {
            return sent;
        }
        for (Audit audit : audits) {
            try {
                // The whole owner document of the audit element is sent, not just the element.
                AuditTrail.getInstance().send(audit.getXML().getOwnerDocument(), configuration);
                sent++;
            } catch (Exception e) {
                // The failure is logged with its stack trace and the loop goes on; callers can
                // compare the returned count with the list size.
                logger.error("cannot send audit to " + configuration + ": " + e.getMessage(), e);
            }
        }
        return sent;
    }
}
