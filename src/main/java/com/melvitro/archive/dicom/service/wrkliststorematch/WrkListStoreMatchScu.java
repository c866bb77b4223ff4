/*
 * Runs one Modality Worklist C-FIND per call to doCFind over its own association and returns the
 * datasets of the pending responses. doCFind opens the association, whose request
 * createAAssociateRQ fills with a single presentation context for the worklist find SOP class. It
 * then builds the query keys from the configured filter map, sends the request built by
 * makeCFindRQ, and closes the association on the way out.
 */
package com.melvitro.archive.dicom.service.wrkliststorematch;

import com.melvitro.archive.config.aesettings.WrklistStoreMatchingCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.NoPresContextException;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.send.BaseDcmSend;

import config.AEData;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class WrkListStoreMatchScu extends BaseDcmSend {
	
	/**
	 * Message id and command of the latest request, overwritten on each call.
	 */
	private int msgId;
	private Command findRqCmd;
	private WrklistStoreMatchingCfg cfg;
	private DcmConnectSettings connectSetting = null;
	
	public WrkListStoreMatchScu(final DcmSrvSocketFac socketFac, final DcmConnectSettings connectSetting, final WrklistStoreMatchingCfg cfg, final ArchiveLogMessage log) {
		super(socketFac, log);
		this.cfg = cfg;
		this.connectSetting = connectSetting;
	}
	
	public ArrayList<Dataset> doCFind(final String calling) throws Exception {
		// The configured calling AE title wins unless it is null or blank; "  " trims to empty, so
		// the calling argument is used instead.
		openAssociation(cfg.getCalledAetWrklist(), connectSetting, (cfg.getCallingAet() != null) && (cfg.getCallingAet().trim().length() > 0) ? cfg.getCallingAet() : calling);
		try {
			final Dataset dsFilter = WrkListMatchUtil.createDsFromCodeMap(cfg.getWrklistFiterMap());
		
			final FutureRSP f = assoc.invoke(makeCFindRQ(dsFilter));
		
			// Blocks until the final response arrives; the matches come as pending responses, so
			// only those are collected.
			f.get();
			final List<Dimse> l = f.listPending();
			final ArrayList<Dataset> result = new ArrayList<Dataset>();
			for (final Dimse o : l) {
				result.add(o.getDataset());
			}
			return result;
		} finally {
			// Runs whether the find succeeds or throws.
			closeAssoc();
		}
	}
	
	@Override
	protected AAssociateRQ createAAssociateRQ(final AEData aeData, final String calling) throws DcmServiceException {
		final AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(calling);
		rq.addPresContext(af.newPresContext(1, "1.2.840.10008.5.1.4.31", BaseDcmSend.NATIVE_LE_TS));
		return rq;
	}
	
	private Dimse makeCFindRQ(final Dataset ds) throws NoPresContextException, Exception {
		final Association ass = assoc.getAssociation();
		// Implicit VR little endian is preferred and explicit VR little endian is the fallback; an
		// exception is raised when neither was accepted.
		PresContext presCtx = ass.getAcceptedPresContext("1.2.840.10008.5.1.4.31", "1.2.840.10008.1.2");
		if (presCtx == null) {
			presCtx = ass.getAcceptedPresContext("1.2.840.10008.5.1.4.31", "1.2.840.10008.1.2.1");
			if (presCtx == null) {
				throw new NoPresContextException("No Presentation Context for SOPClassUID >" + "1.2.840.10008.5.1.4.31" + "  transUID '" + "1.2.840.10008.1.2"
						+ "' & '1.2.840.10008.1.2.1'" + "  accepted .. ");
			}
		}
		
		findRqCmd = of.newCommand();
		msgId = ass.nextMsgID();
		findRqCmd.initCFindRQ(msgId, "1.2.840.10008.5.1.4.31", 0);
		return af.newDimse(presCtx.pcid(), findRqCmd, ds);
	}
	
}
