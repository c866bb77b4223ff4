/*
 * Writes DTO values into a data set in one of two modes chosen by overwrite. For a C-FIND
 * response, a new data set is copied from the request and only keys already present are set, even
 * when the DTO value is null. For a move, the given data set itself is changed and only non-null
 * values are written. put, putDate and putTime apply this rule per attribute, and pn joins the
 * patient name parts.
 */
package com.melvitro.reader.dicom.convert;

import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.Date;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;

/**
 * Turns the archive's DTOs of a query result back into DICOM attributes: for a C-FIND response
 * the keys of the request identifier filled from patient, study, series and instance; for a
 * retrieved instance the stored patient and study values written over those in the file.
 */
public class DtoToDataset {

	private final DcmObjectFactory of;

	public DtoToDataset(DcmObjectFactory of) {
		this.of = of;
	}

	/**
	 * @param ds for a C-FIND (overwrite false) the request identifier: a new data set with its keys
	 *            is returned; for a move (overwrite true) the data set of the file, which gets the
	 *            values of the DTOs
	 */
	public Dataset convert(PatientDto pat, StudyDto sty, SeriesDto ser, InstanceDto ins, Dataset ds, boolean overwrite) throws Exception {
		Dataset r;
		if (overwrite) {
			// The caller's data set is changed in place and returned.
			r = ds;
		} else {
			r = of.newDataset();
			// A null request gives an empty identifier, so no keys get filled.
			if (ds != null)
				r.putAll(ds);
			// Query/Retrieve Level is dropped from the response copy.
			r.remove(Tags.QueryRetrieveLevel);
		}
		if (pat != null) {
			put(r, overwrite, Tags.PatientName, pn(pat));
			put(r, overwrite, Tags.PatientID, pat.getPatID());
			put(r, overwrite, Tags.IssuerOfPatientID, pat.getIssuerOfPatID());
			putDate(r, overwrite, Tags.PatientBirthDate, pat.getBirthdate());
			put(r, overwrite, Tags.PatientSex, pat.getSex());
		}
		if (sty != null) {
			put(r, overwrite, Tags.StudyInstanceUID, sty.getStudyUID());
			put(r, overwrite, Tags.StudyID, sty.getStudyID());
			putDate(r, overwrite, Tags.StudyDate, sty.getStudyDateTime());
			// Date and time both come from the one study date-time value.
			putTime(r, overwrite, Tags.StudyTime, sty.getStudyDateTime());
			put(r, overwrite, Tags.AccessionNumber, sty.getAccessionNumber());
			put(r, overwrite, Tags.StudyDescription, sty.getStudyDescription());
			put(r, overwrite, Tags.ReferringPhysicianName, sty.getReferringPhysicianName());
			// Modalities and counts are only answered to queries; a moved file keeps its own.
			if (!overwrite) {
				put(r, false, Tags.ModalitiesInStudy, sty.getModalitiesInStudy());
				if (sty.getNumberOfStudyRelatedSeries() != null)
					put(r, false, Tags.NumberOfStudyRelatedSeries, sty.getNumberOfStudyRelatedSeries().toString());
				if (sty.getNumberOfStudyRelatedInstances() != null)
					put(r, false, Tags.NumberOfStudyRelatedInstances, sty.getNumberOfStudyRelatedInstances().toString());
			}
		}
		if (ser != null) {
			put(r, overwrite, Tags.SeriesInstanceUID, ser.getSeriesUID());
			put(r, overwrite, Tags.Modality, ser.getModality());
			put(r, overwrite, Tags.SeriesNumber, ser.getSeriesNumber());
			put(r, overwrite, Tags.SeriesDescription, ser.getSeriesDescription());
			if (!overwrite && ser.getNumberOfSeriesRelatedInstances() != null)
				put(r, false, Tags.NumberOfSeriesRelatedInstances, ser.getNumberOfSeriesRelatedInstances().toString());
		}
		if (ins != null) {
			put(r, overwrite, Tags.SOPInstanceUID, ins.getSopInstanceUID());
			put(r, overwrite, Tags.SOPClassUID, ins.getSopClassUID());
			put(r, overwrite, Tags.InstanceNumber, ins.getInstanceNumber());
		}
		return r;
	}

	/**
	 * Joins family, given, middle, prefix and suffix with '^', dropping trailing nulls and leaving
	 * inner nulls empty; e.g. ("A", null, null, "Dr", null) gives "A^^^Dr", and all null gives
	 * null.
	 */
	private static String pn(PatientDto p) {
		String[] parts = { p.getFamilyName(), p.getGivenName(), p.getMiddleName(), p.getNamePrefix(), p.getNameSuffix() };
		int n = parts.length;
		while (n > 0 && parts[n - 1] == null)
			n--;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append('^');
			if (parts[i] != null)
				sb.append(parts[i]);
		}
		return n == 0 ? null : sb.toString();
	}

	/** C-FIND: only keys the request asks for; move: every value known */
	private static void put(Dataset ds, boolean overwrite, int tag, String v) {
		// Find mode skips tags that are not in the request; move mode skips null values, so the
		// file keeps its own value.
		if (!overwrite && !ds.contains(tag))
			return;
		if (overwrite && v == null)
			return;
		ds.putXX(tag, v);
	}

	private static void putDate(Dataset ds, boolean overwrite, int tag, Date d) {
		// Same rule as put, for a date written with VR DA.
		if ((!overwrite && !ds.contains(tag)) || (overwrite && d == null))
			return;
		ds.putDA(tag, d);
	}

	private static void putTime(Dataset ds, boolean overwrite, int tag, Date d) {
		if ((!overwrite && !ds.contains(tag)) || (overwrite && d == null))
			return;
		// Written as TM from the time part of the Date.
		ds.putTM(tag, d);
	}
}
