/*
 * Sends files to a peer by C-STORE over an association opened by the inherited open. The proposed
 * contexts come from tsxInfo, one per SOP class and transfer syntax pair, so every file must be
 * added to it before open. storeFile parses each file into a StoreScuDataSource, which hands the
 * header to the listener. It then picks the accepted context that matches the file's own class and
 * syntax, sends the request and waits for the response.
 */
package com.lanbelor.dicom.service.scu.store;

import com.lanbelor.dicom.service.scu.base.BaseScu;
import com.lanbelor.dicom.service.util.GroupedTsxInfo;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dcm4che.data.Command;
import org.dcm4che.dict.Status;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PresContext;

/**
 * Sends DICOM files by C-STORE: one presentation context per SOP class and transfer syntax of
 * the files (from a {@link GroupedTsxInfo}); each file goes in the syntax it is stored in.
 */
public class CStoreScu extends BaseScu {

	private final GroupedTsxInfo tsxInfo;
	private final ArchiveLogMessage log;
	private StoreScuListener listener;

	public CStoreScu(GroupedTsxInfo tsxInfo, ArchiveLogMessage log) {
		this.tsxInfo = tsxInfo;
		this.log = log;
	}

	public void setListener(StoreScuListener listener) {
		this.listener = listener;
	}

	protected void addPresContexts(AAssociateRQ rq) {
		// Each context carries exactly one syntax, so {CT: [A, B], MR: [A]} gives three contexts
		// and the peer can accept or reject each syntax per class on its own.
		for (Map.Entry<String, List<String>> e : tsxInfo.getMap().entrySet())
			for (String ts : e.getValue())
				rq.addPresContext(af.newPresContext(rq.nextPCID(), e.getKey(), new String[] { ts }));
	}

	/**
	 * Sends the file.
	 *
	 * @throws Exception if no context fits or the peer answers with a failure status
	 */
	public StoreScuDataSource storeFile(File f) throws Exception {
		StoreScuDataSource src = new StoreScuDataSource(f, listener);
		// Only an exact match is taken and nothing is converted, so a file whose class or syntax
		// the peer rejected cannot be sent.
		PresContext pc = assoc.getAssociation().getAcceptedPresContext(src.getSopClassUId(), src.getTransferSyntaxUID());
		if (pc == null)
			throw new Exception("No accepted presentation context for " + src.getSopClassUId() + " / " + src.getTransferSyntaxUID());
		Command rq = of.newCommand().initCStoreRQ(assoc.getAssociation().nextMsgID(), src.getSopClassUId(), src.getSopInstUId(), 0);
		// get() blocks until the response arrives; while the request is written, src's writeTo
		// supplies the data set.
		Dimse rsp = assoc.invoke(af.newDimse(pc.pcid(), rq, src)).get();
		int status = rsp.getCommand().getStatus();
		// Success passes, and so does any status whose top hex digit is B. For example, 0xB007 &
		// 0xF000 = 0xB000 is logged, while 0xA700 throws.
		if (status != Status.Success && (status & 0xF000) != 0xB000)
			throw new Exception("C-STORE of " + f + " failed: " + rsp.getCommand());
		if (log != null)
			log.addFine("CStoreScu stored " + f.getName() + " status " + Integer.toHexString(status));
		return src;
	}
}
