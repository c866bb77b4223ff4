/*
 * Sends modality-performed-procedure-step messages to the MPPS AE named in the forward group
 * config, driven by the C-Store forward flow. checkNewCreate is called per incoming dataset: the
 * first time a study UID is seen it builds an IN PROGRESS dataset from patient, study and
 * scheduled-step tags, sends it as N-CREATE, and caches it in created. When the registered
 * StoreInfoHandler calls doNotification, each cached study gets a COMPLETED N-SET listing its
 * performed series and instances taken from the handler's study info. checkNewCreate must
 * therefore run before doNotification, or no N-SET is sent.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreInstanceInfo;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.util.UIDGenerator;

public class StoreFwMppsNotification implements StoreInfoListener {
	private String called = null;
	private String calling = null;
	private String mppsCalled = null;
	private StoreInfoHandler storeInfoHandler = null;
	/**
	 * Study UID to the dataset sent in that study's N-CREATE; filled by processCreate and read by
	 * checkNewCreate and processCompleted.
	 */
	private Map<String, Dataset> created = new HashMap<String, Dataset>();
	private StoreForwardGroupCfg fwGroupCfg = null;

	/**
	 * The destination AE title comes from the group config, not from called; registering with the
	 * handler is what later makes doNotification run for this instance.
	 */
	public StoreFwMppsNotification(StoreForwardGroupCfg fwGroupCfg, String called, String calling, StoreInfoHandler storeInfoHandler, ArchiveLogMessage log) {
		this.called = called;
		this.fwGroupCfg = fwGroupCfg;
		this.calling = calling;
		this.mppsCalled = fwGroupCfg.mppsNotifyAet();
		this.storeInfoHandler = storeInfoHandler;

		log.fine("create new StoreFwMppsNotification for C-Store forward of sender :" + calling + ", to mppsCalled :" + this.mppsCalled);
		storeInfoHandler.addStoreInfoListener(this);
	}

	/**
	 * Returns the UID stored at 524312 in the cached create dataset, so every instance of one
	 * study gets the same value while only the first triggers an N-CREATE. If processCreate
	 * throws, nothing is cached and the next call for that study tries again.
	 */
	public String checkNewCreate(Dataset ds, ArchiveLogMessage log) throws Exception {
		String styUid = ds.getString(2097165);
		if (!created.containsKey(styUid)) {
			processCreate(ds, log);
		}
		return created.get(styUid).getString(524312);
	}

	private void processCreate(Dataset ds, ArchiveLogMessage log) throws Exception {
		String styUid = ds.getString(2097165);
		// This UID only tags the log entries; the dataset's own UID is a second, separate UID
		// generated below.
		String iUid = UIDGenerator.getInstance().createUID();

		if (log.stl() != null) {
			log.stl().startPart(this.getClass(), "handleMPPSCreate");
			log.stl().addIndexIDs(iUid);
			log.stl().addIndexIDs(styUid);
		}

		log.info("received MPPS create trigger - start to process MPPS create to :" + mppsCalled + ", styUid :" + styUid + ", iUid :" + iUid);

		// create mpps
		Dataset mpps = DcmObjectFactory.getInstance().newDataset();
		// Adds the sequence with one empty item.
		mpps.putSQ(4194912).addNewItem();
		// tags from patient
		mpps.putAll(ds.subSet(PATIENT_TAGS));
		// tags from study
		mpps.putAll(ds.subSet(STUDY_TAGS));
		// scheduled step attributes
		Dataset ssa = mpps.putSQ(4194928).addNewItem();
		// tags for the scheduled step attributes
		ssa.putAll(ds.subSet(STUDY_SSA_TAGS));
		// other required mpps tags
		mpps.putUI(524312, UIDGenerator.getInstance().createUID());
		// Same SOP class UID that sendMPPS offers in its presentation context and uses in the
		// command.
		mpps.putUI(524310, "1.2.840.10008.3.1.2.3.3");
		mpps.putAE(4194881, calling);
		mpps.putSH(4194882, ds.getString(528400));
		mpps.putCS(524384, ds.getString(524384));
		mpps.putSH(4194899, UIDGenerator.getInstance().createUID());
		mpps.putLO(4194901, ds.getString(528432));
		mpps.putSQ(4195136);
		// set startStop
		setStartStop(ds, mpps);
		mpps.putCS(4194898, "IN PROGRESS");
		// now complete scheduled step attributes if needed
		if (ssa.getString(4198401) == null) {
			ssa.putXX(4198401);
		}
		if (ssa.getString(3280992) == null) {
			ssa.putXX(3280992, ds.getString(528432));
		}
		if (ssa.getString(4194313) == null) {
			ssa.putXX(4194313);
		}
		if (ssa.getString(4194311) == null) {
			ssa.putXX(4194311, ds.getString(528432));
		}
		if (ssa.getString(4194312) == null) {
			ssa.putSQ(4194312).addNewItem();
		}
		if (ssa.getString(528656) == null) {
			ssa.putSQ(528656).addNewItem();
		}
		if (mpps.getString(528672) == null) {
			mpps.putSQ(528672).addNewItem();
		}
		if (mpps.getString(4194883) == null) {
			mpps.putXX(4194883);
		}
		if (mpps.getString(4194900) == null) {
			mpps.putXX(4194900);
		}

		// The sequence was created empty above; one empty item is added after the mandatory-tag
		// fill-ins.
		mpps.get(4195136).addNewItem();

		if (log.shouldLogFine()) {
			log.bufferDebug(Util.getDsDump(mpps, log).toString(), "MppsCreate");
		}
		// Sending before caching means a failed N-CREATE leaves the study uncached.
		sendMPPS(log, true, mpps);
		if (log.stl() != null) {
			log.stl().stopActPart();
		}
		created.put(styUid, mpps);
	}

	/**
	 * Builds one N-SET per cached study, copying the UID, end date and time and other values from
	 * the create dataset and adding the performed series from the handler. A study missing from
	 * the handler throws, which also stops the studies still left in the loop.
	 */
	private void processCompleted(ArchiveLogMessage log) throws Exception {
		Iterator<String> it = this.created.keySet().iterator();
		while (it.hasNext()) {
			String styUid = it.next();
			Dataset mppsCreated = this.created.get(styUid);

			// create mpps
			Dataset mpps = DcmObjectFactory.getInstance().newDataset();
			mpps.putXX(524293, mppsCreated.getString(524293));
			mpps.putCS(4194898, "COMPLETED");
			mpps.putUI(524312, mppsCreated.getString(524312));
			mpps.putDA(4194896, mppsCreated.getString(4194896));
			mpps.putTM(4194897, mppsCreated.getString(4194897));
			mpps.putXX(524293, mppsCreated.getString(524293));
			mpps.putXX(4194900, mppsCreated.getString(4194900));
			mpps.putLO(4194901, mppsCreated.getString(4194901));

			// Study info is looked up by the same study UID used as the cache key.
			StoreStudyInfo styInfo = (StoreStudyInfo) this.storeInfoHandler.getMapStyInfo().get(styUid);
			if (styInfo == null) {
				throw new Exception("NO StoreStudyInfo found for styUID :" + styUid + ", of MPPSCreated dataset");
			}
			// set performed series seq
			mpps.putSQ(4195136);
			// Each stored series becomes one item of the performed-series sequence; series tags
			// missing in the source dataset are added without a value.
			Hashtable mapSer = styInfo.getMapSerInfo();
			Iterator ite = mapSer.keySet().iterator();
			while (ite.hasNext()) {
				Dataset seriesItem = mpps.get(4195136).addNewItem();
				StoreSeriesInfo storeMailSeriesInfo = (StoreSeriesInfo) mapSer.get(ite.next().toString());
				seriesItem.putUI(2097166, storeMailSeriesInfo.getDs().getString(2097166));
				seriesItem.putXX(1577008, storeMailSeriesInfo.getDs().getString(1577008));
				if (seriesItem.getString(1577008) == null) {
					// Fallback description when the series dataset has none.
					seriesItem.putXX(1577008, "Spirit C-Store forward");
				}
				seriesItem.putXX(528464, storeMailSeriesInfo.getDs().getString(528464));
				if (seriesItem.getString(528464) == null) {
					seriesItem.putXX(528464);
				}
				seriesItem.putXX(528496, storeMailSeriesInfo.getDs().getString(528496));
				if (seriesItem.getString(528496) == null) {
					seriesItem.putXX(528496);
				}
				seriesItem.putXX(528446, storeMailSeriesInfo.getDs().getString(528446));
				if (seriesItem.getString(528446) == null) {
					seriesItem.putXX(528446);
				}
				seriesItem.putXX(524372, storeMailSeriesInfo.getDs().getString(524372));
				if (seriesItem.getString(524372) == null) {
					seriesItem.putXX(524372);
				}

				ArrayList<String> instances = storeMailSeriesInfo.getListInst();
				HashMap mapInstances = storeMailSeriesInfo.getMapInst();
				DcmElement refImageSq = seriesItem.putSQ(528704);
				DcmElement nonImgSq = seriesItem.putSQ(4194848);
				Iterator itInstances = instances.iterator();
				while (itInstances.hasNext()) {
					String iUid = (String) itInstances.next();
					String classUid = ((StoreInstanceInfo) mapInstances.get(iUid)).getClassUid();
					Dataset refSOP = null;
					// Instances whose class UID is a key of the device's image class map go to the
					// referenced-image sequence, all others to the non-image sequence; each item
					// carries the instance UID and class UID.
					if (DcmDeviceCfg.imageCUIDs().containsKey(classUid)) {
						refSOP = refImageSq.addNewItem();
					} else {
						refSOP = nonImgSq.addNewItem();
					}
					refSOP.putUI(528725, iUid);
					refSOP.putUI(528720, classUid);
				}
			}
			if (log.shouldLogFine()) {
				log.bufferDebug(Util.getDsDump(mpps, log).toString(), "MppsCreate");
			}
			sendMPPS(log, false, mpps);
			if (log.stl() != null) {
				log.stl().stopActPart();
			}

		}

	}

	/**
	 * The first three arrays are copied into the create dataset via subSet; EXCLUDE_TAGS is
	 * stripped from the payload in sendMPPS because the value at 524312 travels in the command
	 * instead.
	 */
	private static final int[] PATIENT_TAGS = { 524293, 1048592, 1048608, 1048609, 1048624, 1048640 };

	private static final int[] STUDY_TAGS = { 528434, 2097168, 528656, 528672, 4194883, 4194900 };

	private static final int[] STUDY_SSA_TAGS = { 524368, 2097165, 3280992, 4194311, 4194313, 4198401 };
	private static final int[] EXCLUDE_TAGS = { 524310, 524312 };

	/**
	 * Widens the start/end range to include the series date-time: with start 10:00, end 10:30 and
	 * a series at 09:45, only the start moves to 09:45; a series at 11:00 would move only the end.
	 */
	private void setStartStop(Dataset ds, Dataset mpps) {
		Date ppsStartDT = mpps.getDateTime(4194884, 4194885);
		Date ppsEndDT = mpps.getDateTime(4194896, 4194897);
		Date seriesDT = ds.getDateTime(524321, 524337);
		if (seriesDT != null) {
			if (ppsStartDT == null || ppsStartDT.compareTo(seriesDT) > 0) {
				ppsStartDT = seriesDT;
				mpps.putDA(4194884, seriesDT);
				mpps.putTM(4194885, seriesDT);
			}
			if (ppsEndDT == null || ppsEndDT.compareTo(seriesDT) < 0) {
				ppsEndDT = seriesDT;
				mpps.putDA(4194896, seriesDT);
				mpps.putTM(4194897, seriesDT);
			}
		}
	}

	@Override
	public void startNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
	}

	@Override
	public void beforeNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
	}

	/**
	 * Errors from processCompleted are logged, not rethrown, so the handler's notification run
	 * continues; the log part is stopped either way.
	 */
	@Override
	public void doNotification(StoreInfoHandler mailHandler, ArchiveLogMessage log) {
		if (log.stl() != null) {
			log.stl().startPart(this.getClass(), "handleMPPSCompleted");
		}

		log.info("received MPPS completed trigger - start to process MPPS set to :" + mppsCalled);

		try {
			processCompleted(log);
		} catch (Exception e) {
			log.addError("MPPS completed failed with error :" + e.getMessage(), e);
		}

		if (log.stl() != null) {
			log.stl().stopActPart();
		}

	}

	/**
	 * Opens a new association for each message, sends N-CREATE when create is true and N-SET
	 * otherwise, and closes the association in finally whatever the outcome. Status 0 passes
	 * silently, 0x0116 is logged as a warning and accepted, any other status is logged and thrown
	 * as DcmServiceException.
	 */
	private void sendMPPS(ArchiveLogMessage log, boolean create, Dataset mpps) throws Exception {
		BaseDcmSend dcmSnd = new BaseDcmSend(this.fwGroupCfg.getDcmSrvSocketFac(), log) {

			@Override
			protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling) throws DcmServiceException {
				AAssociateRQ rq = af.newAAssociateRQ();
				rq.setCalledAET(aeData.getAet());
				rq.setCallingAET(calling);
				// Presentation context ID 1 matches the ID passed to newDimse below.
				rq.addPresContext(af.newPresContext(1, "1.2.840.10008.3.1.2.3.3", NATIVE_LE_TS));
				return rq;
			}
		};

		ActiveAssociation aa = dcmSnd.openAssociation(AeDataMap.getAeData(this.mppsCalled), this.fwGroupCfg.getConnectSettings(), this.called);
		try {
			DcmObjectFactory dof = DcmObjectFactory.getInstance();
			Command cmdRq = dof.newCommand();
			if (create) {
				cmdRq.initNCreateRQ(aa.getAssociation().nextMsgID(), "1.2.840.10008.3.1.2.3.3", mpps.getString(524312));
			} else {
				cmdRq.initNSetRQ(aa.getAssociation().nextMsgID(), "1.2.840.10008.3.1.2.3.3", mpps.getString(524312));
			}
			AssociationFactory af = AssociationFactory.getInstance();
			Dimse dimseRq = af.newDimse(1, cmdRq, mpps.exclude(EXCLUDE_TAGS));
			Dimse dimseRsp = aa.invoke(dimseRq).get();
			Command cmdRsp = dimseRsp.getCommand();
			int status = cmdRsp.getStatus();
			switch (status) {
			case 0x0000:
				break;
			case 0x0116:
				log.warn("Received Warning Status 116H (=Attribute Value Out of Range) from remote AE " + mppsCalled);
				break;
			default:
				log.error("Received Error Status " + Integer.toHexString(status) + "H, Error Comment: " + cmdRsp.getString(2306));
				throw new DcmServiceException(status, cmdRsp.getString(2306));
			}
		} finally {
			dcmSnd.closeAssoc();
		}
	}
}
