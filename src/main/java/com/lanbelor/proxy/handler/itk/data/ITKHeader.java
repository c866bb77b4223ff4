/*
 * Holds the routing header of an ITK message and converts it between a DOM element in the
 * urn:nhs-itk:ns:201005 namespace and Java objects. The Element constructor first reads the
 * service and tracking id attributes. It then reads each child container (address list, audit
 * identity, manifest, sender address, handling specification) and turns each gathered child into
 * an item object through the private to*List helpers. It finishes by calling validation. toElement
 * runs the same validation before writing, so a header built with setters or the field constructor
 * must meet the same rules before it can be serialised. Getters return the held lists themselves,
 * so changes made through them alter this header.
 */
package com.lanbelor.proxy.handler.itk.data;

import com.lanbelor.proxy.handler.itk.ITKException;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ITKHeader {

    private String strService;
    private String strTrackingId;
    private ArrayList<ITKTypeItem> objAddressList;
    private ArrayList<ITKTypeItem> objAuditIdentityList;
    private ArrayList<ITKManifest> objManifestList;
    /**
     * Optional: null when the header has no senderAddress element, and toElement then writes none.
     */
    private ITKTypeItem objSenderAddress;
    private ArrayList<ITKItem> objSpecificationList;
    
    /**
     * Empty strings and empty lists let toString and the loops in toElement iterate without null
     * checks, but this state fails validation until service, tracking id and at least one manifest
     * are set.
     */
    public ITKHeader() { 
        strService = ""; strTrackingId = ""; objAddressList = new ArrayList<ITKTypeItem>(); objAuditIdentityList = new ArrayList<ITKTypeItem>(); 
        objManifestList = new ArrayList<ITKManifest>();  objSenderAddress = null; objSpecificationList = new ArrayList<ITKItem>();
    }
    
    /**
     * Stores the given lists as they are, with no checks here; the rules in validation apply only
     * when toElement is called.
     */
    public ITKHeader(String strService, String strTrackingId, ArrayList<ITKTypeItem> objAddressList, ArrayList<ITKTypeItem> objAuditIdentityList,
                     ArrayList<ITKManifest> objManifestList, ITKTypeItem objSenderAddress, ArrayList<ITKItem> objSpecificationList) {
        this.strService = strService; this.strTrackingId = strTrackingId; this.objAddressList = objAddressList; this.objAuditIdentityList = objAuditIdentityList;
        this.objManifestList = objManifestList; this.objSenderAddress = objSenderAddress; this.objSpecificationList = objSpecificationList; 
    }

    /**
     * Throws an ITKException schema validation failure when service or tracking id is empty, when
     * no manifestitem is found, or when more than four audit identity ids are present.
     */
    public ITKHeader(Element elemHeader) throws Exception {
        strService = XmlInspector.getAttributeValue(elemHeader, "service");
        strTrackingId = XmlInspector.getAttributeValue(elemHeader, "trackingid");
        // The field lists must exist before the helpers add to them; the local Element lists
        // declared below shadow these fields, which is why the helpers write through this.
        objAddressList = new ArrayList<ITKTypeItem>();
        objAuditIdentityList = new ArrayList<ITKTypeItem>();
        objManifestList = new ArrayList<ITKManifest>();
        objSpecificationList = new ArrayList<ITKItem>();
        // Each container element is located first, its named children are gathered into a
        // temporary Element list, and the matching helper converts that list into item objects.
        Element elemAddressList = XmlInspector.getSpecificElementByName(elemHeader, "addresslist", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objAddressList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objAddressList, elemAddressList, "address", "urn:nhs-itk:ns:201005");
        toAddressList(objAddressList);
        Element elemAuditIdentity = XmlInspector.getSpecificElementByName(elemHeader, "auditIdentity", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objAuditIdentityList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objAuditIdentityList, elemAuditIdentity, "id", "urn:nhs-itk:ns:201005");
        toAuditIdentityList(objAuditIdentityList);
        Element elemManifest = XmlInspector.getSpecificElementByName(elemHeader, "manifest", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objManifestList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objManifestList, elemManifest, "manifestitem", "urn:nhs-itk:ns:201005");
        toManifestList(objManifestList);
        Element elemSenderAddress = XmlInspector.getSpecificElementByName(elemHeader, "senderAddress", "urn:nhs-itk:ns:201005");
        // senderAddress is optional, so an absent element leaves the field null instead of
        // failing.
        if (elemSenderAddress != null) { objSenderAddress = new ITKTypeItem(elemSenderAddress); } else { objSenderAddress = null; }
        Element elemHandlingSpecification = XmlInspector.getSpecificElementByName(elemHeader, "handlingSpecification", "urn:nhs-itk:ns:201005");
        ArrayList<Element> objSpecificationList = new ArrayList<Element>();
        XmlInspector.getSpecificElementsByName(objSpecificationList, elemHandlingSpecification, "spec", "urn:nhs-itk:ns:201005");
        toSpecificationList(objSpecificationList);
        // Runs last, once every list is filled, because the manifest check depends on what
        // toManifestList added.
        validation();
    }
    
    private void toAddressList(ArrayList<Element> objAddressList) throws Exception {
        for (Element elemAddress : objAddressList) {
            this.objAddressList.add(new ITKTypeItem(elemAddress));
        }
    }
    
    private void toAuditIdentityList(ArrayList<Element> objAuditIdentityList) throws Exception {
        for (Element elemAuditIdentity : objAuditIdentityList) {
            this.objAuditIdentityList.add(new ITKTypeItem(elemAuditIdentity));
        }
    }
    
    private void toManifestList(ArrayList<Element> objManifestList) throws Exception {
        for (Element elemManifest : objManifestList) {
            this.objManifestList.add(new ITKManifest(elemManifest));
        }
    }
    
    private void toSpecificationList(ArrayList<Element> objoSpecificationList) throws Exception {
        for (Element elemoSpecification : objoSpecificationList) {
            this.objSpecificationList.add(new ITKItem(elemoSpecification));
        }
    }   
    
    /**
     * Shared by parsing and serialising; null and empty strings both count as missing. An empty
     * audit identity list passes and only five or more entries are rejected, e.g. five id children
     * throw while four do not. Address and specification lists are not checked.
     */
    private void validation() throws Exception {
        if (strService == null || strService.equals("")) { throw ITKException.schemaValidationFailure(new Throwable("Element 'header' requires the attribute 'service'.")); }
        if (strTrackingId == null || strTrackingId.equals("")) { throw ITKException.schemaValidationFailure(new Throwable("Element 'header' requires the attribute 'trackingid'.")); }
        if (objManifestList == null || objManifestList.size() <= 0) { throw ITKException.schemaValidationFailure(new Throwable("Element 'header' requires at least one child element 'manifestitem'.")); }
        if (objAuditIdentityList != null && objAuditIdentityList.size() > 4) { throw ITKException.schemaValidationFailure(new Throwable("Element 'header' requires 1-4 child elements 'auditIdentity'.")); }
    }

    public String getService() {
        return strService;
    }

    public void setService(String strService) {
        this.strService = strService;
    }

    public String getTrackingId() {
        return strTrackingId;
    }

    public void setTrackingId(String strTrackingId) {
        this.strTrackingId = strTrackingId;
    }

    public ArrayList<ITKTypeItem> getAddressList() {
        return objAddressList;
    }

    public void setAddressList(ArrayList<ITKTypeItem> objAddressList) {
        this.objAddressList = objAddressList;
    }

    public ArrayList<ITKTypeItem> getAuditIdentityList() {
        return objAuditIdentityList;
    }

    public void setAuditIdentityList(ArrayList<ITKTypeItem> objAuditIdentityList) {
        this.objAuditIdentityList = objAuditIdentityList;
    }

    public ArrayList<ITKManifest> getManifestList() {
        return objManifestList;
    }
    
    /**
     * Linear search by manifest id that returns the first match, or null when nothing matches or
     * the list is empty.
     */
    public ITKManifest getManifest(String strId) throws Exception {
        for (ITKManifest objManifest : objManifestList) {
            if (objManifest.getId().equals(strId)) {
                return objManifest;
            }
        }
        return null;
    } 

    public void setManifestList(ArrayList<ITKManifest> objManifestList) {
        this.objManifestList = objManifestList;
    }
    
    public ITKTypeItem getSenderAddress() {
        return objSenderAddress;
    }

    public void setSenderAddress(ITKTypeItem objSenderAddress) {
        this.objSenderAddress = objSenderAddress;
    }

    public ArrayList<ITKItem> getSpecificationList() {
        return objSpecificationList;
    }

    public void setSpecificationList(ArrayList<ITKItem> objSpecificationList) {
        this.objSpecificationList = objSpecificationList;
    }

    @Override
    public String toString() {
        // Each address, audit identity and specification is followed by ";" and each manifest by a
        // newline, so a non-empty list ends with its separator, e.g. two addresses a and b give
        // "a;b;".
        String strAddressList = ""; for (ITKTypeItem objAddress : objAddressList) { strAddressList += objAddress + ";"; }
        String strAuditIdentityList = ""; for (ITKTypeItem objAuditIdentity : objAuditIdentityList) { strAuditIdentityList += objAuditIdentity + ";"; }
        String strManifestList = ""; for (ITKManifest objManifest : objManifestList) { strManifestList += objManifest + "\n"; }
        String strSpecificationList = ""; for (ITKItem objSpecification : objSpecificationList) { strSpecificationList += objSpecification + ";"; }
        return "ITKHeader ["
                + "Service=" + strService + ", "
                + "TrackingId=" + strTrackingId + ", "
                + "AddressList=" + strAddressList + ", "
                + "AuditIdentityList=" + strAuditIdentityList + ", "
                + "ManifestList=" + strManifestList+ ", "
                + "SenderAddress=" + objSenderAddress + ", "
                + "SpecificationList=" + strSpecificationList
                +"]";
    }

    /**
     * Validates first, so nothing is appended to elemParent when the header breaks a rule. The
     * address list, audit identity, sender address and handling specification containers are
     * written only when non-empty or non-null. The manifest container is always written, because
     * validation has already ensured at least one manifest.
     */
    public Element toElement(Element elemParent) throws Exception {
        validation();
        Element elemHeader = XmlCreator.appendElementNS(elemParent, "urn:nhs-itk:ns:201005", "itk:header");
        XmlCreator.addAttribute(elemHeader, "service", strService);
        XmlCreator.addAttribute(elemHeader, "trackingid", strTrackingId);
        if (objAddressList != null && objAddressList.size() > 0) {
            Element elemAddressList = XmlCreator.appendElementNS(elemHeader, "urn:nhs-itk:ns:201005", "itk:addresslist");
            for (ITKTypeItem objType : objAddressList) {
                objType.toElement(elemAddressList, "urn:nhs-itk:ns:201005", "itk:address");
            }
        }
        if (objAuditIdentityList != null && objAuditIdentityList.size() > 0) {
           Element elemAuditIdentity = XmlCreator.appendElementNS(elemHeader, "urn:nhs-itk:ns:201005", "itk:auditIdentity");
            for (ITKTypeItem objType : objAuditIdentityList) {
                objType.toElement(elemAuditIdentity, "urn:nhs-itk:ns:201005", "itk:id");
            }
        }
        Element elemManifest = XmlCreator.appendElementNS(elemHeader, "urn:nhs-itk:ns:201005", "itk:manifest");
        // The count attribute is the list size as text, e.g. three manifests give count="3".
        XmlCreator.addAttribute(elemManifest, "count", "" + objManifestList.size());
        for (ITKManifest objManifest : objManifestList) {
            objManifest.toElement(elemManifest);
        }
        if (objSenderAddress != null) {
            objSenderAddress.toElement(elemHeader, "urn:nhs-itk:ns:201005", "itk:senderAddress");
        }
        if (objSpecificationList != null && objSpecificationList.size() > 0) {
           Element elemHandlingSpecification = XmlCreator.appendElementNS(elemHeader, "urn:nhs-itk:ns:201005", "itk:handlingSpecification");
            for (ITKItem objItem : objSpecificationList) {
                objItem.toElement(elemHandlingSpecification, "urn:nhs-itk:ns:201005", "itk:spec");
            }
        }
        return elemHeader;
    }
}
