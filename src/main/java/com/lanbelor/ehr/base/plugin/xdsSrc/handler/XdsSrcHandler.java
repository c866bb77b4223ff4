/*
 * Runs one submission in a fixed order: validate patient and submission set, turn both patient ids
 * into HL7 ids, resolve the connection and its https rule, map submission set, folder and
 * documents while filling any empty id, build the metadata document, send it with an audit record,
 * check the registry status, and only then copy the ids back. The write-back steps run only after
 * a successful answer; any earlier failure ends in an exception.
 */
package com.lanbelor.ehr.base.plugin.xdsSrc.handler;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.valuesloader.AdapterValuesLoaderFac;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.mapper.xds.EhrXdsSrcMapper;
import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.xdsSrc.XdsSrcPluginAccess;
import com.lanbelor.ehr.base.plugin.xdsSrc.XdsSrcPluginCfg;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.util.RimUtil;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * The submissions of the XDS source plug-in ("XdsSrcHandler"): a submission (submission set,
 * folder, documents with their content) of a patient is mapped to XDS metadata (EhrXdsSrcMapper:
 * the patient's affinity domain id as patient id, its local person id as source patient id) and
 * sent as Provide and Register Document Set-b (SOAP 1.2) to the repository of the XDS source
 * connection named after the plug-in (global code map "XdsSrcPlugin_XdsSource": url, sourceId).
 * The ids the submission got (entryUUIDs, uniqueIds, patient ids) are written back into the
 * request's DTOs, which the response returns.
 */
public class XdsSrcHandler extends EhrBasePluginHandler<XdsSrcPluginCfg>
{
	public static final String HANDLER_NAME = "XdsSrcHandler";

	@Override
	protected String getHandlerName()
	{
		return HANDLER_NAME;
	}

	/**
	 * exec only forwards to _submit; the plug-in reaches it through getSubmitDocumentsExec and
	 * execBase.
	 */
	private final SHandlerExecRspRq<XdsSrcSubmitRsp, XdsSrcSubmitReq> submit = new SHandlerExecRspRq<XdsSrcSubmitRsp, XdsSrcSubmitReq>(this, "submitDocuments") {
		protected XdsSrcSubmitRsp exec(XdsSrcSubmitReq rq, Transaction t) throws Exception
		{
			return _submit(rq, t);
		}
	};

	public SHandlerExecRspRq<XdsSrcSubmitRsp, XdsSrcSubmitReq> getSubmitDocumentsExec() { return submit; }

	private XdsSrcSubmitRsp _submit(XdsSrcSubmitReq rq, Transaction t) throws Exception
	{
		EhrPatientClientDto pat = rq.getPatient();
		SourceSubmissionClientDto src = rq.getSrcSubmission();
		// A missing document list is allowed, but a missing patient, submission or submission set
		// is not.
		if (pat == null || src == null || src.getSubmissionSet() == null)
			throw new EhrException(EhrExceptionCode.XDS_SOURCE, "submission without patient or submission set");
		EhrPIDClientDto xdsPid = pat.getXDSPIDForSubmit();
		EhrPIDClientDto locPid = pat.getPIPIDForSubmit();
		// The message names the first missing id: when both are missing, it reports the affinity
		// domain id.
		if (xdsPid == null || locPid == null)
			throw new EhrException(EhrExceptionCode.XDS_SOURCE, "patient without " + (xdsPid == null ? "affinity domain (XDS)" : "local person (PI)") + " id: " + pat.getPid());
		Hl7PatId xds = _hl7PatId(xdsPid);
		Hl7PatId loc = _hl7PatId(locPid);

		// The connection is keyed by the plug-in name; when none is configured, the submission
		// stops before any metadata is built.
		BrineZaConnectionCfg con = AdapterValuesLoaderFac.getMapXdsSourceConnections(true).get(XdsSrcPluginAccess.PLUGIN_NAME);
		if (con == null)
			throw new EhrException(EhrExceptionCode.CONFIGURATION, "no XDS source connection (code map " + XdsSrcPluginAccess.PLUGIN_NAME
					+ AdapterValuesLoaderFac.XDS_SOURCE_MARKER + ")");
		if (getCfg().getBooleanValueFor(XdsSrcPluginCfg.BOOL_forceSecure) && !con.getUrl().toLowerCase().startsWith("https:"))
			throw new EhrException(EhrExceptionCode.XDS_SOURCE, "forceSecure is set, but the repository " + con.getUrl() + " is no https address");

		SubmissionSetClientDto ssDto = src.getSubmissionSet();
		SubmissionSetMetadata ss = EhrXdsSrcMapper.createSubSetMetaData(loc, xds, ssDto, null, t);
		// A source id set by the mapper wins; the connection's sourceId fills it only when it is
		// empty.
		if (ss.getSourceID() == null || ss.getSourceID().length() == 0)
			ss.setSourceID(con.getSourceId());
		// An empty id gets a fresh urn:uuid value, which is later copied back into the DTO.
		if (ss.getUUID() == null || ss.getUUID().length() == 0)
			ss.setUUID(_newUUID());

		FolderClientDto folderDto = src.getFolder();
		FolderMetadata folder = null;
		if (folderDto != null)
		{
			folder = EhrXdsSrcMapper.createFolderMetaData(folderDto, xds, t);
			// Only a folder to be created gets a generated id; otherwise its id stays as mapped.
			if (folder.isCreateFolder() && (folder.getUUID() == null || folder.getUUID().length() == 0))
				folder.setUUID(_newUUID());
		}

		// A null document list counts as empty; the DTO list and the items array share indexes,
		// which the write-back loop relies on.
		List<DocumentClientDto> docDtos = src.getDocuments() == null ? new ArrayList<DocumentClientDto>() : src.getDocuments();
		SourceDocument[] items = new SourceDocument[docDtos.size()];
		for (int i = 0; i < items.length; i++)
		{
			DocumentClientDto d = docDtos.get(i);
			// Checked per document in list order, so one empty document aborts the whole
			// submission before anything is sent.
			if (d.getBytes() == null || d.getBytes().length == 0)
				throw new EhrException(EhrExceptionCode.XDS_SOURCE, "document " + d.getUUID() + " without content");
			DocumentMetadataIntegrated dm = EhrXdsSrcMapper.createDocMetaData(d, loc, xds, pat, t);
			if (dm.getUUID() == null || dm.getUUID().length() == 0)
				dm.setUUID(_newUUID());
			items[i] = new SourceDocument(d.getBytes(), dm);
		}
		// At least one document or a folder is required, e.g. zero documents with a folder pass,
		// while zero documents without one fail.
		if (items.length == 0 && folder == null)
			throw new EhrException(EhrExceptionCode.XDS_SOURCE, "submission without folder and documents");

		org.w3c.dom.Document metadata = new MetadataCreator(items, ss, folder).create();
		// Without a session or user, the audit record carries a null user id and name.
		EhrBaseUser usr = getSession() == null ? null : getSession().getUsr();
		XdsAuditParameter audit = new XdsAuditParameter(XdsSrcPluginAccess.PLUGIN_NAME, usr == null ? null : usr.getUserID(), usr == null ? null
				: usr.getUserFullName(), xds.createXdsPatId());
		t.addInfo("XdsSrcHandler.submitDocuments: submission set " + ss.getUniqueID() + (folder == null ? "" : ", folder " + folder.getUUID()) + ", "
				+ items.length + " document(s) -> " + con);
		// Sends metadata and document bytes to the connection's URL over SOAP 1.2 with no extra
		// header elements.
		SOAPMessage rsp = new XdsSourceRequest(con.getXdsSource()).request(audit, metadata, items,
				new SoapSecurityEndpoint(con.getUrl(), XdsSrcPluginCfg.SOAP_1_2_PROTOCOL, (Element[]) null));
		String status = RimUtil.getResponseStatus(rsp.getSOAPBody());
		if (!RimUtil.isSuccess(status))
		{
			StringBuilder sb = new StringBuilder();
			// Each registry error array adds one line made of its first two entries joined by a
			// colon.
			for (String[] e : RimUtil.getRegistryErrors(rsp.getSOAPBody()))
				sb.append("\n ").append(e[0]).append(": ").append(e[1]);
			throw new EhrException(EhrExceptionCode.XDS_SOURCE, "repository " + con.getUrl() + " answered " + status + sb);
		}

		// the ids of the submission, back into the DTOs
		ssDto.setUUID(ss.getUUID());
		ssDto.setUniqueId(ss.getUniqueID());
		ssDto.setPatientId(ss.getPatientID());
		ssDto.setSourceId(ss.getSourceID());
		// The submission time may be absent; then the DTO gets null instead of a date.
		ssDto.setSubmissionTime(ss.getSubmissionTimeCalendar() == null ? null : ss.getSubmissionTimeCalendar().getTime());
		// folderDto is non-null here because folder is only built from it.
		if (folder != null)
		{
			folderDto.setUUID(folder.getUUID());
			folderDto.setUniqueId(folder.getUniqueID());
			folderDto.setPatientId(folder.getPatientID());
		}
		// Writes back every document id, including those the DTO already had or the mapper set.
		for (int i = 0; i < items.length; i++)
			docDtos.get(i).setUUID(items[i].getMetadata().getUUID());
		t.addInfo("XdsSrcHandler.submitDocuments: repository answered " + status);
		return new XdsSrcSubmitRsp(src, status);
	}

	/**
	 * Builds an HL7 patient id from a PID DTO; without a domain, the universal id, its type and
	 * the namespace are all null.
	 */
	private static Hl7PatId _hl7PatId(EhrPIDClientDto p)
	{
		String dom = p.getDomain() == null ? null : p.getDomain().getAuthUniversalID();
		String type = p.getDomain() == null ? null : p.getDomain().getAuthUniversalIDType();
		String ns = p.getDomain() == null ? null : p.getDomain().getNamespaceID();
		return new Hl7PatId(p.getPatientID(), dom, type, ns, 0, p.getPatientIDType());
	}

	private static String _newUUID()
	{
		// Prefixes a random UUID with urn:uuid:, the form stored in the metadata and copied back.
		return "urn:uuid:" + UUID.randomUUID();
	}
}
