/*
 * Checks a storage commitment request against the database. The constructor reads each referenced
 * SOP instance and class UID from RefSOPSeq into an InstanceConsistencyMap, and each instance
 * starts in both the all map and the failed map. checkDB then fetches series with their instances
 * and file locations for those UIDs, in one select or in chunks. An instance whose stored SOP
 * class matches and that has a file location moves into the success map with its file and MD5.
 * getConsistencyMap returns that same map, which holds results only after checkDB has run.
 */
package com.melvitro.archive.util.consistency;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.FLInstanceList;
import com.melvitro.dto.base.FLInstanceListItem;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.util.consistency.InstanceConsistency;
import com.melvitro.util.consistency.InstanceConsistencyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.SpecificCharacterSet;
import org.dcm4che.dict.Tags;

/**
 * Prueft, ob alle StgCmtRQ gespeicherten Instances in der DB vorhanden sind
 */
public class DBCheck
{
	/**
	 * Keyed by SOP instance UID. The all map fixes the set of requested instances; the failed and
	 * success maps are updated by checkDB.
	 */
	private InstanceConsistencyMap instanceConsistencyMap = null;
	private ArchiveLogMessage log = null;
	private Dataset dsStgCmtRQ = null;
	/**
	 * Passed to each series together with onlyFLcalled to pick which file locations count; the
	 * two-argument constructor leaves both null.
	 */
	private String onlyFLType = null;
	private String onlyFLcalled = null;

	public DBCheck(Dataset dsStgCmtRQ, ArchiveLogMessage log, String onlyFLType, String onlyFLcalled) throws Exception
	{
		this.log = log;
		this.dsStgCmtRQ = dsStgCmtRQ;
		this.onlyFLType = onlyFLType;
		this.onlyFLcalled = onlyFLcalled;
		init();
	}	

	public DBCheck(Dataset dsStgCmtRQ, ArchiveLogMessage log) throws Exception
	{
		this.log = log;
		this.dsStgCmtRQ = dsStgCmtRQ;
		init();
	}

	/**
	 * Throws on a blank instance or class UID, on a repeated instance UID, or on an empty
	 * sequence, so a constructed DBCheck holds at least one unique instance.
	 */
	private void init() throws Exception
	{
		long stop = System.currentTimeMillis();
		instanceConsistencyMap = new InstanceConsistencyMap();
		DcmElement refSOPSeq = dsStgCmtRQ.get(Tags.RefSOPSeq);
		SpecificCharacterSet charset = dsStgCmtRQ.getSpecificCharacterSet();
		// Calling vm with the dataset's character set gives the number of items in the sequence,
		// which the loop walks by index.
		int n = refSOPSeq.vm(charset);
		for (int i=0; i<n; i++)
		{
			Dataset refSOP = refSOPSeq.getItem(i);
			String iuid = refSOP.getString(Tags.RefSOPInstanceUID);
			String cuid = refSOP.getString(Tags.RefSOPClassUID);

			if (iuid==null || iuid.trim().length()==0)
			{
				throw new Exception ("DBCheck: RefSOPInstanceUID in refSOPSeq == null");
			}
			if (cuid==null || cuid.trim().length()==0)
			{
				throw new Exception ("DBCheck: RefSOPClassUID in refSOPSeq == null");
			}

			InstanceConsistency instCons = new InstanceConsistency(iuid, cuid);
			// put returns the previous mapping, so a non-null result means this UID was already
			// seen.
			if (instanceConsistencyMap.getAllInstances().put(iuid, instCons)!=null)
			{
				throw new Exception ("DBCheck: refSOPSeq conains duplicate RefSOPInstanceUID >"+iuid);
			}
			// Each requested instance starts as failed; checkDB removes it once the database
			// returns it.
			instanceConsistencyMap.getFailedInstances().put(iuid, instCons);
		}
		log.addInfo("DBCheck: convert dataset to InstanceConsistency obj in >"+ (System.currentTimeMillis() - stop)+" / instanceConsistencyMap.size : "+instanceConsistencyMap.getAllInstances().size());
		
		if (instanceConsistencyMap.getAllInstances().size()==0)
			throw new Exception("instanceConsistencyMap == empty (RefSOPSeq) !!! ");
	
	}
	/**
	 * Works on the map built in init, not a copy, so a second call carries on from the state the
	 * first call left.
	 */
	public InstanceConsistencyMap checkDB() throws Exception
	{
		long stop = System.currentTimeMillis();
		ArrayList list = getDBResult();
		log.addInfo("DBCheck getDBResult in >"+ (System.currentTimeMillis() - stop)+"     size = "+list.size());
		
		stop = System.currentTimeMillis();
		for (int i = 0; i<list.size();i++)
		{
			SeriesDto ser = (SeriesDto)list.get(i);

			//Muss fuer jede Series gemacht werden - da durch den oberen Filter "instanceConsistencyMap" ohnehin nur Instances die fuer 
			//diesen Stgcmt gesucht werden enthalten sind ist der Aufwand minimal.....
			HashMap  mapInstanceFL = ser.getFLInstanceMap(onlyFLcalled, onlyFLType);
			
			ArrayList listInstances = ser.getInstances();
			for (int j = 0; j <listInstances.size();j++)
			{
				InstanceDto inst = (InstanceDto)listInstances.get(j);
				String instUid = inst.getSopInstanceUID();
				// Removed before any check. An instance with no file location therefore ends up in
				// neither the failed map nor the success map, because only the success branch
				// below adds it back.
				instanceConsistencyMap.getFailedInstances().remove(instUid);
	
				InstanceConsistency instCons = (InstanceConsistency) instanceConsistencyMap.getAllInstances().get(instUid);
				// An instance that the query returned but the request did not list is logged and
				// skipped.
				if (instCons==null)
				{
					log.addError("InstanceConsistency for instUid "+instUid+ " is NULL");
					continue;
				}
				// A matching SOP class alone does not give success; the instance also needs a
				// first file location in the series map.
				if (instCons.getClassUID().equals(inst.getSopClassUID()))
				{
					
					FLInstanceList flInstList = (FLInstanceList) mapInstanceFL.get(instUid);
					if (flInstList==null)
					{
						log.addWarn("FLInstanceList = null ?? "+instUid + " not found on fs with onlyFLcalled >"+onlyFLcalled+" onlyFLType >"+onlyFLType);
						continue;
					}
						
					// Only the location at index 0 supplies the file and MD5.
					FLInstanceListItem location = flInstList.getLocation(0);
					if (location==null)
					{
						log.addWarn("FLInstanceListItem = null ?? "+instUid + " not found on fs with onlyFLcalled >"+onlyFLcalled+" onlyFLType >"+onlyFLType);
						continue;
					}

					// Clears any earlier failure state on this object before recording it as a
					// success.
					instCons.setFailReason(null);
					instCons.setStatus(0);
					instCons.setFile(location.getDto().toFile(instUid));
					instCons.setMd5(location.getMd5());
				
					instanceConsistencyMap.getSuccesInstances().put(instUid, instCons);
	
					
				}
				else
				{
					// Records the mismatch with status 281 and clears the file and MD5.
					instCons.setFailReason("SOPClass-mismatch  request["+ instCons.getClassUID()+"]"+" stored object ["
							+ inst.getSopClassUID()+"]");
					instCons.setStatus(281);
					instCons.setFile(null);
					instCons.setMd5(null);
					// Removing any success entry lets a mismatch win, even if the same UID was
					// marked successful from another series.
					instanceConsistencyMap.getSuccesInstances().remove(instUid);
					instanceConsistencyMap.getFailedInstances().put(instUid, instCons);	
					
				}
			}
			
		}
		log.addInfo("DBCheck: convert DbResults to InstanceConsistencyObj's in >"+ (System.currentTimeMillis() - stop));
		
		// At this point the failed map holds requested UIDs the query never returned, plus SOP
		// class mismatches.
		if (instanceConsistencyMap.getFailedInstances().size()>0)
		{

			log.addWarn("DBCheck: one or more instances not found in DB : \n"+ instanceConsistencyMap.getFailedInstances());
		}
		else
		{
			log.addInfo("DBCheck: all instances found in DB !! size = "+ instanceConsistencyMap.getAllInstances().size());
		}
		
		return instanceConsistencyMap;
	}

	/**
	 * Fetches series rows joined with file locations and instances, limited to the requested
	 * instance UIDs; the connection is released in finally even if a fetch throws.
	 */
	private ArrayList getDBResult() throws Exception
	{
		DtoConnect connect = new DtoConnect();
		try
		{
			connect.create();
			InstanceDtoHandle insDtoHandle = new InstanceDtoHandle();
			SeriesDtoHandle serDtoHandle = new SeriesDtoHandle();
			FileLocationDtoHandle flDtoHandle = new FileLocationDtoHandle();
			// The handles are created once and shared by every chunk's filter, so the extra return
			// fields added below apply to all fetches.
			insDtoHandle.setOutPutListener(log);
			
	
			//##### Hole Felder die fuer die Auswertung fehlen
			//Instance
			insDtoHandle.addToTmpReturnFields(7);
			insDtoHandle.addToTmpReturnFields(6);
			insDtoHandle.addToTmpReturnFields(12);
			insDtoHandle.addToTmpReturnFields(26);
	
			//Series
			serDtoHandle.addPksAndForeignsToTmpReturnFields();
	
			//FL
			flDtoHandle.addToTmpReturnFields(3);
			flDtoHandle.addToTmpReturnFields(2);
			flDtoHandle.addToTmpReturnFields(5);	
			flDtoHandle.addToTmpReturnFields(4);
			flDtoHandle.addToTmpReturnFields(17);
			flDtoHandle.addToTmpReturnFields(21);
	
			int max = instanceConsistencyMap.getAllInstances().size();
			Iterator it = instanceConsistencyMap.getAllInstances().keySet().iterator();

			ArrayList list = null;
			
			// Above the configured per-select limit, the UIDs are split. Each pass builds a new
			// filter and continues the same iterator, so chunks never overlap, and the loop ends
			// when the iterator is drained.
			if (max>DcmDeviceCfg.getInstance().getMaxInstancesInOneStgCmtSelect())
			{
				list = new ArrayList();
				while(it.hasNext())
				{
					Filter filter = new Filter();
					filter.setOutPutListener(log);
					addInstanceFilter(filter, DcmDeviceCfg.getInstance().getMaxInstancesInOneStgCmtSelect(), insDtoHandle, serDtoHandle, flDtoHandle, it);
					list.addAll(new DtoSqlFetcher(connect, filter).all());
				}
			}
			else
			{
				Filter filter = new Filter();
				filter.setOutPutListener(log);
				// Passing the full count as addCnt lets the single filter take every UID.
				addInstanceFilter(filter, max, insDtoHandle, serDtoHandle, flDtoHandle, it);
				list = new DtoSqlFetcher(connect, filter).all();
			}
			return list;
		}
		finally
		{
			connect.remove();
		}
	}

	/**
	 * Adds the series, file location and instance relations, then takes UIDs from the iterator
	 * into one filter group on the instance relation. The first UID creates an AND group and each
	 * further one is added as an OR value, so the group matches any of them.
	 */
	private void addInstanceFilter(Filter filter, int addCnt, InstanceDtoHandle insDtoHandle, SeriesDtoHandle ser, FileLocationDtoHandle fl, Iterator it)
	{
		FilterElement fElem = null;
		FilterGroup filterGroup = null;

		filter.createFetchResultAndRelation(ser);
		filter.createFetchResultAndRelation(fl);
		
		fElem = filter.createFetchResultAndRelation(insDtoHandle);
		FilterValue fv = null;
		
		int cnt = 0;
		HashMap allInstances = instanceConsistencyMap.getAllInstances();
	
		// Because cnt is compared with <=, up to addCnt + 1 keys are taken. For example, with
		// addCnt 2, cnt runs 0, 1, 2 and gives three UIDs: one creates the group and two become OR
		// values.
		while (it.hasNext() && cnt<=addCnt)
		{
			String key = it.next().toString();
			InstanceConsistency instCons = (InstanceConsistency) allInstances.get(key);
			
			// Field index 6 is the same one added to the instance return fields in getDBResult.
			fv = new FilterValue(6, "=", instCons.getInstanceUID());
	
			if (cnt==0)
			{
				filterGroup = fElem.createANDFilterGroup(fv);
			}
			else
			{
				filterGroup.setORValue(fv);
			}

			cnt++;
		}
	}

	/**
	 * Returns the live map, filled by init and updated by checkDB.
	 */
	public InstanceConsistencyMap getConsistencyMap()
	{
		return instanceConsistencyMap;
	}
}
