/*
 * Plain holder that XmlConverter.createRetrieveFormRq fills through the setters. prepopData and
 * context stay raw bytes, either serialized XML or trimmed text. The other fields are strings
 * taken from trimmed element text. toString logs ids and sizes, not byte contents.
 */
package com.lanbelor.ehr.base.plugin.forms.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * RFD Retrieve Form (ITI-34): the prepopulation data and the workflow data (form id, whether the
 * form is wanted encoded, the archiver URL, the context and the instance id).
 */
public class RetrieveFormRq extends EhrRequestBase
{
	private static final long serialVersionUID = 6651013742812236123L;

	private byte[] prepopData;
	private String formID;
	/**
	 * False unless the request's encodedResponse text reads true, ignoring case.
	 */
	private boolean encodedResponse;
	private String archiverURL;
	/**
	 * Like prepopData, this is null when the request has no context or the context is blank.
	 */
	private byte[] context;
	private String instanceID;

	public byte[] getPrepopData() { return prepopData; }
	public void setPrepopData(byte[] prepopData) { this.prepopData = prepopData; }
	public String getFormID() { return formID; }
	public void setFormID(String formID) { this.formID = formID; }
	public boolean isEncodedResponse() { return encodedResponse; }
	public void setEncodedResponse(boolean encodedResponse) { this.encodedResponse = encodedResponse; }
	public String getArchiverURL() { return archiverURL; }
	public void setArchiverURL(String archiverURL) { this.archiverURL = archiverURL; }
	public byte[] getContext() { return context; }
	public void setContext(byte[] context) { this.context = context; }
	public String getInstanceID() { return instanceID; }
	public void setInstanceID(String instanceID) { this.instanceID = instanceID; }

	@Override
	public String toString()
	{
		// context is left out of the logged text, and prepopData appears only as a byte count.
		return toStringBaseRequest(getClass()).append("formID= " + formID + "\nencodedResponse= " + encodedResponse + "\narchiverURL= " + archiverURL
				+ "\ninstanceID= " + instanceID + "\nprepopData= " + (prepopData == null ? 0 : prepopData.length) + " bytes\n").toString();
	}
}
