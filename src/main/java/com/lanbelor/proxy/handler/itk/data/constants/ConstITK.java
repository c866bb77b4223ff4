/*
 * Holds the fixed strings used to read and build ITK XML messages: namespace URIs, namespace
 * prefixes, service and profile identifiers, element local names, attribute names, dotted
 * identifiers and acknowledgement codes. The service and profile values are built by joining a
 * namespace constant to a suffix. All of them are compile-time constants, so the compiler copies
 * the values into any class that uses them. After changing a value, those classes must be
 * recompiled too, or they keep the old string.
 */
package com.lanbelor.proxy.handler.itk.data.constants;

/**
 * This class provides constants specific to ITK
 */
public class ConstITK {
    
    // Namespaces
    public static final String     NS_ITK                   =       "urn:nhs-itk:ns:201005";
    /**
     * The HL7 v3 namespace, kept apart from the ITK namespace above, so that elements from each
     * can be created or matched under their own URI.
     */
    public static final String     NS_HL7                   =       "urn:hl7-org:v3";
    public static final String     NS_Service               =       "urn:nhs-itk:services:201005";
    public static final String     NS_Profile               =       "urn:nhs-en:profile";
    /**
     * These two are the OASIS WS-Security 1.0 utility and secext namespace URIs, which the
     * WS-Security element names further down belong to.
     */
    public static final String     NS_OasisWSU              =       "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String     NS_OasisWSSE             =       "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String     NS_OasisRim              =       "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
    
    // Namespace prefixes
    public static final String     Prefix_WSU               =       "wsu:";
    /**
     * Each prefix keeps its trailing colon, so callers join it directly to a local name:
     * Prefix_WSSE + Security gives "wsse:Security" with no separator to add.
     */
    public static final String     Prefix_WSSE              =       "wsse:";
    public static final String     Prefix_ITK               =       "itk:";
    public static final String     Prefix_HL7               =       "hl7:";
    
    // Service Names
    public static final String     Service_SendInfrastructureAck = NS_Service + ":SendInfrastructureAck-v1-0";
    /**
     * Each service name is NS_Service, then a colon, then a versioned suffix; for example
     * Service_SendBusinessAck ends in ":SendBusinessAck-v1-0". Changing NS_Service changes every
     * service name below.
     */
    public static final String     Service_SendBusinessAck = NS_Service + ":SendBusinessAck-v1-0";
    public static final String     Service_SendCDADocument = NS_Service + ":SendCDADocument-v2-0";
    public static final String     Service_SendDocument = NS_Service + ":SendDocument-v1-0";
    public static final String     Service_CreatePatient = NS_Service + ":createPatient-v1-0";
    public static final String     Service_BroadcastDocument = NS_Service + ":BroadcastDocument-v1-0";
    
    // Profile IDs
    public static final String     Profile_BusinessAck = NS_Profile + ":ITKBusinessAcknowledgement-v1-0";
    /**
     * Profile IDs follow the same pattern on NS_Profile. Some suffixes start with a lowercase
     * letter and others with an uppercase one, and the suffixes must match exactly as written.
     */
    public static final String     Profile_SendInfrastructureAck = NS_Profile + ":SendInfrastructureAck-v1-0";
    public static final String     Profile_DischargeReport = NS_Profile + ":DischargeReport-v6-0";
    public static final String     Profile_SendCDADocument = NS_Profile + ":SendCDADocument-v2-0";
    public static final String     Profile_SendDocument = NS_Profile + ":SendDocument-v1-0";
    public static final String     Profile_AmbulanceReport = NS_Profile + ":ambulanceServicePatientReport-v1-0";
    public static final String     Profile_EmergencyDepartmentReport = NS_Profile + ":emergencyDepartmentReport-v6-0";
    /**
     * The value of this constant is the OutOfHoursReport suffix, not a suffix named after urgent
     * care, so search for this string rather than the constant name when matching incoming profile
     * IDs.
     */
    public static final String     Profile_UrgentCareSummary = NS_Profile + ":OutOfHoursReport-v1-0-v6-0";
    public static final String     Profile_OutPatientReport = NS_Profile + ":outpatientReport-v6-0";
    public static final String     Profile_NHSContinuingHealthcareChecklistAssessment = NS_Profile + ":nHSContinuingHealthcareChecklistAssessment-v2-0";
    public static final String     Profile_ContactAssessment = NS_Profile + ":contactAssessment-v1-0";
    
    // Other Keys
    public static final String     Key_AckRequested         =       NS_ITK + ":ackrequested";
    
    // Distribution envelope specific

    // Distribution Envelope Header 
    public static final String     DistributionEnvelope     =       "DistributionEnvelope";
    /**
     * Element local names are compared case-sensitively in XML, so the lowercase forms marked
     * below will not match a camel-case spelling such as "addressList".
     */
    public static final String     Header                   =       "header";
    public static final String     Addresslist              =       "addresslist";             // Note lowercase
    public static final String     Address                  =       "address";
    public static final String     AuditIdentity            =       "auditIdentity";
    public static final String     Id                       =       "id";              // Note lowercase
    public static final String     Manifest                 =       "manifest";           
    public static final String     Manifestitem             =       "manifestitem";    // Note lowercase
    public static final String     SenderAddress            =       "senderAddress";
    public static final String     HandlingSpecification    =       "handlingSpecification";
    /**
     * The element name is the short "spec", not the full word that the constant name suggests.
     */
    public static final String     Specification            =       "spec";
    
    // Distribution Envelope Body
    public static final String     Payloads                 =       "payloads";
    public static final String     Payload                  =       "payload";

    // Infrastructure Response
    public static final String     InfrastructureResponse   =       "InfrastructureResponse";
    /**
     * Attribute and element names in this group start lowercase, except the root
     * InfrastructureResponse name on the line before.
     */
    public static final String     ReportingIdentity        =       "reportingIdentity";
    
    // SOAP Fault specific
    public static final String     Errors                   =       "errors";
    /**
     * Detail and the Error* names start with a capital letter, while errors and errorInfo start
     * lowercase; each must be used in exactly this case.
     */
    public static final String     Detail                   =       "Detail";
    public static final String     ToolkitErrorInfo         =       "ToolkitErrorInfo";
    public static final String     ErrorInfo                =       "errorInfo"; 
    public static final String     ErrorID                  =       "ErrorID";
    public static final String     ErrorCode                =       "ErrorCode";
    public static final String     ErrorText                =       "ErrorText";
    public static final String     ErrorDiagnosticText      =       "ErrorDiagnosticText";

    // Infrastructure Ack-specific
    public static final String     AcknowledgementDetail    = "acknowledgementDetail";
    /**
     * Code holds the same string as Attr_Code, but one is used as an element name and the other as
     * an attribute name.
     */
    public static final String     Code                     = "code";
    public static final String     Qualifier                = "qualifier";
    public static final String     Text                     = "text";

    // Business Ack-specific
    public static final String     RealmCode                = "realmCode";
    public static final String     TypeId                   = "typeId";
    public static final String     TemplateId               = "templateId";
    public static final String     DetectedIssueEvent       = "detectedIssueEvent";
    public static final String     Reason                   = "reason";
    public static final String     ControlActEvent          = "controlActEvent";
    public static final String     ConveyingTransmission    = "conveyingTransmission";
    public static final String     Entity                   = "entity";
    public static final String     AcknowledgedBy           = "acknowledgedBy";
    public static final String     CommunicationFunction    = "communicationFunction";
    
    // SOAP body specific
    public static final String     BusinessResponseMessage  =       "BusinessResponseMessage";
    
    // CDA Services-specific
    public static final String     CreationTime             =       "creationTime";
    public static final String     InteractionId            =       "interactionId";
    public static final String     Author                   =       "author";
    /**
     * Unlike the names around it, this value is a compound, dotted name rather than a single
     * element local name.
     */
    public static final String     ITKAssignedAuthorDevice  =       "COCD_TP145207GB01.AssignedAuthorDevice";
    public static final String     AssignedAuthoringDevice  =       "assignedAuthoringDevice";
    public static final String     RepresentedOrganization  =       "representedOrganization";
    public static final String     Name                     =       "name";
    public static final String     ManufacturerModelName    =       "manufacturerModelName";
    public static final String     SoftwareName             =       "softwareName";
    
    // WS-Security header specific (for UserNameTokens)
    public static final String     Timestamp                = "Timestamp";
    /**
     * Created and Expires are the names of the children of a Timestamp element; like the other
     * names in this group, they start with a capital letter.
     */
    public static final String     Created                  = "Created";
    public static final String     Expires                  = "Expires";
    public static final String     Security                 = "Security";
    public static final String     UsernameToken            = "UsernameToken";
    public static final String     Username                 = "Username";
    
    // Element Attributes
    public static final String     Attr_TrackingId          =       "trackingid";
    /**
     * Attribute names are case-sensitive as well. Some are all lowercase (trackingid, mimetype,
     * profileid), while others are camel case (trackingIdRef, serviceRef, codeSystem).
     */
    public static final String     Attr_Service             =       "service";
    public static final String     Attr_Count               =       "count";
    public static final String     Attr_Uri                 =       "uri";
    public static final String     Attr_Type                =       "type";
    public static final String     Attr_Key                 =       "key";
    public static final String     Attr_Value               =       "value";
    public static final String     Attr_id                  =       "id";
    public static final String     Attr_MimeType            =       "mimetype";    
    public static final String     Attr_ProfileId           =       "profileid";
    public static final String     Attr_Metadata            =       "metadata";
    public static final String     Attr_Compressed          =       "compressed";
    public static final String     Attr_Base64              =       "base64";
    public static final String     Attr_Encrypted           =       "encrypted";
    public static final String     Attr_Filename            =       "filename";
    public static final String     Attr_CodeSystem          =       "codeSystem";
    public static final String     Attr_Result              =       "result";
    public static final String     Attr_Timestamp           =       "timestamp";
    /**
     * trackingIdRef is camel case, unlike Attr_TrackingId ("trackingid"), so the two cannot be
     * swapped when reading attributes.
     */
    public static final String     Attr_TrackingRef         =       "trackingIdRef";
    public static final String     Attr_ServiceRef          =       "serviceRef";
    public static final String     Attr_Code                =       "code";

    // Element Attributes (Business ack)
    public static final String     Attr_DeterminerCode      =       "determinerCode";
    public static final String     Attr_ContextControlCode  =       "contextControlCode";
    /**
     * This differs from Attr_id and Id ("id") only in case, so the two are different attribute
     * names in XML matching.
     */
    public static final String     Attr_Id                  =       "Id"; /// Note capital I.
    
    // Interaction IDs
    public static final String     Attr_InteractionIdRoot              =       "2.16.840.1.113883.2.1.3.2.4.12";
    /**
     * Unlike the dotted root value above, this interaction ID is a full URN string.
     */
    public static final String     Attr_InteractionIdException_CDA     =       "urn:nhs-itk:interaction:primaryRecipientNonCodedCDADocument-v1-0";
    
    // Address and identity types
    public static final String     Attr_AddressType         =       "2.16.840.1.113883.2.1.3.2.4.18.22";
    /**
     * Like the address type above, this is a dotted identifier string that is passed on as it is.
     */
    public static final String     Attr_IdentityType        =       "2.16.840.1.113883.2.1.3.2.4.18.27";
    
    // Application acknowledgement codes
    public static final String     Attr_ApplicationAcknowledgementAccept =        "AA";  // Ack accepted
    /**
     * The three codes in this group are two-letter strings; callers compare them as exact strings.
     */
    public static final String     Attr_ApplicationAcknowledgementError  =        "AE";  // Ack error
    public static final String     Attr_ApplicationAcknowledgementReject =        "AR";  // Ack rejected

}
