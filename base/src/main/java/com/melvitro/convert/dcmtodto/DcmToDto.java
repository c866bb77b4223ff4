/*
 * Builds one patient, study, series and instance DTO from a DICOM data set, links them child to
 * parent and hands the patient to the DtoHolder. After the holder has merged it, the converter
 * walks the held tree by holder keys to find the objects that now stand for this data set and
 * records them per dict index. That record is overwritten on every conversion, so getLastUsedDto
 * reflects only the most recent call.
 */
package com.melvitro.convert.dcmtodto;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Turns a DICOM data set into the archive's DTO tree patient - study - series - instance (DTO
 * group 1, dict indexes 0, 4, 11, 19) and adds it to a {@link DtoHolder}, where it is merged with
 * what the holder has for the same patient, study and series. The DTOs of the last data set, as
 * held by the holder after the merge, are given by {@link #getLastUsedDto(int)}.
 */
public class DcmToDto {

	private final String name;
	private final DtoHolder holder;
	private int usedReaderIndex = 2;
	/**
	 * Keyed by dict index (0, 4, 11, 19); each entry is replaced on every convertSReturn.
	 */
	private final HashMap<Integer, DtoBase> lastUsed = new HashMap<Integer, DtoBase>();

	public DcmToDto(String name, DtoHolder holder) {
		this.name = name;
		this.holder = holder;
	}

	public String getName() {
		return name;
	}

	/** 1: cached reader (held values are kept), 2: the values of the data set overwrite */
	public void setUsedReaderIndex(int usedReaderIndex) {
		this.usedReaderIndex = usedReaderIndex;
	}

	public int getUsedReaderIndex() {
		return usedReaderIndex;
	}

	/** The DTO of the dict index (0 patient, 4 study, 11 series, 19 instance) of the last conversion. */
	public DtoBase getLastUsedDto(int dictIndex) {
		return lastUsed.get(Integer.valueOf(dictIndex));
	}

	/** Converts the data set and adds the tree to the holder. */
	public void convert(Dataset ds) throws Exception {
		convertSReturn(ds);
	}

	/** Converts the data set, adds the tree to the holder and returns the patient held. */
	public DtoBase convertSReturn(Dataset ds) throws Exception {
		PatientDto pat = patient(ds);
		StudyDto sty = study(ds);
		SeriesDto ser = series(ds);
		InstanceDto ins = instance(ds);
		// Linking bottom-up means the patient already holds the whole chain when it reaches the
		// holder; link also sets each child's back reference under the parent's dict index.
		link(ser, ins);
		link(sty, ser);
		link(pat, sty);
		holder.addRootDto(pat);
		// The holder may keep an earlier patient with the same key, so the result is looked up
		// rather than assumed to be pat.
		PatientDto heldPat = (PatientDto) holder.get(holder.getKey(pat));
		// find returns the new DTO itself when no held child has the same key, so each step yields
		// an object to descend into.
		StudyDto heldSty = (StudyDto) find(heldPat.getStudies(), sty);
		SeriesDto heldSer = (SeriesDto) find(heldSty.getSeries(), ser);
		InstanceDto heldIns = (InstanceDto) find(heldSer.getInstances(), ins);
		lastUsed.put(Integer.valueOf(0), heldPat);
		lastUsed.put(Integer.valueOf(4), heldSty);
		lastUsed.put(Integer.valueOf(11), heldSer);
		lastUsed.put(Integer.valueOf(19), heldIns);
		return heldPat;
	}

	private static void link(DtoBase parent, DtoBase child) {
		parent.addChildDto(child);
		child.setDto(parent.getDtoDictIndex(), parent);
	}

	private DtoBase find(ArrayList<? extends DtoBase> list, DtoBase dto) {
		// Linear search comparing holder keys; the fallback keeps the result non-null when the
		// holder did not merge this child in.
		String key = holder.getKey(dto);
		for (DtoBase d : list)
			if (holder.getKey(d).equals(key))
				return d;
		return dto;
	}

	// ------------------------------------------------------------------ levels

	static PatientDto patient(Dataset ds) {
		PatientDto p = new PatientDto();
		String[] pn = splitPN(ds.getString(Tags.PatientName));
		p.setFamilyName(pn[0]);
		p.setGivenName(pn[1]);
		p.setMiddleName(pn[2]);
		p.setNamePrefix(pn[3]);
		p.setNameSuffix(pn[4]);
		p.setPatID(ds.getString(Tags.PatientID));
		p.setIssuerOfPatID(empty(ds.getString(Tags.IssuerOfPatientID)));
		// -1 selects the date-only branch of date(), since no time tag is read for the birth date.
		p.setBirthdate(date(ds, Tags.PatientBirthDate, -1));
		p.setSex(empty(ds.getString(Tags.PatientSex)));
		return p;
	}

	static StudyDto study(Dataset ds) {
		StudyDto s = new StudyDto();
		s.setStudyUID(ds.getString(Tags.StudyInstanceUID));
		s.setStudyID(empty(ds.getString(Tags.StudyID)));
		s.setStudyDateTime(date(ds, Tags.StudyDate, Tags.StudyTime));
		s.setAccessionNumber(empty(ds.getString(Tags.AccessionNumber)));
		s.setStudyDescription(empty(ds.getString(Tags.StudyDescription)));
		s.setReferringPhysicianName(empty(ds.getString(Tags.ReferringPhysicianName)));
		// Only this data set's single Modality is recorded, not a list over the whole study.
		s.setModalitiesInStudy(empty(ds.getString(Tags.Modality)));
		Date now = Utilities.CreateActDateTime();
		s.setCreationDateTime(now);
		s.setTouchedDateTime(now);
		return s;
	}

	static SeriesDto series(Dataset ds) {
		SeriesDto s = new SeriesDto();
		s.setSeriesUID(ds.getString(Tags.SeriesInstanceUID));
		s.setModality(empty(ds.getString(Tags.Modality)));
		s.setSeriesNumber(empty(ds.getString(Tags.SeriesNumber)));
		s.setSeriesDateTime(date(ds, Tags.SeriesDate, Tags.SeriesTime));
		s.setSeriesDescription(empty(ds.getString(Tags.SeriesDescription)));
		s.setBodyPartExamined(empty(ds.getString(Tags.BodyPartExamined)));
		return s;
	}

	static InstanceDto instance(Dataset ds) {
		InstanceDto i = new InstanceDto();
		i.setSopInstanceUID(ds.getString(Tags.SOPInstanceUID));
		i.setSopClassUID(ds.getString(Tags.SOPClassUID));
		i.setInstanceNumber(empty(ds.getString(Tags.InstanceNumber)));
		i.setContentDateTime(date(ds, Tags.ContentDate, Tags.ContentTime));
		return i;
	}

	/** family, given, middle, prefix, suffix of a person name (null for missing parts) */
	static String[] splitPN(String pn) {
		String[] r = new String[5];
		// A missing name yields five nulls rather than null, so patient() can index the array.
		if (pn == null)
			return r;
		// Only the part before the first '=' is kept, dropping the other component groups of the
		// name.
		int eq = pn.indexOf('=');
		if (eq >= 0)
			pn = pn.substring(0, eq);
		// Limit -1 keeps empty trailing parts; e.g. "DOE^JANE^^DR" gives DOE, JANE, null, DR, null
		// after trimming and empty().
		String[] p = pn.split("\\^", -1);
		for (int i = 0; i < 5 && i < p.length; i++)
			r[i] = empty(p[i].trim());
		return r;
	}

	private static String empty(String s) {
		// Returns s untrimmed when it has any non-blank character; only blank or null becomes
		// null.
		return s == null || s.trim().length() == 0 ? null : s;
	}

	private static Date date(Dataset ds, int dateTag, int timeTag) {
		// A negative time tag reads the date alone; any exception yields null instead of failing
		// the conversion.
		try {
			return timeTag < 0 ? ds.getDate(dateTag) : ds.getDateTime(dateTag, timeTag);
		} catch (Exception e) {
			return null;
		}
	}
}
