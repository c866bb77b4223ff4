/*
 * Implements Review as a JPA entity whose fields map one-to-one to FQ_REVIEW columns, plus a code
 * list stored in FQ_REVIEW_CODE and joined by REVIEW_ID. ReviewManagerBean persists, queries,
 * merges and removes it. The same getters and setters carry the API's JSON form, with the event
 * date formatted by DateAdapter. Criteria queries in ReviewManagerBean refer to the field names as
 * strings, so renaming a field breaks them.
 */
package com.lanbelor.fq.review.client;

import com.lanbelor.fq.review.interfaces.Review;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A {@link Review} as bean: the row of table FQ_REVIEW (persistence unit FqReview) and the JSON
 * body of the review API. The id is given by the database.
 */
@Entity
@Table(name = "FQ_REVIEW")
public class ReviewHolder implements Review, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the entity is persisted and flushed; storeReview reads it only after flush.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Integer id;

	/**
	 * Stored with time of day, so ReviewManagerBean's start and end bounds compare against full
	 * timestamps.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "EVENT_DATE")
	private Date eventDate;

	@Column(name = "USE_CASE_ID")
	private String useCaseID;

	@Column(name = "STL_CONTEXT_ID")
	private String stlContextID;

	@Column(name = "STL_MESSAGE_ID")
	private String stlMessageID;

	@Column(name = "ORGANIZATION")
	private String organization;

	@Column(name = "REVIEW_USER")
	private String user;

	@Column(name = "PATIENT_ID")
	private String patientId;

	@Column(name = "OLD_PID_SEGMENT")
	private String oldPIDSegment;

	@Column(name = "NEW_PID_SEGMENT")
	private String newPIDSegment;

	@Column(name = "OLD_DONOR_PID_SEGMENT")
	private String oldDonorPIDSegment;

	/**
	 * A primitive byte, so a review built without setState has state 0; ReviewManagerBean filters
	 * on it with an IN list of Byte values.
	 */
	@Column(name = "STATE")
	private byte state;

	/**
	 * Loaded eagerly because ReviewManagerBean closes each entity manager right after its call,
	 * and the returned review must still have its codes.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "FQ_REVIEW_CODE", joinColumns = @JoinColumn(name = "REVIEW_ID"))
	private List<CodeHolder> codes = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * The adapter sits on the getter, so it applies when the bean is bound through its properties,
	 * giving the local yyyy-MM-dd'T'HH:mm:ss form.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getUseCaseID() {
		return useCaseID;
	}

	public void setUseCaseID(String useCaseID) {
		this.useCaseID = useCaseID;
	}

	public String getStlContextID() {
		return stlContextID;
	}

	public void setStlContextID(String stlContextID) {
		this.stlContextID = stlContextID;
	}

	public String getStlMessageID() {
		return stlMessageID;
	}

	public void setStlMessageID(String stlMessageID) {
		this.stlMessageID = stlMessageID;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getOldPIDSegment() {
		return oldPIDSegment;
	}

	public void setOldPIDSegment(String oldPIDSegment) {
		this.oldPIDSegment = oldPIDSegment;
	}

	public String getNewPIDSegment() {
		return newPIDSegment;
	}

	public void setNewPIDSegment(String newPIDSegment) {
		this.newPIDSegment = newPIDSegment;
	}

	public String getOldDonorPIDSegment() {
		return oldDonorPIDSegment;
	}

	public void setOldDonorPIDSegment(String oldDonorPIDSegment) {
		this.oldDonorPIDSegment = oldDonorPIDSegment;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public List<CodeHolder> getCodes() {
		return codes;
	}

	/** null is kept as an empty list */
	public void setCodes(List<CodeHolder> codes) {
		this.codes = codes != null ? codes : new ArrayList<>();
	}
}
