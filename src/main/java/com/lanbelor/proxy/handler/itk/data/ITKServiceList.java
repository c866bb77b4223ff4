/*
 * Turns the fixed list of accepted ITK service names into SOAP request and response actions; the
 * list is the only source, so adding a service means adding its name to SERVICES.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.data.constants.ConstITK;

import java.util.HashMap;

/**
 * The ITK services (SOAP actions urn:nhs-itk:services:201005:&lt;service&gt;) the ITK proxy accepts,
 * each answered with the action &lt;service&gt;Response.
 */
public class ITKServiceList {

    /** the service names, without the namespace urn:nhs-itk:services:201005 */
    private static final String[] SERVICES = {
        "SendDocument-v1-0",
        "SendCDADocument-v1-0",
        "SendCDADocument-v2-0",
        "BroadcastDocument-v1-0",
        "SendInfrastructureAck-v1-0",
        "SendBusinessAck-v1-0",
        "createPatient-v1-0",
        "SendAssessmentNotificationSection2-v1-0",
        "SendSection2NotificationAccept-v1-0",
        "SendSection2NotificationReject-v1-0",
        "SendDischargeNotificationSection5-v1-0",
        "SendSection5NotificationAccept-v1-0",
        "SendSection5NotificationReject-v1-0",
        "SendDischargeNotificationCancellation-v1-0",
        "SendFastTrackPathwayTool-v1-0",
        "SendFastTrackPathwayToolAccept-v1-0",
        "SendFastTrackPathwayToolRejection-v1-0",
        "SendCHCCancellation-v1-0",
        "SendCHCChecklistAssessment-v1-0",
        "SendCHCChecklistAssessmentAccept-v1-0",
        "SendCHCChecklistAssessmentRejection-v1-0",
        "SendCHCAssessmentRequest-v1-0",
        "SendCHCAssessmentRequestAccept-v1-0",
        "SendCHCAssessmentRequestRejection-v1-0",
    };

    /**
     * @return a new map of request action to response action for every ITK service
     */
    public static HashMap<String, String> getServiceRqRspActionMap() {
        // A new map is built on every call, so a caller may change its copy without affecting
        // others.
        HashMap<String, String> map = new HashMap<String, String>();
        for (String service : SERVICES) {
            // E.g. SendDocument-v1-0 maps the action NS_Service:SendDocument-v1-0 to the same text
            // plus Response.
            String action = ConstITK.NS_Service + ":" + service;
            // A name listed twice would keep one entry, since put overwrites the earlier value.
            map.put(action, action + "Response");
        }
        return map;
    }
}
