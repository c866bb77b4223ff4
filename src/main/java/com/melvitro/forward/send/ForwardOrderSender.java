/*
 * Dispatches one forward order to the sender class of its type and reports whether the caller
 * still has to store the outcome. ForwardGroupHandle creates one instance per round by reflection
 * and calls sendOrder for each non-handler order; the group configuration comes from that handle
 * and AE data from AeDataMap. Image types first put the order's instance list into the ForwardObj,
 * which ForwardGroupHandle writes back if the order fails. The instance also remembers multi
 * storage commitment transactions handled within the round.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.main.ForwardOrderInfo;
import com.melvitro.forward.send.patch.ResendXdsDocsForPatient;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Hands a forward order of the archive to the sender of its forward type (one instance per
 * processing round of a forward group; orders of forward handlers, HANDLER:&lt;name&gt;, are
 * handed to their handler by ForwardGroupHandle itself):
 * <ul>
 * <li>IMG_FORWARD - CStoreOrderSend, IMG_FILE_FORWARD - CStoreFileOrderSend (VisuAppHttpCStoreSender
 * for destinations with an http host), STORE_CONTAINER_FORWARD - StoreContainerGroupSend</li>
 * <li>MPPS_FORWARD - MppsSend, SCNIAN_FORWARD and CSTORE_IMG_TO_IAN - ScnIanSend</li>
 * <li>CMT_FORWARD and MULTI_CMT_FORW - StgCmtScuSend (the order then waits for the answer,
 * WAIT_FOR_ANSWER), CMT_SCP, CMT_FORW_ANSWER and M_CMT_FORW_ANSW - StgCmtScpReslutSend</li>
 * <li>SYS_REPORT and SYS_CFG - SysReportSender, PATCH_RESEND_XDS_DOCS - ResendXdsDocsForPatient</li>
 * </ul>
 * Errors are thrown or recorded on the ForwardObj by the senders.
 */
public class ForwardOrderSender
{
	private ForwardGroupHandle orderGroup;
	/**
	 * Lives as long as this sender, i.e. one round, so a transaction is skipped at most for the
	 * rest of that round.
	 */
	private HashSet<String> checkedMultiStgCmt = new HashSet<String>();

	public ForwardOrderSender(ForwardGroupHandle orderGroup)
	{
		this.orderGroup = orderGroup;
	}

	/** the multi storage commitment transaction was handled (all its orders) in this round */
	public void addCheckedMultiStgCmt(String transactionUid)
	{
		checkedMultiStgCmt.add(transactionUid);
	}

	public boolean isCheckedMultiStgCmt(String transactionUid)
	{
		return checkedMultiStgCmt.contains(transactionUid);
	}

	/**
	 * sends the order
	 * 
	 * @return false if the sender already stored the outcome of the order in the DB (the caller
	 *         must not update or delete it)
	 */
	public boolean sendOrder(ForwardObj obj) throws Exception
	{
		ForwardDto dto = obj.getDto();
		ArchiveLogMessage log = obj.getLog();
		String type = dto.getForwardType();
		if (type == null)
			throw new Exception("ForwardOrderSender - order " + dto.getPk() + " has no forward type");

		if (type.equals("IMG_FORWARD"))
		{
			// The list is set before sending so storeResult can write it back if the send fails.
			obj.setListInstances(instances(dto));
			CStoreOrderSend s = new CStoreOrderSend(orderInfo(dto, log), orderGroup, log);
			// Opened before the try; once open, the finally closes the association whether or not
			// sending throws.
			s.openForwardAssociation(aeData(dto.getDestination()), cfg().getConnectSettings(), obj, dto.getCalled());
			try
			{
				s.sendCStoreOrder(obj);
			}
			finally
			{
				s.closeAssoc();
			}
			return true;
		}
		if (type.equals("IMG_FILE_FORWARD"))
		{
			obj.setListInstances(instances(dto));
			AEData ae = aeData(dto.getDestination());
			// A host name starting with http, https included, is served over HTTP with no
			// association; all other destinations go through CStoreFileOrderSend.
			if (ae.getHostName() != null && ae.getHostName().startsWith("http"))
			{
				new VisuAppHttpCStoreSender(obj, orderGroup).sendViaHttp(ae);
				return true;
			}
			CStoreFileOrderSend s = new CStoreFileOrderSend(obj, orderGroup);
			s.openForwardAssociation(ae, cfg().getConnectSettings(), obj, dto.getCalled());
			try
			{
				s.sendCStoreOrder();
			}
			finally
			{
				s.closeAssoc();
			}
			return true;
		}
		if (type.equals("STORE_CONTAINER_FORWARD"))
		{
			obj.setListInstances(instances(dto));
			new StoreContainerGroupSend(orderInfo(dto, log), orderGroup).copy(obj);
			return true;
		}
		if (type.equals("MPPS_FORWARD"))
		{
			MppsSend s = new MppsSend(cfg(), log);
			try
			{
				s.sendMppsOrder(obj);
			}
			finally
			{
				s.closeAssoc();
			}
			return true;
		}
		if (type.equals("SCNIAN_FORWARD") || type.equals("CSTORE_IMG_TO_IAN"))
		{
			new ScnIanSend(cfg(), log).sendScnIanOrder(obj);
			return true;
		}
		if (type.equals("CMT_FORWARD") || type.equals("MULTI_CMT_FORW"))
		{
			StgCmtScuSend s = new StgCmtScuSend(cfg().getDcmSrvSocketFac(), log);
			s.openForwardAssociation(aeData(dto.getDestination()), cfg().getConnectSettings(), obj, dto.getCalled());
			try
			{
				s.sendStgCmtOrder(obj);
			}
			finally
			{
				s.closeAssoc();
			}
			// Only a successful request moves to WAIT_FOR_ANSWER; returning true lets storeResult
			// update rather than delete the row, and later fetches skip that status.
			if (!obj.isHasError())
				dto.setOrderStatus("WAIT_FOR_ANSWER");
			return true;
		}
		if (type.equals("CMT_SCP"))
		{
			StgCmtScpReslutSend s = new StgCmtScpReslutSend(obj, cfg().getDcmSrvSocketFac(), log);
			try
			{
				s.handleNormalOrder(cfg());
			}
			finally
			{
				s.closeAssoc();
			}
			return true;
		}
		if (type.equals("CMT_FORW_ANSWER"))
		{
			StgCmtScpReslutSend s = new StgCmtScpReslutSend(obj, cfg().getDcmSrvSocketFac(), log);
			// The answer association goes to the order's calling AE, not to its destination.
			s.openForwardAssociation(aeData(dto.getCalling()), cfg().getConnectSettings(), obj, dto.getCalled());
			try
			{
				s.handleForwardedOrder();
			}
			finally
			{
				s.closeAssoc();
			}
			return true;
		}
		if (type.equals("M_CMT_FORW_ANSW"))
		{
			// A transaction already handled this round returns false, so ForwardGroupHandle stores
			// nothing for this order unless an error was recorded.
			if (isCheckedMultiStgCmt(dto.getOrigTransactionUIDForMultiStgCmtForward()))
			{
				obj.addToInfoBuffer("multi storage commitment " + dto.getOrigTransactionUIDForMultiStgCmtForward() + " already handled in this round");
				return false;
			}
			StgCmtScpReslutSend s = new StgCmtScpReslutSend(obj, cfg().getDcmSrvSocketFac(), log);
			// These StgCmtScpReslutSend calls receive this sender and with it the round's set of
			// handled transactions; every path of this type returns false, leaving the row as
			// those calls left it.
			if (!s.initMultiStgCmtOrder(this))
				return false;
			s.openForwardAssociation(aeData(dto.getCalling()), cfg().getConnectSettings(), obj, dto.getCalled());
			try
			{
				s.handleForwardedMultiStgCmtOrder(this);
			}
			finally
			{
				s.closeAssoc();
			}
			return false;
		}
		if (type.equals("SYS_REPORT"))
		{
			new SysReportSender().sendSysReport(obj);
			return true;
		}
		if (type.equals("SYS_CFG"))
		{
			new SysReportSender().sendSysCfg(obj, type);
			return true;
		}
		if (type.equals("PATCH_RESEND_XDS_DOCS"))
		{
			// All work happens in the constructor.
			new ResendXdsDocsForPatient(obj);
			return true;
		}
		// The thrown exception is recorded as an error of the order by ForwardGroupHandle.
		throw new Exception("ForwardOrderSender - unknown forward type '" + type + "' of order " + dto.getPk());
	}

	private StoreForwardGroupCfg cfg() throws Exception
	{
		StoreForwardGroupCfg cfg = orderGroup.getForwardGrCfg();
		// ForwardGroupHandle keeps null after a failed load, so every order that needs the
		// configuration fails here until the group is refreshed.
		if (cfg == null)
			throw new Exception("ForwardOrderSender - no forward group configuration for '" + orderGroup.getGr().getGroup() + "'");
		return cfg;
	}

	private static AEData aeData(String aet) throws Exception
	{
		AEData ae = AeDataMap.getAeData(aet);
		// An unknown AE title fails the order instead of sending without connection data.
		if (ae == null)
			throw new Exception("ForwardOrderSender - no AE data for '" + aet + "'");
		return ae;
	}

	/** the instance UIDs of an image order (its data file, comma separated) */
	private static ArrayList instances(ForwardDto dto)
	{
		ArrayList l = new ArrayList();
		if (dto.getDataFile() == null)
			return l;
		// Example: "1.2, 1.3,," gives [1.2, 1.3]; blank and empty pieces are dropped, and a null
		// data file gives an empty list.
		String[] s = new String(dto.getDataFile()).split(",");
		for (int i = 0; i < s.length; i++)
		{
			if (s[i].trim().length() > 0)
				l.add(s[i].trim());
		}
		return l;
	}

	/** the file locations of the order's series (key study UID + series UID) and its study */
	private static ForwardOrderInfo orderInfo(ForwardDto dto, ArchiveLogMessage log) throws Exception
	{
		SeriesDtoHandle serH = new SeriesDtoHandle();
		serH.setOutPutListener(log);
		Filter f = new Filter();
		f.setOutPutListener(log);
		// Series are selected by the order's series UID, and their file locations and study are
		// fetched with them.
		f.createFetchResultAndRelation(serH).createANDFilterGroup(new FilterValue(4, "=", dto.getSerUid()));
		f.createFetchResultAndRelation(new FileLocationDtoHandle());
		f.createFetchResultAndRelation(new StudyDtoHandle());
		DtoConnect c = new DtoConnect();
		ArrayList<SeriesDto> list;
		try
		{
			c.create(2);
			list = new DtoSqlFetcher(c, f).all();
		}
		finally
		{
			// The connection is released before the results are mapped.
			c.remove();
		}
		HashMap<String, ArrayList<FileLocationDto>> map = new HashMap<String, ArrayList<FileLocationDto>>();
		ArrayList listSty = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			SeriesDto ser = list.get(i);
			// A series without a study falls back to the order's study UID for its key.
			String styUid = ser.getStudy() != null ? ser.getStudy().getStudyUID() : dto.getStyUid();
			// Keys join the UIDs with no separator, e.g. study 1.2 and series 3.4 give "1.23.4"; a
			// later series with the same key replaces the earlier one.
			map.put(styUid + ser.getSeriesUID(), ser.getFileLocations());
			// A study object is added only if the list does not already contain it by equals.
			if (ser.getStudy() != null && !listSty.contains(ser.getStudy()))
				listSty.add(ser.getStudy());
		}
		return new ForwardOrderInfo(map, listSty);
	}
}
