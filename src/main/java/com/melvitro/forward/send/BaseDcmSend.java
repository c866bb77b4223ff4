/*
 * Opens a DICOM association to a remote AE as the requesting side and keeps it in shared fields
 * for subclasses. open builds a socket, either directly from host and port or through the optional
 * socket factory, and wraps it as a requestor. It applies the configured timeouts and sends the
 * request that the subclass builds in createAAssociateRQ. Only an accept PDU leads to a started
 * ActiveAssociation, which is returned and stored in assoc. closeAssoc releases that association
 * and marks the sender released.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.main.ForwardObj;

import config.AEData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.PDU;

/**
 * Base class for senders that open a DICOM association.
 */
public abstract class BaseDcmSend {

	public static final String QR_LEVEL_IAMGE = "IMAGE";
	public static final String QR_LEVEL_SERIES = "SERIES";
	public static final String QR_LEVEL_STUDY = "STUDY";

	/**
	 * The two little-endian transfer syntax UIDs, the same pair the subclass tests in
	 * isNativeLittleEndianTS.
	 */
	public static final String[] NATIVE_LE_TS = { "1.2.840.10008.1.2.1",
			"1.2.840.10008.1.2" };

	protected static final AssociationFactory af = AssociationFactory.getInstance();
	protected static final DcmObjectFactory of = DcmObjectFactory.getInstance();
	/**
	 * Aliases that refer to the same factory instances as af and of.
	 */
	protected static final AssociationFactory associationFactory = af;
	protected static final DcmObjectFactory objectFactory = of;

	/**
	 * Assigned only after the peer accepts, and replaced on every open.
	 */
	protected ActiveAssociation assoc;
	protected AEData aeData = null;
	
	protected PDU pdu = null;
	protected Association association = null;
	/**
	 * Reset to false by each open and set to true by closeAssoc before the release is tried, so it
	 * reads true even if the release throws.
	 */
	private boolean isReleased = false;

	
	/**
	 * When null, open connects a plain Socket to the AE's host and port.
	 */
	private DcmSrvSocketFac socketFac=null;
	
	protected ArchiveLogMessage log = null;
	public BaseDcmSend(DcmSrvSocketFac socketFac, ArchiveLogMessage log) {
		this.socketFac = socketFac;
		this.log = log;
	}

	/**
	 * open assoc to AEData aeData
	 * 
	 * @param aeData
	 * @param connectSettings
	 * @param obj
	 * @param calling
	 * @return
	 * @throws Exception
	 */
	public ActiveAssociation openForwardAssociation(AEData aeData, DcmConnectSettings connectSettings, ForwardObj obj, String calling) throws Exception{
		return open(aeData, connectSettings, obj,calling);
	}
	public ActiveAssociation openAssociation(AEData aeData, DcmConnectSettings connectSettings,  String calling) throws Exception
	{
		return open(aeData, connectSettings, null,calling);
	}
	private ActiveAssociation open(AEData aeData, DcmConnectSettings connectSettings,ForwardObj obj, String calling) throws Exception {
		log.addInfo("BaseDcmSend open  assoc to : " + aeData.getAet() + "");
		// Start time used to log the socket and association set-up durations in milliseconds.
		long stop=System.currentTimeMillis();
		isReleased = false;
		// Stored before connecting so subclasses and later reopen calls can use the same AE.
		this.aeData = aeData;
		try {
			Socket s=null;
			log.addFine("start new socket ..");
			if (socketFac==null)
			{
				s= new Socket(aeData.getHostName(), aeData.getPort());
			}
			else
			{
				s= socketFac.createSocket(aeData,log);
			}
			log.addFine("end new socket - in :"+(System.currentTimeMillis()-stop));
			association = af.newRequestor(s);

			association.setAcTimeout(connectSettings.getAcTimout());
			association.setDimseTimeout(connectSettings.getDimseTimeout());
			association.setSoCloseDelay(connectSettings.getSoCloseDelay());
			log.addFine("start connect");
			AAssociateRQ aa = createAAssociateRQ(aeData, calling);
			pdu = association.connect(aa);
			log.addFine("end connect  pdu "+pdu);

		} catch (Exception e) {
			if (obj!=null)
				obj.addError(e);
			String msg = "Failed to connect " + aeData;
			throw new Exception(msg,e);
		}

		// A reject or abort PDU ends here with an exception, and assoc keeps its previous value.
		if (!(pdu instanceof AAssociateAC)) {
			String msg = "Association not accepted by aeData :" + aeData + ":\n" + pdu;
			throw new Exception(msg);
		}
		log.addInfo("Association accepted (in :"+(System.currentTimeMillis()-stop)+".ms) by AET:" + aeData.getAet() + ":\n" + pdu);
		// at this time the assoc is established
		assoc = af.newActiveAssociation(association, null);
		assoc.start();
		return assoc;
	}

	/**
	 * Called inside open after the socket exists; the subclass decides which presentation contexts
	 * are offered.
	 */
	protected abstract AAssociateRQ createAAssociateRQ(AEData aeData, String callingAET) throws DcmServiceException;

	/**
	 * release/close the assoc.
	 * 
	 */
	public void closeAssoc() {
		try {
			log.addInfo("BaseDcmSend release assoc "+assoc);
			isReleased = true;
			if (assoc != null) {
				assoc.release(true);
			}
			// The short sleep is inside the try, so an interruption is logged the same way as a
			// release error.
			Thread.sleep(10);
		} catch (Exception e) {
			log.addError("Error assoc.release ."+assoc, e);
		}
	}

	public boolean isReleased() {
		return isReleased;
	}

	/**
	 * Returns an empty buffer without dumping when the level is not logged; a null dataset also
	 * gives an empty buffer, and a dump error is logged while the partly written text is still
	 * returned.
	 */
	public StringBuffer getDsDump(Dataset ds, Level level) {
		if (!log.shouldLog(level))
			return new StringBuffer();
		StringWriter writer = new StringWriter();
		try {
			if (ds != null)
				ds.dumpDataset(new PrintWriter(writer), null, 512);
		} catch (Exception e) {
			log.addError("error by adding fine log Dataset :", e);
		}
		return writer.getBuffer();
	}

}
