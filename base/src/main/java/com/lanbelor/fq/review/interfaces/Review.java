/*
 * Read-only view of a review record implemented by ReviewHolder. State is a byte in which 0 marks
 * a new case, and getCodes is typed with a wildcard so implementations can return their own Code
 * class.
 */
package com.lanbelor.fq.review.interfaces;

import java.util.Date;
import java.util.List;

/**
 * A clearing review record (clearing table entry): a patient synchronisation case that needs a
 * person's review, with the PID segments involved, its STL ids and its state (0 = new).
 */
public interface Review {

	Integer getId();

	Date getEventDate();

	String getUseCaseID();

	String getStlContextID();

	String getStlMessageID();

	String getOrganization();

	String getUser();

	String getPatientId();

	String getOldPIDSegment();

	String getNewPIDSegment();

	String getOldDonorPIDSegment();

	byte getState();

	List<? extends Code> getCodes();
}
