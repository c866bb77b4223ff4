/*
 * Store listener that takes each stored study of a finished association and each image-to-KOS
 * entry in its list, builds a fresh KOS dataset, sends it to every non-blank destination and
 * optionally queues it for XDS publishing. Only doNotification does work; the start and before
 * hooks are empty. Each study and configuration pair runs in its own try block, and each
 * destination in a nested one, so a failure is logged and the rest continue. The list is read by
 * index and cast, so it must hold only DcmImgToKosToSubSetRunning entries.
 */
package com.melvitro.archive.notification.xdsi.dicom;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.DcmImgToKos;
import com.melvitro.archive.config.forward.DcmImgToKosToSubSetRunning;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.notification.xdsi.ebxml.XdsIebXMLNotification;
import com.melvitro.forward.send.NormalDcmSnd;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.util.Util;

import config.AEData;
import config.AeDataMap;

import java.util.ArrayList;
import java.util.Date;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.util.UIDGenerator;

/**
 * XDS-I: after a store association, one key object selection document (KOS, DICOM template 2010
 * "Key Object Selection", title (113030, DCM, "Manifest")) per stored study and "DICOM image to
 * KOS" configuration of the calling AE. It has the patient and study of the study's first instance
 * and references every stored instance (Current Requested Procedure Evidence Sequence, retrievable
 * from the configuration's AlternativeRetrieveAet or else the called AE, and the content items).
 * <p>
 * The KOS is sent (C-STORE) to each destination AET of the configuration, with the connection
 * settings of the forward group named by the configuration's ThreadGroup, and, if the entry names
 * a KOS-to-submission-set configuration, handed to XdsIebXMLNotification.addKosToSubSetOrder for
 * publishing in XDS. Errors are logged; they never fail the store.
 */
public class XdsIDicomNotification implements StoreInfoListener {

	/**
	 * Raw list, cast element by element in doNotification; that cast sits outside the per-entry
	 * try block.
	 */
	private final ArrayList list;
	/**
	 * Used as the retrieve AET when a configuration has no alternative, as the last argument of
	 * openAssociation, and as the called AET of submission-set orders.
	 */
	private final String called;
	private final String calling;

	public XdsIDicomNotification(ArrayList list, String called, String calling) {
		this.list = list;
		this.called = called;
		this.calling = calling;
	}

	public void startNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void beforeNotification(StoreInfoHandler h, ArchiveLogMessage log) {
	}

	public void doNotification(StoreInfoHandler h, ArchiveLogMessage log) {
		log.addInfo("XdsIDicomNotification doNotification " + h.getId() + ", studies " + h.getMapStyInfo().keySet());
		Util util = new Util();
		for (StoreStudyInfo sty : h.getMapStyInfo().values()) {
			for (int i = 0; i < list.size(); i++) {
				DcmImgToKosToSubSetRunning cfg = (DcmImgToKosToSubSetRunning) list.get(i);
				DcmImgToKos toKos = cfg.getDcmImgToKos();
				try {
					// A new KOS is built for every configuration, so each gets its own SOP
					// instance and series UID; for example, 2 studies with 3 configurations build
					// 6 KOS objects.
					Dataset kos = createKos(sty, toKos.getAlternativeRetrieveAet() != null ? toKos.getAlternativeRetrieveAet() : called);
					log.addInfo("XdsIDicomNotification: KOS " + kos.getString(Tags.SOPInstanceUID) + " of study "
							+ kos.getString(Tags.StudyInstanceUID) + " (" + toKos.getName() + ")");
					String[] dst = toKos.getDstAets();
					for (int j = 0; j < dst.length; j++) {
						// Blank destination entries are skipped, and the others are trimmed before
						// use.
						if (dst[j].trim().length() > 0) {
							try {
								// A failed send is logged, and the remaining destinations and the
								// submission-set order still go ahead.
								send(kos, dst[j].trim(), toKos, log);
							} catch (Exception ex) {
								log.addError("XdsIDicomNotification: send of KOS " + kos.getString(Tags.SOPInstanceUID) + " to " + dst[j].trim()
										+ " (" + toKos.getName() + ") failed", ex);
							}
						}
					}
					// Wrapped in a one-element list because addKosToSubSetOrder takes a list of
					// KosToSubSet; the KOS goes as explicit VR little endian bytes with a null
					// time line.
					if (cfg.getKosToSubSet() != null) {
						ArrayList one = new ArrayList();
						one.add(cfg.getKosToSubSet());
						XdsIebXMLNotification.addKosToSubSetOrder(one, called, calling, log, util.datesetToByteA(kos, UIDs.ExplicitVRLittleEndian), null);
					}
				} catch (Exception e) {
					log.addError("XdsIDicomNotification: KOS of study " + sty.getDs().getString(Tags.StudyInstanceUID) + " (" + toKos.getName()
							+ ") failed", e);
				}
			}
		}
	}

	private void send(Dataset kos, String dst, DcmImgToKos toKos, ArchiveLogMessage log) throws Exception {
		// A missing forward group or missing AE data throws here; doNotification catches and logs
		// it per destination.
		StoreForwardGroupCfg fg = DcmDeviceCfg.getInstance().getStoreForwardGroupCfg(toKos.getThreadGroup());
		if (fg == null)
			throw new Exception("no forward group '" + toKos.getThreadGroup() + "' (ThreadGroup of DcmImgToKos " + toKos.getName() + ")");
		AEData ae = AeDataMap.getAeData(dst);
		if (ae == null)
			throw new Exception("no AE data for " + dst);
		// The sender is created for the KOS SOP class only.
		NormalDcmSnd snd = new NormalDcmSnd(fg, ae, log, UIDs.KeyObjectSelectionDocument);
		try {
			snd.openAssociation(ae, fg.getConnectSettings(), called);
			snd.sendDcmObj(kos);
		} finally {
			// The association is closed even when opening it or sending fails.
			snd.closeAssoc();
		}
	}

	/** the KOS of the stored instances of the study */
	Dataset createKos(StoreStudyInfo sty, String retrieveAet) {
		// Copies patient and study attributes from the study's first dataset, adds fresh SOP
		// instance and series UIDs, the manifest title and template, then gives each stored
		// instance one evidence reference and one content item.
		DcmObjectFactory of = DcmObjectFactory.getInstance();
		UIDGenerator gen = UIDGenerator.getInstance();
		Dataset first = sty.getDs();
		Dataset kos = of.newDataset();
		// Only these attributes come from the stored objects; series and instance attributes of
		// the KOS are all newly set below.
		kos.putAll(first.subSet(new int[] { Tags.SpecificCharacterSet, Tags.StudyDate, Tags.StudyTime, Tags.AccessionNumber,
				Tags.ReferringPhysicianName, Tags.StudyDescription, Tags.PatientName, Tags.PatientID, Tags.IssuerOfPatientID,
				Tags.PatientBirthDate, Tags.PatientSex, Tags.StudyInstanceUID, Tags.StudyID }));
		// The same UID serves as the SOP instance UID and goes into the file meta information at
		// the end.
		String iuid = gen.createUID();
		Date now = new Date();
		kos.putUI(Tags.SOPClassUID, UIDs.KeyObjectSelectionDocument);
		kos.putUI(Tags.SOPInstanceUID, iuid);
		kos.putCS(Tags.Modality, "KO");
		kos.putUI(Tags.SeriesInstanceUID, gen.createUID());
		kos.putIS(Tags.SeriesNumber, 1);
		kos.putIS(Tags.InstanceNumber, 1);
		kos.putDA(Tags.ContentDate, now);
		kos.putTM(Tags.ContentTime, now);
		// Referenced Performed Procedure Step Sequence is present but empty.
		kos.putSQ(Tags.RefPPSSeq);
		kos.putCS(Tags.ValueType, "CONTAINER");
		code(kos.putSQ(Tags.ConceptNameCodeSeq).addNewItem(), "113030", "DCM", "Manifest");
		kos.putCS(Tags.ContinuityOfContent, "SEPARATE");
		Dataset template = kos.putSQ(Tags.ContentTemplateSeq).addNewItem();
		template.putCS(Tags.MappingResource, "DCMR");
		template.putCS(Tags.TemplateIdentifier, "2010");

		// A single evidence item for the study; every stored series becomes an item of its
		// referenced series sequence.
		Dataset evidence = kos.putSQ(Tags.CurrentRequestedProcedureEvidenceSeq).addNewItem();
		evidence.putUI(Tags.StudyInstanceUID, first.getString(Tags.StudyInstanceUID));
		DcmElement series = evidence.putSQ(Tags.RefSeriesSeq);
		DcmElement content = kos.putSQ(Tags.ContentSeq);
		for (StoreSeriesInfo ser : sty.getMapSerInfo().values()) {
			Dataset s = series.addNewItem();
			s.putUI(Tags.SeriesInstanceUID, ser.getSerUid());
			// Every series gets the same retrieve AET: the configuration's alternative or the
			// called AE.
			s.putAE(Tags.RetrieveAET, retrieveAet);
			DcmElement sops = s.putSQ(Tags.RefSOPSeq);
			// Instances are taken in list order, and each is referenced twice, in the evidence and
			// in a content item, with the same class and instance UIDs.
			for (String inst : ser.getListInst()) {
				// Every listed instance needs an entry in the instance map; without one this
				// throws, and doNotification logs the KOS as failed.
				String cuid = ser.getMapInst().get(inst).getClassUid();
				ref(sops.addNewItem(), cuid, inst);
				Dataset item = content.addNewItem();
				item.putCS(Tags.RelationshipType, "CONTAINS");
				// IMAGE when the dictionary name of the class UID contains "Image" (e.g. CT Image
				// Storage), otherwise COMPOSITE.
				boolean image = DictionaryFactory.getInstance().getDefaultUIDDictionary().lookup(cuid).contains("Image");
				item.putCS(Tags.ValueType, image ? "IMAGE" : "COMPOSITE");
				ref(item.putSQ(Tags.RefSOPSeq).addNewItem(), cuid, inst);
			}
		}
		// The file meta information lets the dataset be serialised as Part 10 bytes, with the same
		// transfer syntax that doNotification uses.
		kos.setFileMetaInfo(of.newFileMetaInfo(UIDs.KeyObjectSelectionDocument, iuid, UIDs.ExplicitVRLittleEndian));
		return kos;
	}

	private static void ref(Dataset item, String cuid, String iuid) {
		item.putUI(Tags.RefSOPClassUID, cuid);
		item.putUI(Tags.RefSOPInstanceUID, iuid);
	}

	private static void code(Dataset item, String value, String scheme, String meaning) {
		item.putSH(Tags.CodeValue, value);
		item.putSH(Tags.CodingSchemeDesignator, scheme);
		item.putLO(Tags.CodeMeaning, meaning);
	}
}
