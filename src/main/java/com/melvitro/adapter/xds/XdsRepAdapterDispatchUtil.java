/*
 * Selects which repository adapter configurations apply to an incoming XDS submission and, for a
 * dispatcher, hands the submission to the adapters of matching child forward domains. Each
 * candidate adapter is tested by filterOneAdapter against the request's remote address, host,
 * servlet path, patient ID domain, author institutions, departments and dynamic metadata groups,
 * and the first failing check rejects it. checkFilterValue and checkDynFilter read comma-separated
 * terms or groups left to right, joining each to the result so far with a '&' (AND) or '|'/no
 * prefix (OR) and stopping as soon as the outcome is fixed. getCachedXdsRepAdapter stores its
 * filtered adapter list in the device configuration's shared cache under a key built from all
 * filter inputs.
 */
package com.melvitro.adapter.xds;

import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance carries the context of one submission, used by handleDispatchAdapter to filter
 * child domains and then passed on unchanged to the handler for every adapter it runs.
 */
public class XdsRepAdapterDispatchUtil
{
	/**
	 * Supplies the dispatcher whose child forward domains are filtered and dispatched.
	 */
	private SpiritXdsRepAdapterCfg xdsRepAdapter;

	private ArchiveLogMessage log;

	/**
	 * Request attributes that are matched against each adapter's filters and also forwarded to the
	 * handler.
	 */
	private String hostName, servletPath, RemoteAddr;

	private List<FolderItem> foldItems;

	/**
	 * Only the first element feeds the dynamic filters; the whole list is forwarded to the
	 * handler.
	 */
	private List<DocumentItem> docItems;

	private SourceDocumentItem[] itemsAttach;

	/**
	 * Source of the patient ID and of the author institutions used for filtering.
	 */
	private SubmissionSetItem ssItem;

	private XdsRepAdapterHandler repAdaHanlder;

	/**
	 * Forms part of each timeline key, so completion marks from one transaction count don't hide
	 * adapters in another.
	 */
	private int transactionCnt = 0;

	/**
	 * Shared with the handler; records which adapters have already run for this transaction.
	 */
	private FQTimeLine timeLine;

	private MXUAToken token = null;

	private List<AssociationItem> assocs = null;

	/**
	 * Stores the given references as they are, so later changes to these lists by the caller are
	 * seen here.
	 */
	public XdsRepAdapterDispatchUtil(final MXUAToken token, final SpiritXdsRepAdapterCfg xdsRepAdapter, final ArchiveLogMessage log, final String hostName, final String servletPath, final String RemoteAddr, final List<FolderItem> foldItems, final List<DocumentItem> docItems, SourceDocumentItem[] itemsAttach, SubmissionSetItem ssItem,
			List<AssociationItem> assocs, XdsRepAdapterHandler repAdaHanlder, int transactionCnt, FQTimeLine timeLine)
	{
		this.token = token;
		this.xdsRepAdapter = xdsRepAdapter;
		this.log = log;
		this.hostName = hostName;
		this.servletPath = servletPath;
		this.RemoteAddr = RemoteAddr;
		this.foldItems = foldItems;
		this.docItems = docItems;
		this.itemsAttach = itemsAttach;
		this.ssItem = ssItem;
		this.repAdaHanlder = repAdaHanlder;
		this.transactionCnt = transactionCnt;
		this.timeLine = timeLine;
		this.assocs = assocs;

	}

	/**
	 * Returns null when nothing was dispatched or every dispatched adapter returned null; the
	 * first non-null handler response is returned at once and the remaining domains are skipped.
	 * Elapsed milliseconds are logged from the start time taken on the next line.
	 */
	public String handleDispatchAdapter() throws Exception
	{
		long stop = System.currentTimeMillis();
		SpiritAdaNotifyDispatcher dispAda = xdsRepAdapter.getApdapterDispatch();
		// Filled by the PIX query and read by key, one key per patient domain the patient is known
		// in.
		HashMap mapPatExists = null;
		if (dispAda != null && dispAda.getChildsHl7FwDomains() != null && dispAda.getChildsHl7FwDomains().length > 0)
		{

			log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> " + dispAda.getAdapterName());
			log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> before filter  '" + dispAda.getChildsHl7FwDomains().length + "' SpiritHl7ForwardDomains for AdaDispatche :" + dispAda.getAdapterName());
			// Filtering runs before the null check below, so filterOneAdapter receives this value
			// first.
			Hl7PatId xdsPID = Hl7PatId.createHl7PatIdFromXdsPatID(ssItem.getPatientID());
			ArrayList<SpiritHl7ForwardDomain> listDispatchFws = filterForwardDomains(dispAda, xdsPID);
			log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> after filter  '" + listDispatchFws.size() + "' SpiritHl7ForwardDomains for AdaDispatche :" + dispAda.getAdapterName());

			// The PIX query is issued only when at least one forward domain passed the filters.
			if (listDispatchFws.size() > 0)
			{
				Hl7AdapterUtil adaUtil = new Hl7AdapterUtil(log);
				log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> XdsPatID from DOC :" + ssItem.getPatientID());
				log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> converted Hl7PatId :" + xdsPID);

				if (xdsPID == null)
				{
					throw new Exception("XdsRepAdapterDispatchUtil.handleDispatchAdapter Hl7PatId == null !!!!!");
				}

				log.addInfo("pixQCfg != null !!! do PixQ for know all IDS to dispatch ...");
				TransactionTimerSwap tms = new TransactionTimerSwap("XdsRepAdaDispatch.queryPix", log);
				mapPatExists = adaUtil.queryPix(new PixQID(xdsPID), dispAda);
				tms.stopAndReset();

				for (int i = 0; i < listDispatchFws.size(); i++)
				{
					SpiritHl7ForwardDomain hl7fwDom = listDispatchFws.get(i);
					log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> handle '" + hl7fwDom.getName() + " for domID :" + hl7fwDom.getDomainID());
					// A forward domain may name several patient domains separated by commas; the
					// entries are trimmed, so "1.2.3, *" yields "1.2.3" and "*".
					String[] allDoms = hl7fwDom.getDomainID().split(",");
					for (int j = 0; j < allDoms.length; j++)
					{
						String usedDom = allDoms[j].trim();
						// "*" dispatches whatever the PIX result is, so for "1.2.3, *" with 1.2.3
						// absent from the map, the first entry is logged as not found and "*"
						// still triggers the adapter.
						if (!mapPatExists.containsKey(usedDom) && !usedDom.equals("*"))
						{
							// domain not found, don't dispatch
							log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> domain -- not found '" + hl7fwDom.getName() + " for domID :" + usedDom);
						}
						else
						{
							// domain found dispatch ...
							log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> domain ++ match '" + hl7fwDom.getName() + " for domID :" + usedDom);

							// The key joins the adapter name and transaction count, so two forward
							// domains using the same adapter name run it only once per
							// transaction, and a rerun with the same timeline skips adapters
							// already marked done.
							if (timeLine.isDone("XdsRepAdapterDispatchUtil.handleDispatchAdapter" + hl7fwDom.getRepAdaCfg().getName() + "_" + transactionCnt) == false)
							{
								String rsp = repAdaHanlder.handleOneAdapter(token, hl7fwDom.getRepAdaCfg(), log, foldItems, docItems, itemsAttach, ssItem, assocs, hostName, servletPath, RemoteAddr, transactionCnt, timeLine);
								// Returning here leaves no timeline mark for this adapter, so it
								// is not treated as done.
								if (rsp != null)
								{
									return rsp;
								}
								timeLine.addTimeLineInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter" + hl7fwDom.getRepAdaCfg().getName() + "_" + transactionCnt, null);
								// Stops after the first matching domain entry so one forward
								// domain dispatches its adapter at most once, even if several of
								// its domains match.
								break;
							}
						}
					}
				}
			}
			else
			{
				log.addInfo("No dispatch !! ");
			}
		}
		else
		{
			log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter -> no DispatchAdapter or DispatchChildDomains found ...");
		}
		log.addInfo("XdsRepAdapterDispatchUtil.handleDispatchAdapter all done in :" + (System.currentTimeMillis() - stop));
		return null;
	}

	/**
	 * Returns the child forward domains whose adapter passes filterOneAdapter, kept in the
	 * dispatcher's configured order; children without an adapter configuration are left out.
	 */
	private ArrayList<SpiritHl7ForwardDomain> filterForwardDomains(SpiritAdaNotifyDispatcher dispAda, Hl7PatId xdsPID) throws Exception
	{
		ArrayList listUsedDomainFw = new ArrayList();
		List<AuthorMetadata> Institutions = ssItem.getAuthor();
		if (Institutions == null)
		{
			Institutions = new ArrayList<AuthorMetadata>();
		}
		// Always empty here, so an adapter with a department filter is rejected by
		// filterOneAdapter.
		String[] Department = new String[0];
		for (int i = 0; i < dispAda.getChildsHl7FwDomains().length; i++)
		{
			SpiritHl7ForwardDomain domainFw = dispAda.getChildsHl7FwDomains()[i];
			SpiritXdsRepAdapterCfg repAdapCfg = domainFw.getRepAdaCfg();
			if (repAdapCfg == null)
			{
				log.addInfo("XdsRepAdapterDispatchUtil.getDispatchDomainFws -> RepAdaCfg is null  in : " + domainFw.getName() + " ..... continue ...");
				continue;
			}
			// The dynamic filter groups are built per adapter from its own filter definition, the
			// first document (or null when there are no documents) and the submission set.
			ArrayList list = SpiritXdsRepAdapterCfg.createDynFilter(repAdapCfg.getDynFilter(), docItems != null && docItems.size() > 0 ? docItems.get(0) : null, ssItem, log);

			boolean add = filterOneAdapter(repAdapCfg, RemoteAddr, servletPath, Institutions, Department, hostName, log, xdsPID, list);
			if (add)
			{
				log.addInfo("XdsRepAdapterDispatchUtil.getDispatchDomainFws -> Do use DomainFw " + domainFw.getName());
				listUsedDomainFw.add(domainFw);
			}
			else
			{
				log.addInfo("XdsRepAdapterDispatchUtil.getDispatchDomainFws -> Do NOT use DomainFw :" + domainFw.getName());
			}
		}
		return listUsedDomainFw;
	}

	/**
	 * Yields null for a null or empty list rather than failing.
	 */
	public static DocumentItem getFirstDocItem(List<DocumentItem> docItems)
	{
		return docItems != null && docItems.size() > 0 ? docItems.get(0) : null;
	}

	/**
	 * Returns the input adapters that pass filterOneAdapter for these request and metadata values,
	 * reusing a cached list when the same key was seen before. ssI and docPid must not be null,
	 * since the author list and the patient domain ID are read from them unconditionally.
	 */
	public static ArrayList getCachedXdsRepAdapter(String SndRemoteAddr, String ServletPath, String hostName, ArchiveLogMessage log, Hl7PatId docPid, List<DocumentItem> docItems, SubmissionSetItem ssI) throws Exception
	{
		long stop = System.currentTimeMillis();

		List<AuthorMetadata> authors = ssI.getAuthor();
		String[] Department = new String[0];
		String inst = "";
		if (authors == null)
		{
			authors = new ArrayList<AuthorMetadata>();
		}
		// Every institution of every author is appended with a trailing underscore, so
		// institutions "A" and "B" give "A_B_" in the key.
		for (AuthorMetadata author : authors)
		{
			for (String authorInstitution : author.getAuthorInstitution())
			{
				inst += authorInstitution + "_";
			}
		}
		// Always empty, matching the empty Department array passed to filterOneAdapter.
		String depart = "";
		DocumentItem docItem = getFirstDocItem(docItems);
		String dynFilterStr = SpiritXdsRepAdapterCfg.createFilterStrFromAllDynFitlerTags(docItem, ssI, log);

		// cache key built from all filter inputs
		String fullStr = SndRemoteAddr + "-hn" + hostName + "-sp" + ServletPath + "-dp" + docPid.getDomainId() + "-in" + inst + "-de" + depart + dynFilterStr;
		// Only the patient's domain ID, not the ID itself, enters the key, so patients of the same
		// domain with equal other inputs share one cache entry.
		ArrayList adpaters = (ArrayList) DcmDeviceCfg.getInstance().getCachedXdsRepAdapter().get(fullStr);

		if (adpaters == null)
		{
			log.addInfo("no cachedXdsRepAdapters found for " + fullStr);
			adpaters = new ArrayList();
			Iterator it = DcmDeviceCfg.getInstance().getXdsRepAdapters().keySet().iterator();
			log.addFine("try to find XdsRepAdapters ... available >" + DcmDeviceCfg.getInstance().getXdsRepAdapters().size());

			while (it.hasNext())
			{
				SpiritXdsRepAdapterCfg adpater = (SpiritXdsRepAdapterCfg) DcmDeviceCfg.getInstance().getXdsRepAdapters().get(it.next().toString());
				// Adapters that are not input adapters are never candidates, whatever their
				// filters.
				if (!adpater.isInputAdapter())
				{
					log.addInfo("isInputAdapter == false .... do not use ... " + adpater.getName());
					continue;
				}
				ArrayList list = SpiritXdsRepAdapterCfg.createDynFilter(adpater.getDynFilter(), docItem, ssI, log);

				boolean filterOneAdapter = filterOneAdapter(adpater, SndRemoteAddr, ServletPath, authors, Department, hostName, log, docPid, list);
				if (filterOneAdapter)
				{
					log.addInfo("found XdsRepAdapter :" + adpater.getName());

					adpaters.add(adpater);
				}
				else
				{
					log.addInfo("Do not use XdsRepAdapter :" + adpater.getName());
				}
			}

			// An empty result is cached as well, so later calls with the same key skip filtering
			// and get an empty list.
			DcmDeviceCfg.getInstance().getCachedXdsRepAdapter().put(fullStr, adpaters);
		}
		else
		{
			log.addInfo("xdsRepAdapters found in cache ... for " + fullStr);

		}
		log.addInfo(adpaters.size() + " xdsRepAdapters found in : '" + (System.currentTimeMillis() - stop) + "' for " + fullStr);

		// On a cache hit the returned list is the cached instance itself, so a caller that changes
		// it changes the cache entry.
		return adpaters;
	}

	/**
	 * Checks run in a fixed order and the first failing one returns false; a null or empty
	 * configured value skips that check. docPid must not be null, because its domain ID is logged
	 * even when no PID domain filter is set.
	 */
	public static boolean filterOneAdapter(SpiritXdsRepAdapterCfg adpater, String SndRemoteAddr, String ServletPath, List<AuthorMetadata> authors, String[] Department, String hostName, ArchiveLogMessage log, Hl7PatId docPid, ArrayList<String[]> dynFilter)
	{
		if (authors == null)
		{
			authors = new ArrayList<AuthorMetadata>();
		}
		if (Department == null)
		{
			Department = new String[0];
		}
		log.addInfo("XdsRepAdapterDispatchUtil.filterOneAdapter -> start to filter adapter : " + adpater.getName());

		// an empty filter value in the config always matches
		if (adpater.getSndRemoteAddr() != null && adpater.getSndRemoteAddr().length() != 0 && !checkFilterValue(adpater.getSndRemoteAddr(), SndRemoteAddr, log))
		{
			log.addFine("SndRemoteAddr = FALSE  (cfg = '" + adpater.getSndRemoteAddr() + "', received  = '" + SndRemoteAddr + "')");
			return false;
		}
		log.addFine("SndRemoteAddr = TRUE  (cfg = '" + adpater.getSndRemoteAddr() + "', received  = '" + SndRemoteAddr + "')");

		// Same pattern as the remote address check: the configured host filter is tested against
		// hostName only when set.
		if (adpater.getSrvAddr() != null && adpater.getSrvAddr().length() != 0 && !checkFilterValue(adpater.getSrvAddr(), hostName, log))
		{
			log.addFine("SrvAddr = FALSE  (cfg = '" + adpater.getSrvAddr() + "', received  = '" + hostName + "')");
			return false;
		}
		log.addFine("SrvAddr = TRUE  (cfg = '" + adpater.getSrvAddr() + "', received  = '" + hostName + "')");

		if (adpater.getServletPath() != null && adpater.getServletPath().length() != 0 && !checkFilterValue(adpater.getServletPath(), ServletPath, log))
		{
			log.addFine("ServletPath = FALSE  (cfg = '" + adpater.getServletPath() + "', received  = '" + ServletPath + "')");
			return false;
		}
		log.addFine("ServletPath = TRUE  (cfg = '" + adpater.getServletPath() + "', received  = '" + ServletPath + "')");

		if (adpater.getPidDomID() != null && adpater.getPidDomID().length() != 0 && !checkFilterValue(adpater.getPidDomID(), docPid.getDomainId(), log))
		{
			log.addFine("PidDomID = FALSE  (cfg = '" + adpater.getPidDomID() + "', received  = '" + docPid.getDomainId() + "')");
			return false;
		}
		log.addFine("PidDomID = TRUE  (cfg = '" + adpater.getPidDomID() + "', received  = '" + docPid.getDomainId() + "')");

		// An institution filter passes when any one institution of any author matches; with no
		// authors, found stays false and only an unset institution filter lets the adapter
		// through.
		boolean found = false;
		for (AuthorMetadata author : authors)
		{
			for (String authorInstitution : author.getAuthorInstitution())
			{
				if (adpater.getInstitution() != null && adpater.getInstitution().length() != 0 && !checkFilterValue(adpater.getInstitution(), authorInstitution, log))
				{
					log.addFine("Institution = FALSE  (cfg = '" + adpater.getInstitution() + "', received  = '" + authorInstitution + "')");
					continue;
				}
				log.addFine("Institution = TRUE  (cfg = '" + adpater.getInstitution() + "', received  = '" + authorInstitution + "')");
				found = true;
			}
		}
		if (!found)
		{
			if (adpater.getInstitution() != null && adpater.getInstitution().length() > 0)
			{
				return false;
			}
		}
		// Same rule as for institutions: with an empty Department array found stays false, so a
		// configured department filter always rejects.
		found = false;
		for (int i = 0; i < Department.length; i++)
		{
			if (adpater.getDepartment() != null && adpater.getDepartment().length() != 0 && !checkFilterValue(adpater.getDepartment(), Department[i], log))
			{
				log.addFine("Department = FALSE  (cfg = '" + adpater.getDepartment() + "', received  = '" + Department[i] + "')");
			}
			else
			{
				log.addFine("Department = TRUE  (cfg = '" + adpater.getDepartment() + "', received  = '" + Department[i] + "')");
				found = true;
			}
		}
		if (!found)
		{
			if (adpater.getDepartment() != null && adpater.getDepartment().length() > 0)
			{
				return false;
			}
		}
		// All fixed filters passed, so the dynamic groups decide the result.
		return checkDynFilter(dynFilter, log);
	}

	// comma separated filter values; a leading '&' joins with AND, '|' or nothing joins with OR
	private static boolean checkFilterValue(String a, String b, ArchiveLogMessage log)
	{
		log.addInfo("XdsRepAdapterDispatchUtil start checkFilter (fitlerFromCfg :" + a + ") --->>> (value :" + b + ")");
		// The split path is taken only when the filter has a comma; a value containing commas
		// against a single-term filter is matched whole by the regex.
		if (a.indexOf(",") != -1)
		{
			String[] sa = a.split(",");
			String[] sb = b.split(",");
			boolean found = false;
			for (int i = 0; i < sa.length; i++)
			{
				// When filter and value have the same number of comma-separated parts they are
				// paired by position; otherwise every term is tested against the whole value.
				String bb = b;
				if (sa.length == sb.length)
				{
					bb = sb[i];
				}
				boolean isAnd = false;
				// The prefix must follow the comma directly, because the term is not trimmed
				// before this check; a prefix on the first term is stripped but has no effect
				// since nothing precedes it.
				if (sa[i].startsWith("&"))
				{
					sa[i] = sa[i].substring(1, sa[i].length());
					isAnd = true;
				}
				else if (sa[i].startsWith("|"))
				{
					sa[i] = sa[i].substring(1, sa[i].length());
				}

				// Terms are combined left to right with no precedence: for "A,&B" against "A",
				// term A matches, then the AND term B is tested and fails, so the loop ends with
				// false.
				if (i > 0)
				{
					if (!isAnd && !found)
					{
						// last false and this is or: keep checking
						log.addFine("XdsRepAdapterDispatchUtil checkFilterValue last was false -> next is N O and filter -> continue ..");
					}
					else if (!isAnd && found)
					{
						// last true and this is or
						log.addInfo("XdsRepAdapterDispatchUtil checkFilterValue last was true -> next is N O and filter -> return true");

						return true;
					}
					else if (isAnd && !found)
					{
						// last false and this is and
						log.addInfo("XdsRepAdapterDispatchUtil checkFilterValue last was false -> next is and filter -> return false");
						return false;
					}
				}
				// found always holds the result of the last evaluated term only, which is what the
				// next operator is joined to.
				if (equalsFilterValue(sa[i], bb, log))
				{
					log.addFinest("XdsRepAdapterDispatchUtil checkFilterValue with loop found = true..");
					found = true;
				}
				else
				{
					log.addFinest("XdsRepAdapterDispatchUtil checkFilterValue with loop found = false..");
					found = false;
				}

			}
			log.addInfo("XdsRepAdapterDispatchUtil checkFilterValue -> (loop) exit :" + found);
			return found;

		}
		else
		{// single value, no split needed
			// A filter with a single value returns its regex result directly.
			boolean found = equalsFilterValue(a, b, log);
			log.addInfo("XdsRepAdapterDispatchUtil checkFilterValue -> (no loop) :" + found);
			return found;
		}
	}

	/**
	 * The filter is a regular expression that must match the whole value, as String.matches
	 * requires; a leading '!' negates the match and a leading '=' is stripped with the same effect
	 * as no prefix.
	 */
	private static boolean equalsFilterValue(String a, String b, ArchiveLogMessage log)
	{
		// Only the filter is trimmed; the received value is matched as given, so surrounding
		// spaces in it can make a match fail.
		a = a.trim();
		if (a.startsWith("!"))
		{
			a = a.substring(1, a.length());
			log.addFine("XdsRepAdapterDispatchUtil matchesFilterValue filter with (NOT " + b + " matches " + a + ")");
			return !b.matches(a);
		}
		else if (a.startsWith("="))
		{
			a = a.substring(1, a.length());
			log.addFine("XdsRepAdapterDispatchUtil matchesFilterValue filter with (= " + b + " matches " + a + ")");
			return b.matches(a);
		}
		else
		{
			log.addFine("XdsRepAdapterDispatchUtil matchesFilterValue filter with (=" + b + " matches " + a + ")");

			return b.matches(a);
		}
	}

	/**
	 * A null list or an empty list both return true, so an adapter without dynamic groups is not
	 * restricted by them.
	 */
	private static boolean checkDynFilter(ArrayList<String[]> dynFilter, ArchiveLogMessage log)
	{
		// each entry: { groupCfg, valuesCfg, groupOperator }
		boolean equals = false;
		if (dynFilter == null)
		{// no groups not check
			return true;
		}
		log.addFine("XdsRepAdapterDispatchUtil checkDynFilter -> dynFilter.size :" + dynFilter.size());
		for (int i = 0; i < dynFilter.size(); i++)
		{
			boolean isAnd = false;
			String fCfg = dynFilter.get(i)[0].trim();
			String groupOperator = dynFilter.get(i)[2].trim();

			log.addFine("XdsRepAdapterDispatchUtil checkDynFilter  groupOperator :" + groupOperator);
			log.addFine("XdsRepAdapterDispatchUtil checkDynFilter  groupCfg :" + fCfg);
			log.addFine("XdsRepAdapterDispatchUtil checkDynFilter valuesCfg :" + dynFilter.get(i)[1]);

			// The operator is trimmed before and after stripping '&' or '|', so "& !" is read as
			// AND followed by a negation.
			if (groupOperator.startsWith("&"))
			{
				groupOperator = groupOperator.substring(1, groupOperator.length()).trim();

				isAnd = true;
			}
			else if (groupOperator.startsWith("|"))
			{
				groupOperator = groupOperator.substring(1, groupOperator.length()).trim();

			}
			// Groups join the result so far exactly as terms do in checkFilterValue: an OR after a
			// true result returns true, and an AND after a false result returns false.
			if (i > 0)
			{
				if (!isAnd && !equals)
				{
					// last false and this is or: keep checking
					log.addFine("XdsRepAdapterDispatchUtil checkDynFilter -> last was false -> next is N O and filter -> continue ..");
				}
				else if (!isAnd && equals)
				{
					// last true and this is or
					log.addInfo("XdsRepAdapterDispatchUtil checkDynFilter -> last was true -> next is N O and filter -> return true");

					return true;
				}
				else if (isAnd && !equals)
				{
					// last false and this is and
					log.addInfo("XdsRepAdapterDispatchUtil checkDynFilter -> last was false -> next is and filter -> return false");
					return false;
				}
			}
			// The negation applies after the combining step, so the inverted result is what the
			// next group is joined to.
			boolean isNot = false;
			if (groupOperator.startsWith("!"))
			{
				isNot = true;
			}

			// The group's configured filter is matched against the values collected for it, using
			// the same comma and prefix rules as the fixed filters.
			equals = checkFilterValue(fCfg, dynFilter.get(i)[1], log);
			if (isNot)
			{
				equals = !equals;
			}

		}
		// Needed because with no groups the loop never sets equals, which would otherwise return
		// false.
		if (dynFilter.size() == 0)
		{
			log.addInfo("XdsRepAdapterDispatchUtil checkDynFilter -> dynFilter.size() == 0 return true ");
			return true;
		}
		log.addInfo("XdsRepAdapterDispatchUtil checkDynFilter -> return :" + equals);
		return equals;
	}

	/**
	 * Builds a sample document and submission set, parses a two-group dynamic filter expression
	 * against them, evaluates it and logs the elapsed time and the combined filter string; the
	 * loop runs once.
	 */
	public static void main(String[] args)
	{
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("XdxsRepFilterTest"), "MyFistFiler test :) ");

		DocumentItem d = new DocumentItem("");
		d.setMimeType(new MimeType("myCda", "111111111111111"));
		d.setFormatCode(new IHEClassification("myCdaFormCode", "11111111", "11111111111111"));
		d.setHomeCommunityID("homeCID1");

		SubmissionSetItem ss = new SubmissionSetItem("");
		ss.setContentTypeCode(new IHEClassification("ctc1", "11111111", "11111111111111"));

		ArrayList dynFiterGroups = null;
		try
		{
			long stop = System.currentTimeMillis();
			for (int i = 0; i < 1; i++)
			{
				dynFiterGroups = SpiritXdsRepAdapterCfg.createDynFilter("(DMD.mime_type=myCda;DMD.format_code=&myCdaFormCode;SSMD.content_type_code=&ctc1;dmd.home_community_id=&homeCID1) ( & DMD.mime_type=!myCda1;DMD.format_code=&!myCdaFormCode1;SSMD.content_type_code=&ctc1) ", d, ss, log);

				// The result is not printed; checkDynFilter logs its own outcome through log.
				checkDynFilter(dynFiterGroups, log);
				log.addInfo("done in :" + (System.currentTimeMillis() - stop));
				log.addInfo("FilterStrFromAllDynFitlerTags: " + SpiritXdsRepAdapterCfg.createFilterStrFromAllDynFitlerTags(d, ss, log));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
