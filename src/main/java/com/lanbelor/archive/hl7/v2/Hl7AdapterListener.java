/*
 * Declares a callback that handles an HL7 message with its sender details, a log entry and a flag,
 * returning a response.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.archive.log.ArchiveLogMessage;

public interface Hl7AdapterListener
{
    public Message processMessage(Message message, String sendingApplication,
                                  String sendingFacility, ArchiveLogMessage message1, boolean useECN) throws Exception ;
             
}
