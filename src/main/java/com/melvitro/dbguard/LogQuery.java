/*
 * Builds Filter objects that select log event records. getFilter turns the non-empty values of a
 * query DTO, a long-message pattern and an optional date range into equality, comparison or like
 * conditions. getFilterForPkLst selects a given list of records by primary key. Each filter starts
 * from one fetch element created from the passed handle, and the private helpers attach
 * FilterValue conditions to that element as AND or OR groups. String values in the DTO may carry
 * wildcard and comparison markers that choose the operator.
 */
package com.melvitro.dbguard;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.log.LogEventDto;
import com.melvitro.dto.log.LogEventDtoHandle;
import com.melvitro.dto.log.LogExceptionDtoHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LogQuery {
	
	public Filter getFilter(LogEventDto uiDto,LogEventDtoHandle logEventDtoHandle,Date dateFrom,Date dateTo,boolean orderByTime) throws Exception{
		
		Filter filter=new Filter();
		FilterElement fElem=filter.createFetchResultAndRelation(logEventDtoHandle);
		// Time ordering also joins the exception handle onto the same fetch element before the
		// sort on the timestamp field is set.
		if (orderByTime){
			filter.createFetchResultAndRelationJoin(fElem, new LogExceptionDtoHandle());
			// field 5 is the timestamp
			fElem.createOrderBy(5, true);
		}
		FilterGroup fGr=null;
		
		// timestamp (5) and long message (13) are handled separately below
		Object[] fields=logEventDtoHandle.getFields();
		for (int i = 0; i < fields.length; i++) {
			DTOFieldDef ff=(DTOFieldDef) fields[i];
			// Fields that are not database fields are skipped, and so are timestamp and long
			// message, so that neither gets a plain equality condition from the generic loop.
			if (ff.isDbField()==false
			|| ff.getIndex()==5 
			|| ff.getIndex()==13 
				){
				continue;
			}
			// The same index is used for the DTO value and the table column, conditions are ANDed,
			// and no fixed operator is passed, so the operator comes from the value text.
			_addFilterElem(fElem,fGr,uiDto,ff.getIndex(),ff.getIndex(),true,null);
		}
		if (uiDto.getLong_message() != null){
			String lstr=new String(uiDto.getLong_message());
			// A blank long message is reset to null on the caller's DTO as a side effect; a
			// non-blank one is matched with "like" using the original, untrimmed value.
			if (lstr.trim().length()>0){
				_addANDValue(fGr, new FilterValue(13,"like",uiDto.getLong_message()), fElem);
			}else{
				uiDto.setLong_message(null);
			}
		}
		// Both dates give a closed range, and a single date gives an open bound on that side; with
		// neither date there is no time condition.
		if (dateFrom != null && dateTo != null){
			_addANDValue(fGr, new FilterValue(5,">=",dateFrom), fElem);
			_addANDValue(fGr, new FilterValue(5,"<=",dateTo), fElem);
		}else if (dateFrom != null && dateTo == null){
			_addANDValue(fGr, new FilterValue(5,">=",dateFrom), fElem);
		}else if (dateFrom == null && dateTo != null){
			_addANDValue(fGr, new FilterValue(5,"<=",dateTo), fElem);
		}
		
		return filter;
	}
	
	/**
	 * Every DTO adds an equality on its primary key, and these are ORed together; for an empty
	 * list the filter holds only the fetch element, with no condition.
	 */
	public Filter getFilterForPkLst(ArrayList <LogEventDto> liDtos,LogEventDtoHandle logEventDtoHandle){
		Filter filter=new Filter();
		FilterElement filterElement=filter.createFetchResultAndRelation(logEventDtoHandle);
		
		Iterator <LogEventDto> liDtoIt=liDtos.iterator();
		FilterGroup filterGroup=null;
		while (liDtoIt.hasNext()){
			LogEventDto uiDto=liDtoIt.next();
			// field 0 is the primary key
			FilterValue filterAll=new FilterValue(0,"=",uiDto.getPk());
			filterGroup=_addORValue(filterGroup, filterAll, filterElement);			
		}
		return filter;
	}
	
	/**
	 * Creates an AND group on the element when none is given, otherwise appends to the given
	 * group; the caller must keep the returned group to chain further values.
	 */
	private FilterGroup _addANDValue(FilterGroup gr,FilterValue fv,FilterElement fe){
		if (gr==null){
			gr=fe.createANDFilterGroup(fv);
		}else{
			gr.setANDValue(fv);
		}
		return gr;
	}
            
	/**
	 * Same pattern as _addANDValue, but with an OR group.
	 */
	private FilterGroup _addORValue(FilterGroup gr,FilterValue fv,FilterElement fe){
		if (gr==null){
			gr=fe.createORFilterGroup(fv);
		}else{
			gr.setORValue(fv);
		}
		return gr;
	}        
	
	/**
	 * Null values and blank strings add nothing. For strings with no fixed operator, the operator
	 * is taken from the markers and they are then stripped: "*abc*" gives like with "abc", ">= 5"
	 * gives ">=" with "5".
	 */
	private void _addFilterElem(FilterElement filterElement,FilterGroup filterGroup,DtoBase uiDto,int uiDtoIndex,int tabIndex,boolean isAND,String setOperator){
		Object value=uiDto.getDtoValue(uiDtoIndex);
		if (value==null) return ;
		String operator="=";
		if (setOperator!=null) operator=setOperator;
		if (value instanceof java.lang.String){
			String strValue=(String)value;
			if (strValue.trim().length()==0) return;
			if (setOperator==null){
				operator=_getOperatorForValue(strValue);
				// Markers are removed anywhere in the text, not just at the ends, so "a=b" becomes
				// "ab" with operator "=".
				strValue=strValue.replaceAll("\\*", "");
				strValue=strValue.trim();
				strValue=strValue.replaceAll(">", "");
				strValue=strValue.trim();
				strValue=strValue.replaceAll("<", "");
				strValue=strValue.trim();
				strValue=strValue.replaceAll("=", "");
				strValue=strValue.trim();
			}else{
				operator=setOperator;
			}
			value=strValue;
		}
		FilterValue fv=new FilterValue(tabIndex,operator,value);
        if (filterGroup==null){
        	filterGroup=filterElement.createANDFilterGroup(fv);
        }else{
        	if (isAND){
        		filterGroup.setANDValue(fv);
        	}else{
        		filterGroup.setORValue(fv);
        	}
        }
	}
	
	/**
	 * Checks run in a fixed order: star patterns win over comparisons, so "*>5" gives likeS, and
	 * ">=" is tested before ">" so that ">=5" is not read as ">". Anything else defaults to "=".
	 */
	private String _getOperatorForValue(String newValue){  
		String retOp="=";
        if (newValue.startsWith("*") && newValue.endsWith("*")) {
            retOp="like";
        } else if (newValue.startsWith("*")) {
            retOp="likeS";
        } else if (newValue.endsWith("*")) {
            retOp="likeE";
        } else if (newValue.startsWith(">=")) {
            retOp=">=";
        } else if (newValue.startsWith(">")) {
            retOp=">";
        } else if (newValue.startsWith("<=")) {
            retOp="<=";
        } else if (newValue.startsWith("<")) {
            retOp="<";
        }        
        return retOp;
	}
	
}
