/*
 * A plain holder of the target data set, not dcm4che 1.4's interface of parse callbacks.
 */
package org.dcm4che.data;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.data.DcmHandler (dcm4che is served by no registry): what a
 * DcmParser fills (Dataset.getDcmHandler()). Here it only carries the data set the parser puts
 * the elements and the file meta information into.
 */
public class DcmHandler {

    final Dataset dataset;

    DcmHandler(Dataset dataset) {
        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }
}
