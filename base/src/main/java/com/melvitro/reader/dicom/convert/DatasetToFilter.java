/*
 * Builds a Filter from a query identifier: convert chains relations from patient down to study,
 * series, file location and instance, as deep as the query/retrieve level needs. The helpers str,
 * uids and dateRange turn each key into FilterValues. Each level keeps its conditions in a
 * one-slot FilterGroup array: the first condition creates the AND group and later ones join it,
 * and a level with no conditions gets no group. Levels below the requested one are joined, without
 * fetching results, only when their UID key is present.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.util.Arrays;
import java.util.Date;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Turns the identifier of a C-FIND or C-MOVE into a filter over the archive's tables: patient,
 * and down to study, series or instance by the query/retrieve level. Matching follows DICOM
 * (PS3.4 C.2.2.2): single value, '*' and '?' wildcards, lists of UIDs, date ranges; empty keys do
 * not restrict. With mandant values only studies of those mandants are found.
 */
public class DatasetToFilter {

	/**
	 * Null or empty means no restriction by mandant.
	 */
	private final String[] mandants;
	private final ArchiveLogMessage log;

	public DatasetToFilter(String[] mandants, ArchiveLogMessage log) {
		this.mandants = mandants;
		this.log = log;
	}

	public Filter convert(Dataset ds, String qrLevel) throws Exception {
		// Depth: PATIENT or any unknown level 0, STUDY 1, SERIES 2, IMAGE 3.
		int depth = "IMAGE".equals(qrLevel) ? 3 : "SERIES".equals(qrLevel) ? 2 : "STUDY".equals(qrLevel) ? 1 : 0;
		Filter f = new Filter();
		f.setOutPutListener(log);
		FilterElement pat = f.createFetchResultAndRelation(handle(DtoCreatorFacArchive.PATIENT.getDtoHandle()));
		FilterGroup[] g = new FilterGroup[1];
		str(pat, g, 6, ds.getString(Tags.PatientID));
		str(pat, g, 7, ds.getString(Tags.IssuerOfPatientID));
		String pn = ds.getString(Tags.PatientName);
		if (pn != null && pn.length() > 0 && !"*".equals(pn))
			str(pat, g, 1, pn.split("\\^")[0]);
		dateRange(pat, g, 8, ds.getDateRange(Tags.PatientBirthDate));
		str(pat, g, 9, ds.getString(Tags.PatientSex));
		// A study relation is added at patient level too when a study UID is given, so the UID
		// restricts patients without returning studies.
		if (depth >= 1 || ds.getString(Tags.StudyInstanceUID) != null) {
			FilterElement sty = depth >= 1 ? f.createFetchResultAndRelation(handle(DtoCreatorFacArchive.STUDY.getDtoHandle()))
					: f.createOnlyRelationWithoutFetchResult(handle(DtoCreatorFacArchive.STUDY.getDtoHandle()));
			FilterGroup[] gs = new FilterGroup[1];
			uids(sty, gs, 2, ds.getStrings(Tags.StudyInstanceUID));
			str(sty, gs, 3, ds.getString(Tags.StudyID));
			str(sty, gs, 5, ds.getString(Tags.AccessionNumber));
			dateRange(sty, gs, 4, ds.getDateRange(Tags.StudyDate));
			String mod = ds.getString(Tags.ModalitiesInStudy);
			if (mod != null && mod.length() > 0 && !"*".equals(mod))
				add(sty, gs, new FilterValue(8, "like", mod));
			if (mandants != null && mandants.length > 0) {
				FilterElement man = f.createOnlyRelationWithoutFetchResult(handle(DtoCreatorFacArchive.STUDY_MANDANT.getDtoHandle()));
				// Mandants restrict through their own relation and group, not through the study
				// group.
				man.createANDFilterGroup(new FilterValue(2, "in", Arrays.asList(mandants)));
			}
			if (depth >= 2 || ds.getString(Tags.SeriesInstanceUID) != null) {
				FilterElement ser = depth >= 2 ? f.createFetchResultAndRelation(handle(DtoCreatorFacArchive.SERIES.getDtoHandle()))
						: f.createOnlyRelationWithoutFetchResult(handle(DtoCreatorFacArchive.SERIES.getDtoHandle()));
				FilterGroup[] gr = new FilterGroup[1];
				uids(ser, gr, 4, ds.getStrings(Tags.SeriesInstanceUID));
				str(ser, gr, 2, ds.getString(Tags.Modality));
				str(ser, gr, 3, ds.getString(Tags.SeriesNumber));
				if (depth >= 2) {
					// File locations are fetched from SERIES level on, with no conditions of their
					// own.
					FilterElement fl = f.createFetchResultAndRelation(handle(DtoCreatorFacArchive.FILE_LOCATION.getDtoHandle()));
					fl.getDTOBaseUtil();
				}
				if (depth >= 3) {
					FilterElement ins = f.createFetchResultAndRelation(handle(DtoCreatorFacArchive.INSTANCE.getDtoHandle()));
					FilterGroup[] gi = new FilterGroup[1];
					// At instance level, lists of SOP instance UIDs and SOP class UIDs are
					// matched.
					uids(ins, gi, 6, ds.getStrings(Tags.SOPInstanceUID));
					uids(ins, gi, 7, ds.getStrings(Tags.SOPClassUID));
					str(ins, gi, 2, ds.getString(Tags.InstanceNumber));
				}
			}
		}
		return f;
	}

	private DTOBaseHandle handle(DTOBaseHandle h) {
		h.setOutPutListener(log);
		return h;
	}

	private static void add(FilterElement e, FilterGroup[] g, FilterValue v) {
		// The first value creates the AND group; later values are added to it with setANDValue.
		if (g[0] == null)
			g[0] = e.createANDFilterGroup(v);
		else
			g[0].setANDValue(v);
	}

	/** single value or wildcard match; empty or "*" does not restrict */
	private static void str(FilterElement e, FilterGroup[] g, int field, String v) {
		if (v == null || v.length() == 0 || "*".equals(v))
			return;
		// Any '*' or '?' switches to a "likeE" match in which '?' becomes '_' and '*' is kept;
		// e.g. "AB?1*" becomes "AB_1*".
		if (v.indexOf('*') >= 0 || v.indexOf('?') >= 0)
			add(e, g, new FilterValue(field, "likeE", v.replace('?', '_')));
		else
			add(e, g, new FilterValue(field, "=", v));
	}

	private static void uids(FilterElement e, FilterGroup[] g, int field, String[] v) {
		// An empty list, or a single empty or "*" UID, adds nothing.
		if (v == null || v.length == 0 || (v.length == 1 && (v[0].length() == 0 || "*".equals(v[0]))))
			return;
		// One UID matches with "=", several with "in"; e.g. [1.2, 1.3] gives in (1.2, 1.3).
		if (v.length == 1)
			add(e, g, new FilterValue(field, "=", v[0]));
		else
			add(e, g, new FilterValue(field, "in", Arrays.asList(v)));
	}

	private static void dateRange(FilterElement e, FilterGroup[] g, int field, Date[] range) {
		if (range == null)
			return;
		if (range[0] != null)
			add(e, g, new FilterValue(field, ">=", range[0]));
		if (range[1] != null)
			add(e, g, new FilterValue(field, "<", new Date(range[1].getTime() + 24L * 3600 * 1000)));
	}
}
