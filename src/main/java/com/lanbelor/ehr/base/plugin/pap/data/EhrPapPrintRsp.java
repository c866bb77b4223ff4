/*
 * Returns a printed document either as a loader URI or as raw PDF bytes, together with its MIME
 * type, on top of the response base class. Each two-argument constructor fills one of the two
 * forms and leaves the other at its field default: an empty URI or a null byte array.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class EhrPapPrintRsp extends EhrResponseBase {

    private static final long serialVersionUID = -2513459852625510775L;

    private String loaderUri = "";
    private byte[] pdf = null;
    private String mimeType = "";

    public EhrPapPrintRsp() {
        this.mimeType = "";
    }

    public EhrPapPrintRsp(String loaderUri, String mimeType) {
        this.loaderUri = loaderUri;
        this.mimeType = mimeType;
    }

    public EhrPapPrintRsp(byte[] pdf, String mimeType) {
        this.pdf = pdf;
        this.mimeType = mimeType;
    }

    public String getLoaderURI() {
        return this.loaderUri;
    }

    public void setLoaderURI(String loaderUri) {
        this.loaderUri = loaderUri;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this response.
     */
    public byte[] getPdf() {
        return this.pdf;
    }

    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // Only the URI and the MIME type are logged; the PDF bytes are left out of the text.
        sb.append("LoaderURI=" + this.loaderUri + "\n");
        sb.append("MimeType=" + this.mimeType);
        return sb.toString();
    }
}
