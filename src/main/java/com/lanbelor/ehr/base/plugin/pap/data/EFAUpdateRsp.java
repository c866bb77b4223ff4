/*
 * An update response that can carry back a consent document alongside what the response base class
 * holds; the document stays null unless setUpdatedConsentDocument is called.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

public class EFAUpdateRsp extends EhrResponseBase {

    private DocumentClientDto updatedConsentDocument = null;

    private static final long serialVersionUID = -1220103583664235965L;

    public void setUpdatedConsentDocument(DocumentClientDto updatedConsentDocument) {
        this.updatedConsentDocument = updatedConsentDocument;
    }

    public DocumentClientDto getUpdatedConsentDocument() {
        return this.updatedConsentDocument;
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseResponse(this.getClass());
        // The heading ends in a newline, so the document text starts on its own line; an unset
        // document prints as null.
        sb.append("Updated Consent:\n" + this.updatedConsentDocument);
        return sb.toString();
    }
}
