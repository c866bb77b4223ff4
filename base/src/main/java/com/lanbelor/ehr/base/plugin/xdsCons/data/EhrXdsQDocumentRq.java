/*
 * Fixes the generic request to the FindDocuments arguments and adds no state beyond its
 * serialVersionUID.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

/**
 * Query FindDocuments for the patient ids.
 */
public class EhrXdsQDocumentRq extends EhrXdsQArgsReq<XdsQArgsDocument>
{
	private static final long serialVersionUID = 5203412640319213871L;
}
