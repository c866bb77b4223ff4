/*
 * A shared base for the query mappers. It holds the parsed query in _xdsQ, and each subclass
 * implements map to produce its request type RSP. The protected helpers convert classification
 * lists, string lists and patient ids into the types the request objects expect.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsQArgsReq;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;

import java.util.ArrayList;

public abstract class XdsQMapperBase<RSP extends EhrXdsQArgsReq, RQ extends XdsObjBase>
{
	/**
	 * May be null; the subclasses shown check it before reading any slot.
	 */
	protected RQ _xdsQ = null;
	
	public XdsQMapperBase(RQ xdsQ)
	{
		_xdsQ = xdsQ;
	}

	public abstract RSP map() throws Exception;
	
	protected ArrayList<IHEClassificationClientDto> _mapIHEClassification(ArrayList<XdsValueClassification> lst)
	{
		ArrayList<IHEClassificationClientDto> mappedLst = null;
		// Both null and empty lists return null rather than an empty list. A null entry maps to a
		// null entry, so [a, null] gives [dto, null].
		if(lst != null && lst.size() > 0)
		{
			mappedLst = new ArrayList<IHEClassificationClientDto>(lst.size());
			for(XdsValueClassification xdsValClf : lst)
			{
				mappedLst.add(_mapIHEClassification(xdsValClf));
			}
		}
		return mappedLst;	
	}
	
	protected IHEClassificationClientDto _mapIHEClassification(XdsValueClassification val)
	{ 
		IHEClassificationClientDto mappedVal = null;
		if(val != null)
		{
			mappedVal = new IHEClassificationClientDto();
			mappedVal.setNodeRepresentation(val.getNodeRepresentation());
			// The schema list goes through the same conversion: null stays null and an empty list
			// becomes a zero-length array.
			mappedVal.setSchema(_convertArryLstToStrgArry(val.getSchemas()));
			mappedVal.setValue(val.getValue());
		}
		return mappedVal;
	}
	
	protected String[] _convertArryLstToStrgArry( ArrayList<String> al)
	{
		// Sizing the array exactly lets toArray fill it in place; an empty list gives a
		// zero-length array.
		if(al != null)
		return al.toArray(new String[al.size()]);
		return null;
	}
	
	protected ArrayList<EhrPIDClientDto> _mapPID(XdsValueString patId) throws Exception
	{
		// patId is dereferenced, so it must be non-null. Its string is parsed by Hl7PatId and
		// turned into a single EhrPIDClientDto, and any exception from either step propagates.
		EhrPIDClientDto pid = Hl7PatId.createHl7PatIdFromXdsPatID(patId.value()).createPix();
		ArrayList<EhrPIDClientDto> wsPids = new ArrayList<EhrPIDClientDto>();
		wsPids.add(pid);
		return wsPids;
	}
}
