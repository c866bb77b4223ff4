/*
 * Handles each inbound HL7 v2 message on one network connection and returns the reply. It opens an
 * archive log entry with its own transaction timer, passes the message to the registered listener
 * and returns that listener's reply, or a plain ACK from ACKCreator when the reply is null.
 * Request and response are attached to the log, and the log is written on every path. An exception
 * becomes a PDQ response carrying the error for QBP_Q22 and an ApplicationException for every
 * other type.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.hl7v2.stl.STLHL7V2Content;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.hl7.applications.pdq.PDQQueryResult;
import com.melvitro.hl7.command.MakePdqRSP;
import com.melvitro.log.base.Action;

//-----------------------------------------------------------------------
public class Adapter
        extends DefaultApplication implements Application
{

    /**
     * Renders messages as HL7 XML for the error log and msgToString.
     */
    private DefaultXMLParser xmlparser = new DefaultXMLParser();
    private String server_name = null;
    private HL7NetworkConnection nwCon;
    /**
     * Set after construction by the server service; processMessage refuses to work while it is
     * null.
     */
    private Hl7AdapterListener listener = null;

    /**
     * @param name
     * @param nwCon
     */
    public Adapter(String name, HL7NetworkConnection nwCon)
    {
        this.nwCon = nwCon;
        server_name = name;
        System.out.println("new Adapter server_name :" + server_name + ", " + nwCon.getCN());
    }

    public Message processMessage(Message in)
            throws ApplicationException
    {
        long t1 = System.currentTimeMillis();
        ArchiveLogMessage log;
        try
        {
            // The service instance is published only after its servers start, so a message
            // arriving earlier fails here. The checked exception is rewrapped as
            // ApplicationException with its original stack trace, the only type processMessage may
            // throw.
            if (AdapterHL7ServerService.getInstance() == null)
                throw new Exception("AdapterInstance not initialized");

            log = new ArchiveLogMessage(
                    new Action("SpiritHl7Adapter_"), "SpiritHl7Adapter received msg ?? on connection " + nwCon.getCN(), AdapterHL7ServerService.getInstance().getDeviceName());
        } catch (Exception e2)
        {
            ApplicationException e2b = new ApplicationException(e2);
            e2b.setStackTrace(e2.getStackTrace());
            throw e2b;
        }
        // The log's current timer is saved and a per-connection timer installed for this call. The
        // finally block stops it, restores the old one and writes the log, so every path, thrown
        // errors included, is logged once.
        TransactionTimer timerOld = log.getTransactionTimer();
        TransactionTimer timerHl7Fw = log.addOrCreateTransactionTimer(
                "[Hl7AdaSrv] processMessage, received on CN :" + nwCon.getCN());
        log.setTransactionTimer(timerHl7Fw);

        String msg_Type = null;
        String msgID = null;
        Terser te_in = null;

        try
        {
            if (listener == null)
                throw new Exception("Hl7AdapterListener is null can't processMessage " + nwCon.getCN());

            log.stl().addRequestContent(new STLHL7V2Content(in, "Request", STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));

            te_in = new Terser(in);
            //MSH-9 message type;
            msg_Type = te_in.get("/MSH-9-1") + '_' + te_in.get("/MSH-9-2");
            msgID = te_in.get("/MSH-10");
            log.setAction(new Action("SpiritHl7Adapter_" + msg_Type));
            log.setSubject("SpiritHl7Adapter received msg " + msg_Type + " on connection " + nwCon.getCN());

            // A null reply from the listener is answered with a generated default acknowledgement.
            Message msg = listener.processMessage(in, nwCon.getCN(), msg_Type, log, true);
            if (msg != null)
                log.addInfo("rsp msg from Hl7AdapterListener != null return rsp ");
            else
            {
                //send simple ACK
                msg = (new ACKCreator()).makeACK(in, log);
                log.addInfo("rsp msg from Hl7AdapterListener == null make ACK-AA ... return rsp ");
            }
            log.stl().addResponseContent(new STLHL7V2Content(msg, "Response", STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
            return msg;
        } catch (Exception e)
        {
            //error handling if 'not expected exception' is thrown
            try
            {
                // Writes the request's MSH-10, read before the failure, back into the request
                // before the error reply is built from it.
                if (te_in != null) //reset msgID, use new generated MsgID as in err response
                    te_in.set("/MSH-10", msgID);
            } catch (HL7Exception e1)
            {
                e1.printStackTrace();
            }
            Message rsp;
            // If makeErrorACK throws, the error reply is not logged here, but the finally block
            // still writes the log.
            rsp = makeErrorACK(in, e, msg_Type, log, te_in, msgID);
            try
            {
                log.addError("snd ErrRsp :" + xmlparser.encode(rsp));
            } catch (HL7Exception e1)
            {
                log.addError("xmlparser.encode(rsp) ERROR " + e1.getMessage(), e1);
            }
            return rsp;
        } finally
        {
            timerHl7Fw.stopTimer();
            log.setTransactionTimer(timerOld);
            log.log();
        }
    }

    private String msgToString(Message msg)
            throws HL7Exception
    {
        if (msg == null)
            return "null";

        return xmlparser.encode(msg);
    }

    /**
     * For QBP_Q22, an empty PDQ result with the exception message as its generic error is turned
     * into a response. Every other type rethrows the cause as an ApplicationException with the
     * same stack trace.
     */
    private Message makeErrorACK(Message in, Exception e, String msg_Type, ArchiveLogMessage log, Terser te_in, String msgID)
            throws ApplicationException
    {
        log.addError("makeErrorACK ... for msg_Type :" + msg_Type);

        //do special ack for:
        //QBP_Q22 PDQ Query Error
        // -> give empty result and ERR in QAK error segm
        if (msg_Type != null && msg_Type.equals("QBP_Q22"))
        {
            log.addError("QBP_Q22 error :" + e.getMessage());

            PDQQueryResult results = new PDQQueryResult(); //create empty resultset
            results.setGenericError("QBP_Q22-ERR:" + e.getMessage());
            //out := new RSP_K22 message
            Message out = (new MakePdqRSP(in, results, log)).execute();
            return out;
        }

        ApplicationException eb = new ApplicationException(e);
        eb.setStackTrace(e.getStackTrace());
        throw eb;
    }

    /**
     * @return the listener
     */
    public Hl7AdapterListener getListener()
    {
        return listener;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(Hl7AdapterListener listener)
    {
        this.listener = listener;
    }

}
