/*
 * Reads and writes cached proxy entries in a database, with no instance state: each call builds
 * its own handle, filter and connection. The fetch methods build a Filter rooted in a
 * ProxyCachDtoHandle, open a DtoConnect, read every match with DtoSqlFetcher, then release the
 * connection and stop their timer in a finally block. The insert, update and delete methods that
 * take one dto wrap it in a one-element list and call their list overloads. Those overloads pass
 * the list to DtoConnect along with a Vector that holds one handle. clearWithDate skips DtoConnect
 * and runs its SQL DELETE on a plain DBConnect.
 */
package com.melvitro.forward.handler.proxy;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.proxy.ProxyCachDto;
import com.melvitro.dto.proxy.ProxyCachDtoHandle;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

/**
 * DB access for cached proxy entries (fetch, insert, update, delete, cleanup).
 */
public class ProxyDBCacheBase {
	static {
		// Runs once, when the class is first loaded, so the PROXY creator factory is registered
		// with DtoGroupCreatorFac before any method here builds a handle or connection.
		DtoGroupCreatorFac.registerDtoGroupCreatorFac(new DtoCreatorFacPROXY());
	}

	/**
	 * fetch from DB all cachedResponses older than a date ...
	 * 
	 * @param date
	 * @param usage
	 * @param dtoCrea
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ProxyCachDto> getPorxyCacheDtosForTime(Date date, String usage, DtoCreatorInterface dtoCrea, ArchiveLogMessage log) throws Exception {
		// The timer is stopped in the finally block, so it covers the filter build, the fetch and
		// the cleanup even when the fetch throws.
		final TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.getPorxyCacheDtosForTime");
		log.addFine("ProxyCacheDbManag, getPorxyCacheDtosForTime start ");
		final ProxyCachDtoHandle handle = new ProxyCachDtoHandle();
		handle.setAlternativeDtoCreator(dtoCrea);
		// The log is attached as output listener only when fine logging is on, which keeps handle
		// output away from the log at coarser levels.
		if (log.shouldLogFine())
			handle.setOutPutListener(log);

		final Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(handle);
		// Both conditions sit in one AND group, so a row must match the usage and also fall before
		// the given date.
		FilterGroup fg = fe.createANDFilterGroup(new FilterValue(9, "=", usage));
		fg.setANDValue(new FilterValue(11, "<", date));// only all before this data

		final DtoConnect c = new DtoConnect();
		try {
			log.addFine("ProxyDBCacheBase, getPorxyCacheDtosForTime start fetch from DB .. ");
			c.create(2);
			// DtoSqlFetcher.all returns every matching row in one list; no paging is applied here.
			ArrayList<ProxyCachDto> resultList = new DtoSqlFetcher(c, f).all();
			if (log.shouldLog(Level.FINEST))
				log.addFinest("ProxyDBCacheBase, getPorxyCacheDtosForTime resultListFromDB :" + resultList);
			return resultList;
		} finally {
			// The connection is removed after the result list is built but before the caller gets
			// it, so the returned dtos must not rely on an open connection.
			c.remove();
			tm.stopTimer();
		}
	}// getPorxyCacheDtosForTime

	public void insert(ProxyCachDto dto, ArchiveLogMessage log) throws Exception {
		// Delegates to the list overload, so a single dto gets the same lastUpd defaulting as a
		// batch.
		ArrayList<ProxyCachDto> list = new ArrayList<ProxyCachDto>();
		list.add(dto);
		insert(list, log);
	}

	/**
	 * insert all dtos
	 * 
	 * @param listDtos
	 * @param log
	 */
	public void insert(ArrayList<ProxyCachDto> listDtos, ArchiveLogMessage log) throws Exception {
		log.addFine("ProxyDBCacheBase, insert start ");
		// Any dto without a last-update date gets the current time before insert, and dates
		// already set are kept. The dtos in the caller's list are changed in place.
		for (int i = 0; i < listDtos.size(); i++) {
			if (listDtos.get(i).getLastUpd() == null)
				listDtos.get(i).setLastUpd(new Date());
		}
		final Vector v = new Vector();
		// The Vector carries the handle that describes the dto type to DtoConnect.
		v.add(new ProxyCachDtoHandle());

		final DtoConnect c = new DtoConnect();
		c.create(1);
		try {
			c.inserts(listDtos, v);
		} finally {
			c.remove();
		}
	}

	public void update(ProxyCachDto dto, ArchiveLogMessage log) throws Exception {
		// Delegates to the list overload so one dto and a batch share one code path and one timer.
		ArrayList<ProxyCachDto> list = new ArrayList<ProxyCachDto>();
		list.add(dto);
		update(list, log);
	}

	/**
	 * updates the given Dtos in DB
	 * 
	 * @param listDtos
	 * @param log
	 */
	public void update(ArrayList<ProxyCachDto> listDtos, ArchiveLogMessage log) throws Exception {
		log.addFine("ProxyDBCacheBase, update start ");
		final TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.update-ProxyCachDtos");

		final Vector v = new Vector();
		v.add(new ProxyCachDtoHandle());

		final DtoConnect c = new DtoConnect();
		c.create(1);
		try {
			// Rows are matched by primary key, so each dto must already carry the keys of its
			// stored row.
			c.updateWithPks(listDtos, v);
		} finally {
			tm.stopTimer();
			c.remove();
		}
	}

	public void delete(ProxyCachDto dto, ArchiveLogMessage log) throws Exception {
		// Delegates to the list overload, which also fills in a missing lastUpd before deleting.
		ArrayList<ProxyCachDto> list = new ArrayList<ProxyCachDto>();
		list.add(dto);
		delete(list, log);
	}

	public void delete(ArrayList<ProxyCachDto> listDtos, ArchiveLogMessage log) throws Exception {
		log.addFine("ProxyDBCacheBase, delete start ");
		for (int i = 0; i < listDtos.size(); i++) {
			if (listDtos.get(i).getLastUpd() == null)
				listDtos.get(i).setLastUpd(new Date());
		}
		final Vector v = new Vector();
		v.add(new ProxyCachDtoHandle());

		final DtoConnect c = new DtoConnect();
		c.create(1);
		try {
			// Rows are deleted by primary key; the lastUpd values set just above are not used to
			// match rows.
			c.deleteWithPks(listDtos, v);
		} finally {
			c.remove();
		}
	}

	/**
	 * fetch from DB cached entries with the given usage and the given value for the tag.
	 * 
	 * @param tag
	 * @param value
	 * @param usage
	 * @param dtoCrea
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ProxyCachDto> getPorxyCacheDtos(int tag, String value, String usage, DtoCreatorInterface dtoCrea, ArchiveLogMessage log) throws Exception {
		final TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.getPorxyCacheDtosFromDB");
		log.addFine("ProxyDBCacheBase, getPorxyCachDtos start ");
		final ProxyCachDtoHandle handle = new ProxyCachDtoHandle();
		handle.setAlternativeDtoCreator(dtoCrea);
		if (log.shouldLogFine())
			handle.setOutPutListener(log);

		final Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(handle);
		// Usage is always one condition; the caller's tag and value add a second AND condition, so
		// the tag picks which field is compared for equality.
		FilterGroup fg = fe.createANDFilterGroup(new FilterValue(9, "=", usage));
		fg.setANDValue(new FilterValue(tag, "=", value));

		final DtoConnect c = new DtoConnect();
		try {
			log.addFine("ProxyDBCacheBase, getPorxyCacheDtos start fetch from DB .. ");
			c.create(2);
			ArrayList<ProxyCachDto> resultList = new DtoSqlFetcher(c, f).all();
			if (log.shouldLog(Level.FINEST))
				log.addFinest("ProxyDBCacheBase, getPorxyCacheDtos resultListFromDB :" + resultList);
			return resultList;
		} finally {
			c.remove();
			tm.stopTimer();
		}
	}// getPorxyCacheDtos

	/**
	 * fetch from DB cached entries matching the given id or id list for the tag.
	 * 
	 * @param tag
	 * @param idSOrList
	 * @param dtoCrea
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public ArrayList<ProxyCachDto> getPorxyCacheDtos(int tag, String idSOrList, DtoCreatorInterface dtoCrea, ArchiveLogMessage log) throws Exception {
		final TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.getPorxyCacheDtosFromDB");
		log.addFine("ProxyCacheDbManag, getPorxyCachDtos start ");
		// The filter comes from buildFilter, so idSOrList takes the same single id or comma-joined
		// list that the list-based buildFilter produces.
		final Filter f = buildFilter(tag, idSOrList, dtoCrea, log);

		DtoConnect c = new DtoConnect();
		try {
			log.addFine("ProxyCacheDbManag, getPorxyCacheDtos start fetch from DB .. ");
			c.create(2);
			ArrayList<ProxyCachDto> resultList = new DtoSqlFetcher(c, f).all();
			if (log.shouldLog(Level.FINEST))
				log.addFinest("ProxyCacheDbManag, getPorxyCacheDtos resultListFromDB :" + resultList);
			return resultList;
		} finally {
			c.remove();
			tm.stopTimer();
		}
	}// getPorxyCacheDtos

	/**
	 * deletes all cached entries in the DB before a given date and usage
	 * 
	 * @param date
	 * @return number of deleted entries
	 */
	public int clearWithDate(Date date, String usage, ArchiveLogMessage log) throws Exception {
		final TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.clearWithDate");
		// Logged at info level with the cutoff and the current time, so each cleanup run leaves a
		// trace even when fine logging is off.
		log.addInfo("ProxyCacheDbManag, clearWithDate, delete all smaller than :" + date + ", actDate :" + new Date());
		final ProxyCachDtoHandle handle = new ProxyCachDtoHandle();
		if (log.shouldLogFine())
			handle.setOutPutListener(log);

		final Filter f = new Filter();
		if (log.shouldLogFine())
			f.setOutPutListener(log);

		// This delete goes through a plain DBConnect rather than DtoConnect. Its data source is
		// chosen by the dto group index of ProxyCachDtoHandle.
		DBConnect dbCon = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(handle.getDtoGroupIndex()));
		try {
			PreparedStatement stmt = dbCon.createPrepareStatment("DELETE FROM PCA WHERE PCA_UPD < ? AND PCA_STA = ?", false);
			// The Date becomes a java.sql.Timestamp through its epoch milliseconds, so the time of
			// day is kept in the comparison.
			stmt.setTimestamp(1, new Timestamp(date.getTime()));
			stmt.setString(2, usage);
			// The count from executeInsertUpdate is returned as the number of deleted entries.
			return dbCon.executeInsertUpdate(stmt);
		} finally {
			// The connection is closed even when preparing or running the statement throws.
			dbCon.CloseConnection();
			tm.stopTimer();
		}
	}

	public Filter buildFilter(int tag, ArrayList<ProxyCachDto> listDtos, DtoCreatorInterface dtoCrea, ArchiveLogMessage log) throws Exception {
		// Each id is followed by a comma, so ids "a" and "b" become "a,b," with a trailing comma.
		// The first null id throws before any filter is built.
		String idS = "";
		for (int i = 0; i < listDtos.size(); i++) {
			String id = listDtos.get(i).getId();
			if (id == null)
				throw new Exception("ProxyCacheDbManag, buildFilter ID of dto == null");
			idS += id + ",";
		}
		return buildFilter(tag, idS, dtoCrea, log);
	}

	public Filter buildFilter(int tag, String idSOrList, DtoCreatorInterface dtoCrea, ArchiveLogMessage log) throws Exception {
		final ProxyCachDtoHandle handle = new ProxyCachDtoHandle();
		handle.setAlternativeDtoCreator(dtoCrea);
		if (log.shouldLogFine())
			handle.setOutPutListener(log);

		// A template dto carries the tag value, and Filter.addWhere derives the where clause of
		// the filter from it.
		final ProxyCachDto filterDto = new ProxyCachDto();
		filterDto.setDtoValueFast(tag, idSOrList);

		final Filter f = new Filter();
		if (log.shouldLogFine())
			f.setOutPutListener(log);
		Filter.addWhere(handle, filterDto, f.createFetchResultAndRelation(handle), null, false, true);
		return f;
	}
}
