/*
 * Creates, stores, lists, retrieves and deletes generated reports. Each public getter exposes a
 * handler wrapper whose exec delegates to a private method here. Creation picks date formats and a
 * template directory, feeds an XML document or a SQL data source into a ReportGenerator, and
 * renders bytes in the requested format. _storeReport then writes a ReportStoreObj under the
 * report id and a ReportMetadata under that id plus "__metaData". Listing finds reports through
 * those metadata records, and deletion removes both records. All storage goes through the
 * session's "DataStorePlugin", in a private area named "storedReports_" plus the storeFor value.
 */
package com.lanbelor.ehr.base.plugin.reporting.handler;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRqUsrObj;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.affinityDomain.AffinityDomainPluginAccess;
import com.lanbelor.ehr.base.plugin.affinityDomain.AffinityDomainPluginCfg;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListItem;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.reporting.ReportingPluginAccess;
import com.lanbelor.ehr.base.plugin.reporting.ReportingPluginCfg;
import com.lanbelor.ehr.base.plugin.reporting.cfg.ReportTemplatesValuesLoader;
import com.lanbelor.ehr.base.plugin.reporting.cfg.XdwPrintFormTemplatesValuesLoader;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportDeleteRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportFormat;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportListRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportMetadata;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportParameter;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRetrieveRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportSqlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportStoreFor;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplateRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportTemplatesRsp;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportXmlCreateRq;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportGenerator;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportRetrieveListener;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrAsyncSession;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.generalpurpose.utils.time.TimeTool;
import com.lanbelor.xds.codes.enums.TemplateGroup;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * The generic parameter ties getCfg() to ReportingPluginCfg, the source of the database defaults,
 * the retrieve-delete flag and the XML dump flag.
 */
public class ReportHandler extends EhrBasePluginHandler<ReportingPluginCfg> {

	public static final String HANDLER_NAME = "ReportHandler";

	/**
	 * Appended to a report's store id to form the id of its metadata record; _listReport filters
	 * on it, and _deleteFromDS removes records using the same literal suffix.
	 */
	private static final String METADATA_SUFFIX = "__metaData";

	/**
	 * Joined with the ReportStoreFor value to name the data store area, so each storeFor value has
	 * its own area, e.g. a value printing as X maps to "storedReports_X".
	 */
	private static final String AREA_PREFIX = "storedReports_";

	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

	/**
	 * create report
	 */
	private static final String HANDLE_CREATE_REPORT = "createReport";

	/**
	 * Synchronous creation: the response carries the store id, loader URI, MIME type and file name
	 * built by _storeReport.
	 */
	private SHandlerExecRspRq<ReportRsp, ReportCreateRq> _createReportExec = new SHandlerExecRspRq<ReportRsp, ReportCreateRq>(this, HANDLE_CREATE_REPORT) {
		@Override
		protected ReportRsp exec(ReportCreateRq rq, Transaction t) throws Exception {
			return _createReport(rq, t);
		}
	};

	public SHandlerExecRspRq<ReportRsp, ReportCreateRq> getCreateReportExec() {
		return _createReportExec;
	}

	/**
	 * create report async
	 */
	private static final String HANDLE_CREATE_REPORT_ASYNC = "createReportAsync";

	/**
	 * Asynchronous creation returns a "CREATED_ASYNC" response at once, while the report is
	 * produced on a separate thread.
	 */
	private SHandlerExecRspRq<ReportRsp, ReportCreateRq> _createReportAsyncExec = new SHandlerExecRspRq<ReportRsp, ReportCreateRq>(this, HANDLE_CREATE_REPORT_ASYNC) {
		@Override
		protected ReportRsp exec(ReportCreateRq rq, Transaction t) throws Exception {
			return _createReportAsync(rq, t);
		}
	};

	public SHandlerExecRspRq<ReportRsp, ReportCreateRq> getCreateReportAsyncExec() {
		return _createReportAsyncExec;
	}

	/**
	 * retrieve report
	 */
	private static final String HANDLE_RETRIEVE_REPORT = "retrieveReport";

	/**
	 * Retrieval returns nothing; the report stream is handed to the listener given as the user
	 * object.
	 */
	private SHandlerExecRqUsrObj<ReportRetrieveRq, ReportRetrieveListener> _retrReportExec = new SHandlerExecRqUsrObj<ReportRetrieveRq, ReportRetrieveListener>(this,
			HANDLE_RETRIEVE_REPORT) {
		@Override
		protected void exec(ReportRetrieveRq rq, ReportRetrieveListener listener, Transaction t) throws Exception {
			_retrieveReport(rq, listener, t);
		}
	};

	public SHandlerExecRqUsrObj<ReportRetrieveRq, ReportRetrieveListener> getRetrReportExec() {
		return _retrReportExec;
	}

	/**
	 * list report
	 */
	private static final String HANDLE_LIST_REPORT = "listReport";

	private SHandlerExecRspRq<ReportListRsp, ReportListRq> _listReportExec = new SHandlerExecRspRq<ReportListRsp, ReportListRq>(this, HANDLE_LIST_REPORT) {
		@Override
		protected ReportListRsp exec(ReportListRq rq, Transaction t) throws Exception {
			return _listReport(rq, t);
		}
	};

	public SHandlerExecRspRq<ReportListRsp, ReportListRq> getListReportExec() {
		return _listReportExec;
	}

	/**
	 * delete report
	 */
	private static final String HANDLE_DELETE_REPORT = "deleteReport";

	/**
	 * Deletion answers with the reports still listed for the same storeFor after removal.
	 */
	private SHandlerExecRspRq<ReportListRsp, ReportDeleteRq> _delReportExec = new SHandlerExecRspRq<ReportListRsp, ReportDeleteRq>(this, HANDLE_DELETE_REPORT) {
		@Override
		protected ReportListRsp exec(ReportDeleteRq rq, Transaction t) throws Exception {
			return _deleteFromDS(rq, t);
		}
	};

	public SHandlerExecRspRq<ReportListRsp, ReportDeleteRq> getDeleteReportExec() {
		return _delReportExec;
	}

	/**
	 * create report asynchron
	 * 
	 * @param rq
	 * @param t
	 * @return
	 * @throws Exception
	 */
	private ReportRsp _createReportAsync(final ReportCreateRq rq, Transaction t) throws Exception {
		// The async session is derived from the current one, and its reporting access is fetched
		// before the thread starts, so the background work runs on its own session.
		final EhrAsyncSession aSess = EhrApplication.getInstance().createEhrAsyncSession(getSession());
		final ReportingPluginAccess reportPlug = (ReportingPluginAccess) aSess.getPluginAccess("ReportingPlugin");
		Thread th = new Thread("CreateReportAsyncThread") {
			@Override
			public void run() {
				try {
					// Only XML and SQL request subtypes are dispatched; any other subtype starts a
					// thread that only destroys the session.
					if (rq instanceof ReportXmlCreateRq) {
						reportPlug.createXmlReport((ReportXmlCreateRq) rq);
					} else if (rq instanceof ReportSqlCreateRq) {
						reportPlug.createSqlReport((ReportSqlCreateRq) rq);
					}
				} catch (EhrException eApp) {
					return;
				} finally {
					System.out.println("#AY# ReportHandler._createReportAsync(...).new Thread() {...}.run: done, now destroying asyncSession");
					EhrApplication.getInstance().destroyEhrSession(aSess.getSessionId());
				}
			}
		};
		th.setPriority(Thread.NORM_PRIORITY);
		th.start();
		// The async session id logged in the caller's transaction is the only link between this
		// call and the background work.
		t.addInfo("ReportHandler._createReportAsync: started with AsyncSessionId: " + aSess.getSessionId());
		return new ReportRsp("CREATED_ASYNC");
	}

	/**
	 * create report
	 * 
	 * @param rq
	 * @param t
	 * @throws Exception
	 */
	private ReportRsp _createReport(ReportCreateRq rq, Transaction t) throws Exception {

		// Get DateFormats
		AffinityDomainPluginCfg affDomCfg = ((AffinityDomainPluginAccess) getSession().getPluginAccess("AffinityDomainPlugin")).getAffDomCfg(t)
				.getAffinityDomainCfg();
		// Both patterns come from the affinity domain configuration and are handed to the
		// generator for date formatting.
		String df = affDomCfg.getStringValueFor(AffinityDomainPluginCfg.STR_dateFormatPattern);
		String dtf = affDomCfg.getStringValueFor(AffinityDomainPluginCfg.STR_dateTimeFormatPattern);

		// init generator object
		String templ = rq.getTemplate();

		// A null template group falls back to reporttemplates, and the default branch does the
		// same for any other group.
		TemplateGroup tmplGrp = rq.getTemplateGroup();
		if (tmplGrp == null)
			tmplGrp = TemplateGroup.reporttemplates;
		String tmplBaseDir = null;
		switch (tmplGrp) {
		case reporttemplates:
			tmplBaseDir = ReportTemplatesValuesLoader.REPORT_TEMPL_DIR;
			break;
		case xdwprintformtemplates:
			tmplBaseDir = XdwPrintFormTemplatesValuesLoader.REPORT_TEMPL_DIR;
			break;
		default:
			tmplBaseDir = ReportTemplatesValuesLoader.REPORT_TEMPL_DIR;
		}
		String fName = rq.getFileName();
		ReportFormat format = rq.getFormat();
		// The id is the requested file name plus "_" plus the current timestamp, e.g. "labs"
		// becomes "labs_" followed by ts. It serves as the store id, as the ReportId parameter and
		// as the base of the file name.
		String ts = TimeTool.toDateTimeStrg(new Date(), true);
		String id = fName + "_" + ts;
		fName = id;
		String type = rq.getType();
		String setId = rq.getSetId();
		ReportStoreFor storeFor = rq.getStoreFor();

		t.addInfo("ReportHandler._createReport: Creating Report with these settings: ");
		t.addInfo("ReportHandler._createReport: templ= " + templ);
		t.addInfo("ReportHandler._createReport: tmplGrp= " + tmplGrp);
		t.addInfo("ReportHandler._createReport: tmplBaseDir= " + tmplBaseDir);
		t.addInfo("ReportHandler._createReport: fName= " + fName);
		t.addInfo("ReportHandler._createReport: format= " + format);
		t.addInfo("ReportHandler._createReport: df= " + df);
		t.addInfo("ReportHandler._createReport: dtf= " + dtf);
		t.addInfo("ReportHandler._createReport: storeFor= " + storeFor);
		t.addInfo("ReportHandler._createReport: ts= " + ts);
		t.addInfo("ReportHandler._createReport: id= " + id);
		t.addInfo("ReportHandler._createReport: type= " + type);
		t.addInfo(setId);

		// The template is checked before the generator is built, so a path outside the base
		// directory fails with INVALID_TEMPLATE before any generation.
		_checkTemplatePath(tmplBaseDir, templ);

		ReportGenerator rg = new ReportGenerator(tmplBaseDir, templ, getSession().getUsr(), df, dtf, false, t);
		// Request parameters are set only when the list is non-empty. ReportId and ReportTimeStamp
		// are added afterwards, so they are present either way.
		if (rq.getListParameter() != null && rq.getListParameter().size() > 0)
			rg.setReportParameter(rq.getListParameter());

		// write in the generated ReportID and TimeStamp
		rg.addReportParameter(new ReportParameter("ReportId", id));
		rg.addReportParameter(new ReportParameter("ReportTimeStamp", ts));

		// set the source of the report-Generator
		if (rq instanceof ReportXmlCreateRq) {
			Document doc = ((ReportXmlCreateRq) rq).getDocument();
			// dump XML-Document into LogFile
			if (t.shouldLogFinest() && getCfg().getBooleanValueFor(ReportingPluginCfg.BOOL_dumpXmlOnFinest)) {
				String docStrg = _documentToString(doc);
				t.addFinest("ReportHandler._createReport: XML-DataSource:\n" + docStrg);
			}

			// set the document as datasource
			rg.setDataSource(doc);
		} else if (rq instanceof ReportSqlCreateRq) {
			ReportSqlCreateRq sqlRq = (ReportSqlCreateRq) rq;
			// Get the DB Information and register in ReportGenerator
			_setDbConnection(sqlRq, rg, t);
		}

		// generate report
		byte[] bytes = null;
		if (fName == null || fName.trim().length() == 0) {
			fName = "unknown.unknown";
		}
		// Each format maps to one generator method, and XSLT_CSV shares the XHTML path. A format
		// without a case throws UNKNOWN_EXPORT_FORMAT; a null format throws NullPointerException
		// at the switch, as Java does for enum switches.
		switch (format) {
		case PDF:
			bytes = rg.generatePdfBytes();
			break;
		case XLS:
			bytes = rg.generateXlsBytes();
			break;
		case XLSX:
			bytes = rg.generateXlsxBytes();
			break;
		case XML:
			bytes = rg.generateXmlBytes();
			break;
		case XSLT_CSV:
		case XHTML:
			bytes = rg.generateXHtmlBytes();
			break;
		case XHTML_PDF:
			bytes = rg.generateXHtmlPdfBytes();
			break;
		default:
			throw new EhrException(EhrExceptionCode.REPORTING, "UNKNOWN_EXPORT_FORMAT: " + format);
		}

		t.addInfo("ReportHandler._createReport: bytes.length= " + bytes.length);

		// Only the file name gets the extension; the store id in id stays without it.
		fName = fName + "." + format.getFileExtension();

		return _storeReport(id, fName, format, bytes, storeFor, ts, type, setId, t);
	}

	/**
	 * Get the DB Information and register in ReportGenerator
	 * 
	 * @param sqlRq
	 * @param rg
	 * @param t
	 * @throws SQLException
	 * @throws ConfigurationException
	 */
	private void _setDbConnection(ReportSqlCreateRq sqlRq, ReportGenerator rg, Transaction t) throws SQLException, ConfigurationException {
		t.addFinestIfShouldLog("ReportHandler._createReport:setting SQL-URL as reportParameter: " + sqlRq.getUrl());

		String url = sqlRq.getUrl();
		String usr = sqlRq.getUsr();
		String pwd = sqlRq.getPwd();

		// If any of URL, user or password is null or empty, all three are taken from
		// configuration, so request and configuration values are never mixed.
		if (url == null || url.length() == 0 || usr == null || usr.length() == 0 || pwd == null || pwd.length() == 0) {
			t.addInfo("ReportHandler._setDbConnection: missing at least one of three dbConnectionParameter -> using cfg");
			url = getCfg().getStringValueFor(ReportingPluginCfg.STR_dbUrl);
			usr = getCfg().getStringValueFor(ReportingPluginCfg.STR_dbUsr);
			pwd = getCfg().getStringValueFor(ReportingPluginCfg.STR_dbPwd);
		}

		// Only URL and user are logged; the password is passed on to the generator only.
		t.addInfo("ReportHandler._setDbConnection: dbUrl: " + url);
		t.addInfo("ReportHandler._setDbConnection: dbUsr: " + usr);

		rg.setDataSource(url, usr, pwd);
	}

	/**
	 * retrieve report from dataStore
	 * 
	 * @param rq
	 * @param listener
	 * @param t
	 * @throws Exception
	 */
	private void _retrieveReport(ReportRetrieveRq rq, ReportRetrieveListener listener, Transaction t) throws Exception {
		try {
			// Configuration decides whether the report is removed after reading; the request's
			// noDelete flag can only switch that off, never on.
			boolean deleteAfterRetrieve = getCfg().getBooleanValueFor(ReportingPluginCfg.BOOL_deleteAfterRetrieve);
			if (rq.isNoDelete()) {
				deleteAfterRetrieve = false;
				t.addInfo("ReportHandler._retrieveReport: found noDelete-flag in Request -> NOT deleting report after retrieved");
			}

			// Any deletion happens inside _loadFromDS before the listener runs, which is possible
			// because the bytes are already held in memory.
			ReportStoreObj rso = (ReportStoreObj) _loadFromDS(rq.getStoreFor(), rq.getReportId(), deleteAfterRetrieve, t);
			// When the read failed, _loadFromDS returns null, and getBytes throws here; the catch
			// below logs that.
			InputStream myin = new ByteArrayInputStream(rso.getBytes());
			listener.retrieveReport(myin, rso.getfName(), rso.getMimeType());
		} catch (Exception e) {
			t.addError("ReportHandler._retrieveReport: Error retrieving report '" + rq.getReportId() + "' for '" + rq.getStoreFor() + "'", e);
		}
	}

	/**
	 * A null template skips the check, and a null or empty base means the working directory. Both
	 * paths are made canonical, so ".." and links are resolved before the containment test. For
	 * example, base /r with templ "../x" resolves to /x, outside /r, and is rejected. Absolute
	 * template paths are rejected even when they lie inside the base.
	 */
	private static void _checkTemplatePath(String baseDir, String templ) throws IOException, EhrException {
		if (templ == null) {
			return;
		}
		File base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
		File target = new File(base, templ).getCanonicalFile();
		if (new File(templ).isAbsolute() || !target.toPath().startsWith(base.toPath())) {
			throw new EhrException(EhrExceptionCode.REPORTING, "INVALID_TEMPLATE: " + templ);
		}
	}

	/**
	 * Pretty-prints the DOM with a two-space indent and line width 65; it is used only for the
	 * finest-level dump.
	 */
	private static String _documentToString(Document doc) throws IOException {
		OutputFormat format = new OutputFormat(doc);
		format.setLineWidth(65);
		format.setIndenting(true);
		format.setIndent(2);
		Writer out = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(out, format);
		serializer.serialize(doc);
		return out.toString();
	}

	/**
	 * list Reports in DataStore
	 * 
	 * @param rq
	 * @param t
	 * @throws EhrException
	 */
	private ReportListRsp _listReport(ReportListRq rq, Transaction t) throws EhrException {
		DataStorePluginAccess dataStore = (DataStorePluginAccess) getSession().getPluginAccess("DataStorePlugin");

		// get a List with all MetaData-Records
		String regExFilter = ".*" + METADATA_SUFFIX;
		SDSArea area = _getArea(rq.getStoreFor());
		SDSListRq dsRq = new SDSListRq(area, regExFilter);
		SDSListRsp dsRsp = dataStore.listArea(dsRq, t);

		// load each ReportMetaDataObj from DataStore
		ReportListRsp listRsp = new ReportListRsp();
		ArrayList<SDSListItem> listSDSItem = dsRsp.getItmes();
		t.addInfo("ReportHandler._listReport: found " + listSDSItem.size() + " metaDataRecords for '" + area.getAreaName() + "'");
		// Each item id is already the metadata id and is read as-is. A failed read makes
		// _loadFromDS return null, and that null is added to the list.
		for (SDSListItem sdsListItem : listSDSItem) {
			String id = sdsListItem.getId();
			ReportMetadata rm = (ReportMetadata) _loadFromDS(rq.getStoreFor(), id, false, t);

			// add ReportMetaData-Object into list
			listRsp.getListReportMetadata().add(rm);
		}
		return listRsp;
	}

	/**
	 * Read errors are logged and yield null instead of throwing. A requested deletion still runs
	 * even when the read failed.
	 */
	private Object _loadFromDS(ReportStoreFor storeFor, String id, boolean deleteAfterRead, Transaction t) throws EhrException {
		DataStorePluginAccess dataStore = (DataStorePluginAccess) getSession().getPluginAccess("DataStorePlugin");

		Object o = null;
		SDSReadRq readRq = new SDSReadRq();
		readRq.setDataStoreArea(_getArea(storeFor));
		readRq.setStoreID(id);
		try {
			o = dataStore.readData(readRq, t).getStoreObj();
		} catch (Exception e) {
			t.addError("ReportHandler.loadFromDS: Error retrieving file with id '" + id + "' for '" + storeFor + "'", e);
		}

		if (deleteAfterRead) {
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(id);
			// _deleteFromDS removes the record and its metadata partner and also builds a fresh
			// report list, which is discarded here.
			_deleteFromDS(new ReportDeleteRq(storeFor, ids), t);
		}

		return o;
	}

	/**
	 * delete a Report in DataStore
	 * 
	 * @param rq
	 * @param t
	 * @throws EhrException
	 */
	private ReportListRsp _deleteFromDS(ReportDeleteRq rq, Transaction t) throws EhrException {

		ReportStoreFor storeFor = rq.getStoreFor();

		// Ids are expected to be report ids; for each one, the report record and then its metadata
		// record are removed with one reused request. An empty id list only rebuilds the list.
		for (String id : rq.getReportIds()) {

			t.addFinestIfShouldLog("ReportHandler._deleteFromDS: storeFor: " + storeFor);
			t.addFinestIfShouldLog("ReportHandler._deleteFromDS: id: " + id);

			DataStorePluginAccess dataStore = (DataStorePluginAccess) getSession().getPluginAccess("DataStorePlugin");
			SDSArea area = _getArea(storeFor);

			// delete Report itself
			SDSRemoveRq dsRq = new SDSRemoveRq();
			dsRq.setDataStoreArea(area);
			dsRq.setStoreID(id);
			dataStore.removeData(dsRq, t);
			t.addInfo("ReportHandler._deleteFromDS: SUCCESS deleting report '" + id + "' from datastore '" + area.getAreaName() + "'");

			// delete metaData entry
			dsRq.setStoreID(id + "__metaData");
			dataStore.removeData(dsRq, t);
			t.addInfo("ReportHandler._deleteFromDS: SUCCESS deleting reportMetadta '" + id + "' from datastore '" + area.getAreaName() + "'");
		}

		// return reportList
		ReportListRq listRq = new ReportListRq();
		listRq.setStoreFor(storeFor);
		return _listReport(listRq, t);
	}

	/**
	 * look for the area of the DataStorePlugin
	 * 
	 * @param storeFor
	 * @return
	 * @throws EhrException
	 */
	private SDSArea _getArea(ReportStoreFor storeFor) throws EhrException {
		DataStorePluginAccess dataStore = (DataStorePluginAccess) getSession().getPluginAccess("DataStorePlugin");

		// The area name relies on storeFor's string form, so every method given the same storeFor
		// reaches the same area.
		return dataStore.getPrivateApplicationArea(AREA_PREFIX + storeFor);
	}

	private ReportRsp _storeReport(String id, String fName, ReportFormat format, byte[] bytes, ReportStoreFor storeFor, String timeStamp, String type, String setId,
			Transaction t) throws Exception {

		t.addInfo("ReportHandler._storeReport: Trying to store the Report via DataStorPlugin");
		t.addInfo("ReportHandler._storeReport: bytes.length= " + bytes.length);

		ReportStoreObj rso = new ReportStoreObj(fName, format.getMimeType(), bytes);
		DataStorePluginAccess dataStore = (DataStorePluginAccess) getSession().getPluginAccess("DataStorePlugin");
		GroupDistributionBehavior groupBehavior = new GroupDistributionBehavior(GroupDistributionBehavior.groupBeaviorShareData);
		// Report and metadata are both stored in the same area with the share-data group behavior
		// and the same file-system behavior.
		SDSStoreRq storeRq = new SDSStoreRq(_getArea(storeFor), rso, new SDSFsBehavior(new int[] { 4 }), groupBehavior, id);
		SDSStoreRsp storeRsp = dataStore.storeData(storeRq, t);
		// The id returned by the store, not the requested one, is used for the loader URI, the
		// metadata id and the response.
		String reportId = storeRsp.getStoreID();

		// The report id is Base64-encoded, its line breaks are stripped, and it is URL-encoded as
		// UTF-8 so it fits in one query parameter; storeFor is appended unencoded.
		String loaderUri = "LoaderServlet?Act=loadReport&reportId=" + java.net.URLEncoder.encode(Base64Util.encodeB64(reportId).replace("\n", ""), "UTF-8") + "&" + "storeFor" + "=" + storeFor;

		// store the metaData-object
		ReportMetadata rm = new ReportMetadata(fName, format, reportId, loaderUri, timeStamp, type, setId);
		// The metadata is stored only after the report, under the returned id plus the suffix;
		// listing and deletion rely on this pairing.
		SDSStoreRq storeMetaDataRq = new SDSStoreRq(_getArea(storeFor), rm, new SDSFsBehavior(new int[] { 4 }), groupBehavior, reportId + METADATA_SUFFIX);
		SDSStoreRsp storeMetaDataRsp = dataStore.storeData(storeMetaDataRq, t);
		String rmId = storeMetaDataRsp.getStoreID();

		t.addInfo("ReportHandler._storeReport: reportId= " + reportId);
		t.addInfo("ReportHandler._storeReport: loaderUri= " + loaderUri);
		t.addInfo("ReportHandler._storeReport: metaDataId= " + rmId);

		ReportRsp rsp = new ReportRsp();
		rsp.setReportId(reportId);
		rsp.setLoaderUri(loaderUri);
		rsp.setMimeType(format.getMimeType());
		rsp.setFileName(fName);
		return rsp;
	}

	/**
	 * This field shares its name with the private method below, so exec calls through
	 * ReportHandler.this to reach the method.
	 */
	private SHandlerExecRspRq<ReportTemplatesRsp, ReportTemplateRq> getReportTemplates = new SHandlerExecRspRq<ReportTemplatesRsp, ReportTemplateRq>(this,
			"getReportTemplates") {

		@Override
		protected ReportTemplatesRsp exec(ReportTemplateRq rq, Transaction t) throws Exception {
			return ReportHandler.this.getReportTemplates(rq, t);
		}
	};

	public SHandlerExecRspRq<ReportTemplatesRsp, ReportTemplateRq> getReportTemplatesExec() {
		return getReportTemplates;
	}

	private ReportTemplatesRsp getReportTemplates(ReportTemplateRq rq, Transaction t) throws EhrException {
		String[][] labeledValues = null;
		// This is used for the Language-Prefix of the Template-File
		String strLocale = null;
		try {
			// Locale.toString plus "_" gives a prefix such as "de_DE_". If the lookup fails, the
			// prefix stays null and the XDW loader receives null.
			strLocale = getSession().getUsr().getLocale().toString() + "_";
		} catch (Exception e) {
			t.addWarn("ReportHandler.getReportTemplates: Getting locale of user failed. Not filtering for a certain language", e);
		}

		// Only the XDW print-form loader is given the locale prefix; a null template group throws
		// NullPointerException at this switch.
		switch (rq.getTemplateGroup()) {
		case xdwprintformtemplates:
			labeledValues = new XdwPrintFormTemplatesValuesLoader(strLocale).getLabeledMultiValues();
			break;
		case reporttemplates:
		default:
			labeledValues = new ReportTemplatesValuesLoader().getLabeledMultiValues();
			break;
		}
		ReportTemplatesRsp response = new ReportTemplatesRsp(labeledValues);
		return response;
	}
}
