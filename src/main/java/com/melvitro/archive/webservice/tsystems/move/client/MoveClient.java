/*
 * Reports the outcome of a move to every move web service configured for the dataset's client. The
 * client value comes from a private tag; without it nothing is sent. Each configuration that
 * matches the client and is enabled for calls gets its own SOAP request. That request is a result
 * holding exactly one message built from the dataset and the status. Failures are logged per
 * endpoint and do not stop the loop. A single log message collects every entry and is written once
 * at the end.
 */
package com.melvitro.archive.webservice.tsystems.move.client;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.webservice.MoveWebServiceConfig;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.webservice.client.WebserviceCache;
import com.melvitro.log.base.Action;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.xml.ws.BindingProvider;

import org.dcm4che.data.Dataset;

/**
 * This class sends move responses via SOAP to the establishment system
 */
public class MoveClient
{

    /**
     * sends move response via SOAP to the establishment system
     * 
     * @param ds
     *            contains the values which could be potentially send
     * @param status
     *            is the value, which will be sent
     */
    public static void sendMoveReponse(Dataset ds, int status)
    {
        // Collects the info, fine and error entries of this whole call, and is written only in the
        // finally block.
        ArchiveLogMessage alm = new ArchiveLogMessage(new Action("WS_CMOVE_RESULT"), "sending move response");

        try
        {
            // private tag (0009,0012) holds the client
            String mandt = ds.getString(0x00090012);
            // Without a client value no configuration can match, so nothing is sent; the finally
            // block still writes the log.
            if (mandt == null)
            {
                alm.addInfo("no mandt given, sending no results");
                return;
            }

            HashMap<String, MoveWebServiceConfig> configs = DcmDeviceCfg.getInstance().getMoveWebServiceConfigs();

            // A dataset may be reported to several endpoints: each configuration that matches the
            // client and is enabled gets its own request.
            for (MoveWebServiceConfig mwsc : configs.values())
            {
                if (mwsc.hasMandt(mandt) && mwsc.isCallWebservice())
                {
                    try
                    {
                        // Keep this order: proxy, then service and port, then connection setup and
                        // debug, because the last two act on the port obtained here.
                        mwsc.installProxy();
                        Service service = (Service) WebserviceCache.getService(mwsc.getUrl().toString(), 3);
                        ISHMEDCMOVERESULTI port = service.getBinding();
                        mwsc.setupConnection((BindingProvider) port);

                        mwsc.debug((BindingProvider) port);

                        IshmedCmoveResult result = new IshmedCmoveResult();
                        N1Cmovemessages message = new N1Cmovemessages();
                        // Maps the status to the routing state: 0 gives "X", 0xb000 gives "R", and
                        // any other value, e.g. 0xa700, gives "F".
                        if (status == 0)
                            message.setROUTED("X");
                        else if (status == 0xb000)
                            message.setROUTED("R");
                        else
                            message.setROUTED("F");
                        // Study Instance UID
                        message.setSTUDYIUID(ds.getString(0x0020000D));
                        // private tag (0009,0010) holds the routing number
                        message.setROUTINGNR(ds.getString(0x00090010));

                        // private tag (0009,0011) holds the institution
                        result.setInstitution(ds.getString(0x00090011));
                        // The client sent is the same value that selected this configuration.
                        message.setMANDT(mandt);
                        // Patient ID
                        message.setPATID(ds.getString(0x00100020));
                        // Query/Retrieve Level
                        message.setDICOMLEVEL(ds.getString(0x00080052));

                        // Each request carries a table with exactly this one message, added
                        // through the live list that getItem returns.
                        IshmedTN1Cmovemessages ishmed = new IshmedTN1Cmovemessages();

                        List<N1Cmovemessages> list = ishmed.getItem();
                        list.add(message);

                        result.setTableOfCMOVEMessages(ishmed);

                        String logMessage = "sending web serivce move response\nurl: "
                                + mwsc.getUrl()
                                + "\n"
                                + "webservice user: "
                                + mwsc.getWebserviceUser()
                                + "\n"
                                + mwsc.getProxyConfig().toString()
                                + "\n"
                                + "Client: "
                                + mandt
                                + "\n"
                                + "Institution: "
                                + result.getInstitution();

                        // At FINE level the reflective field dump of the message is logged as
                        // well; otherwise only the summary is logged.
                        if (alm.shouldLog(Level.FINE))
                            alm.addFine(logMessage, message.dump());
                        else
                            alm.addInfo(logMessage);

                        // A SOAP fault or transport error thrown here lands in the catch below,
                        // and the remaining configurations are still tried.
                        IshmedCmoveResultResponse response = port.n1CmoveResultOp(result);

                        String rm = "call to web service move returned code " + response.getReturnCode() + "\n";

                        // The returned error messages are listed only at FINE level; otherwise
                        // only the return code is logged.
                        if (alm.shouldLog(Level.FINE))
                        {
                            List<N1WsMsg> rlist = response.getTableOfErrormessages().getItem();
                            Iterator<N1WsMsg> i = rlist.iterator();
                            while (i.hasNext())
                            {
                                N1WsMsg m = i.next();
                                // Appends one line per returned message, in the form class id -
                                // number - text.
                                rm += m.getMessageClassId() + " - " + m.getMessageNumber() + " - " + m.getMessageText()
                                        + "\n";
                            }
                            alm.addFine(rm);
                        }
                        else
                        {
                            alm.addInfo(rm);
                        }
                    }
                    catch (Exception e)
                    {
                        // The error is recorded for this endpoint only, so the loop goes on with
                        // the next configuration.
                        alm.addError("unexpected error during web service call cmove response", e);
                        e.printStackTrace();
                    }
                }
            }
        }
        finally
        {
            // Writes the collected log on every exit, including the early return and any exception
            // thrown outside the inner try.
            alm.log();
        }
    }
}
