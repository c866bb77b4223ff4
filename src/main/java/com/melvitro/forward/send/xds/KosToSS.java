/*
 * Turns a forward order into deprecations of the KOS document entries it points to in an XDS
 * registry. The constructor looks up the KosToSubSet by the order's service configuration name and
 * parses the order's data file into a data set, and both stay fixed for the object's life.
 * deprecateKeyObject and removeKeyObject run the same routine: it collects the KOS instance UIDs
 * from the data set, queries the registry once for all of them, then sends one availability status
 * update per Approved entry. It stops at the first update that fails. The remaining public getters
 * read straight from the KosToSubSet.
 */
package com.melvitro.forward.send.xds;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritXdsConsumerConnectionCfgBase;
import com.lanbelor.adapter.config.SpiritXdsConsumerRegistryConnectionCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.io.XdsUpdateRequest;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;
import com.lanbelor.xds.util.RimUtil;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.util.Util;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.w3c.dom.Element;

/**
 * A forward order about key object selection documents (KOS) that were published to XDS through
 * the adapter of a "KOS to submission set" configuration: the order's service configuration name
 * names the KosToSubSet, its data file is the DICOM object that tells of the change (an IAN with
 * unavailable instances, or an IOCM KOS "records deleted"). The KOS meant are the instances of the
 * KOS SOP class that it references (Referenced Series Sequence, also inside the Current Requested
 * Procedure Evidence Sequence of a KOS); the XDS document entry of each has the KOS SOP instance
 * UID as uniqueId.
 * <p>
 * deprecateKeyObject / removeKeyObject find these entries with the stored query GetDocuments at the
 * adapter's XDS consumer connection (the registry) and set each Approved one to Deprecated with an
 * Update Document Set (ITI-57, association UpdateAvailabilityStatus) sent to the same registry; the
 * submission set names the source id of the adapter's XDS source connection. Both carry the
 * adapter's dummy identity token if it has one. An entry the registry does not know, or one not
 * Approved, is left as it is; a failed query or update throws.
 */
public class KosToSS {

	private final ForwardDto dto;
	private final FQTimeLine timeLine;
	private final ArchiveLogMessage log;
	/**
	 * Never null once construction has finished, because the constructor throws instead, so the
	 * getters below need no null check.
	 */
	private final KosToSubSet kosToSubSet;
	/**
	 * The parsed data file; kosUids reads it on every deprecation, so calling deprecateKeyObject
	 * or removeKeyObject twice queries the same UIDs again.
	 */
	private final Dataset kos;

	public KosToSS(ForwardDto dto, FQTimeLine timeLine, ArchiveLogMessage log) throws Exception {
		this.dto = dto;
		this.timeLine = timeLine;
		this.log = log;
		// The configuration lookup comes before parsing, so an unknown name fails before the data
		// file is touched.
		this.kosToSubSet = DcmDeviceCfg.getInstance().getKosToSubSet(dto.getServiceCfgName());
		if (kosToSubSet == null)
			throw new Exception("KosToSS: no KosToSubSet configuration '" + dto.getServiceCfgName() + "'");
		this.kos = new Util().byteAToDataset(dto.getDataFile());
	}

	public String getName() {
		return kosToSubSet.getName();
	}

	/**
	 * May return null; deprecate checks for that together with the two XDS connections before
	 * doing any work.
	 */
	public SpiritAdapter getAdpater() {
		return kosToSubSet.getAdpater();
	}

	public String getThreadGroup() {
		return kosToSubSet.getThreadGroup();
	}

	public boolean isAddDcmImgToKoOrderToFlusher() {
		return kosToSubSet.isAddDcmImgToKoOrderToFlusher();
	}

	/** Deprecates the KOS document entries in the XDS registry of the adapter (IAN "unavailable"). */
	public void deprecateKeyObject() throws Exception {
		deprecate("deprecate");
	}

	/** Takes the KOS document entries out of use (deprecates them) after an IOCM "records deleted". */
	public void removeKeyObject() throws Exception {
		deprecate("remove");
	}

	/**
	 * The what argument only labels log lines and exception messages; both public entry points do
	 * identical work.
	 */
	private void deprecate(String what) throws Exception {
		SpiritAdapter adapter = getAdpater();
		// All three are needed: the consumer connection gives the registry URL for the query and
		// the updates, and the source connection gives the source id and the XDS source that sends
		// the updates.
		if (adapter == null || adapter.getXdsConsumerCfg() == null || adapter.getXdsSourceCfg() == null)
			throw new Exception("KosToSS " + what + ": KosToSubSet " + getName() + " has no adapter with XDS consumer and source connection");
		SpiritXdsConsumerRegistryConnectionCfg registry = adapter.getXdsConsumerCfg();
		BrineZaConnectionCfg source = adapter.getXdsSourceCfg();
		// The LinkedHashSet drops a KOS that is referenced twice, for example in the Referenced
		// Series Sequence and in an evidence item, and it keeps first-seen order for the query and
		// the log.
		Set<String> uids = new LinkedHashSet<String>();
		kosUids(kos, uids);
		// An empty set returns before any network call and leaves only a warning.
		if (uids.isEmpty()) {
			log.addWarn("KosToSS " + what + ": " + kos.getString(Tags.SOPInstanceUID) + " references no KOS, nothing to do in XDS");
			return;
		}
		// The token is built once and reused for the query and for every update; without a dummy
		// token configuration, or with token creation off, null is passed to both.
		Element token = adapter.getDummyTokenCfg() != null && adapter.getDummyTokenCfg().isCreateToken()
				? MXUADummyTokenHolder.instnace().getDummyAssertion(adapter.getDummyTokenCfg(), log) : null;

		XdsStoredQuery query = SpiritXdsConsumerConnectionCfgBase.createXdsStoredQuery(registry, null, token);
		// One GetDocuments call asks for all UIDs at once; the raw SOAP answer is parsed below
		// with ResultParser.
		SOAPMessage rsp = query.getDocumentsUnparsed(audit(adapter), null, uids.toArray(new String[uids.size()]), null);
		// Only a missing answer counts as failure; a result list shorter than the UID set is not
		// checked, so a KOS unknown to the registry just yields no entry.
		if (rsp == null)
			throw new Exception("KosToSS " + what + ": GetDocuments at " + registry.getUrl() + " returned no answer");
		List<DocumentItem> docs = new ResultParser().parseAll(null, rsp.getSOAPBody(), true).getDocuments();
		log.addInfo("KosToSS " + what + ": KOS " + uids + ", " + docs.size() + " document entries in registry " + registry.getName());

		// Example: with two KOS UIDs the registry returns one Approved and one Deprecated entry;
		// the Deprecated one is only logged and the Approved one gets one update request.
		for (DocumentItem doc : docs) {
			if (!Identifier.Status_Approved.equals(doc.getDocumentStatus())) {
				log.addInfo("KosToSS " + what + ": KOS " + doc.getUniqueID() + " has status " + doc.getDocumentStatus() + ", left as it is");
				continue;
			}
			// A new submission set is made for each entry and takes its patient id and class code
			// from that entry, so entries of different patients each get a matching one.
			SubmissionSetMetadata ss = new SubmissionSetMetadata();
			ss.setSourceID(source.getSourceId());
			ss.setPatientID(doc.getPatientID());
			ss.setContentTypeCode(doc.getClassCode());
			ss.setSubmissionTime(Calendar.getInstance());
			// Builds the metadata update that moves this single entry to Deprecated; the check
			// above ensures its current status is Approved.
			org.w3c.dom.Document update = new MetadataUpdateCreator().createUpdateAvailabilityStatus(doc, ss, Identifier.Status_Deprecated);
			SOAPMessage answer = new XdsUpdateRequest(source.getXdsSource()).updateDocumentSet(audit(adapter), update,
					new SoapSecurityEndpoint(registry.getUrl(), registry.getProtocol(), token));
			String status = RimUtil.getResponseStatus(answer.getSOAPBody());
			// A non-success status ends the loop with an exception: earlier entries stay
			// deprecated, and later ones are not tried. The first two values of each registry
			// error array are appended to the message.
			if (!RimUtil.isSuccess(status)) {
				StringBuilder b = new StringBuilder();
				for (String[] e : RimUtil.getRegistryErrors(answer.getSOAPBody()))
					b.append(' ').append(e[0]).append(": ").append(e[1]);
				throw new Exception("KosToSS " + what + ": deprecation of KOS " + doc.getUniqueID() + " answered with " + status + b);
			}
			log.addInfo("KosToSS " + what + ": KOS " + doc.getUniqueID() + " (" + doc.getUUID() + ") deprecated");
		}
	}

	/**
	 * The adapter's sending application name fills both application fields, and each call gets a
	 * new parameter object.
	 */
	private XdsAuditParameter audit(SpiritAdapter adapter) {
		return new XdsAuditParameter(adapter.getAdapterName(), adapter.getSndAppName(), adapter.getSndAppName(), null);
	}

	/** adds the SOP instance UIDs of the KOS instances the data set references */
	private static void kosUids(Dataset ds, Set<String> uids) {
		// Only items whose Referenced SOP Class UID is the KOS SOP class and that carry an
		// instance UID are added, so other referenced objects such as images are skipped.
		DcmElement series = ds.get(Tags.RefSeriesSeq);
		for (int i = 0; series != null && i < series.countItems(); i++) {
			DcmElement sops = series.getItem(i).get(Tags.RefSOPSeq);
			for (int j = 0; sops != null && j < sops.countItems(); j++) {
				Dataset sop = sops.getItem(j);
				if (UIDs.KeyObjectSelectionDocument.equals(sop.getString(Tags.RefSOPClassUID)) && sop.getString(Tags.RefSOPInstanceUID) != null)
					uids.add(sop.getString(Tags.RefSOPInstanceUID));
			}
		}
		// Each Current Requested Procedure Evidence item is searched the same way by recursion, so
		// evidence sequences nested inside it are followed to any depth.
		DcmElement evidence = ds.get(Tags.CurrentRequestedProcedureEvidenceSeq);
		for (int i = 0; evidence != null && i < evidence.countItems(); i++)
			kosUids(evidence.getItem(i), uids);
	}
}
