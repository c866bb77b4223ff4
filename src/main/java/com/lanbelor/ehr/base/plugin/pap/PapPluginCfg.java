package com.lanbelor.ehr.base.plugin.pap;

import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PapPlugin Config class
 *
 */
public class PapPluginCfg extends EhrConfigBase {
    
    /**
     * Consent submit option
     */
    public final static CfgKeyDefine STR_ConsentSubmitOption = new CfgKeyDefine("PAP", "General", "ConsentSubmitOption");
    
    /**
     * Opt-out Policy User-defined Set Id used for submit
     */
    public final static CfgKeyDefine STR_OptOutPolicySetId = new CfgKeyDefine("PAP", "General", "OptOutPolicySetId");

    /**
     * Policy filter option
     */
    public final static CfgKeyDefine STR_FilterOption = new CfgKeyDefine("PAP", "General", "FilterOption");

    /**
     * Flag indicating if enable the print button or not
     */
    public final static CfgKeyDefine BOL_EnablePrintConsent = new CfgKeyDefine("PAP", "General", "EnablePrintConsent");

    /**
     * Flag indicating if enable the print-to-patient-language button or not
     */
    public final static CfgKeyDefine BOL_EnablePatientLanguagePrint = new CfgKeyDefine("PAP", "General", "EnablePatientLanguagePrint");

    /**
     * Print xslt stylesheet name
     */
    public final static CfgKeyDefine STR_PrintConsentStylesheet = new CfgKeyDefine("PAP", "General", "PrintConsentStylesheet");
    
    /**
     * Template print stylesheet name
     */
    public final static CfgKeyDefine STR_PrintTemplateStylesheet = new CfgKeyDefine("PAP", "General", "PrintTemplateStylesheet");    
        
    /**
     * Encoding for print
     */
    public final static CfgKeyDefine STR_Encoding = new CfgKeyDefine("PAP", "General", "Encoding");

    /**
     * PDF base style URL
     */
    public final static CfgKeyDefine STR_PdfBaseStyleUrl = new CfgKeyDefine("PAP", "General", "PdfBaseStyleUrl");

    /**
     * Validity period input option
     */
    public final static CfgKeyDefine STR_ValidityPeriodInputOption = new CfgKeyDefine("PAP", "General", "ValidityPeriodInputOption");

    /**
     * Validity period in days
     */
    public final static CfgKeyDefine INT_ValidityPeriodInDays = new CfgKeyDefine("PAP", "General", "ValidityPeriodInDays");
    
    
    
    /**
     * Policy combining algorithm id
     */
    public final static CfgKeyDefine STR_PolicyCombiningAlgorithm = new CfgKeyDefine("PAP", "Patient PolicySet", "PolicyCombiningAlgorithm");

    /**
     * Prefix used for the patient policySetId
     */
    public final static CfgKeyDefine STR_Prefix = new CfgKeyDefine("PAP", "Patient PolicySet", "Prefix");

    /**
     * Patient ID used for PolicySetId
     */
    public final static CfgKeyDefine STR_UsedPatientID = new CfgKeyDefine("PAP", "Patient PolicySet", "UsedPatientID");
    
    /**
     * Each key is identified by all three constructor values together. That is why
     * OptOutPolicySetId appears under both General and BPPC as two separate settings. This key and
     * the two below sit in the Patient PolicySet section with the prefix and patient ID keys.
     */
    public final static CfgKeyDefine STR_UsedDelimiter = new CfgKeyDefine("PAP", "Patient PolicySet", "UsedDelimiter");
    
    public final static CfgKeyDefine BOL_UseOrgID = new CfgKeyDefine("PAP", "Patient PolicySet", "UseOrgID");
    
    public final static CfgKeyDefine BOL_IsB64Encoded = new CfgKeyDefine("PAP", "Patient PolicySet", "IsB64Encoded");

    /**
     * Policy code system
     */
    public final static CfgKeyDefine STR_PolicyCodeSystem = new CfgKeyDefine("PAP", "BPPC", "PolicyCodeSystem");

    /**
     * Policy code system name
     */
    public final static CfgKeyDefine STR_PolicyCodeSystemName = new CfgKeyDefine("PAP", "BPPC", "PolicyCodeSystemName");

    /**
     * Health Record Management Role
     */
    public final static CfgKeyDefine STR_HealthRecordManagementRole = new CfgKeyDefine("PAP", "BPPC", "HealthRecordManagementRole");

    /**
     * Content Type Code
     */
    public final static CfgKeyDefine STR_ContentTypeCode = new CfgKeyDefine("PAP", "BPPC", "ContentTypeCode");
    
    /**
     * Class Code
     */
    public final static CfgKeyDefine STR_ClassCode = new CfgKeyDefine("PAP", "BPPC", "ClassCode");

    /**
     * Practice Setting Code
     */
    public final static CfgKeyDefine STR_PracticeSettingCode = new CfgKeyDefine("PAP", "BPPC", "PracticeSettingCode");

    /**
     * Format Codes
     */
    public final static CfgKeyDefine STR_FormatCodes = new CfgKeyDefine("PAP", "BPPC", "FormatCodes");

    /**
     * Flag indicating deprecate previous duplicates when uploading BPPC to xds
     */
    public final static CfgKeyDefine BOL_epSOS_DeprecateBPPCDuplicates = new CfgKeyDefine("PAP", "BPPC", "DeprecateBPPCDuplicates");
	
    /**
     * Flag indicating if enable remote consent or not
     */
    public final static CfgKeyDefine BOL_epSOS_EnableRemoteConsent = new CfgKeyDefine("PAP", "BPPC", "EnableRemoteConsent");
	
    /**
     * Flag indicating if enable remote query or not
     */
    public final static CfgKeyDefine BOL_epSOS_EnableRemoteQuery = new CfgKeyDefine("PAP", "BPPC", "EnableRemoteQuery");

    /**
     * Flag indicating if an alternative Xds Consumer is used
     */
    public final static CfgKeyDefine BOL_UseAlternativeXdsConsumer = new CfgKeyDefine("PAP", "BPPC", "UseAlternativeXdsConsumer");
    
	/**
     * Flag indicating if enable filter for XDSPID on Consent Submit of epSOS
     */
    public final static CfgKeyDefine BOL_epSOS_EnableQueryFilterForXDSPIDForSubmit = new CfgKeyDefine("PAP", "BPPC", "EnableQueryFilterForXDSPIDForSubmit");
	
    /**
     * Opt-out Policy User-defined Set Id used for EPSOS submit
     */
    public final static CfgKeyDefine STR_epSOS_OptOutPolicySetId = new CfgKeyDefine("PAP", "BPPC", "OptOutPolicySetId");

        /**
         * Package-private, so only classes in this package can build this config; the plugin
         * constructor creates a fresh one for each plugin.
         */
        PapPluginCfg() {

        // Same name the plugin reports from getPluginName.
        super( "PapPlugin" );

    }


    /**
     * Empty, so no extra step runs after the LDAP configuration is set for this plugin.
     */
    protected void afterSetLdapCfg( Transaction objTrans ) throws Exception {

    }

}
