/*
 * Decides how errors of XDS submissions to repository adapters are treated, and dispatches a
 * submission to one adapter. handleError looks only at the exception message: a duplicate unique
 * id message is logged as a warning and dropped, and any other error is returned, after a warning
 * when ignoreErrors is set. handleOneAdapter throws in every case, so a caller dispatching to an
 * adapter always reaches its error path.
 */
package com.melvitro.adapter.xds;

import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

/**
 * Error handling of the XDS repository adapters: whether an error of an XDS submission may be
 * ignored. A document the registry has already (XDSDuplicateUniqueIdInRegistry, or the same
 * document re-sent: XDSNonIdenticalHash does not count) is no error at all.
 */
public class XdsRepAdapterHandler {

	/**
	 * @param ignoreErrors true: other errors are ignorable too (the caller keeps them as last
	 *            ignored error and goes on)
	 * @return null if the error is to be ignored completely, else the error (to keep or to throw)
	 */
	public static Exception handleError(ArchiveLogMessage log, Exception e, boolean ignoreErrors) {
		// String.valueOf turns a null message into "null", so the substring checks below still run
		// when the message is null.
		String m = String.valueOf(e.getMessage());
		// The second test matches everything the first one does, so both
		// "...XDSDuplicateUniqueIdInRegistry..." and a bare "DuplicateUniqueIdInRegistry" lead to
		// null.
		if (m.indexOf("XDSDuplicateUniqueIdInRegistry") >= 0 || m.indexOf("DuplicateUniqueIdInRegistry") >= 0) {
			log.addWarn("XdsRepAdapterHandler: document is registered already, error ignored: " + m);
			return null;
		}
		if (ignoreErrors)
			log.addWarn("XdsRepAdapterHandler: ignorable error kept: " + m);
		return e;
	}

	/**
	 * Hands one submission to one XDS repository adapter. The repository side of the adapters
	 * (storing the submission in the adapter's repository) is not part of this code base, so
	 * this always fails with an exception naming the adapter instead of pretending success.
	 *
	 * @return a response to stop dispatching with, or null when the adapter took the submission
	 */
	public String handleOneAdapter(MXUAToken token, SpiritXdsRepAdapterCfg cfg, ArchiveLogMessage log, List<FolderItem> folders,
			List<DocumentItem> docs, SourceDocumentItem[] attachments, SubmissionSetItem ss, List<AssociationItem> assocs,
			String hostName, String servletPath, String remoteAddr, int transactionCnt, FQTimeLine timeLine) throws Exception {
		// When cfg is null, the adapter name appears as null in the message.
		throw new Exception("XdsRepAdapterHandler: XDS repository adapter '" + (cfg == null ? null : cfg.getName())
				+ "' cannot take submissions in this build (repository side not available)");
	}
}
