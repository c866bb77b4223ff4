/*
 * Hooks ForwardDataSource calls after parsing, which may return an MPPS UID, and before and after
 * writing.
 */
package com.melvitro.forward.send;

import org.dcm4che.data.Dataset;

public interface ForwardDsListener {
	
	
	public String datasetParsed(Dataset ds) throws Exception;

	public void startStore(Dataset ds);
	
	public void endStore(Dataset ds);
}
