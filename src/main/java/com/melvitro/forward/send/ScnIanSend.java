/*
 * Forwards study content notifications either as DICOM messages or as calls to a SOAP web service,
 * chosen by the forward group's SCN/IAN destination protocol. A dataset counts as an Instance
 * Availability Notification when its file meta Media Storage SOP Class UID is the IAN SOP class.
 * Over DICOM, both an IAN context and an SCN context are proposed. An IAN dataset goes out as
 * N-CREATE when the peer accepts IAN; otherwise it is rewritten by toSCN and sent as C-STORE on
 * the SCN context. The web service path also converts IAN input with toSCN and sends one message
 * per referenced series.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.webservice.ScnWebServiceConfig;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.webservice.client.WebserviceCache;
import com.melvitro.archive.webservice.tsystems.scn.client.ISHMEDDICOMSCNI;
import com.melvitro.archive.webservice.tsystems.scn.client.IshmedDicomScn;
import com.melvitro.archive.webservice.tsystems.scn.client.IshmedDicomScnResponse;
import com.melvitro.archive.webservice.tsystems.scn.client.IshmedTN1SCNMessages;
import com.melvitro.archive.webservice.tsystems.scn.client.N1SCNMessages;
import com.melvitro.archive.webservice.tsystems.scn.client.N1WsMsg;
import com.melvitro.archive.webservice.tsystems.scn.client.Service;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.log.base.Action;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.ws.BindingProvider;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.util.UIDGenerator;

public class ScnIanSend extends BaseDcmSend
{
    /**
     * Both ids are odd, as DICOM requires for contexts proposed by the requester; PCID_IAN carries
     * the IAN SOP class and PCID_SCN carries the SOP class string used for SCN.
     */
    private static final int PCID_IAN = 1;
    private static final int PCID_SCN = 3;

    /**
     * Shared generator that supplies the new SOP instance UID of each outgoing notification.
     */
    private static UIDGenerator uidGen = UIDGenerator.getInstance();

    private StoreForwardGroupCfg fgrcfg;

    public ScnIanSend(StoreForwardGroupCfg fgrcfg, ArchiveLogMessage log)
    {
        super(fgrcfg.getDcmSrvSocketFac(), log);
        this.fgrcfg = fgrcfg;
        // No target is fixed at construction; sendScnIan resolves it from the order's destination.
        this.aeData = null;

    }

    /**
     * Decodes the stored bytes of the order and forwards them with the order's called, calling,
     * config name and destination values.
     */
    public void sendScnIanOrder(ForwardObj obj) throws Exception
    {

        Util util = new Util();
        Dataset ds = util.byteAToDataset(obj.getDto().getDataFile());
        sendScnIan(ds, obj, obj.getDto().getCalled(), obj.getDto().getCalling(), obj.getDto().getServiceCfgName(), obj.getDto().getDestination());

    }

    public void sendScnIan(Dataset ds, ForwardObj obj, String called, String calling, String configName, String destination) throws Exception
    {

        String mediaStorageSopClassUid = ds.getFileMetaInfo().getMediaStorageSOPClassUID();

        // This is decided once, from the file meta, before the meta info is cleared for sending.
        boolean dsIsIan = mediaStorageSopClassUid != null && mediaStorageSopClassUid.equals(UIDs.InstanceAvailabilityNotificationSOPClass);

        if (fgrcfg.getScnIanDestProtocol().equals("DICOM"))
        {
            try
            {

                // On the DICOM path the target AE comes from the order's destination, not from the
                // destination parameter.
                aeData = AeDataMap.getAeData(obj.getDto().getDestination());
                this.openForwardAssociation(aeData, fgrcfg.getConnectSettings(), obj, called);

                Association ass = assoc.getAssociation();

                boolean ianAccepted = association.getAcceptedTransferSyntaxUID(PCID_IAN) != null;
                boolean scnAccepted = association.getAcceptedTransferSyntaxUID(PCID_SCN) != null;

                // If the peer accepts neither context nothing can be sent, so the order's retry
                // field is raised to Integer.MAX_VALUE before the exception is thrown.
                if (!ianAccepted && !scnAccepted)
                {
                    if (obj != null)
                    {
                        obj.getDto().setRetry(Integer.MAX_VALUE);
                    }
                    throw new Exception("SCN/IAN not supported by remote AE: " + ass.getCalledAET());
                }

                Command cmdRq = DcmObjectFactory.getInstance().newCommand();
                // File meta info is cleared so only the dataset itself goes out; dsIsIan was
                // already read from it.
                ds.setFileMetaInfo(null);

                Dimse dimseRq;
                // An IAN dataset with IAN accepted gives N-CREATE on context 1. An IAN dataset
                // with IAN rejected is converted and sent as SCN. A non-IAN dataset is always sent
                // as C-STORE on context 3.
                if (ianAccepted && dsIsIan)
                {
                    log.addInfo("Sending IAN");
                    // Each notification gets a freshly generated instance UID rather than one
                    // taken from the dataset.
                    cmdRq.initNCreateRQ(association.nextMsgID(), UIDs.InstanceAvailabilityNotificationSOPClass, uidGen.createUID());
                    dimseRq = associationFactory.newDimse(PCID_IAN, cmdRq, ds);
                }
                else
                {
                    if (dsIsIan)
                    {
                        ds = toSCN(ds);
                    }
                    log.addInfo("Sending SCN");
                    cmdRq.initCStoreRQ(association.nextMsgID(), "1.2.840.10008.1.9", uidGen.createUID(), 0);
                    dimseRq = associationFactory.newDimse(PCID_SCN, cmdRq, ds);
                }

                FutureRSP rsp = assoc.invoke(dimseRq);
                // Any non-zero response status throws, and the association is still closed by the
                // finally block.
                if (rsp.get().getCommand().getStatus() != 0)
                {
                    throw new Exception("\r\n\r\n ScnIanSend sendScnIan FutureRSP status NOT success !!!" + rsp.get());
                }
                else
                {
                    log.addInfo("ScnIanSend sendScnIan FutureRSP status IS success !!!");
                }
            }
            finally
            {
                // Closes on success and after every exception, including the case where no context
                // was accepted.
                closeAssoc();
            }
        }
        else if (fgrcfg.getScnIanDestProtocol().equals("WebService"))
        {
            // A separate log message collects the web service call and is written in the finally
            // block whether the call succeeds or fails.
            ArchiveLogMessage alm = new ArchiveLogMessage(new Action("WS_SCN"), "");
            try
            {

                ScnWebServiceConfig scnConfig = null;

                HashMap<String, ScnWebServiceConfig> configs = DcmDeviceCfg.getInstance().getScnWebServiceConfigs();
                // Web service settings are looked up in the device configuration by the
                // destination argument, and an unknown name throws.
                scnConfig = configs.get(destination);

                if (scnConfig == null)
                { throw new Exception(
                        "Couldn't find any config for ScnWebService"); }
                if (dsIsIan)
                {
                    ds = toSCN(ds);
                }
                scnConfig.installProxy();
                Service service = (Service) WebserviceCache.getService(scnConfig.getUrl().toString(), 2);
                ISHMEDDICOMSCNI port = service.getBinding();
                scnConfig.setupConnection((BindingProvider) port);

                IshmedDicomScn parameters = new IshmedDicomScn();
                IshmedTN1SCNMessages messageTable = new IshmedTN1SCNMessages();
                List<N1SCNMessages> messages = messageTable.getItem();
                String styInstUid = ds.getString(Tags.StudyInstanceUID);
                String patId = ds.getString(Tags.PatientID);
                DcmElement scnSeriesSeq = ds.get(Tags.RefSeriesSeq);
                int itemCount = scnSeriesSeq.countItems();
                // Builds one message per Referenced Series Sequence item, each carrying the
                // calling AE title and the series UID, plus the study UID and patient ID shared by
                // all. For example, three series items produce three messages, logged as 0/3, 1/3
                // and 2/3 at FINE level.
                for (int i = 0; i < scnSeriesSeq.countItems(); i++)
                {
                    Dataset scnSeries = scnSeriesSeq.getItem(i);
                    N1SCNMessages msg = new N1SCNMessages();

                    msg.setSourceaetitle(calling);
                    msg.setSeriesiuid(scnSeries.getString(Tags.SeriesInstanceUID));
                    msg.setStudyiuid(styInstUid);
                    msg.setPatid(patId);
                    messages.add(msg);
                    if (alm.shouldLog(Level.FINE))
                    {
                        alm.addFine("adding message " + i + "/" + itemCount + " for scn web service", msg.dump());
                    }
                }

                parameters.setTableOfSCNMessages(messageTable);
                String logMessage = "sending web serivce move response\n" +
                        "url: " + scnConfig.getUrl() + "\n" + "webservice user: " + scnConfig.getWebserviceUser() +
                        "\n" + scnConfig.getProxyConfig().toString();
                alm.addInfo(logMessage);

                // The whole message table goes out in a single call.
                IshmedDicomScnResponse response = port.ishmedDicomScnOp1(parameters);

                String rm = "call to web service scn returned code " + response.getReturnCode() + "\n";
                // The error messages in the response are appended only at FINE level; otherwise
                // just the return code is logged, at INFO.
                if (alm.shouldLog(Level.FINE))
                {
                    List<N1WsMsg> rlist = response.getTableOfErrormessages().getItem();
                    for (N1WsMsg m : rlist)
                    {
                        rm += m.getMessageClassId() + " - " + m.getMessageNumber() + " - " + m.getMessageText() + "\n";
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
                // Failures are recorded in the web service log and rethrown.
                alm.addError("unexpected error during sending of scn web service", e);
                throw e;
            }
            finally
            {
                alm.log();
            }
        }
    }

    @Override
    protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException
    {
        AAssociateRQ rq = associationFactory.newAAssociateRQ();
        rq.setCalledAET(aeData.getAet());
        rq.setCallingAET(calling);

        // The SCN context is proposed first, with id PCID_SCN, and both contexts use NATIVE_LE_TS.
        rq.addPresContext(associationFactory.newPresContext(PCID_SCN,
                "1.2.840.10008.1.9",
                NATIVE_LE_TS));
        rq.addPresContext(associationFactory.newPresContext(PCID_IAN,
                UIDs.InstanceAvailabilityNotificationSOPClass,
                NATIVE_LE_TS));
        return rq;
    }

    /**
     * Builds a new SCN dataset from an IAN. Patient ID and name, study ID and Study Instance UID
     * are copied. Each Referenced Series item keeps its Series Instance UID, and its Referenced
     * SOP Sequence items are added under Referenced Image Sequence. For example, an IAN with two
     * series that reference three and one instances yields two series items with three and one
     * image references. No other attributes are carried over.
     */
    private Dataset toSCN(Dataset ian)
    {
        Dataset scn = DcmObjectFactory.getInstance().newDataset();
        scn.putLO(Tags.PatientID, ian.getString(Tags.PatientID));
        scn.putPN(Tags.PatientName, ian.getString(Tags.PatientName));

        scn.putSH(Tags.StudyID, ian.getString(Tags.StudyID));
        scn.putUI(Tags.StudyInstanceUID, ian.getString(Tags.StudyInstanceUID));
        DcmElement ianSeriesSeq = ian.get(Tags.RefSeriesSeq);
        DcmElement scnSeriesSeq = scn.putSQ(Tags.RefSeriesSeq);
        for (int n = ianSeriesSeq.countItems(), i = 0; i < n; ++i)
        {
            Dataset ianSeries = ianSeriesSeq.getItem(i);
            Dataset scnSeries = scnSeriesSeq.addNewItem();
            scnSeries.putUI(Tags.SeriesInstanceUID, ianSeries.getString(Tags.SeriesInstanceUID));
            DcmElement ianSOPSeq = ianSeries.get(Tags.RefSOPSeq);
            DcmElement scnSOPSeq = scnSeries.putSQ(Tags.RefImageSeq);
            for (int m = ianSOPSeq.countItems(), j = 0; j < m; j++)
            {
                scnSOPSeq.addItem(ianSOPSeq.getItem(j));
            }
        }

        return scn;
    }
}
