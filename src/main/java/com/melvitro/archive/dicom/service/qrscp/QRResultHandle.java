/*
 * Turns a C-FIND identifier into a filtered SQL query and hands out the matching results as
 * datasets, either built from database rows or replayed from DBCache. execute() must run first: it
 * builds the filter from the identifier and the mandant values for the called and calling AE
 * titles, then either opens a fetcher or switches to cached reads. On the database path,
 * nextDataset() flattens each fetched DTO tree into rows, converts one row per call and caches it
 * under cachKey plus a running number. Once the fetcher is exhausted, the query is registered in
 * the cache so a later identical query replays those datasets.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.db.DBCache;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.reader.dicom.convert.DatasetToFilter;
import com.melvitro.reader.dicom.convert.DtoToDataset;

import java.util.ArrayList;
import java.util.Vector;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;

/**
 * Runs a C-FIND query and hands out the results one by one, either from the
 * database or from the result cache.
 */

public class QRResultHandle {
	private static final DcmObjectFactory dcmOfact = DcmObjectFactory
			.getInstance();
	/**
	 * Queue of flattened rows from one fetched object; rows are taken from the front and it is
	 * refilled only when empty.
	 */
	private Vector rowsV = null;
	private Dataset findDataset = null;
	private DtoSqlFetcher fetcher = null;
	private DtoToDataset dtoDatasetFactory = new DtoToDataset(dcmOfact);
	/**
	 * time marks the start of execute(); qrtime, dstime and cachetime add up milliseconds spent
	 * fetching, converting and reading the cache.
	 */
	private long time = 0;
	/**
	 * Count of rows handed out, which is also the suffix of each cache entry: the third dataset is
	 * stored and read under cachKey + "_3".
	 */
	private int rows = 0;
	private long qrtime = 0;
	private long dstime = 0;
	private long cachetime = 0;
	private String called;
	private String calling;
	private String cachKey = null;
	boolean foundInCache = false;
	private DcmSrvCfg dcmSrvCfg;
	private ArchiveLogMessage log = null;
	private String qrLevel = "";
	private DtoConnect connect = null;
	/**
	 * Held from a cache miss until the fetcher is exhausted, then used once to register the query
	 * and cleared.
	 */
	private String cacheSql = null;
	private Vector cacheValues = null;

	public QRResultHandle(Dataset findDataset, String called, String calling,
			DcmSrvCfg dcmSrvCfg, ArchiveLogMessage log) throws Exception {
		// A fresh GUID gives this query's cached datasets their own key prefix; a cache hit
		// replaces it with the stored key.
		cachKey = Utilities.generateGUID(new Object());
		this.findDataset = findDataset;
		this.dcmSrvCfg = dcmSrvCfg;
		this.called = called;
		this.calling = calling;
		this.log = log;
		// (0008,0052) QueryRetrieveLevel
		qrLevel = findDataset.getString(0x00080052);
	}

	/**
	 * Returns the stored key only when the query maps to a key and that key's first dataset,
	 * key_1, is still cached; otherwise, or on any exception, it returns null and the caller
	 * queries the database.
	 */
	private String _searchInCache(String sqlstring, Vector valuesV) {
		try {
			log.startPart(getClass(), "searchInCache");
			DBCache cache = DBCache.getInstance();
			String key = (String) cache.getResult(sqlstring, valuesV);
			if (key == null) {
				log.addInfo("QRResultHandle Found sqlstring NOT in Cache !!! key :"
						+ key);
				return null;
			} else {
				if (DBCache.getInstance().getResult(key + "_"+1) == null) {
					log.addInfo("QRResultHandle Found sqlstring NOT in Cache !!! key :"
							+ key + "_"+1);
					return null;
				} else {
					log.addInfo("QRResultHandle Found sqlstring in Cache !!! key :"
							+ key);
					return key;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs on every return path, so the timing part is always closed.
			log.stopActPart();
		}
	}

	/**
	 * Called by nextDataset() and nextDto() at the end of results; on a cache hit connect is null
	 * and only the summary is logged.
	 */
	public void close() {
		log.addFine("returned '" + rows + "' datasets IN:"
				+ (System.currentTimeMillis() - time) + ".ms");
		{
			try {
				if (connect != null)
					connect.remove();
			} catch (Exception ex) {
				log.addError("QRResultHandle close error : ", ex);
			}
		}

	}

	/**
	 * Call this before nextDataset() or nextDto(). On a miss it opens the fetcher, and
	 * nextDataset() registers this query's key once all datasets are cached; on a hit it switches
	 * to reading cached datasets.
	 */
	public void execute() throws Exception {
		time = System.currentTimeMillis();

		log.startPart(getClass(), "execute");

		// holt sich die Values aus dem Dataset und wandelt diese
		String[] t_nr = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called)
				.getUsedMandantImpl().getMandantValue(calling);
		log.addInfo("used mandant values : "
				+ DcmDeviceCfg.getInstance().stringAtoString(t_nr));
		DatasetToFilter datasetToFilter = new DatasetToFilter(t_nr, log);
		log.addInfo("QueryRetrieveLevel >" + qrLevel);
		Filter filter = datasetToFilter.convert(findDataset, qrLevel);
		String sqlstring = filter.createSQLString();
		Vector valuesV = filter.getAllValues();
		String key = _searchInCache(sqlstring, valuesV);
		if (key == null) {
			log.addInfo("query NOT found in cache - query database");
			connect = new DtoConnect();
			connect.create(1);
			long start = System.currentTimeMillis();
			filter.setOutPutListener(log);
			// Only fetcher creation is timed here; each later fetch adds to qrtime as well.
			fetcher = new DtoSqlFetcher(connect, filter);
			qrtime = System.currentTimeMillis() - start;
			// The key is registered by nextDataset() only once all datasets are cached. Lookups
			// also check key_1.
			cacheSql = sqlstring;
			cacheValues = valuesV;
		} else {
			log.addInfo("query found in cache - skip database query return from memory");
			cachKey = key;
			foundInCache = true;
		}
		log.stopActPart();
	}

	/**
	 * Walks the same flattened rows as the database path of nextDataset() but returns only each
	 * row's patient, without converting or caching; it reads the fetcher, so execute() must have
	 * taken the database path.
	 */
	public PatientDto nextDto() throws Exception {

		long start = System.currentTimeMillis();
		Object o;
		if (rowsV == null || rowsV.size() == 0) {
			o = fetcher.next();
			qrtime += System.currentTimeMillis() - start;

			if (o == null) {
				close();
				return null;
			}
			rowsV = new Vector();
			_buildRows(o);
		}
		rows++;
		start = System.currentTimeMillis();
		InstanceDto instdto = null;
		SeriesDto serdto = null;
		StudyDto stydto = null;
		PatientDto patdto = null;
		// Whatever the row's depth, the parent links lead up to its patient.
		o = rowsV.elementAt(0);
		if (o instanceof InstanceDto) {
			instdto = (InstanceDto) o;
			serdto = instdto.getSeries();
			stydto = serdto.getStudy();
			patdto = stydto.getPatient();
		} else if (o instanceof SeriesDto) {
			serdto = (SeriesDto) o;
			stydto = serdto.getStudy();
			patdto = stydto.getPatient();
		} else if (o instanceof StudyDto) {
			stydto = (StudyDto) o;
			patdto = stydto.getPatient();
		} else {
			patdto = (PatientDto) o;
		}
		rowsV.removeElementAt(0);
		return patdto;

	}

	public Dataset nextDataset() throws Exception {

		long start = System.currentTimeMillis();
		// rows is raised before the read, so replay starts at key_1; with three datasets cached it
		// returns _1, _2 and _3, then finds _4 missing, closes and returns null.
		if (foundInCache) {
			rows++;
			Dataset ds = (Dataset) DBCache.getInstance().getResult(
					cachKey + "_" + rows);
			if (ds == null) {
				log.addFinest("********************* \n " + "\t Datasets: "
						+ (rows - 1) + " TIME:"
						+ (System.currentTimeMillis() - time)
						+ "\n********************** ");
				log.addFinest("CFind usedMemory ... "
						+ Utilities.usedMemoryToString());
				close();
				return null;
			}
			cachetime += System.currentTimeMillis() - start;

			return ds;
		} else {

			Object o;
			if (rowsV == null || rowsV.size() == 0) {
				o = fetcher.next();
				qrtime += System.currentTimeMillis() - start;

				if (o == null) {
					// The query is registered only after the fetcher is exhausted, so a stream
					// that is canceled or fails part-way never becomes a cache hit.
					if (cacheSql != null) {
						DBCache.getInstance().AddElement(cacheSql, cacheValues, cachKey);
						cacheSql = null;
					}
					close();
					return null;
				}
				rowsV = new Vector();
				_buildRows(o);
			}
			rows++;

			start = System.currentTimeMillis();

			InstanceDto instdto = null;
			SeriesDto serdto = null;
			StudyDto stydto = null;
			PatientDto patdto = null;
			// The level follows the row's depth rather than the requested level: in a SERIES
			// query, a study with no series is returned with level STUDY.
			String level="PATIENT";
			o = rowsV.elementAt(0);
			if (o instanceof InstanceDto) {
				instdto = (InstanceDto) o;
				serdto = instdto.getSeries();
				stydto = serdto.getStudy();
				patdto = stydto.getPatient();
				level="IMAGE";
			} else if (o instanceof SeriesDto) {
				serdto = (SeriesDto) o;
				stydto = serdto.getStudy();
				patdto = stydto.getPatient();
				level="SERIES";
			} else if (o instanceof StudyDto) {
				stydto = (StudyDto) o;
				patdto = stydto.getPatient();
				level="STUDY";
			} else {
				patdto = (PatientDto) o;
			}
			rowsV.removeElementAt(0);
	
			// DTOs below the row's depth stay null here.
			Dataset ds = dtoDatasetFactory.convert(patdto, stydto, serdto,
					instdto, findDataset, false);

			// QueryRetrieveLevel, RetrieveAETitle and InstanceAvailability of the response
			ds.putCS(0x00080052, level);
			ds.putAE(0x00080054, called);
			ds.putCS(0x00080056, "ONLINE");
			dstime += System.currentTimeMillis() - start;
			// Storing every dataset in order under key_n is what lets a later cache hit replay
			// them by number.
			DBCache.getInstance().AddElement(cachKey + "_" + rows, ds);
			return ds;
		}
	}

	/**
	 * Flattens depth-first into leaf rows: instances become rows, and a series, study or patient
	 * with no children becomes a row itself. For a patient with one study holding a series of
	 * three instances and an empty series, the rows are the three instances followed by the empty
	 * series.
	 */
	private void _buildRows(Object o) {
		if (o instanceof InstanceDto) {
			rowsV.addElement(o);
		} else if (o instanceof SeriesDto) 
		{
			ArrayList list=((SeriesDto) o).getInstances();
			if (list.size() == 0) {
				rowsV.addElement(o);
			}
			// A series's instance list is added as is, without recursion.
			rowsV.addAll(list);
			
		} else if (o instanceof StudyDto) {
			ArrayList list=((StudyDto) o).getSeries();
			if (list.size() == 0) {
				rowsV.addElement(o);
			}
			for (int i = 0; i < list.size(); i++) {
				_buildRows(list.get(i));
			}
		} else if (o instanceof PatientDto) {
			ArrayList list=((PatientDto) o).getStudies();
			if (list.size() == 0) {
				rowsV.addElement(o);
			}
			for (int i = 0; i < list.size(); i++) {
				_buildRows(list.get(i));
			}
		}
	}

	public ArchiveLogMessage getLog() {
		return log;
	}

	public Dataset getFindDataset() {
		return findDataset;
	}

	public String getQrLevel() {
		return qrLevel;
	}

	/**
	 * Only PATIENT, STUDY, SERIES and IMAGE pass; a null or any other level throws.
	 */
	public void checkQrLevel() throws Exception {
		if (qrLevel == null) {
			throw new Exception("qrLevel == null");
		}
		if (!(qrLevel.equals("PATIENT") || qrLevel.equals("STUDY")
				|| qrLevel.equals("SERIES") || qrLevel.equals("IMAGE"))) {
			throw new Exception("unknown qrLevel >" + qrLevel);
		}
	}

}
