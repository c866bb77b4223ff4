/*
 * Supplies C-FIND responses one at a time to the dcm4che multi-response loop, taking each result
 * from a QRResultHandle and writing the status into the response command: pending per dataset,
 * success when results run out, cancel after a cancel request and 0xC000 when fetching throws. The
 * constructor picks an identifying tag from the query/retrieve level, and that tag's value is
 * logged and indexed for each returned result. The cancel listener and next() share the canceled
 * flag, and the count and start time feed the summary written when the stream ends.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.Util;

import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;

/**
 * Liefert die gewuenschten queryResults zurueck.
 */

public class MultiCFindRsp implements DcmServiceBase.MultiDimseRsp {
	private final QRResultHandle qrhandle;
	private ArchiveLogMessage log;
	/**
	 * Set by the cancel listener and checked at the start of each next() call; once true, no
	 * further results are fetched.
	 */
	private boolean canceled = false;
	// (0010,0020) PatientID
	private int dumpTag = 0x00100020;
	private int cnt = 0;
	/**
	 * Despite the name, this holds the construction time, so each logged duration is milliseconds
	 * since this object was created.
	 */
	private long stop = 0;

	public MultiCFindRsp(QRResultHandle qrhandle) {
		this.qrhandle = qrhandle;
		this.log = qrhandle.getLog();
		// (0008,0052) QueryRetrieveLevel
		String qrLevel = qrhandle.getFindDataset().getString(0x00080052);
		if (qrLevel.equals("PATIENT")) {
			this.dumpTag = 0x00100020;
			log.addFine("using PatientID as dumpTag >" + dumpTag);
		} else if (qrLevel.equals("STUDY")) {
			dumpTag = 0x0020000D;
			log.addFine("using StudyInstanceUID as dumpTag >" + dumpTag);
		} else if (qrLevel.equals("SERIES")) {
			dumpTag = 0x0020000E;
			log.addFine("using SeriesInstanceUID as dumpTag >" + dumpTag);
		} else if (qrLevel.equals("IMAGE")) {
			dumpTag = 0x00080018;
			log.addFine("using SOPInstanceUID as dumpTag >" + dumpTag);
		}

		stop = System.currentTimeMillis();
	}

	/**
	 * Any DIMSE this listener receives marks the stream canceled; the next call to next() then
	 * ends it.
	 */
	public DimseListener getCancelListener() {
		return new DimseListener() {

			public void dimseReceived(Association assoc, Dimse dimse) {
				canceled = true;
				log.addInfo("find Association is canceled Association : " + assoc
						+ " dimse : " + dimse);
			}
		};
	}

	/**
	 * Returning null makes this the final response, carrying the status written into rspCmd; a
	 * non-null dataset goes out with Pending status.
	 */
	public Dataset next(ActiveAssociation assoc, Dimse rq, Command rspCmd)
			throws DcmServiceException {
		if (canceled) {
			// (0000,0900) Status = Cancel (0xFE00)
			rspCmd.putUS(0x0900, 0xFE00);
			log.addInfo("MultiCFindRsp is canceled .. ");
			log.addInfo("Returned result Cnt : " + cnt + " in :"
					+ (System.currentTimeMillis() - stop));
			log.log();
			return null;
		}

		Dataset data = null;
		// An exception here ends the stream with a failure status after the results sent so far.
		try {
			data = qrhandle.nextDataset();
		} catch (Exception e) {
			e.printStackTrace();
			log.addError("MultiCFindRsp next error :", e);
			// Status = Unable to process (0xC000)
			rspCmd.putUS(0x0900, 0xC000);
			log.addInfo("Returned result Cnt : " + cnt + " in :"
					+ (System.currentTimeMillis() - stop));
			log.log();
			return null;
		}

		// The handle has run out of results, so the stream ends with Success and null is returned
		// below.
		if (data == null) {
			// Status = Success
			rspCmd.putUS(0x0900, 0);
			log.addInfo("MultiCFindRsp next RSP dataset == null return Status.Success ");
			log.addInfo("Returned result Cnt : " + cnt + " in :"
					+ (System.currentTimeMillis() - stop));
			log.log();
		} else {
			cnt++;
			String idValue = data.getString(dumpTag);
			log.addInfo("MultiCFindRsp.next idValue :" + idValue);
			if (log.stl() != null) {
				log.stl().addIndexIDs(idValue);
			}

			// Status = Pending (0xFF00)
			rspCmd.putUS(0x0900, 0xFF00);
			// The full dataset dump is built only when FINEST logging or STL trace is on.
			if (log.shouldLog(Level.FINEST)
					|| (log.stl() != null && log.stl().shouldLog().trace())) {

				log.bufferTraceMP(Util.getDsDump(data, log).toString(),
						"CFindResponse");
			}
			// With STL in use, all four identifiers are indexed whatever the level, on top of the
			// dumpTag value indexed above.
			if (ArchiveLogMessage.useSTL()) {
				log.stl().addIndexIDs(data.getString(0x00100020));
				log.stl().addIndexIDs(data.getString(0x0020000D));
				log.stl().addIndexIDs(data.getString(0x0020000E));
				log.stl().addIndexIDs(data.getString(0x00080018));
			}

		}

		return data;
	}

	public void release() {
	}

}
