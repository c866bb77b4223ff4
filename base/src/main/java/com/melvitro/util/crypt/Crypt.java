package com.melvitro.util.crypt;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * Pseudonymises or anonymises the patient of a received data set before it is stored. The
 * patient ID becomes a hash of ID and issuer keyed with the secret of the store setting CryptKey
 * (HMAC-SHA256; the same patient always gets the same pseudonym, so studies stay together); the
 * name becomes "PSEUDO^&lt;hash&gt;". Anonymising also removes the birth date, other patient IDs
 * and names, address and the physicians.
 */
public class Crypt {

	private static final int[] ANONYMIZE_REMOVE = { Tags.PatientBirthDate, Tags.PatientBirthTime, Tags.OtherPatientIDs,
			Tags.OtherPatientNames, Tags.PatientAddress, Tags.ReferringPhysicianName, Tags.PerformingPhysicianName,
			Tags.OperatorName, Tags.RequestingPhysician, Tags.PatientComments, Tags.InstitutionAddress };

	private final boolean anonymize;
	private final byte[] key;

	/**
	 * @param anonymize true: anonymise, false: pseudonymise
	 * @param key the secret of the hash (store setting CryptKey), which must be set
	 */
	public Crypt(boolean anonymize, String key) throws Exception {
		if (key == null || key.length() == 0)
			throw new Exception("Crypt: no CryptKey set in the store settings");
		this.anonymize = anonymize;
		this.key = key.getBytes(StandardCharsets.UTF_8);
	}

	public Dataset cryptData(Dataset ds, ArchiveLogMessage log) throws Exception {
		String id = ds.getString(Tags.PatientID);
		String issuer = ds.getString(Tags.IssuerOfPatientID);
		String hash = hash((id == null ? "" : id) + "^" + (issuer == null ? "" : issuer));
		ds.putLO(Tags.PatientID, hash.substring(0, 16));
		ds.putPN(Tags.PatientName, (anonymize ? "ANONYMOUS^" : "PSEUDO^") + hash.substring(0, 8));
		if (anonymize) {
			for (int t : ANONYMIZE_REMOVE)
				ds.remove(t);
		}
		if (log != null)
			log.addFine("Crypt " + (anonymize ? "anonymized" : "pseudonymized") + " patient -> " + ds.getString(Tags.PatientID));
		return ds;
	}

	private String hash(String s) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] d = mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
