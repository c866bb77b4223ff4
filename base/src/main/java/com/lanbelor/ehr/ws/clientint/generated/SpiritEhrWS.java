/*
 * JAX-WS service endpoint interface that WelreVan turns into a client port. It has four
 * operations, each taking one transfer object as the "request" part and returning one as
 * "response", in the namespace held by NAMESPACE.
 */
package com.lanbelor.ehr.ws.clientint.generated;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQDocumentRq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQRsp;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrReq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrRsp;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdsSrc.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Port of the EHR web service (SOAP, document/literal): XDS query, retrieve and submit and the
 * patient query of an EHR platform, as the proxy's SWS callbacks call it. The transfer objects carry
 * the SAML assertions of the caller in their data map.
 */
@WebService(name = "SpiritEhrWS", targetNamespace = SpiritEhrWS.NAMESPACE)
public interface SpiritEhrWS
{
	/**
	 * An interface constant, implicitly public static final. WelreVan builds its service and port
	 * QNames from it, so it must match the namespace the service publishes.
	 */
	String NAMESPACE = "http://ws.ehr.lanbelor.com/";

	@WebMethod
	@WebResult(name = "response")
	EhrXdsQRsp queryDocuments(@WebParam(name = "request") EhrXdsQDocumentRq request);

	@WebMethod
	@WebResult(name = "response")
	EhrXdsRetrRsp retrieveDocument(@WebParam(name = "request") EhrXdsRetrReq request);

	@WebMethod
	@WebResult(name = "response")
	XdsSrcSubmitRsp submitDocument(@WebParam(name = "request") XdsSrcSubmitReq request);

	/**
	 * The patient query sends an EhrPatientRq and gets back an EhrPatientRsp holding matches or a
	 * QueryError.
	 */
	@WebMethod
	@WebResult(name = "response")
	EhrPatientRsp queryPatients(@WebParam(name = "request") EhrPatientRq request);
}
