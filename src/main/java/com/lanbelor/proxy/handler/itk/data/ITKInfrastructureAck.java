/*
 * Models the ITK infrastructure acknowledgement: the InfrastructureResponse element that reports a
 * result for a tracked message and service. It converts this element between DOM and Java objects.
 * Parsing reads the result, trackingIdRef, serviceRef and optional timestamp attributes, then the
 * reportingIdentity ids and errorInfo entries, and calls validation at the end. toElement
 * validates again before writing, so an acknowledgement assembled through setters must meet the
 * same rules. The timestamp is held as a Joda DateTime and written in UTC.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Element;

public class ITKInfrastructureAck {
    
    private String strResult;
    /**
     * Optional: null when the timestamp attribute is absent or empty.
     */
    private DateTime objTimestamp;
    private String strTrackingRef;
    private String strServiceRef;
    private ArrayList<ITKTypeItem> objReportingIdentityList;
    private ArrayList<ITKErrorInfo> objErrorList;
    
    /**
     * Empty strings and lists keep the loops in toString and toElement free of nulls, but this
     * state fails validation, since result, trackingRef, serviceRef and one reporting identity are
     * required.
     */
    public ITKInfrastructureAck() { 
        strResult = ""; objTimestamp = null; strTrackingRef = ""; strServiceRef = ""; 
        objReportingIdentityList = new ArrayList<ITKTypeItem>(); objErrorList = new ArrayList<ITKErrorInfo>();
    }
    
    public ITKInfrastructureAck(String strResult, DateTime objTimestamp, String strTrackingRef, String strServiceRef, 
                                ArrayList<ITKTypeItem> objReportingIdentityList, ArrayList<ITKErrorInfo> objErrorList) {
        this.strResult = strResult; this.objTimestamp = objTimestamp; this.strTrackingRef = strTrackingRef; this.strServiceRef = strServiceRef;
        this.objReportingIdentityList = objReportingIdentityList; this.objErrorList = objErrorList;
    }

    /**
     * Throws an ITKException schema validation failure when a required attribute is empty, when
     * the timestamp cannot be parsed, or when the reporting identity count falls outside one to
     * four.
     */
    public ITKInfrastructureAck(Element elemInfrastructureRsp) throws Exception {
        // Both lists are created before the helpers add to them; the local Element lists further
        // down shadow these fields, so the helpers write through this.
        objReportingIdentityList = new ArrayList<ITKTypeItem>(); 
        objErrorList = new ArrayList<ITKErrorInfo>();
        strResult = XmlInspector.getAttributeValue(elemInfrastructureRsp, "result");
        strTrackingRef = XmlInspector.getAttributeValue(elemInfrastructureRsp, "trackingIdRef");
        strServiceRef = XmlInspector.getAttributeValue(elemInfrastructureRsp, "serviceRef");
        String strTimestamp = XmlInspector.getAttributeValue(elemInfrastructureRsp, "timestamp");
        // Joda's DateTime(Object) constructor parses the ISO 8601 text. An absent or empty
        // attribute leaves the timestamp null, while any parse error is rethrown as a schema
        // failure quoting the bad value.
        try { objTimestamp = (strTimestamp != null && !strTimestamp.equals("")) ? new DateTime(strTimestamp) : null; } catch (Exception err) {
            throw ITKException.schemaValidationFailure(new Throwable("Element 'InfrastructureResponse' requires a valid date time format; invalid value='" + strTimestamp + "'."));
        }
        Element elemReportingIdentity = XmlInspector.getSpecificElementByName(elemInfrastructureRsp, "reportingIdentity", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objReportingIdentityList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objReportingIdentityList, elemReportingIdentity, "id", "urn:nhs-itk:ns:201005");
        toReportingIdentityList(objReportingIdentityList);
        // errorInfo entries are optional and their number is not checked.
        Element elemErrors = XmlInspector.getSpecificElementByName(elemInfrastructureRsp, "errors", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objErrorList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objErrorList, elemErrors, "errorInfo", "urn:nhs-itk:ns:201005");
        toErrorList(objErrorList);
        validation();
    }
    
    private void toReportingIdentityList(ArrayList<Element> objReportingIdentityList) throws Exception {
        for (Element elemReportingIdentity : objReportingIdentityList) {
            this.objReportingIdentityList.add(new ITKTypeItem(elemReportingIdentity));
        }
    }
    
    /**
     * Null and empty strings both count as missing. The reporting identity list must hold one to
     * four entries: zero or five throw, one to four pass. The timestamp and error list are not
     * checked.
     */
    private void validation() throws Exception {
        if (strResult == null || strResult.equals("")) { throw ITKException.schemaValidationFailure(new Throwable("Element 'InfrastructureResponse' requires the attribute 'result'.")); }
        if (strTrackingRef == null || strTrackingRef.equals("")) { throw ITKException.schemaValidationFailure(new Throwable("Element 'InfrastructureResponse' requires the attribute 'trackingIdRef'.")); }
        if (strServiceRef == null || strServiceRef.equals("")) { throw ITKException.schemaValidationFailure(new Throwable("Element 'InfrastructureResponse' requires the attribute 'serviceRef'.")); }
        if (objReportingIdentityList == null || objReportingIdentityList.size() <= 0 || objReportingIdentityList.size() > 4) { throw ITKException.schemaValidationFailure(new Throwable("Element 'InfrastructureResponse' requires 1-4 child elements 'reportingIdentity'.")); }
    }
    
    private void toErrorList(ArrayList<Element> objErrorList) throws Exception {
        for (Element elemErrorInfo : objErrorList) { this.objErrorList.add(new ITKErrorInfo(elemErrorInfo)); }
    }

    public String getResult() {
        return strResult;
    }

    public void setResult(String strResult) {
        this.strResult = strResult;
    }
    
    public DateTime getTimestamp() {
        return objTimestamp;
    }

    public void setTimestamp(DateTime objTimestamp) {
        this.objTimestamp = objTimestamp;
    }
    
    public String getTrackingRef() {
        return strTrackingRef;
    }

    public void setTrackingRef(String strTrackingRef) {
        this.strTrackingRef = strTrackingRef;
    }
    
    public String getServiceRef() {
        return strServiceRef;
    }

    public void setServiceRef(String strServiceRef) {
        this.strServiceRef = strServiceRef;
    }
    
    public ArrayList<ITKTypeItem> getReportingIdentityList() {
        return objReportingIdentityList;
    }

    public void setReportingIdentityList(ArrayList<ITKTypeItem> objReportingIdentityList) {
        this.objReportingIdentityList = objReportingIdentityList;
    }
    
    public ArrayList<ITKErrorInfo> getErrorList() {
        return objErrorList;
    }

    public void setErrorList(ArrayList<ITKErrorInfo> objErrorList) {
        this.objErrorList = objErrorList;
    }

    @Override
    public String toString() {
        String strReportingIdentityList = ""; for (ITKTypeItem objReportingIdentity : objReportingIdentityList) { strReportingIdentityList += objReportingIdentity + ";"; }
        String strErroList = ""; for (ITKErrorInfo objErro : objErrorList) { strErroList += objErro + ";"; }
        return "ITKInfrastructureAck [" 
               + "Result=" + strResult + ", "
               + "Timestamp=" + objTimestamp + ", "
               + "TrackingRef=" + strTrackingRef + ", " 
               + "ServiceRef=" + strServiceRef + ", "
               + "ReportingIdentityList=" + strReportingIdentityList + ", "
               + "ErrorList=" + strErroList 
               + "]";
    }

    /**
     * Validates before appending anything, then writes the attributes. The reportingIdentity and
     * errors containers are always written, so errors is present but empty when there are no error
     * entries.
     */
    public Element toElement(Element elemParent) throws Exception {
        validation();
        Element elemInfrastructureRsp = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:InfrastructureResponse");
        XmlCreator.addAttribute(elemInfrastructureRsp, "result", strResult);
        XmlCreator.addAttribute(elemInfrastructureRsp, "serviceRef", strServiceRef);
        XmlCreator.addAttribute(elemInfrastructureRsp, "trackingIdRef", strTrackingRef);
        // The same instant is written in UTC, e.g. 10:30 held at offset +01:00 is written as 09:30
        // UTC.
        if (objTimestamp != null) { XmlCreator.addAttribute(elemInfrastructureRsp, "timestamp", objTimestamp.toDateTime(DateTimeZone.forID("UTC")).toString()); }
        Element elemReportingIdentity = XmlCreator.appendElementNS(elemInfrastructureRsp, "urn:nhs-itk:ns:201005", "itk:reportingIdentity");
        for (ITKTypeItem objType : objReportingIdentityList) {
            objType.toElement(elemReportingIdentity, "urn:nhs-itk:ns:201005", "itk:id");
        }
        Element elemErrors = XmlCreator.appendElementNS(elemInfrastructureRsp, "urn:nhs-itk:ns:201005", "itk:errors");
        for (ITKErrorInfo objError : objErrorList) {
            objError.toElement(elemErrors);
        }
        return elemInfrastructureRsp;
    }
}
