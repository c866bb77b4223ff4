/*
 * Fixes the generic request to the GetAll arguments and adds no state beyond its serialVersionUID.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

/**
 * Query GetAll for the patient ids.
 */
public class EhrXdsQGetAllRq extends EhrXdsQArgsReq<XdsQArgsGetAll>
{
	private static final long serialVersionUID = -3413897722046829313L;
}
