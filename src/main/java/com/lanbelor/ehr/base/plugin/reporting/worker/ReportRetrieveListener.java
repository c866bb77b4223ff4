/*
 * Callback receiving a generated report stream with its name and document type.
 */
package com.lanbelor.ehr.base.plugin.reporting.worker;

import java.io.InputStream;

public interface ReportRetrieveListener {
	public void retrieveReport(InputStream reportStream, String reportName, String documentType);
	
}
