/*
 * Base for sections that carry only free text. It adds one text field, with accessors, to the
 * inherited title and code, and appends that text to the inherited string form.
 */
package com.lanbelor.cda.base.data.section.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;

import java.io.Serializable;

/**
 * A section whose content is narrative text only (no entries).
 */
public abstract class NarrativeTextSection extends Section implements Serializable {
	private static final long serialVersionUID = 3118120981632851203L;

	/**
	 * Narrative content; it may be null, which toString prints as the word null.
	 */
	protected String strText;

	public NarrativeTextSection() {
		super();
	}

	public NarrativeTextSection(String strTitle, ConceptDescriptor objCode, String strText) {
		super(strTitle, objCode);
		this.strText = strText;
	}

	public String getText() {
		return strText;
	}

	public void setText(String strText) {
		this.strText = strText;
	}

	@Override
	public String toString() {
		return super.toString() + " [Text=" + strText + "]";
	}
}
