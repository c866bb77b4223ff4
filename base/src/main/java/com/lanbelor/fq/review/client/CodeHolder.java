/*
 * Maps the three strings of a Code to columns CODE, CODE_SYSTEM and TEXT, so the same object
 * serves as the API bean and as an element of ReviewHolder's code collection. Being @Embeddable,
 * it has no id of its own; its rows belong to the owning review.
 */
package com.lanbelor.fq.review.client;

import com.lanbelor.fq.review.interfaces.Code;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A {@link Code} as plain bean, stored as a row of FQ_REVIEW_CODE of its review.
 */
@Embeddable
public class CodeHolder implements Code, Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "CODE")
	private String code;

	@Column(name = "CODE_SYSTEM")
	private String codeSystem;

	@Column(name = "TEXT")
	private String text;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem) {
		this.codeSystem = codeSystem;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
