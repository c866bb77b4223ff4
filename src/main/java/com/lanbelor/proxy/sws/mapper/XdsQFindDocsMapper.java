/*
 * Turns a parsed FindDocuments query into an EhrXdsQDocumentRq. The patient id becomes the request
 * data, and each query slot is copied into an XdsQArgsDocument through the helpers in
 * XdsQMapperBase. If the query object is null, the result still carries an empty argument object
 * but has no request data.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQDocumentRq;
import com.lanbelor.ehr.base.plugin.xdsCons.data.XdsQArgsDocument;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;

public class XdsQFindDocsMapper extends XdsQMapperBase<EhrXdsQDocumentRq, XdsQFindDocs>
{
	public XdsQFindDocsMapper(XdsQFindDocs xdsObj)
	{
		super(xdsObj);
	}

	@Override
	public EhrXdsQDocumentRq map() throws Exception
	{ 
		EhrXdsQDocumentRq rq = new EhrXdsQDocumentRq();
		XdsQArgsDocument qArgs = new XdsQArgsDocument();
		// The arguments object is attached before it is filled, so the request already refers to
		// the same object that is populated below.
		rq.setQueryArguments(qArgs);
		
		if(_xdsQ != null)
		{
			// The patient id becomes a one-element list; any exception thrown while parsing it in
			// _mapPID propagates out of map.
			rq.setRequestData( _mapPID(XdsQFindDocs.T_PatId.getXValue(_xdsQ)));
			
			// Null lists stay null, an empty classification list becomes null, and an empty string
			// list becomes an empty array.
			qArgs.setAuthorPersons(_convertArryLstToStrgArry(XdsQFindDocs.T_AuthorPersons.getXValue(_xdsQ).value()));
			qArgs.setClassCodes(_mapIHEClassification(XdsQFindDocs.T_ClassCode.getXValue(_xdsQ).value()));
			qArgs.setConfidentialityCodes(_mapIHEClassification(XdsQFindDocs.T_ConfidentialityCode.getXValue(_xdsQ).value()));
			// The four pairs of date bounds are passed through unchanged, with no parsing or
			// conversion.
			qArgs.setCreationDateFrom(XdsQFindDocs.T_CreationTimeFrom.getXValue(_xdsQ).value());
			qArgs.setCreationDateTo(XdsQFindDocs.T_CreationTimeTo.getXValue(_xdsQ).value());
			qArgs.setDocumentStatus(_convertArryLstToStrgArry(XdsQFindDocs.T_DocumentStatus.getXValue(_xdsQ).value()));
			qArgs.setEventCodes(_mapIHEClassification(XdsQFindDocs.T_EventCode.getXValue(_xdsQ).value()));
			qArgs.setFormatCodes(_mapIHEClassification(XdsQFindDocs.T_FormatCode.getXValue(_xdsQ).value()));
			qArgs.setHealthcareFacilityTypeCodes(_mapIHEClassification(XdsQFindDocs.T_HealthcareFacilityTypeCode.getXValue(_xdsQ).value()));
			qArgs.setPracticeSettingCodes(_mapIHEClassification(XdsQFindDocs.T_PracticeSettingCode.getXValue(_xdsQ).value()));
			qArgs.setServiceStartDateFrom(XdsQFindDocs.T_ServiceStartTimeFrom.getXValue(_xdsQ).value());
			qArgs.setServiceStartDateTo(XdsQFindDocs.T_ServiceStartTimeTo.getXValue(_xdsQ).value());
			qArgs.setServiceStopDateFrom(XdsQFindDocs.T_ServiceStopTimeFrom.getXValue(_xdsQ).value());
			qArgs.setServiceStopDateTo(XdsQFindDocs.T_ServiceStopTimeTo.getXValue(_xdsQ).value());
			// The DocumentEntryTypeCode slot feeds the typeCodes argument.
			qArgs.setTypeCodes(_mapIHEClassification(XdsQFindDocs.T_DocumentEntryTypeCode.getXValue(_xdsQ).value()));
		}
		return rq;
	}
}
