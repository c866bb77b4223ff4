/*
 * Concrete handler whose hooks delegate to the ODDQueryHandlerBase helpers, passing true as the
 * third argument of the need check. submitODDEntry is the only hook with an extra step: after the
 * base submit succeeds, it creates the store directory for the patient. ODDAppleHKQueryHandler
 * extends this class and replaces only the need check.
 */
package com.lanbelor.proxy.handler.odd.src;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.src.base.ODDQueryHandlerBase;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;

public class ODDGeneralQueryHandler extends ODDQueryHandlerBase {

	public ODDGeneralQueryHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected ODDSubmitEntry createNewODDEntry(ProxyTransaction trans) throws Exception {
		return super.createNewODDEntryBase(trans);
	}
	
	@Override
	public ODDSubmitEntry createNewODDEntryWithArguments(ArchiveLogMessage log, String patID,  String srcPatID, String famName, String givenName, String bDate) throws Exception {
		return super.createNewODDEntryWithArgumentsBase(log, patID, srcPatID, famName, givenName, bDate);
	}

	@Override
	protected boolean isODDEntryNeeded(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
		return super.isODDEntryNeededBase(trans, oddSubmitEntry, true);
	}

	@Override
	public ODDSubmitEntry submitODDEntry(ProxyTransaction trans, ODDSubmitEntry submitEntry) throws Exception {
		// If the base submit throws, the method stops here and no directory is created.
		ODDSubmitEntry entry = super.submitODDEntryBase(trans, submitEntry);
		// Uses the patient id from the entry passed in, not from the entry the base returned.
		File f = getODDStoreDir(submitEntry.getDoc().getPatientID());
		f.mkdirs();
		trans.log().info("ODDGeneralQueryHandler submitODDEntry success, create dir ODDQueryHandlerPIDStore (ODD) :" + f.getAbsolutePath());
		return entry;
	}

	@Override
	protected void addODDEntryToQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
		super.addODDEntryToQueryRspBase(trans, oddSubmitEntry);
	}

	@Override
	protected void filterQueryRsp(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
		super.filterQueryRspBase(trans, oddSubmitEntry);
	}
}
