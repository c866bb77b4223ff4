/*
 * Builds and sends DICOM storage commitment results as N-EVENT-REPORT requests over an association
 * where this side takes the SCP role for the Storage Commitment Push Model SOP class. Each public
 * entry point fills the shared eventInfo dataset in its own way. It can come from a caller's
 * dataset, from a stored forward order, from database and file-system checks of the requested
 * instances, or from merging several answered orders that share one transaction UID. All paths
 * then require presentation context 1 to be accepted and send eventInfo through
 * makeNEventReportRQ. In the multi-order path, initMultiStgCmtOrder must return true before
 * handleForwardedMultiStgCmtOrder is called, because it fills the listMultiStgCmtOrders and
 * eventInfo that the second method sends and deletes.
 */
package com.melvitro.forward.send;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.StgCmtSettings;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.consistency.DBCheck;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.util.Util;
import com.melvitro.util.consistency.FSCheck;
import com.melvitro.util.consistency.InstanceConsistency;
import com.melvitro.util.consistency.InstanceConsistencyMap;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;
import org.dcm4che.net.RoleSelection;

/**
 * 
 * StgCmtScpReslutSend sends the storage commitment result (N-EVENT-REPORT) to
 * the client given in ForwardObj.
 *
 */
public class StgCmtScpReslutSend extends BaseDcmSend
{

	/**
	 * Referenced SOP Sequence of the incoming request. handleNormalOrder sets it and
	 * handleStgCmtResult reads it, so it must be set before that call.
	 */
	private DcmElement refSOPSeq;

	/**
	 * Event information sent in the report. It starts as an empty dataset; sendDirect and
	 * handleForwardedOrder replace it, and the other paths fill it in place.
	 */
	private Dataset eventInfo = of.newDataset();

	private ForwardObj obj;

	/**
	 * Orders collected by handleMultiStgCmtAnswer. It stays empty unless that method returned
	 * true, and it is what handleForwardedMultiStgCmtOrder deletes after a successful report.
	 */
	private ArrayList listMultiStgCmtOrders = new ArrayList();

	public StgCmtScpReslutSend(ForwardObj obj, DcmSrvSocketFac socketFac, ArchiveLogMessage log)
	{
		super(socketFac, log);
		this.obj = obj;
	}

	/**
	 * Sends ds unchanged as the event information; the association must already be open, since pdu
	 * is checked before anything is sent.
	 */
	public void sendDirect(Dataset ds) throws Exception
	{

		checkAAssociateAC((AAssociateAC) pdu);
		this.eventInfo = ds;
		sendResult();
	}

	/**
	 * Returns true only when every order for the multi transaction UID is an answer and the merged
	 * report has been built; false means the answers were set to WAIT_FOR_MORE.
	 */
	public boolean initMultiStgCmtOrder(ForwardOrderSender forOrderSender) throws Exception
	{
		return handleMultiStgCmtAnswer(forOrderSender);
	}

	/**
	 * open corresponding assoc after a call of initMultiStgCmtOrder !!!
	 * 
	 * @param forOrderSender
	 * @throws Exception
	 */
	public void handleForwardedMultiStgCmtOrder(ForwardOrderSender forOrderSender) throws Exception
	{

		checkAAssociateAC((AAssociateAC) pdu);

		sendOrderResult();

		// success ... delete the collected orders from DB
		DtoConnect connect = new DtoConnect();
		try
		{

			connect.create();

			ForwardDtoHandle handle = new ForwardDtoHandle();
			handle.setOutPutListener(this.log);
			Vector pks = new Vector();
			pks.addElement(handle);

			// Records the transaction UID in the sender as handled, the same call made when the
			// orders are set to wait.
			forOrderSender.addCheckedMultiStgCmt(obj.getDto().getOrigTransactionUIDForMultiStgCmtForward());

			// Reached only if sendOrderResult did not throw, so the orders stay in the database
			// when the report fails.
			connect.deleteWithPks(listMultiStgCmtOrders, pks);

		}
		finally
		{
			// Released in finally so a failed delete still frees the connection.
			connect.remove();
		}

	}

	/**
	 * Sends a stored result dataset as-is except for its TransactionUID. That is replaced with the
	 * original transaction UID, which is the value the receiver of the report expects from its own
	 * request.
	 */
	public void handleForwardedOrder() throws Exception
	{

		checkAAssociateAC((AAssociateAC) pdu);

		Util util = new Util();
		this.eventInfo = util.byteAToDataset(obj.getDto().getDataFile());

		this.log.addInfo("StgCmtScpReslutSend handleForwardedOrder set OrigTransactionUIDForStgCmtForward >"
				+ obj.getDto().getOrigTransactionUIDForStgCmtForward());

		this.eventInfo.putUI(Tags.TransactionUID, obj.getDto().getOrigTransactionUIDForStgCmtForward());
		sendOrderResult();

	}

	public void handleNormalOrder(StoreForwardGroupCfg fgrcfg) throws Exception
	{

		// Timing parts are recorded only when stl() returns an object. The three startPart calls
		// in this method are balanced by three stopActPart calls, the last at its end.
		if (this.log.stl() != null)
		{
			this.log.stl().startPart(this.getClass(), "createRsult");
		}

		Util util = new Util();
		Dataset data = util.byteAToDataset(obj.getDto().getDataFile());

		// stop holds the time before the checks, so the value logged after FSCheck is their
		// duration in milliseconds.
		long stop = System.currentTimeMillis();
		String flFindcalled = null;
		String flFindType = null;

		StgCmtSettings stgCmtSettings = DcmDeviceCfg.getInstance().getStgCmtCfg(
				obj.getDto().getServiceCfgName());

		// FL-find implementation 0 passes the called AET to DBCheck with a null type, and 1 passes
		// the configured type with a null AET. Any other value leaves both null.
		if (stgCmtSettings.getUsedFLFindImpl() == 0)
		{

			flFindcalled = obj.getDto().getCalled();

			this.log.addInfo("try to get DcmSrvNetAetCfg for aet >" + flFindcalled);
			DcmSrvNetworkAeCfg nAetCfg = DcmDeviceCfg.getInstance().getDcmSrvNetAetCfg(flFindcalled);

			// A per-AET override replaces the AET used for the lookup. For example, called ARCH
			// with override ARCH_CMT queries as ARCH_CMT, while openForwardAssociation still
			// receives the original getCalled().
			if (nAetCfg.getUsedStgCmtAetForFlFind() != null)
			{

				flFindcalled = nAetCfg.getUsedStgCmtAetForFlFind();
				log.addInfo("special StgCmtAetForFlFind configured !!! use >" + flFindcalled
						+ " instead of orig. called >" + obj.getDto().getCalled());
			}

		}
		else if (stgCmtSettings.getUsedFLFindImpl() == 1)
		{
			flFindType = stgCmtSettings.getFlFindType();
		}

		if (this.log.stl() != null)
		{
			this.log.stl().startPart(this.getClass(), "DBCheck");
		}

		DBCheck dbCheck = new DBCheck(data, this.log, flFindType, flFindcalled);

		if (this.log.stl() != null)
		{
			this.log.stl().stopActPart();

			this.log.stl().startPart(this.getClass(), "FSCheck");
		}

		FSCheck fsCheck = new FSCheck();

		// The DB results feed the file-system check, giving the map whose entries
		// handleStgCmtResult looks up by instance UID.
		InstanceConsistencyMap instConsMap = fsCheck.checkFs(dbCheck.checkDB(), this.log);

		this.log.addInfo("StgCmtScpReslutSend: sendStgCmtScpOrder check DB and Fs in "
				+ (System.currentTimeMillis() - stop));

		if (this.log.stl() != null)
		{
			this.log.stl().stopActPart();
		}

		refSOPSeq = data.get(Tags.RefSOPSeq);

		// The report carries the transaction UID of the original storage commitment request.
		this.eventInfo.putUI(Tags.TransactionUID, obj.getDto().getOrigTransactionUIDForStgCmtScp());

		AEData aeData = null;
		// The association target is taken from the AE data of the request's calling AET.
		aeData = AeDataMap.getAeData(obj.getDto().getCalling());

		openForwardAssociation(aeData, fgrcfg.getConnectSettings(), obj, obj.getDto().getCalled());

		checkAAssociateAC((AAssociateAC) pdu);
		handleStgCmtResult(instConsMap);

		if (this.log.stl() != null)
		{
			this.log.stl().stopActPart();
		}

	}

	/**
	 * Unlike sendOrderResult, makes no null checks on the response and only logs success; any
	 * non-zero status throws.
	 */
	private void sendResult() throws Exception
	{
		Dimse dimse = makeNEventReportRQ();
		FutureRSP rsp = this.assoc.invoke(dimse);

		if (rsp.get().getCommand().getStatus() == 0)
		{

			log.addFine("StgCmtScpReslutSend sendStgCmt FutureRSP status IS success !!!");
		}
		else
		{

			throw new Exception("tgCmtScpSend sendStgCmt FutureRSP status NOT success !!!"
					+ rsp.get());
		}

	}

	private boolean handleMultiStgCmtAnswer(ForwardOrderSender forOrderSender) throws Exception
	{

		DtoConnect connect = new DtoConnect();

		try
		{
			ForwardDtoHandle handle = new ForwardDtoHandle();

			Filter f = new Filter();
			FilterElement fe = f.createFetchResultAndRelation(handle);

			String transUid = obj.getDto().getOrigTransactionUIDForMultiStgCmtForward();

			// The UID is the only query value, so a null or empty one is rejected before the
			// fetch.
			if (transUid == null || transUid.length() == 0)
			{
				throw new Exception(
						"handleMultiStgCmtAnswer errror : OrigTransactionUIDForMultiStgCmtForward (TransUID) is null or empty !!! ");
			}

			// field 18: transaction uid of the orders
			FilterValue fv1 = new FilterValue(18, "=", transUid);

			fe.createANDFilterGroup(fv1);

			connect.create(2);

			ArrayList list = new DtoSqlFetcher(connect, f).all();
			log.addInfo("handleMultiStgCmtAnswer Client StgCmt's found " + list.size());

			// At least two orders must share the UID for a merged answer; zero or one is treated
			// as an error, not as a reason to wait.
			if (list.size() == 0 || list.size() == 1)
			{
				throw new Exception(
						"handleMultiStgCmtAnswer errror :list.size()==0||list.size()==1 !!! is not a MultiStgCmt !!origDto"
								+ obj.getDto() + "\n find result >" + list);
			}

			boolean waitLonger = false;

			// Stops at the first order whose type is not M_CMT_FORW_ANSW. For example, three
			// orders of which one is still of another type sets waitLonger.
			for (int i = 0; i < list.size(); i++)
			{
				ForwardDto dto = (ForwardDto) list.get(i);

				log.addInfo("StGcmt " + i + " : called >" + dto.getCalled() + " calling >"
						+ dto.getCalling() + " Dst >" + dto.getDestination() + " group >"
						+ dto.getForwardGroup() + " status >" + dto.getOrderStatus());

				if (!dto.getForwardType().equals("M_CMT_FORW_ANSW"))
				{
					log.addInfo("order found with ForwardType != MUTI_STGCMT_FORWARD_ANSWER wait longer !!");
					waitLonger = true;
					break;
				}
			}

			// Only the orders already answered are set to WAIT_FOR_MORE and saved; the others are
			// left unchanged and no report is built.
			if (waitLonger)
			{
				ArrayList vecUpd = new ArrayList();

				for (int i = 0; i < list.size(); i++)
				{
					ForwardDto dto = (ForwardDto) list.get(i);

					if (dto.getForwardType().equals("M_CMT_FORW_ANSW"))
					{
						dto.setOrderStatus("WAIT_FOR_MORE");
						vecUpd.add(dto);
					}
				}

				forOrderSender.addCheckedMultiStgCmt(obj.getDto().getOrigTransactionUIDForMultiStgCmtForward());

				Vector pks = new Vector();
				pks.addElement(handle);

				connect.updateWithPks(vecUpd, pks);// update the answer orders to WAIT_FOR_MORE

				return false;
			}

			log.addInfo("all orders ready for answer !! ");

			// Kept so handleForwardedMultiStgCmtOrder can delete exactly these orders after
			// sending.
			this.listMultiStgCmtOrders = list;
			buildMultiEventInfo(list);

			return true;

		}
		finally
		{
			connect.remove();
		}

	}

	/**
	 * Merges the results of all orders into eventInfo, with failure winning over success for the
	 * same instance UID. If A succeeded in order 1 and failed in order 2, A ends only in
	 * FailedSOPSeq. The reverse order gives the same result, because a success is ignored once A
	 * is in mapFailed. Repeated UIDs collapse to one item, the last one read. Item order follows
	 * HashMap iteration, not input order.
	 */
	private void buildMultiEventInfo(ArrayList list) throws Exception
	{
		this.eventInfo.putUI(Tags.TransactionUID, obj.getDto().getOrigTransactionUIDForMultiStgCmtForward());

		Util util = new Util();

		HashMap mapSuccess = new HashMap();
		HashMap mapFailed = new HashMap();

		SpecificCharacterSet cs = this.eventInfo
				.getSpecificCharacterSet();

		for (int i = 0; i < list.size(); i++)
		{
			ForwardDto dto = (ForwardDto) list.get(i);

			Dataset ds = util.byteAToDataset(dto.getDataFile());

			DcmElement successSOPSeq = ds.get(Tags.RefSOPSeq);
			DcmElement failedSOPSeq = ds.get(Tags.FailedSOPSeq);

			for (int a = 0; successSOPSeq != null && a < successSOPSeq.vm(cs); a++)
			{

				Dataset refSOP = successSOPSeq.getItem(a);

				String iuid = refSOP.getString(Tags.RefSOPInstanceUID);

				if (!mapFailed.containsKey(iuid))
				{
					mapSuccess.put(iuid, refSOP);
				}
			}

			for (int a = 0; failedSOPSeq != null && a < failedSOPSeq.vm(cs); a++)
			{

				Dataset failedDs = failedSOPSeq.getItem(a);

				String iuid = failedDs.getString(Tags.RefSOPInstanceUID);

				mapSuccess.remove(iuid);

				mapFailed.put(iuid, failedDs);

			}
		}

		// RefSOPSeq is always written, even if empty, while FailedSOPSeq is added only when some
		// instance failed; that choice decides the event type in makeNEventReportRQ.
		DcmElement successSOPSeq = this.eventInfo.putSQ(Tags.RefSOPSeq);

		if (mapSuccess.size() > 0)
		{

			Iterator it = mapSuccess.keySet().iterator();

			while (it.hasNext())
			{
				String iUid = it.next().toString();

				successSOPSeq.addItem((Dataset) mapSuccess.get(iUid));

			}
		}

		if (mapFailed.size() > 0)
		{

			DcmElement failedSOPSeq = this.eventInfo.putSQ(Tags.FailedSOPSeq);

			Iterator it = mapFailed.keySet().iterator();

			while (it.hasNext())
			{
				String iUid = it.next().toString();

				failedSOPSeq.addItem((Dataset) mapFailed.get(iUid));

			}
		}

	}

	/**
	 * Sorts each requested instance into success or failed by its consistency entry, and a failed
	 * one gets its status as FailureReason. For example, three requested instances with one fail
	 * reason give two success items, one failed item and event type 2.
	 */
	private void handleStgCmtResult(InstanceConsistencyMap instConsMap) throws Exception
	{

		DcmElement successSOPSeq = this.eventInfo.putSQ(Tags.RefSOPSeq);
		DcmElement failedSOPSeq = this.eventInfo.putSQ(Tags.FailedSOPSeq);

		HashMap allInstances = instConsMap.getAllInstances();

		this.log.addInfo("FailedInstances.size :" + instConsMap.getFailedInstances().size());
		this.log.addInfo("SuccesInstances.size :" + instConsMap.getSuccesInstances().size());
		this.log.addInfo("FailedInstances :" + instConsMap.getFailedInstances());

		if (this.log.shouldLog(Level.FINE))
		{
			this.log.addFine("SuccesInstances :" + instConsMap.getSuccesInstances());
		}

		SpecificCharacterSet cs = this.eventInfo.getSpecificCharacterSet();

		int n = refSOPSeq.vm(cs);
		for (int i = 0; i < n; i++)
		{

			Dataset refSOP = refSOPSeq.getItem(i);

			String iuid = refSOP.getString(Tags.RefSOPInstanceUID);

			if (this.log.stl() != null)
			{
				this.log.stl().addIndexIDs(iuid);
			}

			InstanceConsistency insCon = (InstanceConsistency) allInstances.get(iuid);

			String failReason = insCon.getFailReason();
			if (failReason == null)
			{

				successSOPSeq.addItem(refSOP);

			}
			else
			{

				int iFailReason = insCon.getStatus();
				refSOP.putUS(Tags.FailureReason, iFailReason);
				this.log.addWarn("FailReason found :" + iFailReason + " for instance :" + insCon);

				failedSOPSeq.addItem(refSOP);

			}

		}

		// An empty FailedSOPSeq is removed so the report goes out as event type 1.
		if (failedSOPSeq.vm(cs) == 0)
		{
			this.log
					.addFine("failedSOPSeq is empty !!!!...  remove it from eventInfo !!!");
			this.eventInfo.remove(Tags.FailedSOPSeq);
		}
		else
		{
			this.log.addWarn("failedSOPSeq is NOT empty !!!!");
		}

		sendOrderResult();

	}

	private void sendOrderResult() throws Exception
	{

		// The dataset dump is built only when FINE logging or stl debug is on.
		if (this.log.shouldLog(Level.FINE) || this.log.stl() != null
				&& this.log.stl().shouldLog().debug())
		{
			this.log.bufferDebug(Util.getDsDump(this.eventInfo, this.log).toString(),"StgCmtResult");
		}

		Dimse dimse = makeNEventReportRQ();
		FutureRSP rsp = this.assoc.invoke(dimse);

		// Each level of the response is checked so a missing answer fails with its own message.
		if (rsp == null)
		{
			throw new Exception("StgCmtScpSend FutureRSP == NULL");
		}

		Dimse dim = rsp.get();

		if (dim == null)
		{
			throw new Exception("StgCmtScpSend Dimse of FutureRSP == NULL");
		}

		Command cmd = dim.getCommand();
		
		if (cmd == null)
		{
			throw new Exception("StgCmtScpSend Command of Dimse of FutureRSP == NULL");
		}

		int status = cmd.getStatus();
		
		// Only status 0 counts as success; any other status throws with the response dimse in the
		// message.
		if (status == 0)
		{

			obj.addToInfoBuffer("StgCmtScpReslutSend sendStgCmt FutureRSP status IS success !!!");
		}
		else
		{

			throw new Exception("StgCmtScpSend sendStgCmt FutureRSP status NOT success !!!"
					+ dim);
		}

	}

	/**
	 * Proposes one presentation context with fixed ID 1 for the Storage Commitment Push Model SOP
	 * class. It also adds a role selection with SCU false and SCP true, since this side sends
	 * N-EVENT-REPORT as the SCP on an association it opens. checkAAssociateAC and
	 * makeNEventReportRQ rely on ID 1.
	 */
	@Override
	protected AAssociateRQ createAAssociateRQ(AEData aeData, String calling)
			throws DcmServiceException
	{

		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(aeData.getAet());
		rq.setCallingAET(calling);
		rq.addPresContext(af.newPresContext(1, "1.2.840.10008.1.20.1",
				NATIVE_LE_TS));
		rq.addRoleSelection(af.newRoleSelection(
				"1.2.840.10008.1.20.1", false, true));

		return rq;

	}

	/**
	 * Only presentation context 1 decides acceptance; the returned role selection is logged but
	 * not enforced.
	 */
	private void checkAAssociateAC(AAssociateAC ac) throws Exception
	{

		RoleSelection rs = ac.getRoleSelection("1.2.840.10008.1.20.1");

		this.log.addFinest("checkAAssociateAC.RoleSelection >" + rs);

		if (rs != null)
		{
			this.log.addFinest("checkAAssociateAC.RoleSelection.scp() >" + rs.scp());
		}

		PresContext pc = ac.getPresContext(1);

		if (pc.result() == PresContext.ACCEPTANCE)
		{

			this.log.addFinest("checkAAssociateAC PresContext.ACCEPTANCE is true " + pdu);

		}
		else
		{
			throw new Exception("PresContext.ACCEPTANCE is false PDU >" + pdu);
		}

	}

	private Dimse makeNEventReportRQ()
	{

		this.log.addFine("eventInfo.contains(Tags.FailedSOPSeq) ? :"
				+ this.eventInfo.contains(Tags.FailedSOPSeq));

		// event type 2 = completed with failures, 1 = completed successfully
		Command cmd = this.of.newCommand();
		cmd.initNEventReportRQ(1, "1.2.840.10008.1.20.1",
				"1.2.840.10008.1.20.1.1",
				this.eventInfo.contains(Tags.FailedSOPSeq) ? 2 : 1);
		// Message ID 1 and presentation context 1 match the single context proposed in
		// createAAssociateRQ.
		return this.af.newDimse(1, cmd, eventInfo);
	}
}
