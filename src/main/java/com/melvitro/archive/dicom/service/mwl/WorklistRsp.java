/*
 * Wraps the result list in an iterator and returns one dataset per next call, then null once the
 * list is exhausted.
 */
package com.melvitro.archive.dicom.service.mwl;

import java.util.Iterator;
import java.util.List;

import org.dcm4che.data.Dataset;

public class WorklistRsp {
    private Iterator<Dataset> it;

    public WorklistRsp(List<Dataset> results, String calledAet,
            String callingAet, boolean isAnalyzeMode) {
        this.it = (results).iterator();
    }

    public Dataset next() {
        return it.hasNext() ? it.next() : null;
    }
}
