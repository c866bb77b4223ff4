/*
 * Holds one repository adapter's selection settings and parses its dynamic filter. createDynFilter
 * reads the filter group by group and looks up each named key's value in the given document entry
 * and submission set through dynValue. It returns filters and values as parallel comma-joined
 * lists. createFilterStrFromAllDynFitlerTags uses the same lookup for every known key to build one
 * string from all the filter values. Only the dispatcher link can change after construction.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * An XDS repository adapter: by which request it is chosen (sender address, server address,
 * servlet path, patient ID domain, dynamic filter), whether it takes input, the institution and
 * department it stands for, and the dispatcher adapter it hands submissions on to.
 * <p>
 * Dynamic filter: groups in parentheses, e.g.
 * {@code (DMD.mime_type=text/xml;DMD.format_code=&fc1) (& SSMD.content_type_code=!ctc2)}. The text
 * before the first key of a group is the group operator ({@code &}, {@code |}, optionally followed
 * by {@code !}); inside a group {@code KEY=filter} items are separated by {@code ;}, each filter a
 * regular expression with an optional {@code &}/{@code |} join and {@code !}/{@code =} prefix.
 * Keys: {@link #DYN_KEYS} (case-insensitive), DMD = the first document entry, SSMD = the
 * submission set. Filter values must not contain {@code ,}, {@code ;} or parentheses.
 */
public class SpiritXdsRepAdapterCfg {

	private final String name;
	private final boolean inputAdapter;
	private final String sndRemoteAddr;
	private final String srvAddr;
	private final String servletPath;
	private final String pidDomID;
	private final String institution;
	private final String department;
	private final String dynFilter;
	/**
	 * The only mutable field: setApdapterDispatch can link or replace the dispatcher after the
	 * configuration is built, and the link may stay null.
	 */
	private SpiritAdaNotifyDispatcher apdapterDispatch;

	public SpiritXdsRepAdapterCfg(String name, boolean inputAdapter, String sndRemoteAddr, String srvAddr, String servletPath,
			String pidDomID, String institution, String department, String dynFilter, SpiritAdaNotifyDispatcher apdapterDispatch) {
		this.name = name;
		this.inputAdapter = inputAdapter;
		this.sndRemoteAddr = sndRemoteAddr;
		this.srvAddr = srvAddr;
		this.servletPath = servletPath;
		this.pidDomID = pidDomID;
		this.institution = institution;
		this.department = department;
		this.dynFilter = dynFilter;
		this.apdapterDispatch = apdapterDispatch;
	}

	public String getName() {
		return name;
	}

	public boolean isInputAdapter() {
		return inputAdapter;
	}

	public String getSndRemoteAddr() {
		return sndRemoteAddr;
	}

	public String getSrvAddr() {
		return srvAddr;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPidDomID() {
		return pidDomID;
	}

	public String getInstitution() {
		return institution;
	}

	public String getDepartment() {
		return department;
	}

	public String getDynFilter() {
		return dynFilter;
	}

	public SpiritAdaNotifyDispatcher getApdapterDispatch() {
		return apdapterDispatch;
	}

	public void setApdapterDispatch(SpiritAdaNotifyDispatcher d) {
		this.apdapterDispatch = d;
	}

	public void logSettings(ArchiveLogMessage log) {
		log.addFinest(toString());
	}

	public String toString() {
		return "SpiritXdsRepAdapterCfg[" + name + (inputAdapter ? ", input" : "") + ", sndRemoteAddr=" + sndRemoteAddr + ", srvAddr="
				+ srvAddr + ", servletPath=" + servletPath + ", pidDomID=" + pidDomID + ", dynFilter=" + dynFilter + "]";
	}

	/** the keys a dynamic filter may name */
	public static final String[] DYN_KEYS = { "DMD.mime_type", "DMD.format_code", "DMD.class_code", "DMD.type_code",
			"DMD.healthcare_facility_type_code", "DMD.practice_setting_code", "DMD.confidentiality_code", "DMD.event_code",
			"DMD.language_code", "DMD.home_community_id", "DMD.repository_unique_id", "DMD.patient_id", "DMD.unique_id",
			"DMD.legal_authenticator", "SSMD.content_type_code", "SSMD.source_id", "SSMD.patient_id", "SSMD.home_community_id",
			"SSMD.unique_id" };

	/**
	 * Parses a dynamic filter into groups for the dispatcher's check.
	 *
	 * @return one {groupFilters, groupValues, groupOperator} per group (filters and the values
	 *         found in doc/ss joined by ','), or null if no filter is configured
	 */
	public static ArrayList<String[]> createDynFilter(String dynFilter, DocumentItem doc, SubmissionSetItem ss, ArchiveLogMessage log) throws Exception {
		// Null or blank text means no filter, so callers get null rather than an empty list.
		if (dynFilter == null || dynFilter.trim().length() == 0)
			return null;
		ArrayList<String[]> groups = new ArrayList<String[]>();
		String rest = dynFilter.trim();
		// Each pass consumes one group in parentheses; for example, "(A=x) (&B=y)" takes "A=x"
		// first and leaves "(&B=y)" for the next pass.
		while (rest.length() > 0) {
			// Text between groups, or a group with no closing parenthesis, stops the parse with an
			// exception.
			if (rest.charAt(0) != '(' || rest.indexOf(')') < 0)
				throw new Exception("SpiritXdsRepAdapterCfg: dynamic filter group must be in parentheses: " + rest);
			String group = rest.substring(1, rest.indexOf(')'));
			rest = rest.substring(rest.indexOf(')') + 1).trim();
			int k = 0;
			// Leading &, |, ! and blanks form the operator; for example, "& !SSMD.unique_id=x"
			// gives k=3 and op "&!", and a group with no prefix gets op "".
			while (k < group.length() && "&|! \t".indexOf(group.charAt(k)) >= 0)
				k++;
			String op = group.substring(0, k).replaceAll("\\s", "");
			StringBuilder filters = new StringBuilder(), values = new StringBuilder();
			for (String item : group.substring(k).split(";")) {
				if (item.trim().length() == 0)
					continue;
				// The key ends at the first '=', so a filter keeps its own '=' prefix;
				// "DMD.format_code==fc1" gives the filter "=fc1".
				int eq = item.indexOf('=');
				if (eq < 0)
					throw new Exception("SpiritXdsRepAdapterCfg: dynamic filter item without '=': " + item);
				// An unknown key throws from dynValue and aborts the whole parse.
				String v = dynValue(item.substring(0, eq).trim(), doc, ss);
				if (filters.length() > 0) {
					filters.append(',');
					values.append(',');
				}
				filters.append(item.substring(eq + 1).trim());
				// A missing value becomes "" and commas inside a value become spaces, so both
				// lists keep one entry per item. For example,
				// "(DMD.mime_type=text/xml;DMD.format_code=&fc1)" with mime type text/plain and no
				// format code gives {"text/xml,&fc1", "text/plain,", ""}.
				values.append(v == null ? "" : v.replace(',', ' '));
			}
			groups.add(new String[] { filters.toString(), values.toString(), op });
			if (log != null)
				log.addFine("SpiritXdsRepAdapterCfg.createDynFilter group op='" + op + "' filters='" + filters + "' values='" + values + "'");
		}
		return groups;
	}

	/** the values of all dynamic filter keys, as part of a cache key */
	public static String createFilterStrFromAllDynFitlerTags(DocumentItem doc, SubmissionSetItem ss, ArchiveLogMessage log) throws Exception {
		// Every key in DYN_KEYS is written, so two submissions get the same string only when all
		// of these values match; a null value appears as "null".
		StringBuilder sb = new StringBuilder("-df");
		for (String key : DYN_KEYS)
			sb.append(key).append('=').append(dynValue(key, doc, ss)).append(';');
		return sb.toString();
	}

	/**
	 * Matching ignores case because the key is lowercased first. A key without a DMD. or SSMD.
	 * prefix, or with an unknown name, reaches the exception at the end.
	 */
	private static String dynValue(String key, DocumentItem d, SubmissionSetItem s) throws Exception {
		String k = key.toLowerCase();
		if (k.startsWith("dmd.")) {
			// With no document, any DMD. key returns null before its name is checked, so an
			// unknown DMD. key is reported only when a document is present; SSMD. keys behave the
			// same way without a submission set.
			if (d == null)
				return null;
			k = k.substring(4);
			if (k.equals("mime_type"))
				return d.getMimeType() == null ? null : d.getMimeType().getMimeType();
			if (k.equals("format_code"))
				return code(d.getFormatCode());
			if (k.equals("class_code"))
				return code(d.getClassCode());
			if (k.equals("type_code"))
				return code(d.getTypeCode());
			if (k.equals("healthcare_facility_type_code"))
				return code(d.getHealthcareFacilityCode());
			if (k.equals("practice_setting_code"))
				return code(d.getPracticeSettingCode());
			if (k.equals("confidentiality_code"))
				return codes(d.getConfidentialityCode());
			if (k.equals("event_code"))
				return codes(d.getEventCode());
			if (k.equals("language_code"))
				return d.getLanguageCode();
			if (k.equals("home_community_id"))
				return d.getHomeCommunityID();
			if (k.equals("repository_unique_id"))
				return d.getRepositoryUniqueID();
			if (k.equals("patient_id"))
				return d.getPatientID();
			if (k.equals("unique_id"))
				return d.getUniqueID();
			if (k.equals("legal_authenticator"))
				return d.getLegalAuthenticator();
		} else if (k.startsWith("ssmd.")) {
			if (s == null)
				return null;
			k = k.substring(5);
			if (k.equals("content_type_code"))
				return code(s.getContentTypeCode());
			if (k.equals("source_id"))
				return s.getSourceID();
			if (k.equals("patient_id"))
				return s.getPatientID();
			if (k.equals("home_community_id"))
				return s.getHomeCommunityID();
			if (k.equals("unique_id"))
				return s.getUniqueID();
		}
		throw new Exception("SpiritXdsRepAdapterCfg: unknown dynamic filter key " + key);
	}

	private static String code(IHEClassification c) {
		return c == null ? null : c.getNodeRepresentation();
	}

	/**
	 * Joins all node representations with single spaces, so codes "a" and "b" give "a b"; a null
	 * or empty list gives null.
	 */
	private static String codes(List<IHEClassification> l) {
		if (l == null || l.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (IHEClassification c : l)
			sb.append(sb.length() > 0 ? " " : "").append(c.getNodeRepresentation());
		return sb.toString();
	}
}
