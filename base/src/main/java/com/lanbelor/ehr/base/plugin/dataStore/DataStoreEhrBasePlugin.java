/*
 * Per-session data store plug-in that turns request objects into calls on the process-wide
 * SDSStore singleton. Each session gets its own area, created here and dropped again in destroy.
 * Application areas are made by name on demand, so their storage is located by name rather than
 * owned by any one session. Every operation first checks that the request names an area, then
 * turns store failures into EhrException with the DATASTORE code. When a Transaction is given, a
 * fine-level log line is added to it.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListItem;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The data store plug-in of a session; the objects live in the application's {@link SDSStore}.
 */
final class DataStoreEhrBasePlugin extends EhrBasePlugin<EhrConfigBase> implements DataStorePluginAccess
{
	private final SDSArea sessionArea;

	DataStoreEhrBasePlugin(EhrSessionBase session) throws Exception
	{
		super(null, session);
		// The area name is tied to the session id, so each session's objects sit in their own
		// memory map and folder.
		this.sessionArea = new SDSArea("session_" + session.getSessionId(), true);
	}

	public String getPluginName()
	{
		return DataStorePluginCreator.PLUGIN_NAME;
	}

	public String getPluginVendor()
	{
		return "Lanbelor";
	}

	public String getPluginVersion()
	{
		return "1.0";
	}

	public SDSArea getPrivateApplicationArea(String name)
	{
		// A new SDSArea is built on every call; the store locates its folder from the name alone,
		// so areas of equal name share their stored files.
		return new SDSArea(name, false);
	}

	public SDSArea getSessionArea()
	{
		return sessionArea;
	}

	public SDSListRsp listArea(SDSListRq rq) throws EhrException
	{
		return listArea(rq, null);
	}

	public SDSListRsp listArea(SDSListRq rq, Transaction t) throws EhrException
	{
		SDSArea area = _area(rq.getDataStoreArea());
		// matches() requires the whole id to fit the expression, not just part of it; a null
		// filter lists every id.
		Pattern p = rq.getRegExFilter() == null ? null : Pattern.compile(rq.getRegExFilter());
		List<String> ids = new ArrayList<String>();
		// The store merges ids kept in memory with ids found on disk, so objects written only to
		// the file system are listed too.
		for (String id : SDSStore.instance().list(area))
			if (p == null || p.matcher(id).matches())
				ids.add(id);
		// Sorting gives callers a stable order; the store returns an unordered set.
		Collections.sort(ids);
		SDSListRsp rsp = new SDSListRsp();
		for (String id : ids)
			rsp.getItmes().add(new SDSListItem(id));
		if (t != null)
			t.addFine("DataStorePlugin.listArea: " + ids.size() + " ids in " + area + " match " + rq.getRegExFilter());
		return rsp;
	}

	public SDSReadRsp readData(SDSReadRq rq) throws EhrException
	{
		return readData(rq, null);
	}

	public SDSReadRsp readData(SDSReadRq rq, Transaction t) throws EhrException
	{
		SDSArea area = _area(rq.getDataStoreArea());
		Object o;
		try
		{
			// Checked failures such as I/O or an unknown class on deserialization become DATASTORE
			// exceptions that keep the cause.
			o = SDSStore.instance().read(area, rq.getStoreID());
		}
		catch (Exception e)
		{
			throw new EhrException(EhrExceptionCode.DATASTORE, "unable to read '" + rq.getStoreID() + "' of " + area + ": " + e, e);
		}
		// A null result means nothing is stored under the id, and also covers a null store id.
		if (o == null)
			throw new EhrException(EhrExceptionCode.DATASTORE, "nothing stored under '" + rq.getStoreID() + "' in " + area);
		if (t != null)
			t.addFine("DataStorePlugin.readData: '" + rq.getStoreID() + "' read from " + area);
		return new SDSReadRsp(o);
	}

	public SDSRemoveRsp removeData(SDSRemoveRq rq) throws EhrException
	{
		return removeData(rq, null);
	}

	public SDSRemoveRsp removeData(SDSRemoveRq rq, Transaction t) throws EhrException
	{
		SDSArea area = _area(rq.getDataStoreArea());
		// The result is true if the id was dropped from memory or its file was deleted.
		boolean removed = SDSStore.instance().remove(area, rq.getStoreID());
		if (t != null)
			t.addFine("DataStorePlugin.removeData: '" + rq.getStoreID() + "' " + (removed ? "removed from " : "not found in ") + area);
		return new SDSRemoveRsp(removed);
	}

	public SDSStoreRsp storeData(SDSStoreRq rq) throws EhrException
	{
		return storeData(rq, null);
	}

	public SDSStoreRsp storeData(SDSStoreRq rq, Transaction t) throws EhrException
	{
		SDSArea area = _area(rq.getDataStoreArea());
		String id = rq.getStoreID();
		if (id == null || id.length() == 0)
			id = UUID.randomUUID().toString();
		// Without a behavior in the request, an SDSFsBehavior built from null is used.
		SDSFsBehavior b = rq.getFsBehavior() == null ? new SDSFsBehavior(null) : rq.getFsBehavior();
		// The existence check covers both memory and the area folder; it runs separately from the
		// synchronized store call, so it is not atomic with the write.
		if (!rq.isOverwrite() && SDSStore.instance().contains(area, id))
			throw new EhrException(EhrExceptionCode.DATASTORE, "'" + id + "' is already stored in " + area);
		// Non-serializable objects are rejected before any temporary file is created.
		if (b.isFileSystem() && !(rq.getStoreObj() instanceof Serializable))
			throw new EhrException(EhrExceptionCode.DATASTORE, "object of '" + id + "' is not serializable, cannot be written to the file system");
		try
		{
			SDSStore.instance().store(area, id, rq.getStoreObj(), b);
		}
		catch (NotSerializableException e)
		{
			throw new EhrException(EhrExceptionCode.DATASTORE, "object of '" + id + "' is not serializable: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			throw new EhrException(EhrExceptionCode.DATASTORE, "unable to store '" + id + "' in " + area + ": " + e, e);
		}
		if (t != null)
			t.addFine("DataStorePlugin.storeData: '" + id + "' stored in " + area + " (" + b + ")");
		return new SDSStoreRsp(id);
	}

	/**
	 * Ends the session area.
	 */
	@Override
	public void destroy(Transaction t)
	{
		// Removes the session's memory map and deletes its folder, so objects stored with
		// file-system persistence do not outlive the session.
		SDSStore.instance().dropArea(sessionArea);
	}

	private static SDSArea _area(SDSArea area) throws EhrException
	{
		// Every request must name an area; none is chosen by default.
		if (area == null)
			throw new EhrException(EhrExceptionCode.DATASTORE, "no data store area given");
		return area;
	}
}
