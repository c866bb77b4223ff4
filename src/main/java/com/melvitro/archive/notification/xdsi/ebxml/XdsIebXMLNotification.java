/*
 * Turns KOS bytes into forward orders and, when an order is processed, into an XDS document
 * submission. addKosToSubSetOrder parses the KOS once, builds one ForwardDto per configuration and
 * hands each to the single static handler. The handler's processEntry calls publish, which looks
 * the configuration up again by the order's service name and rebuilds the KOS from the order's
 * data file. The handler registers itself when the class initialises, so the class must be loaded
 * before queued orders can be processed; the patient ID and metadata helpers are static and keep
 * no state.
 */
package com.melvitro.archive.notification.xdsi.ebxml;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.util.XdsSrcSender;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.send.xds.XdsCodeMappingReader;
import com.melvitro.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

/**
 * XDS-I.b: publishes a key object selection document (KOS) as the document of an XDS submission
 * set, through the adapters of "KOS to submission set" configurations (Forward/kos_to-XdsSubmissenSet).
 * <p>
 * addKosToSubSetOrder makes one order per configuration for the forward handler
 * {@value #HANDLER}: queued in the configuration's forward group (through the DB flusher if the
 * configuration says so), or processed at once when the adapter is synchronous. Processing sends a
 * Provide and Register Document Set-b (ITI-41) with the KOS as DICOM Part 10 file to the repository
 * of the adapter's XDS source connection (with the adapter's dummy identity token if it has one):
 * <ul>
 * <li>uniqueId: the SOP instance UID of the KOS; mimeType application/dicom; formatCode
 * 1.2.840.10008.5.1.4.1.1.88.59 (1.2.840.10008.2.6.1)</li>
 * <li>patientId: the patient's ID in the XDS affinity domain (the domain whose global code map
 * IDDomainInfo item lists XDS_ID): the KOS's Patient ID if its Issuer of Patient ID is that
 * domain, else the ID the adapter's PIX manager gives for it; sourcePatientId and
 * sourcePatientInfo: the KOS's patient</li>
 * <li>class, type, confidentiality, healthcare facility type and practice setting codes and the
 * submission set's content type code: code map KosToXdsCodes-&lt;called AET&gt; or KosToXdsCodes
 * (XdsCodeMappingReader)</li>
 * <li>creationTime: content date and time; serviceStartTime: study date and time; title: the
 * meaning of the KOS's document title; referenceIdList: the study instance UIDs of the evidence
 * (urn:ihe:iti:xds:2016:studyInstanceUID)</li>
 * <li>sourceId of the submission set: the source connection's</li>
 * </ul>
 * An answer other than Success throws (the order stays queued for a retry).
 */
public class XdsIebXMLNotification {

	/**
	 * Returned by the handler's getName, which is the name the handler has in the forward handler
	 * registry.
	 */
	public static final String HANDLER = "KosToSubSetHandler";
	static final String FORMAT_CODE = "1.2.840.10008.5.1.4.1.1.88.59";
	static final String FORMAT_SCHEME = "1.2.840.10008.2.6.1";
	static final String STUDY_UID_ID_TYPE = "urn:ihe:iti:xds:2016:studyInstanceUID";

	/**
	 * Created during class initialisation; its constructor registers it, and a registry failure
	 * becomes a RuntimeException that makes class loading fail.
	 */
	private static final KosToSubSetHandler handler = new KosToSubSetHandler();

	private XdsIebXMLNotification() {
	}

	/**
	 * One order per KosToSubSet of the list, with the KOS (DICOM Part 10 bytes) as data file.
	 *
	 * @param timeLine not used: the order gets its time line when it is processed
	 */
	public static void addKosToSubSetOrder(ArrayList listKosToSubSet, String called, String calling, ArchiveLogMessage log,
			byte[] kos, FQTimeLine timeLine) throws Exception {
		// Parsed only to read the patient, study, series and SOP UIDs for the orders and the log;
		// the order stores the raw bytes.
		Dataset ds = new Util().byteAToDataset(kos);
		for (int i = 0; i < listKosToSubSet.size(); i++) {
			KosToSubSet ktss = (KosToSubSet) listKosToSubSet.get(i);
			// A list entry without an adapter throws at once, and orders already added for earlier
			// entries stay.
			if (ktss.getAdpater() == null)
				throw new Exception("XdsIebXMLNotification: KosToSubSet " + ktss.getName() + " has no adapter");
			ForwardDto dto = ForwardDto.createFreshInstance();
			dto.setForwardGroup(ktss.getThreadGroup());
			dto.setServiceCfgName(ktss.getName());
			dto.setDestination(ktss.getAdpater().getAdapterName());
			dto.setCalled(called);
			dto.setCalling(calling);
			dto.setPatUid(ds.getString(Tags.PatientID));
			dto.setStyUid(ds.getString(Tags.StudyInstanceUID));
			dto.setSerUid(ds.getString(Tags.SeriesInstanceUID));
			// The host name of this node is recorded as the creation node; resolving the local
			// host can throw.
			dto.setCreationNode(InetAddress.getLocalHost().getHostName());
			dto.setDataFile(kos);
			dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
			dto.setUID(Utilities.generateGUID(dto));
			// A new order starts with zero retries and status CREATED.
			dto.setRetry(0);
			dto.setOrderStatus("CREATED");
			dto.setTouchedDateTime(Utilities.CreateActDateTime());
			log.addInfo("XdsIebXMLNotification: KOS " + ds.getString(Tags.SOPInstanceUID) + " from " + calling + " to " + called
					+ " -> submission set order of " + ktss.getName() + " (adapter " + ktss.getAdpater().getAdapterName() + ")");
			// The second argument is the negation of isSyncAdapter, so a synchronous adapter
			// passes false; the third is the configuration's flusher flag.
			handler.addEntry(new BaseFwEntry<ForwardDto>(dto, log), !ktss.getAdpater().isSyncAdapter(), ktss.isAddDcmImgToKoOrderToFlusher());
		}
	}

	/** the forward handler of the KOS-to-submission-set orders */
	static class KosToSubSetHandler extends BaseFwHandle<ForwardDto, Object> {

		KosToSubSetHandler() {
			try {
				// Registers in the constructor; a checked failure is rethrown unchecked because
				// this runs from a static field initializer.
				FwHandlerRegistry.instance().putHandler(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getName() {
			return HANDLER;
		}

		@Override
		protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
			// The queued entry is the order object itself, neither copied nor transformed.
			return data.getData();
		}

		@Override
		public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine tl) throws Exception {
			// The log must be an ArchiveLogMessage, or the cast throws; the null return means the
			// entry has no result value.
			publish((ArchiveLogMessage) log, dto);
			return null;
		}
	}

	/** sends the KOS of the order to the repository of its configuration's adapter */
	static void publish(ArchiveLogMessage log, ForwardDto dto) throws Exception {
		// The configuration is looked up by name at processing time, so an order whose
		// configuration was renamed or removed after queueing throws here.
		KosToSubSet ktss = DcmDeviceCfg.getInstance().getKosToSubSet(dto.getServiceCfgName());
		if (ktss == null)
			throw new Exception("XdsIebXMLNotification: no KosToSubSet configuration '" + dto.getServiceCfgName() + "'");
		SpiritAdapter adapter = ktss.getAdpater();
		// A missing adapter and an adapter without a source connection end in the same exception.
		BrineZaConnectionCfg src = adapter == null ? null : adapter.getXdsSourceCfg();
		if (src == null)
			throw new Exception("XdsIebXMLNotification: KosToSubSet " + ktss.getName() + " has no adapter with XDS source connection");
		byte[] kosBytes = dto.getDataFile();
		Dataset kos = new Util().byteAToDataset(kosBytes);
		// The code map is chosen by the order's called AET.
		XdsCodeMappingReader codes = new XdsCodeMappingReader(dto.getCalled());
		// Resolved before any metadata is built, so an unknown patient fails the order before
		// anything is sent.
		String patId = xdsPatientId(kos, adapter, log);

		DocumentMetadata doc = new DocumentMetadata();
		doc.setUniqueID(kos.getString(Tags.SOPInstanceUID));
		doc.setPatientID(patId);
		doc.setMimeType(new MimeType("application/dicom", "application/dicom"));
		doc.setFormatCode(new IHEClassification(FORMAT_CODE, "Key Object Selection Document", FORMAT_SCHEME));
		doc.setClassCode(classification(codes.getClassCode()));
		doc.setTypeCode(classification(codes.getTypeCode()));
		doc.setConfidentialityCode(Collections.singletonList(classification(codes.getConfidentialityCode())));
		doc.setHealthcareFacilityCode(classification(codes.getHealthcareFacilityCode()));
		doc.setPracticeSettingCode(classification(codes.getPracticeSettingCode()));
		// The title is taken from the concept name code item; a KOS without one falls back to its
		// study description.
		Dataset title = kos.getItem(Tags.ConceptNameCodeSeq);
		doc.setName(title != null ? title.getString(Tags.CodeMeaning) : kos.getString(Tags.StudyDescription));
		// For example, date YYYY.MM.DD with time HH:MM:SS.FFF gives YYYYMMDDHHMMSS.
		doc.setCreationTime(dicomTime(kos.getString(Tags.ContentDate), kos.getString(Tags.ContentTime)));
		doc.setServiceStartTime(dicomTime(kos.getString(Tags.StudyDate), kos.getString(Tags.StudyTime)));
		String issuer = kos.getString(Tags.IssuerOfPatientID);
		// Source patient ID and info are set only when the KOS has an issuer; without one both
		// stay unset.
		if (issuer != null) {
			Hl7PatId source = patId(kos.getString(Tags.PatientID), issuer);
			// An OID issuer (patId gives no namespace) uses the XDS form with its universal ID;
			// any other issuer is written as id^^^issuer.
			doc.setSourceRecordTargetID(source.getNameSpace() == null ? source.createXdsPatId() : source.getPatId() + "^^^" + issuer);
			List<String> info = new ArrayList<String>();
			// Only non-empty values are added, each prefixed with its PID field.
			add(info, "PID-5|", kos.getString(Tags.PatientName));
			add(info, "PID-7|", kos.getString(Tags.PatientBirthDate));
			add(info, "PID-8|", kos.getString(Tags.PatientSex));
			doc.setSourceRecordTargetInfo(info);
		}
		DcmElement evidence = kos.get(Tags.CurrentRequestedProcedureEvidenceSeq);
		// Adds one reference per evidence item; a KOS without the sequence leaves the list empty,
		// and one made by createKos gives exactly one.
		for (int i = 0; evidence != null && i < evidence.countItems(); i++)
			doc.getReferenceIdList().add(evidence.getItem(i).getString(Tags.StudyInstanceUID) + "^^^^" + STUDY_UID_ID_TYPE);

		SubmissionSetMetadata ss = new SubmissionSetMetadata();
		ss.setSourceID(src.getSourceId());
		ss.setPatientID(patId);
		ss.setContentTypeCode(classification(codes.getContentTypeCode()));
		// The submission time is the processing time, not the time the order was created.
		ss.setSubmissionTime(Calendar.getInstance());

		SourceDocument item = new SourceDocument(kosBytes, doc);
		// Metadata for one document; the third argument is null.
		org.w3c.dom.Document metadata = new MetadataCreator(new SourceDocumentItem[] { item }, ss, null).create();
		XdsAuditParameter audit = new XdsAuditParameter(adapter.getAdapterName(), adapter.getSndAppName(), adapter.getSndAppName(), patId);
		log.addInfo("XdsIebXMLNotification: KOS " + doc.getUniqueID() + " of " + patId + " -> repository " + src.getName() + " (" + src.getUrl() + ")");
		SOAPMessage rsp = new XdsSrcSender(log, adapter.getDummyTokenCfg()).send(audit, metadata, new SourceDocumentItem[] { item }, src);
		XdsSrcSender.checkXdsRsp(XdsSrcSender.formatSoapMsg(rsp, log), log, src);
	}

	/**
	 * The patient's ID in the XDS affinity domain: the KOS's own ID if its issuer is that domain,
	 * else the one the adapter's PIX manager knows in that domain.
	 */
	static String xdsPatientId(Dataset kos, SpiritAdapter adapter, ArchiveLogMessage log) throws Exception {
		String id = kos.getString(Tags.PatientID);
		String issuer = kos.getString(Tags.IssuerOfPatientID);
		if (id == null)
			throw new Exception("XdsIebXMLNotification: KOS " + kos.getString(Tags.SOPInstanceUID) + " has no patient ID");
		CodeMapper cm = GlobalCodeMapper.getCodeMapper();
		// If the KOS issuer is itself an XDS domain, its ID is used and no PIX query is made.
		if (isXdsDomain(cm, issuer))
			return patId(id, issuer).createXdsPatId();
		// PIX is queried only when there is a query connection and an issuer, because patId needs
		// a non-null issuer.
		if (adapter.getPixQueryCfg() != null && issuer != null) {
			HashMap<String, ArrayList<Hl7PatId>> ids = new Hl7AdapterUtil(log).queryPix(new PixQID(patId(id, issuer)), adapter);
			// Iterates a HashMap, so when several returned domains are XDS domains, which one wins
			// is not fixed; within a domain the first ID is taken.
			for (Map.Entry<String, ArrayList<Hl7PatId>> e : ids.entrySet())
				if (isXdsDomain(cm, e.getKey()))
					return e.getValue().get(0).createXdsPatId();
		}
		throw new Exception("XdsIebXMLNotification: no patient ID of the XDS affinity domain for " + id + " (issuer " + issuer + ", adapter "
				+ adapter.getAdapterName() + (adapter.getPixQueryCfg() == null ? " without PIX query connection)" : ")"));
	}

	private static boolean isXdsDomain(CodeMapper cm, String domain) {
		// A null domain, or one with no ID types in the global code map, is not an XDS domain.
		ArrayList<CodeMapper.PidType> types = domain == null ? null : cm.getIdTypeOfDomain(domain);
		return types != null && types.contains(CodeMapper.PidType.XDS_ID);
	}

	/** an OID issuer is the universal ID, anything else the namespace */
	private static Hl7PatId patId(String id, String issuer) {
		// OID test: a digit 0-2 followed by one or more dot-separated numbers without leading
		// zeros, e.g. "1.2.3" matches but "1.02" and a bare "1" don't.
		boolean oid = issuer.matches("[0-2](\\.(0|[1-9][0-9]*))+");
		// An OID issuer becomes the universal ID with type ISO and no namespace; any other issuer
		// becomes the namespace only.
		return new Hl7PatId(id, issuer, oid ? "ISO" : null, oid ? null : issuer, 0, null);
	}

	private static IHEClassification classification(CodeItem ci) {
		return new IHEClassification(ci.getCode(), ci.getDisplay(), ci.getCodingScheme());
	}

	/** DICOM date and time as XDS time (UTC is not known: the local value as it is) */
	private static String dicomTime(String date, String time) {
		// No date means no XDS time, even when a time is present.
		if (date == null)
			return null;
		// Colons are removed before the fraction is cut off, e.g. "10:20:30.5" becomes "102030"; a
		// null time adds nothing.
		String t = time == null ? "" : time.replace(":", "");
		int dot = t.indexOf('.');
		return date.replace(".", "") + (dot < 0 ? t : t.substring(0, dot));
	}

	private static void add(List<String> l, String prefix, String value) {
		// Null and empty values are dropped, so absent patient fields leave no entry.
		if (value != null && value.length() > 0)
			l.add(prefix + value);
	}
}
