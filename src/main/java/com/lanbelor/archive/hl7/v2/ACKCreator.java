/*
 * Builds the reply to an inbound HL7 v2 message. The HL7 library's makeACK creates a skeleton from
 * the request's MSH segment, and two Tersers then copy values from the request into it. The reply
 * swaps sender and receiver, echoes the request's control ID, adapts MSH-9 to the request type and
 * gets a new control ID. Version 2.6 requests also get acknowledgement fields and a profile, and
 * character sets and MSH-20 are carried over last.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

public class ACKCreator
{
    /**
     * @param inMsg Message
     * @param l ArchiveLogMessage
     * @return Message
     * @throws Exception
     */
    public Message makeACK(Message inMsg, ArchiveLogMessage l)
            throws Exception
    {
        // A null request is rejected before any segment is read, so callers get a checked
        // Exception rather than a reply.
        if (inMsg == null)
        {
            throw new Exception("unable to makeACK input Message is NULL");
        }

        // The raw MSH segment is kept because the character set and MSH-20 steps read its
        // repetitions directly by field number.
        Segment msh = (Segment) inMsg.get("MSH");
        Message msg = DefaultApplication.makeACK(msh);
        Terser terserIn = new Terser(inMsg);

        //MSH-3 snd App Name
        String sndApp = terserIn.get("/MSH-3-1");

        //MSH-4 snd Fac
        String sndFac = terserIn.get("/MSH-4-1");

        //MSH-5 rec Application
        String recApp = terserIn.get("/MSH-5-1");

        //MSH-6 rec Facility
        String recFac = terserIn.get("/MSH-6-1");

        //MSH-10 message control id
        String msgID = terserIn.get("/MSH-10-1");

        //MSH-9 message type;
        String messageType = terserIn.get("/MSH-9-1") + '_' + terserIn.get("/MSH-9-2");

        Terser terserOUT = new Terser(msg);

        // MSA-2 echoes the request's MSH-10 so the sender can match the reply to its request.
        terserOUT.set("/MSA-2", msgID);

        // The reply goes back the way the request came, so the request's receiving application and
        // facility become the sending ones and vice versa; only the first component of each is
        // copied.
        terserOUT.set("/MSH-3", recApp);
        terserOUT.set("/MSH-4", recFac);
        terserOUT.set("/MSH-5", sndApp);
        terserOUT.set("/MSH-6", sndFac);
        // An OMI^O23 request gets MSH-9 ORI^O24^ORI_O24. Any other type, e.g. ADT^A01, keeps its
        // trigger A01 with message structure ACK.
        if (messageType.equals("OMI_O23"))
        {
            l.fine("having OMI_O23 - respond with ORI_O24");
            terserOUT.set("/MSH-9-1", "ORI");
            terserOUT.set("/MSH-9-2", "O24");
            terserOUT.set("/MSH-9-3", "ORI_O24");
        } else
        {
            //set same trigger level as the request
            terserOUT.set("/MSH-9-2", terserIn.get("/MSH-9-2"));
            terserOUT.set("/MSH-9-3", "ACK"); //must be set !
        }
        //set new message ID
        terserOUT.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());

        String version = terserIn.get("/MSH-12-1");
        // Only versions starting with 2.6 get NE in MSH-15 and MSH-16 and a profile ID in MSH-21,
        // looked up by trigger event; a missing map or entry only logs a warning and leaves MSH-21
        // unset.
        if (version != null && version.startsWith("2.6"))
        {
            terserOUT.set("/MSH-15", "NE");
            terserOUT.set("/MSH-16", "NE");
            //set conformance profile
            CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap("MessageTrigger2ProfileIdentifierMapping");
            if (cm != null)
            {
                String trigger = terserIn.get("/MSH-9-2");
                String profileId = cm.getCIValue(trigger, null);
                if (profileId != null)
                    terserOUT.set("/MSH-21", profileId);
                else
                    l.warn("Hl7V2NettyMessage makeACK - received version 2.6 but NO MessageTrigger2ProfileIdentifierMapping found for trigger '"
                            + trigger + "'");
            } else
                l.warn("Hl7V2NettyMessage makeACK - received version 2.6 but NO MessageTrigger2ProfileIdentifierMapping codeMap found");
        }

        //add configured charset and language
        int charsetCount = msh.getField(18).length;
        // With no MSH-18 in the request, the configured encoding converted to its HL7 name fills
        // the first repetition, and the alternate encoding, if configured, fills the second.
        // Otherwise each requested charset is copied by index, e.g. two give MSH-18(0) and
        // MSH-18(1).
        if (charsetCount == 0)
        {
            terserOUT.set("/MSH-18(0)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7Encoding()));
            if (SSysCfgImpl.instance().getHL7AlternateEncoding() != null)
                terserOUT.set("/MSH-18(1)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7AlternateEncoding()));
        } else
        {
            for (int j = 0; j < charsetCount; j++)
                terserOUT.set("/MSH-18(" + j + ")", Terser.get(msh, 18, j, 1, 1));
        }

        terserOUT.set("/MSH-20", Terser.get(msh, 20, 0, 1, 1));

        return msg;
    }
}
