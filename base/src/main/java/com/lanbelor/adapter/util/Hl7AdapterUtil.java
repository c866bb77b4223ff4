/*
 * query builds a PIX query for one patient ID and sends it over a fresh connection that is always
 * closed. It turns the PID-3 repetitions of the answer into Hl7PatId values, and the queryPix
 * overloads group those by domain, either as lists or as one ID per key. feedLocalToPix sends an
 * ADT feed guarded by an FQTimeLine step, then uses the keyed queryPix to pick the patient's ID in
 * the adapter's XDS domain. getPatIdFromMsgWithMappedDomID derives a message's own first patient
 * ID and its domain from PID-3, the global code maps and an optional Hl7Mapper.
 */
package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.mapping.mdmss.Hl7Mapper;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.PixClient;
import com.melvitro.hl7.util.forwardQ.Hl7Send;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PIX queries (QBP^Q23 / RSP^K23) and patient ID helpers of the HL7 adapter.
 */
public class Hl7AdapterUtil
{
	private final ArchiveLogMessage log;

	public Hl7AdapterUtil(ArchiveLogMessage log)
	{
		this.log = log;
	}

	/**
	 * @return the patient's IDs the PIX manager returns, by domain (universal ID, else namespace);
	 *         empty if it knows the patient in no other domain or not at all
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID qid, SpiritHL7ConnectionCfg pixQCfg, String sndApp, String sndFac) throws Exception
	{
		HashMap<String, ArrayList<Hl7PatId>> map = new HashMap<String, ArrayList<Hl7PatId>>();
		for (Hl7PatId id : query(qid, pixQCfg, sndApp, sndFac))
		{
			// The key is the ID's domain, which query sets to the universal ID, or to the
			// namespace when there is none. Several IDs in one domain stay in the order returned.
			ArrayList<Hl7PatId> l = map.get(id.getDomainId());
			if (l == null)
				map.put(id.getDomainId(), l = new ArrayList<Hl7PatId>());
			l.add(id);
		}
		return map;
	}

	/**
	 * @param checkXdsDomIdCfg an (XDS affinity) domain whose IDs are keyed by domain and namespace,
	 *            since it may hold one ID per namespace; null: every ID is keyed by its domain
	 * @return one ID per key (the first one returned)
	 */
	public HashMap<String, Hl7PatId> queryPix(PixQID qid, SpiritHL7ConnectionCfg pixQCfg, String checkXdsDomIdCfg, String sndApp, String sndFac)
			throws Exception
	{
		HashMap<String, Hl7PatId> map = new HashMap<String, Hl7PatId>();
		for (Hl7PatId id : query(qid, pixQCfg, sndApp, sndFac))
		{
			String key = id.getDomainId();
			// Only IDs of the checked domain get their namespace appended: 1.2.3 with namespace
			// HOSP is keyed 1.2.3HOSP, while the same domain without a namespace stays 1.2.3. IDs
			// of other domains are keyed by domain alone.
			if (checkXdsDomIdCfg != null && checkXdsDomIdCfg.equals(id.getDomainId()))
				key = key + (id.getNameSpace() == null ? "" : id.getNameSpace());
			// For duplicate keys the earlier repetition is kept.
			if (!map.containsKey(key))
				map.put(key, id);
		}
		return map;
	}

	private ArrayList<Hl7PatId> query(PixQID qid, SpiritHL7ConnectionCfg cfg, String sndApp, String sndFac) throws Exception
	{
		log.addInfo("Hl7AdapterUtil.queryPix " + qid + " at " + cfg.getHl7Conn().getHL7Hostname() + ":" + cfg.getHl7Conn().getHL7Port());
		// The query asks for qid's ID in its assigning authority, as formatted by
		// PixQID.getDomain. The receiving application and facility come from the connection
		// config.
		Message q = PixClient.buildQuery(sndApp, sndFac, cfg.getAppNameTranslated(), cfg.getRecFacTranslated(), qid.getPatId().getPatId(), qid.getDomain(),
				null);
		Hl7Send snd = new Hl7Send();
		Message rsp;
		try
		{
			snd.connect(cfg, log);
			rsp = snd.sendHl7(log, cfg, q, false, false, sndApp, sndFac);
		} finally
		{
			// The connection is closed even when connecting or sending throws; each query uses its
			// own Hl7Send.
			snd.closeConnection();
		}
		ArrayList<Hl7PatId> ids = new ArrayList<Hl7PatId>();
		Segment pid = PixClient.checkResponse(rsp);
		// A null PID segment from checkResponse is taken as patient not found and gives an empty
		// list, not an error.
		if (pid == null)
		{
			log.addInfo("Hl7AdapterUtil.queryPix - patient not found for " + qid);
			return ids;
		}
		// Each PID-3 repetition i is read as CX components: 1 is the ID, 4.1 the namespace, 4.2
		// the universal ID, 4.3 its type, and 5 the ID type. i is kept as idIndex so the answer's
		// order can be used later.
		int reps = pid.getField(3).length;
		for (int i = 0; i < reps; i++)
		{
			String id = Terser.get(pid, 3, i, 1, 1);
			// Repetitions without an ID are skipped, which leaves gaps in the idIndex values.
			if (id == null || id.length() == 0)
				continue;
			String ns = Terser.get(pid, 3, i, 4, 1);
			String uid = Terser.get(pid, 3, i, 4, 2);
			ids.add(new Hl7PatId(id, uid == null || uid.length() == 0 ? ns : uid, Terser.get(pid, 3, i, 4, 3), ns, i, Terser.get(pid, 3, i, 5, 1)));
		}
		log.addInfo("Hl7AdapterUtil.queryPix - " + ids.size() + " IDs for " + qid + " :" + ids);
		return ids;
	}

	/**
	 * @return the patient's IDs by domain from the PIX manager of the adapter (its PIX query
	 *         connection, sending application and facility)
	 */
	public HashMap<String, ArrayList<Hl7PatId>> queryPix(PixQID qid, SpiritAdapter adapter) throws Exception
	{
		if (adapter.getPixQueryCfg() == null)
			throw new Exception("Hl7AdapterUtil.queryPix - adapter " + adapter.getAdapterName() + " has no PIX query connection");
		return queryPix(qid, adapter.getPixQueryCfg(), adapter.getSndAppName(), adapter.getSndFacility());
	}

	/**
	 * Feeds a patient (an ADT message with the patient's local IDs in PID-3) to the PIX manager of
	 * the adapter's PIX feed connection and asks its PIX query connection for the patient's ID in
	 * the XDS affinity domain of the adapter's XDS source (its registry's domain). A feed already
	 * done for the same reason (time line step) is not sent again.
	 * 
	 * @param nameSpace the namespace the XDS ID is looked up with first (may be null)
	 * @param mapIds the IDs known before the feed (logged)
	 * @param xdsPatId the patient ID the feed is done for (logged)
	 * @param ignoreFeedError true: a negative acknowledgement of the feed is only logged; false: it
	 *            is thrown
	 * @param reason names the time line step, e.g. the caller
	 * @return the patient's ID in the XDS domain, null if the PIX manager has none
	 */
	public Hl7PatId feedLocalToPix(Message msg, SpiritAdapter adapter, String nameSpace, HashMap<String, Hl7PatId> mapIds, Hl7PatId xdsPatId,
			boolean ignoreFeedError, FQTimeLine timeLine, String reason) throws Exception
	{
		SpiritHL7ConnectionCfg feed = adapter.getPixFeedCfg();
		if (feed == null)
			throw new Exception("Hl7AdapterUtil.feedLocalToPix - adapter " + adapter.getAdapterName() + " has no PIX feed connection");
		Terser t = new Terser(msg);
		String localId = t.get("/PID-3-1");
		String ns = t.get("/PID-3-4-1");
		String uid = t.get("/PID-3-4-2");
		// The step name includes the reason and the local ID, e.g. feedLocalToPix_merge_4711, so
		// the same patient fed for another reason, or another patient, is sent again.
		String step = "feedLocalToPix_" + reason + "_" + localId;
		log.addInfo("Hl7AdapterUtil.feedLocalToPix " + reason + " - feed " + localId + " (" + ns + "&" + uid + ") for " + (xdsPatId == null ? null : xdsPatId.toShortString())
				+ ", IDs before :" + mapIds);
		if (timeLine != null && timeLine.isDone(step))
			log.addInfo("Hl7AdapterUtil.feedLocalToPix - feed already done (" + step + ")");
		else
		{
			Hl7Send snd = new Hl7Send();
			try
			{
				snd.connect(feed, log);
				Message ack = snd.sendHl7(log, feed, msg, false, false, adapter.getSndAppName(), adapter.getSndFacility());
				try
				{
					// Only the acknowledgement check sits in this try, so ignoreFeedError turns a
					// negative ack into a warning while connect or send failures still propagate.
					// Either way, the finally closes the connection.
					Hl7Send.checkResponse(ack, log, snd.getParser());
				} catch (Exception e)
				{
					if (!ignoreFeedError)
						throw e;
					log.addWarn("Hl7AdapterUtil.feedLocalToPix - feed not acknowledged, continue: " + e.getMessage());
				}
			} finally
			{
				snd.closeConnection();
			}
			// The step is recorded only after the send has completed, including one with an
			// ignored negative ack. An exception skips it, so a retry sends the feed again.
			if (timeLine != null)
				timeLine.addTimeLineInfo(step, reason);
		}
		String xdsDomain = null;
		BrineZaConnectionCfg src = adapter.getXdsSourceCfg();
		if (src != null && src.getXdsRegistry() != null && src.getXdsRegistry().getXdsDomainObject() != null)
			xdsDomain = src.getXdsRegistry().getXdsDomainObject().getXdsDomainUniversalID();
		if (xdsDomain == null)
			throw new Exception("Hl7AdapterUtil.feedLocalToPix - adapter " + adapter.getAdapterName() + " has no XDS domain (registry of its XDS source)");
		// The local ID is queried in its universal ID's domain, or in its namespace when PID-3-4-2
		// is empty. The PIX query connection is used if configured, else the feed connection.
		HashMap<String, Hl7PatId> ids = queryPix(new PixQID(new Hl7PatId(localId, empty(uid) ? ns : uid, empty(uid) ? null : t.get("/PID-3-4-3"), ns, 0, null)),
				adapter.getPixQueryCfg() != null ? adapter.getPixQueryCfg() : feed, xdsDomain, adapter.getSndAppName(), adapter.getSndFacility());
		// The lookup order is: the ID keyed with the requested namespace (e.g. 1.2.3HOSP), then
		// the domain-only key 1.2.3 (an ID without namespace), then, among all IDs of the domain,
		// the one with the lowest PID-3 index. The last step covers a null nameSpace when only
		// namespaced IDs exist.
		Hl7PatId xds = ids.get(xdsDomain + (nameSpace == null ? "" : nameSpace));
		if (xds == null)
			xds = ids.get(xdsDomain);
		if (xds == null)
			for (Hl7PatId id : ids.values())
				if (xdsDomain.equals(id.getDomainId()) && (xds == null || id.getIdIndex() < xds.getIdIndex()))
					xds = id;
		log.addInfo("Hl7AdapterUtil.feedLocalToPix - XDS ID after feed :" + xds);
		return xds;
	}

	/**
	 * @return the first patient ID of PID-3 with its domain: the universal ID of the assigning
	 *         authority; for a namespace only, the IDDomainCodes entry with that namespace
	 *         (classification); without assigning authority the mapped key "domainID" of the
	 *         mapper, else the FacilityIDDomain entry of the sending facility (MSH-4); null if the
	 *         message has no patient ID
	 */
	public static Hl7PatId getPatIdFromMsgWithMappedDomID(Message msg, ArchiveLogMessage log, Hl7Mapper mapper) throws Exception
	{
		Terser t = new Terser(msg);
		String id;
		try
		{
			id = t.get("/PID-3-1");
		} catch (Exception e)
		{
			id = null;
		}
		if (id == null || id.trim().length() == 0)
		{
			log.addWarn("Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID - no patient ID in PID-3");
			return null;
		}
		String ns = t.get("/PID-3-4-1");
		String uid = t.get("/PID-3-4-2");
		String type = t.get("/PID-3-4-3");
		CodeMapper global = GlobalCodeMapper.getCodeMapper();
		// When only a namespace is given, the IDDomainCodes entry whose classification equals it
		// supplies the universal ID from its code. If several entries match, the last one read
		// wins.
		if (empty(uid) && !empty(ns))
		{
			CodeMap cm = global.getCodeMap(CodeMapper.CM_IDDomainCodes);
			if (cm != null)
				for (CodeItem ci : cm.values())
					if (ns.equals(ci.getClassification()))
						uid = ci.getCode();
		}
		// With no assigning authority at all, the mapper's domainID key is tried first, with null
		// allowed so an unmapped key does not throw. After that comes the FacilityIDDomain entry
		// of MSH-4-1.
		if (empty(uid) && empty(ns))
		{
			Object o = mapper == null ? null : mapper.getValueForKey("domainID", true);
			uid = o == null ? null : o.toString();
			if (empty(uid))
			{
				String fac = t.get("/MSH-4-1");
				CodeItem ci = fac == null ? null : global.getDomainIDForFacility(fac);
				uid = ci == null ? null : ci.getDisplay();
			}
		}
		// If there is still no universal ID, the namespace itself becomes the domain, as in
		// createHl7PatIdFromXdsPatID.
		if (empty(uid))
			uid = ns;
		// A domain without a namespace takes the namespace from the classification of its IDDomain
		// entry, if one exists.
		if (!empty(uid) && empty(ns))
		{
			CodeItem ci = global.getIDDomain(uid);
			if (ci != null)
				ns = ci.getClassification();
		}
		// The domain type defaults to ISO when PID-3-4-3 is empty; the index is 0 because only the
		// first repetition is read.
		Hl7PatId pid = new Hl7PatId(id, uid, empty(type) ? "ISO" : type, ns, 0, t.get("/PID-3-5"));
		log.addInfo("Hl7AdapterUtil.getPatIdFromMsgWithMappedDomID :" + pid);
		return pid;
	}

	private static boolean empty(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
