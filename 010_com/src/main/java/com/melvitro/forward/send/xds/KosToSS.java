package com.melvitro.forward.send.xds;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.util.FQTimeLine;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.util.Util;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * A forward order about a key object selection document (KOS) that was published to XDS through
 * the adapter of a "KOS to submission set" configuration: the order's data file is the KOS, its
 * service configuration name names the KosToSubSet. deprecateKeyObject / removeKeyObject take
 * the KOS document out of use in XDS.
 * <p>
 * Not written yet: the XDS metadata update (ITI-57) of the KOS document entry; both calls fail
 * with an exception naming the document, so the order stays in the queue with that error.
 */
public class KosToSS {

	private final ForwardDto dto;
	private final FQTimeLine timeLine;
	private final ArchiveLogMessage log;
	private final KosToSubSet kosToSubSet;
	private final Dataset kos;

	public KosToSS(ForwardDto dto, FQTimeLine timeLine, ArchiveLogMessage log) throws Exception {
		this.dto = dto;
		this.timeLine = timeLine;
		this.log = log;
		this.kosToSubSet = DcmDeviceCfg.getInstance().getKosToSubSet(dto.getServiceCfgName());
		if (kosToSubSet == null)
			throw new Exception("KosToSS: no KosToSubSet configuration '" + dto.getServiceCfgName() + "'");
		this.kos = new Util().byteAToDataset(dto.getDataFile());
	}

	public String getName() {
		return kosToSubSet.getName();
	}

	public SpiritAdapter getAdpater() {
		return kosToSubSet.getAdpater();
	}

	public String getThreadGroup() {
		return kosToSubSet.getThreadGroup();
	}

	public boolean isAddDcmImgToKoOrderToFlusher() {
		return kosToSubSet.isAddDcmImgToKoOrderToFlusher();
	}

	/** Deprecates the KOS document entry in the XDS registry of the adapter. */
	public void deprecateKeyObject() throws Exception {
		throw notAvailable("deprecate");
	}

	/** Removes (deprecates) the KOS document entry after an IOCM "records deleted". */
	public void removeKeyObject() throws Exception {
		throw notAvailable("remove");
	}

	private Exception notAvailable(String what) {
		String uid = kos.getString(Tags.SOPInstanceUID);
		log.addError("KosToSS: " + what + " of KOS " + uid + " through adapter " + getAdpater().getAdapterName()
				+ " is not available (XDS metadata update not written)");
		return new Exception("KosToSS " + what + " of KOS document " + uid + " not available (XDS metadata update not written)");
	}
}
