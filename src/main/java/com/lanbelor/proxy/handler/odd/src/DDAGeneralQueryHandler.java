/*
 * Query handler that overrides the hooks of ODDQueryHandlerBase, mostly delegating to its helpers
 * ending in Base. It differs from ODDGeneralQueryHandler in three ways. New entries are given size
 * 0 and a fixed hash string. The need check passes false as the base's third argument. Submission
 * goes through ODDSrcRq.processSubmit with an audit parameter labelled "SubmitDDAEntry" instead of
 * submitODDEntryBase, and it then creates the patient's store directory.
 */
package com.lanbelor.proxy.handler.odd.src;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.odd.base.ODDUtil;
import com.lanbelor.proxy.handler.odd.src.base.ODDQueryHandlerBase;
import com.lanbelor.proxy.handler.odd.src.base.ODDSrcRq;
import com.lanbelor.proxy.handler.odd.src.base.ODDSubmitEntry;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.util.Calendar;

public class DDAGeneralQueryHandler extends ODDQueryHandlerBase {

	public DDAGeneralQueryHandler() throws Exception, ClassNotFoundException {
		super();
	}
	
	@Override
	protected ODDSubmitEntry createNewODDEntry(ProxyTransaction trans) throws Exception {
		trans.log().info("DDAGeneralQueryHandler createNewDDAEntry, setSize to '0' and hash to 'da39a3ee5e6b4b0d3255bfef95601890afd80709'");
		ODDSubmitEntry oddEntry = super.createNewODDEntryBase(trans);
		// Set after the base has built the entry, so these values replace whatever size and hash
		// the base gave it.
		oddEntry.getDoc().setSize(0);
		oddEntry.getDoc().setHash("da39a3ee5e6b4b0d3255bfef95601890afd80709");
		return oddEntry;
	}

	@Override
	public ODDSubmitEntry createNewODDEntryWithArguments(ArchiveLogMessage log, String patID, 
			String srcPatID, String famName, String givenName, String bDate) throws Exception {
		log.info("DDAGeneralQueryHandler createNewDDAntryWithArguments start ....");
		ODDSubmitEntry oddEntry = super.createNewODDEntryWithArgumentsBase(log, patID, srcPatID,
				famName, givenName, bDate);
		oddEntry.getDoc().setSize(0);
		oddEntry.getDoc().setHash("da39a3ee5e6b4b0d3255bfef95601890afd80709");
		// Only this variant stamps the creation time with the current time; createNewODDEntry
		// leaves it as the base set it.
		oddEntry.getDoc().setCreationTime(Calendar.getInstance());
		return oddEntry;
	}
	
	@Override
	protected boolean isODDEntryNeeded(ProxyTransaction trans, ODDSubmitEntry oddSubmitEntry) throws Exception {
		// ODDGeneralQueryHandler passes true here; this handler passes false.
		return super.isODDEntryNeededBase(trans, oddSubmitEntry, false);
	}

	@Override
	public ODDSubmitEntry submitODDEntry(ProxyTransaction trans, ODDSubmitEntry submitEntry) throws Exception {
		// The source item is cleared before anything else, so processSubmit receives the entry
		// without it.
		submitEntry.setSrcItem(null);

		trans.log().info("DDAGeneralQueryHandler submitDDAEntry start ....");
		String[] usrAndID = ODDUtil.getUserAndIDFromAssertion(trans);
		// The audit parameter takes element 1 of the returned array before element 0. The entry
		// that processSubmit returns replaces submitEntry, so the directory step below reads the
		// patient id from that returned entry.
		submitEntry = new ODDSrcRq().processSubmit(trans.log(), submitEntry
				, new XdsAuditParameter("SubmitDDAEntry", usrAndID[1]
				, usrAndID[0], submitEntry.getDoc().getPatientID()));
		// mkdirs also creates any missing parent folders and leaves an existing folder as it is.
		File f = getODDStoreDir(submitEntry.getDoc().getPatientID());
		f.mkdirs();
		trans.log().info("DDAGeneralQueryHandler submitODDEntry success, create dir ODDQueryHandlerPIDStore(DDA) :" + f.getAbsolutePath());
		return submitEntry;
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
