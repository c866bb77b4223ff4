/*
 * Maps a parsed GetAll query into an EhrXdsQGetAllRq. That request carries the patient id,
 * confidentiality and format codes, and the document, folder and submission status lists.
 * mapFindDocs builds an EhrXdsQDocumentRq from the same query object, filling only the patient id,
 * confidentiality codes, document status and format codes. Both methods return a request with
 * empty arguments and no request data when the query is null.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQDocumentRq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQGetAllRq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.XdsQArgsDocument;
import com.lanbelor.ehr.base.plugin.xdsCons.data.XdsQArgsGetAll;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsQGetAll;

public class XdsQGetAllMapper extends XdsQMapperBase<EhrXdsQGetAllRq, XdsQGetAll>
{

	public XdsQGetAllMapper(XdsQGetAll xdsQ)
	{
		super(xdsQ);
	}

	@Override
	public EhrXdsQGetAllRq map() throws Exception
	{ 
		EhrXdsQGetAllRq rq = new EhrXdsQGetAllRq();
		XdsQArgsGetAll qArgs = new XdsQArgsGetAll();
		rq.setQueryArguments(qArgs);
		
		if(_xdsQ != null)
		{
			// The patient id is read through the XdsQGetAll slot key and wrapped in a one-element
			// list by _mapPID.
			rq.setRequestData( _mapPID(XdsQGetAll.T_PatId.getXValue(_xdsQ)));
			
			qArgs.setConfidentialityCodes(_mapIHEClassification(XdsQGetAll.T_ConfidentialityCode.getXValue(_xdsQ).value()));
			qArgs.setDocumentStatus(_convertArryLstToStrgArry(XdsQGetAll.T_DocumentStatus.getXValue(_xdsQ).value()));
			// Folder and submission status use the same string-list conversion as document status:
			// a null list stays null and an empty list becomes an empty array.
			qArgs.setFolderStatus(_convertArryLstToStrgArry(XdsQGetAll.T_FolderStatus.getXValue(_xdsQ).value()));
			qArgs.setFormatCodes(_mapIHEClassification(XdsQGetAll.T_FormatCode.getXValue(_xdsQ).value()));
			qArgs.setSubmissionStatus(_convertArryLstToStrgArry(XdsQGetAll.T_SubmissionStatus.getXValue(_xdsQ).value()));
		}
		return rq;
	}
	

	/**
	 * Any XdsQArgsDocument field not set here stays at whatever value a new XdsQArgsDocument has.
	 */
	public EhrXdsQDocumentRq mapFindDocs() throws Exception
	{ 
		EhrXdsQDocumentRq rq = new EhrXdsQDocumentRq();
		XdsQArgsDocument qArgs = new XdsQArgsDocument();
		rq.setQueryArguments(qArgs);
		
		if(_xdsQ != null)
		{
			rq.setRequestData( _mapPID(XdsQGetAll.T_PatId.getXValue(_xdsQ)));
			
			qArgs.setConfidentialityCodes(_mapIHEClassification(XdsQGetAll.T_ConfidentialityCode.getXValue(_xdsQ).value()));
			// Document status and format codes are read through XdsQFindDocs slot keys, while the
			// patient id and confidentiality codes use XdsQGetAll keys.
			qArgs.setDocumentStatus(_convertArryLstToStrgArry(XdsQFindDocs.T_DocumentStatus.getXValue(_xdsQ).value()));
			qArgs.setFormatCodes(_mapIHEClassification(XdsQFindDocs.T_FormatCode.getXValue(_xdsQ).value()));
		}
		return rq;
	}
}
