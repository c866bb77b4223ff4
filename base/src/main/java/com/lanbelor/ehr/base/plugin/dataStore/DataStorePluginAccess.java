/*
 * Contract of the data store plug-in that sessions look up by name. Callers pick an area, either
 * per session or shared by name across the application, and then list, read, store or remove
 * objects by string id in it. Each operation has an overload without a Transaction that behaves
 * the same and just logs nothing.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Access to the data store plug-in ("DataStorePlugin"): objects stored by id in areas.
 */
public interface DataStorePluginAccess extends EhrBasePluginAccess
{
	/**
	 * @return the area of that name shared by all sessions of the application
	 */
	SDSArea getPrivateApplicationArea(String name);

	/**
	 * @return the area of this session; it ends with the session
	 */
	SDSArea getSessionArea();

	/**
	 * Returns the ids of the request's area that match its optional regular expression.
	 */
	SDSListRsp listArea(SDSListRq rq) throws EhrException;

	SDSListRsp listArea(SDSListRq rq, Transaction t) throws EhrException;

	/**
	 * @throws EhrException nothing stored under the id
	 */
	SDSReadRsp readData(SDSReadRq rq) throws EhrException;

	SDSReadRsp readData(SDSReadRq rq, Transaction t) throws EhrException;

	/**
	 * Reports whether anything was removed; an unknown id is not an error.
	 */
	SDSRemoveRsp removeData(SDSRemoveRq rq) throws EhrException;

	SDSRemoveRsp removeData(SDSRemoveRq rq, Transaction t) throws EhrException;

	/**
	 * Returns the id actually used, which may have been generated.
	 */
	SDSStoreRsp storeData(SDSStoreRq rq) throws EhrException;

	SDSStoreRsp storeData(SDSStoreRq rq, Transaction t) throws EhrException;
}
