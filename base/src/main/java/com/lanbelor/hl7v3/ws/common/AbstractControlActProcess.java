/*
 * Holds the fields shared by the control act process types. Being @XmlTransient, it is not mapped
 * as an XML type itself; its fields are mapped as part of each subclass's own XML type. With field
 * access, every unannotated field becomes an element named after the field. Lists are created
 * lazily by their getters and returned live, while single values use plain setters.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Trigger event control act wrapper (MFMI_MT7007xxUV01 / QUQI_MT0x1001UV01 ControlActProcess) shared by the
 * messages. Not an XML type of its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class AbstractControlActProcess implements com.lanbelor.hl7v3.ws.interfaces.ControlActProcess {

    /**
     * Unannotated under FIELD access, so this and the following fields become child elements in
     * each subclass's type.
     */
    protected List<II> id;
    protected CD code;
    protected ED text;
    protected IVLTS effectiveTime;
    protected List<CE> priorityCode;
    protected List<CE> reasonCode;
    protected CE languageCode;
    protected List<QUQIMT021001UV01AuthorOrPerformer> authorOrPerformer;
    /**
     * These two alone are XML attributes of the control act element.
     */
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "moodCode")
    protected String moodCode;

    /**
     * Never returns null; add identifiers to the returned list.
     */
    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public CD getCode() {
        return code;
    }

    public void setCode(CD value) {
        this.code = value;
    }

    public ED getText() {
        return text;
    }

    public void setText(ED value) {
        this.text = value;
    }

    public IVLTS getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(IVLTS value) {
        this.effectiveTime = value;
    }

    /**
     * Lazily created like getId; an untouched list writes no elements.
     */
    public List<CE> getPriorityCode() {
        if (priorityCode == null) {
            priorityCode = new ArrayList<CE>();
        }
        return this.priorityCode;
    }

    public List<CE> getReasonCode() {
        if (reasonCode == null) {
            reasonCode = new ArrayList<CE>();
        }
        return this.reasonCode;
    }

    public CE getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(CE value) {
        this.languageCode = value;
    }

    /**
     * Same lazy, live list; it takes QUQIMT021001UV01AuthorOrPerformer entries for every subclass.
     */
    public List<QUQIMT021001UV01AuthorOrPerformer> getAuthorOrPerformer() {
        if (authorOrPerformer == null) {
            authorOrPerformer = new ArrayList<QUQIMT021001UV01AuthorOrPerformer>();
        }
        return this.authorOrPerformer;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }

    public String getMoodCode() {
        return moodCode;
    }

    public void setMoodCode(String value) {
        this.moodCode = value;
    }
}
