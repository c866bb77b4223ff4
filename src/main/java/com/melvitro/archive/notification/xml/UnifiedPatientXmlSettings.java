/*
 * Holds the nine string values for one import target; UnifiedPatientXmlNotification reads every
 * getter and passes the values, in constructor order, to UnifiedPatientImport. All fields start as
 * null except status_information and dataset_decryption, which start as "0". No value is checked
 * or converted here, so the strings reach the importer exactly as set.
 */
package com.melvitro.archive.notification.xml;

public class UnifiedPatientXmlSettings {

    private String receiver_url = null;
    private String receiver_key = null;
    private String status_url = null;
    private String status_key = null;
    /**
     * The "0" default is kept only by the no-argument constructor; the nine-argument constructor
     * replaces it with whatever is passed, null included.
     */
    private String status_information = "0";
    private String dataset_decryption = "0";
    private String zip_dir = null;
    private String error_dir = null;
    private String upload_dir = null;
    
    /**
     * Leaves every field at its default; values are then filled in through the setters.
     */
    public UnifiedPatientXmlSettings() {
    }

    public UnifiedPatientXmlSettings(
            
            String receiver_url,
            String receiver_key,
            String status_url,
            String status_key,
            String status_information,
            String dataset_decryption,
            String zip_dir,
            String error_dir,
            String upload_dir) {
        
        // The constructor stores each argument through its setter in parameter order, without
        // checks.
        this.setReceiverUrl(receiver_url);
        this.setReceiverKey(receiver_key);
        this.setStatusUrl(status_url);
        this.setStatusKey(status_key);
        this.setStatusInformation(status_information);
        this.setDatasetDecryption(dataset_decryption);
        this.setZipDir(zip_dir);
        this.setErrorDir(error_dir);
        this.setUploadDir(upload_dir);
    }

    public String getDatasetDecryption() {
        return dataset_decryption;
    }

    public void setDatasetDecryption(String dataset_decryption) {
        this.dataset_decryption = dataset_decryption;
    }

    public String getErrorDir() {
        return error_dir;
    }

    public void setErrorDir(String error_dir) {
        this.error_dir = error_dir;
    }

    public String getReceiverKey() {
        return receiver_key;
    }

    public void setReceiverKey(String receiver_key) {
        this.receiver_key = receiver_key;
    }

    public String getReceiverUrl() {
        return receiver_url;
    }

    public void setReceiverUrl(String receiver_url) {
        this.receiver_url = receiver_url;
    }

    public String getStatusInformation() {
        return status_information;
    }

    public void setStatusInformation(String status_information) {
        this.status_information = status_information;
    }

    public String getStatusKey() {
        return status_key;
    }

    public void setStatusKey(String status_key) {
        this.status_key = status_key;
    }

    public String getStatusUrl() {
        return status_url;
    }

    public void setStatusUrl(String status_url) {
        this.status_url = status_url;
    }

    public String getUploadDir() {
        return upload_dir;
    }

    public void setUploadDir(String upload_dir) {
        this.upload_dir = upload_dir;
    }

    public String getZipDir() {
        return zip_dir;
    }

    public void setZipDir(String zip_dir) {
        this.zip_dir = zip_dir;
    }
}
