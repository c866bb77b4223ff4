package com.melvitro.archive.webservice.client;

import com.melvitro.dto.series.SeriesDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for querySeries complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="querySeries"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="arg0" type="{}seriesDto" minOccurs="0"/&gt;
 *         &lt;element name="arg1" type="{}queryConfig" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "querySeries", propOrder = {
    "arg0",
    "arg1"
})
public class QuerySeries {

    // The element names arg0 and arg1 must match the @WebParam names of querySeries. Both are
    // optional, and a null field is simply left out of the request.
    protected SeriesDto arg0;
    // The propOrder list in @XmlType puts arg0 before arg1 in the XML. Keep the two in the same
    // order as the parameters of WebServicesImpl.querySeries.
    protected QueryConfig arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link SeriesDto }
     *     
     */
    public SeriesDto getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link SeriesDto }
     *     
     */
    public void setArg0(SeriesDto value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link QueryConfig }
     *     
     */
    public QueryConfig getArg1() {
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueryConfig }
     *     
     */
    public void setArg1(QueryConfig value) {
        this.arg1 = value;
    }

}
