/*
 * Builds an EhrXdsRetrReq from a SOAP retrieve request. XdsUtil reads the document unique ids from
 * the message, and exactly one must be present. The home community id, the repository id and that
 * one unique id then fill a DocumentClientDto.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrReq;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

import javax.xml.soap.SOAPMessage;

public class XdsRMapper
{
	private SOAPMessage _soap = null;
	private ArchiveLogMessage _log = null;
	public XdsRMapper(SOAPMessage soap, ArchiveLogMessage log)
	{		
		_soap = soap;
		_log = log;
	}
	
	public EhrXdsRetrReq map() throws Exception
	{ 
		DocumentClientDto docDto = new DocumentClientDto();
		String[] docUIDs = XdsUtil.getUniqueIdsFromRetrieveRq(_soap,_log, true);
		
		// A null result, zero ids or more than one id all fall to the exception. For example, a
		// request naming two documents gives length 2, and the method throws.
		if(docUIDs != null && docUIDs.length ==1)
		{ 
			docDto.setHomeCommunityId(XdsUtil.getHCID(_soap.getSOAPBody(),_log));
			docDto.setRepositoryUniqueId(XdsUtil.getRepID(_soap.getSOAPBody(),_log));
			docDto.setUniqueId(docUIDs[0]);
			// Always set to false for requests built here.
			docDto.setSelfXca(false);
			
			EhrXdsRetrReq rq = new EhrXdsRetrReq();
			rq.setRequestData(docDto);
			return rq;
			
		}
		else
		{
			throw new Exception("NOT_EXACT_ONE_DOCUMENT_UNIQUE_ID_FOUND");
		}
	}
	
	
}
