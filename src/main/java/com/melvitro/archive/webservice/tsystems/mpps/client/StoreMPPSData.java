/*
 * Request wrapper that carries an institution string, the main MPPS data and four optional tables
 * for exposures, materials, series and services. JAXB marshals it as the root element
 * storeMPPSData, and callers fill it through setters before the client sends it.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes this an anonymous type tied to the root element, and propOrder fixes
 * the child order from Institution to TableOfServices.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iEinri",
    "isN1Mpps",
    "itN1Mppsexposure",
    "itN1Mppsmaterial",
    "itN1Mppsserie",
    "itN1Mppsservice"
})
@XmlRootElement(name = "storeMPPSData")
public class StoreMPPSData {

    // Institution and MPPSData are required, so the schema expects both in every request.
    @XmlElement(name = "Institution", required = true)
    protected String iEinri;
    @XmlElement(name = "MPPSData", required = true)
    protected MPPSData isN1Mpps;
    // The four table elements lack required = true, so a null table marks the element as optional
    // and none is enforced here.
    @XmlElement(name = "TableOfExposures")
    protected IshmedTN1Mppsexposure itN1Mppsexposure;
    @XmlElement(name = "TableOfMaterials")
    protected IshmedTN1Mppsmaterial itN1Mppsmaterial;
    @XmlElement(name = "TableOfSeries")
    protected IshmedTN1Mppsserie itN1Mppsserie;
    @XmlElement(name = "TableOfServices")
    protected IshmedTN1Mppsservice itN1Mppsservice;

    public String getIEinri() {
        return iEinri;
    }

    public void setIEinri(String value) {
        this.iEinri = value;
    }

    public MPPSData getIsN1Mpps() {
        return isN1Mpps;
    }

    public void setIsN1Mpps(MPPSData value) {
        this.isN1Mpps = value;
    }

    public IshmedTN1Mppsexposure getItN1Mppsexposure() {
        return itN1Mppsexposure;
    }

    public void setItN1Mppsexposure(IshmedTN1Mppsexposure value) {
        this.itN1Mppsexposure = value;
    }

    public IshmedTN1Mppsmaterial getItN1Mppsmaterial() {
        return itN1Mppsmaterial;
    }

    public void setItN1Mppsmaterial(IshmedTN1Mppsmaterial value) {
        this.itN1Mppsmaterial = value;
    }

    public IshmedTN1Mppsserie getItN1Mppsserie() {
        return itN1Mppsserie;
    }

    public void setItN1Mppsserie(IshmedTN1Mppsserie value) {
        this.itN1Mppsserie = value;
    }

    public IshmedTN1Mppsservice getItN1Mppsservice() {
        return itN1Mppsservice;
    }

    public void setItN1Mppsservice(IshmedTN1Mppsservice value) {
        this.itN1Mppsservice = value;
    }

}
