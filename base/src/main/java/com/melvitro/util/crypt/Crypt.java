/*
 * Replaces the patient identity of a dcm4che Dataset in place and returns that same object. An
 * SHA-256 digest of "id^issuer" is formatted as 64 uppercase hex digits; the ID takes the first 16
 * and the name the first 8, so both come from one digest. The two modes differ only in the name
 * prefix and in removing the tags listed in ANONYMIZE_REMOVE.
 */
package com.melvitro.util.crypt;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Pseudonymises or anonymises the patient of a received data set before it is stored. The
 * patient ID becomes a one-way hash of ID and issuer (the same patient always gets the same
 * pseudonym, so studies stay together); the name becomes "PSEUDO^&lt;hash&gt;". Anonymising
 * also removes the birth date, other patient IDs and names, address and the physicians.
 */
public class Crypt {

	private static final int[] ANONYMIZE_REMOVE = { Tags.PatientBirthDate, Tags.PatientBirthTime, Tags.OtherPatientIDs,
			Tags.OtherPatientNames, Tags.PatientAddress, Tags.ReferringPhysicianName, Tags.PerformingPhysicianName,
			Tags.OperatorName, Tags.RequestingPhysician, Tags.PatientComments, Tags.InstitutionAddress };

	private final boolean anonymize;

	/** @param anonymize true: anonymise, false: pseudonymise */
	public Crypt(boolean anonymize) {
		this.anonymize = anonymize;
	}

	public Dataset cryptData(Dataset ds, ArchiveLogMessage log) throws Exception {
		String id = ds.getString(Tags.PatientID);
		String issuer = ds.getString(Tags.IssuerOfPatientID);
		// A missing ID or issuer becomes empty, e.g. ID "12" with no issuer hashes "12^"; every
		// data set with neither an ID nor an issuer gets the same pseudonym.
		String hash = hash((id == null ? "" : id) + "^" + (issuer == null ? "" : issuer));
		// 16 hex digits carry the first 64 bits of the digest.
		ds.putLO(Tags.PatientID, hash.substring(0, 16));
		ds.putPN(Tags.PatientName, (anonymize ? "ANONYMOUS^" : "PSEUDO^") + hash.substring(0, 8));
		if (anonymize) {
			for (int t : ANONYMIZE_REMOVE)
				ds.remove(t);
		}
		// The log is optional here.
		if (log != null)
			log.addFine("Crypt " + (anonymize ? "anonymized" : "pseudonymized") + " patient -> " + ds.getString(Tags.PatientID));
		return ds;
	}

	private static String hash(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
