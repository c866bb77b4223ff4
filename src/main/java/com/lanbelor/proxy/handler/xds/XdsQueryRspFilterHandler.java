/*
 * Filters an XDS query response in place by removing subsets, documents, folders and associations
 * from the parser built over the response body. handleRsp maps relations, then runs the code-map
 * filters from handleCmFilter, then the flag-driven removals set up in init, in a fixed order, and
 * always returns false. handleCmFilter reads each map entry, chooses a container from the key
 * prefix and a method from the value, and hands the tag and criteria to filter. filter walks the
 * container and removes each object, with its children, for which shouldKeep returns true.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.ProxyContentFilter;
import com.lanbelor.proxy.contentfilter.XdsContentFilter;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsContainerBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.sorter.XdsObjSorter;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.tags.XdsTagBase;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class XdsQueryRspFilterHandler extends ProxyRspBaseInjectionHandler
{
	/**
	 * Code-map name; when null, cmFilterCfg stays null and handleCmFilter does nothing.
	 */
	private String rspFilterConfig;
	/**
	 * Comma list of relation types, each optionally suffixed with .SRC and/or .TARGET, or a single
	 * ALL entry; it is parsed on every response, not in init.
	 */
	private String removeAssocs;
	private boolean removeSubSets, removeFolders, removeEmptySubSet, removeAssocIfEmpty, removeAssocIfTargetNull, removeAssocIfSrcNull, removeTargetDocIfAssocSrcNull, removeSrcDocIfAssocTargetNull;

	public XdsQueryRspFilterHandler() throws Exception,ClassNotFoundException{}

	private CodeMap cmFilterCfg=null;
	/**
	 * Reads every setting once; the booleans choose which removal steps handleRsp runs for each
	 * response.
	 */
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap, index, log);
		this.removeAssocs				=  getCfgValueStr("removeAssocs");
		this.removeFolders				=  getCfgValueBool("removeFolders");
		this.removeSubSets				=  getCfgValueBool("removeSubSets");
		this.removeAssocIfEmpty			=  getCfgValueBool("removeAssocIfEmpty");
		this.removeAssocIfTargetNull	=  getCfgValueBool("removeAssocIfTargetNull");
		this.removeAssocIfSrcNull		=  getCfgValueBool("removeAssocIfSrcNull");
		this.removeTargetDocIfAssocSrcNull	=  getCfgValueBool("removeTargetDocIfAssocSrcNull");
		this.removeSrcDocIfAssocTargetNull	=  getCfgValueBool("removeSrcDocIfAssocTargetNull");
		this.removeEmptySubSet			=  getCfgValueBool("removeEmptySubSet");
		this.rspFilterConfig			=  getCfgValueStr("rspFilterConfig");
		if(this.rspFilterConfig!=null)
		{
			cmFilterCfg=getCodeMap(rspFilterConfig,true);
			log.addInfo("XdsQueryRspFilterHandler init, rspFilterConfig.CM :"+cmFilterCfg);
		}
		log.addInfo("XdsQueryRspFilterHandler init, CFG :"+cfgToString());
	}

	@Override
	public boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{
		ArchiveLogMessage log=trans.log();
		TransactionTimer tm=log.addOrCreateTransactionTimer("XdsParser.parseAndMapRelations");
		// The parser comes from the transaction cache for this response body, and every later step
		// removes objects from its containers.
		XdsQRspSubRqParser parser =TransactionCache.getXdsMParserQRspSubRq(trans.getRspMessage().getSOAPBody(), trans);
		// Relations are mapped before any filtering; filter relies on each object's children from
		// getChilds to remove them along with their parent.
		parser.mapRelations(log);
		tm.stopTimer();
		log.info("XdsQueryRspFilterHandler, parserResult START " +
				" XdsQueryRspFilterHandler -> subsets :"+parser.getSubsets().size()+
				", docs :"	 +parser.getDocs().size()+
				", folders :"+parser.getFodlers().size()+
				", assocs :" +parser.getAssocs().size());
		parser.logParserTreeFineOrFinest(log);

		tm=log.addOrCreateTransactionTimer("filterXdsResult");
		//first handle code mapping with the CM
		this.handleCmFilter(cmFilterCfg,parser, log);
		if(this.removeSubSets)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeSubSets == TRUE, start to remove");
			parser.removeSubSets(log);
		}
		if(this.removeFolders)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeFolders == TRUE, start to remove");
			parser.removeFolders(log);
		}
		// The two document removals that look at association ends run before removeAssocs and the
		// association null checks further down.
		if(this.removeTargetDocIfAssocSrcNull)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeTargetDocIfAssocSrcNull == TRUE, start to remove");
			parser.removeTargetDocIfAssocSrcNull(log);			
		}
		if(this.removeSrcDocIfAssocTargetNull)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeSrcDocIfAssocTargetNull == TRUE, start to remove emtpy assocs");
			parser.removeSrcDocIfAssocTargetNull(log);			
		}

		// Example: "XFRM.TARGET,APND" calls removeAssocs("XFRM", false, true) and then
		// removeAssocs("APND", false, false).
		if (this.removeAssocs != null && this.removeAssocs.length() > 0)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeAssocs '"+this.removeAssocs+"', start to remove assocs with specific relation types");
			String[] cfgs = this.removeAssocs.split(",");
			// An ALL entry expands to the six relation types below, each with the same SRC and
			// TARGET flags taken from that entry.
			if (cfgs.length > 0 && cfgs[0].startsWith("ALL"))
			{
				if (cfgs.length > 1) throw new Exception("removeAssocs.ALL found but cfg array > 1 !!!!!! do only use ALL.SRC.TARGET or ALL.SRC or ALL.TARGET");
				String[] allA = new String[]
				{	"HasMember",
					"RPLC",
					"APND",
					"XFRM",
					"XFRM_RPLC",
					"Signs" };
				String cfg = cfgs[0];
				for (int a = 0; a < allA.length; a++)
				{
					// SRC and TARGET are found by substring search anywhere in the entry, so
					// "ALL.TARGET" gives src=false, target=true.
					parser.removeAssocs(allA[a], cfg.indexOf("SRC") != -1, cfg.indexOf("TARGET") != -1, log);
				}
			} else
			{
				for (int a = 0; a < cfgs.length; a++)
				{
					String cfg = cfgs[a];
					// The dot is escaped because split takes a regex; the part before the first
					// dot is the relation type.
					String[] srcAndOrTarget = cfg.split("\\.");
					String relType = srcAndOrTarget[0];
					parser.removeAssocs(relType, cfg.indexOf("SRC") != -1, cfg.indexOf("TARGET") != -1, log);
				}
			}
		}
		// Runs after the document and association removals above, so emptiness is judged on the
		// reduced result.
		if(this.removeEmptySubSet)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeEmptySubSet == TRUE, start to remove emtpy subSets");
			parser.removeEmptySubSets(log);
		}
		if(this.removeAssocIfTargetNull)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeAssocIfTargetNull == TRUE, start to remove emtpy assocs");
			parser.removeAssocIfTargetNull(log);
		}
		if(this.removeAssocIfSrcNull)
		{
			log.addInfo("XdsQueryRspFilterHandler, removeAssocIfSrcNull == TRUE, start to remove emtpy assocs");
			parser.removeAssocIfSrcNull(log);
		}
		if(this.removeAssocIfEmpty)
		{
			log.info("XdsQueryRspFilterHandler, removeAssocIfEmpty == TRUE, start to remove emtpy assocs");
			parser.removeAssocsIfEmpty(log);
		}
		tm.stopTimer();
		log.info("XdsQueryRspFilterHandler, parserResult END " +
				" XdsQueryRspFilterHandler -> subsets :"+parser.getSubsets().size()+
				", docs :"	 +parser.getDocs().size()+
				", folders :"+parser.getFodlers().size()+
				", assocs :" +parser.getAssocs().size());
		parser.logParserTreeFineOrFinest(log);
		return false;
	}
	
	/**
	 * Each entry maps a key such as "XDS_DOC.creationTime" to a method. Here the prefix selects
	 * the docs container, the leading dot is dropped, and "creationTime" becomes the tag. The
	 * value "KEEP_NEWEST,2" then keeps the two newest documents by that tag. A value that is not
	 * KEEP_NEWEST, KEEP_OLDEST or TIME_FRAME is taken as a regex.
	 */
	public void handleCmFilter(CodeMap cmFilterCfg, XdsQRspSubRqParser parser, ArchiveLogMessage log) throws Exception
	{
		if(cmFilterCfg!=null)
		{
			log.addFine("XdsQueryRspFilterHandler, handleCmFilter, cmFilterCfg != null, size :"+cmFilterCfg.size());
			Iterator<String> it=cmFilterCfg.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				String value=((CodeItem)cmFilterCfg.get(key)).getValue();
				XdsContainerBase<?> container=null;
				
				String rootDocsOnly="";
				// ROOT_DOCS is checked first. replaceAll removes the prefix text wherever it
				// occurs in the key, and none of these prefixes contains regex metacharacters.
				if(key.startsWith("ROOT_DOCS"))
				{
					rootDocsOnly="(rootDocsOnly)";
					key=key.replaceAll("ROOT_DOCS","");
					// The root-docs container may be a different list from the objects' own
					// containers, which filter allows for when it adjusts its loop index.
					container=parser.getRootDocs(log);
				}
				else if(key.startsWith("XDS_DOC"))
				{
					key=key.replaceAll("XDS_DOC","");
					container=parser.getDocs();
				}
				else if(key.startsWith("XDS_SS"))
				{
					key=key.replaceAll("XDS_SS","");
					container=parser.getSubsets();
				}
				else if(key.startsWith("XDS_FOLDER"))
				{
					key=key.replaceAll("XDS_FOLDER","");
					container=parser.getFodlers();
				}
				else if(key.startsWith("XDS_ASSOC"))
				{
					key=key.replaceAll("XDS_ASSOC","");
					container=parser.getAssocs();
				}
				// A key with none of the five prefixes leaves container null and aborts the whole
				// code-map pass.
				if(container==null) throw new Exception("XdsQueryRspFilterHandler, handleCmFilter unknown container key :"+key);
				//is it a subitem
				if(key.startsWith("."))
				{
					key=key.substring(1);
				}
				
				//is it a KEEP_NEWEST
				if(value.startsWith("KEEP_NEWEST"))
				{
					// The count defaults to 1, so "KEEP_NEWEST" alone keeps one object;
					// "KEEP_NEWEST,3" keeps three, and a non-numeric count throws
					// NumberFormatException.
					int cnt=1;
					if(value.indexOf(",")!=-1)
					{
						cnt=Integer.parseInt(value.split(",")[1]);
					}
					log.addInfo("XdsQueryRspFilterHandler, handleCmFilter, handle KEY :"+key+", with method KEEP_NEWEST '"+cnt+"' "+container.getName()+rootDocsOnly);
					// true makes the sort descending, so the newest values get the lowest indexes.
					filter(container, true, cnt, key, null, null, log);
				}
				//is it a KEEP_OLDEST
				else if(value.startsWith("KEEP_OLDEST"))
				{
					int cnt=1;
					if(value.indexOf(",")!=-1)
					{
						cnt=Integer.parseInt(value.split(",")[1]);
					}
					log.addInfo("XdsQueryRspFilterHandler, handleCmFilter, handle KEY :"+key+", with method KEEP_OLDEST '"+cnt+"' "+container.getName()+rootDocsOnly);
					filter(container, false, cnt, key, null, null, log);
				}
				//is it a Timeframe
				else if(value.startsWith("TIME_FRAME"))
				{
					// TIME_FRAME needs a value after the comma, which ProxyUtil turns into the
					// cutoff date.
					if(value.indexOf(",")==-1) throw new Exception("XdsQueryRspFilterHandler, handleCmFilter missing TIME_FRAME value :"+key);
					Date timeFrameValide= ProxyUtil.getDateForExtension(value.split(",")[1]);
					log.addInfo("XdsQueryRspFilterHandler, handleCmFilter, handle KEY :"+key+", with method TIME_FRAME only "+container.getName()+rootDocsOnly+" newer than:"+timeFrameValide);
					filter(container, false, -1, key, timeFrameValide,null, log);
				}
				//is it REGEX
				else 
				{
					log.addInfo("XdsQueryRspFilterHandler, handleCmFilter, handle KEY :"+key+", with method REGEX only "+container.getName()+rootDocsOnly+" matching :"+key+" / "+value);
					// regEx carries the whole value, including any KEEP: or REMOVE: prefix, which
					// filter strips.
					filter(container, false, -1, key, null,value, log);
				}
			}
		}
	}

	/**
	 * Exactly one mode is active per call: cnt != -1 for count, timeFrame for time frame,
	 * otherwise regex. It returns early on an empty container.
	 */
	private void filter(XdsContainerBase<?> container,boolean newest,int cnt,String tag, Date timeFrame,String regEx, ArchiveLogMessage log) throws Exception
	{
		if(container.size()<=0)
		{
			log.addInfo("XdsQueryRspFilterHandler, filter -> container is empty !! do nothing ");
			return;
		}
		// Only the first object is used, to resolve the tag that is then applied to every object
		// in the container.
		XdsObjBase o=(XdsObjBase)container.get(0);
		String secondKey=null;
		// The tag is split at its first underscore: "abc_def_x" gives tag "abc" and secondKey
		// "def_x", which is used to pick a part of the value in regex mode.
		if(tag.indexOf("_")!=-1)
		{
			secondKey=tag.substring(tag.indexOf("_")+1,tag.length());
			tag=tag.substring(0,tag.indexOf("_"));
		}
		boolean keep=true;
		// Without a prefix the regex defaults to keep mode, so non-matching objects are removed.
		if(regEx!= null)
		{
			if(regEx.startsWith("KEEP:"))
			{
				regEx=regEx.substring(5);
			}
			else if(regEx.startsWith("REMOVE:"))
			{
				regEx=regEx.substring(7);
				keep=false;
			}
			log.addInfo("XdsQueryRspFilterHandler, filter use REGEX key'"+tag+"', reqExValu :"+regEx+", keep :"+keep);
		}
		XdsTagBase xTag=o.getTagFromReaderMap(tag);
		if(cnt!=-1)
		{
			log.addInfo("XdsQueryRspFilterHandler, filter use CNT filter '"+cnt+"'  -> sort tag :"+tag+", descending :"+newest);
			// Sorting reorders the container itself, so in the loop below an object's index is its
			// rank.
			Collections.sort(container,new XdsObjSorter(xTag, newest));
		}
		else if(timeFrame!=null)
		{
			log.addInfo("XdsQueryRspFilterHandler, filter use TIME_FRAME timeFrame '"+timeFrame+"'");
		}

		int removed=0,removedChilds=0,doneCnt=0;
		// Removals shift later elements left, so i is decremented after each removal to visit the
		// element that moved into the current slot.
		for(int i=0;i<container.size();i++)
		{
			doneCnt++;
			XdsObjBase xObj=(XdsObjBase)container.get(i);
			XdsValue<?> value =xTag.getXValue(xObj);
			Object resourceValue=value.value();
			Date resourceDate=null;
			if(timeFrame!=null)
			{
				//time frame filters work on date values
				resourceDate=(Date)resourceValue;
			}

			// A true result removes the object, not keeps it.
			if(shouldKeep(i,cnt,tag,resourceDate,timeFrame,regEx,value,secondKey,keep,log))
			{
				if(log.shouldLogFine())log.addFine("XdsQueryRspFilterHandler, filter -> remove "+tag+"("+resourceValue+"), index :"+doneCnt+", id :"+xObj.getId());
				//remove childs if available
				ArrayList<XdsChild<XdsObjBase>> childs=xObj.getChilds();
				for(int j=0;j<childs.size();j++)
				{
					XdsChild<XdsObjBase> xChild=childs.get(j);
					if(log.shouldLogFine())log.addFine("XdsQueryRspFilterHandler, filter -> removeChild "+tag+"("+resourceValue+"), index :"+doneCnt+", id :"+xChild.getXObj());
					removedChilds++;
					// The index is read before removal, because afterwards indexOf would return
					// -1. Example: at i=5 a child at index 2 is removed, the current object moves
					// to 4, and i becomes 4.
					int childIdx=container.indexOf(xChild.getXObj());
					xChild.getXObj().getContainer().removeXObj(xChild.getXObj(),true);
					if(childIdx!=-1 && childIdx<i) i--;
				}
				//remove the object
				removed++;
				xObj.getContainer().removeXObj(xObj,true);
				// Decrement only when the object was removed from this very list; with root docs
				// the object's container may be another list, and this one keeps its size.
				if(container.equals(xObj.getContainer())) i--;						
			}
			else
			{
				if(log.shouldLogFine())log.addFine("XdsQueryRspFilterHandler, filter -> keep "+tag+"("+resourceValue+"), index :"+doneCnt+", id :"+xObj.getId());
			}
		}
		log.addInfo("XdsQueryRspFilterHandler, filter -> removed '"+removed+"', removedChilds '"+removedChilds+"', newContainer.size :"+container.size());
	}
	
	/**
	 * Returns true when the object must be removed. In count mode that is every index at or beyond
	 * cnt, so cnt=2 keeps indexes 0 and 1. In time-frame mode it is a date before the cutoff. In
	 * regex mode it is a non-match when keep is set and a match when it is not.
	 */
	private boolean shouldKeep(int i,int cnt,String tag, Date resourceDate,Date timeFrame,String regEx,XdsValue<?> value,String secondKey, boolean keep, ArchiveLogMessage log) throws Exception
	{
		if(cnt!=-1)
		{
			return (i >=cnt);
		}
		else if(timeFrame!=null)
		{
			return (resourceDate.getTime()<timeFrame.getTime());
		}
		else
		{
			if(keep)
			{
				return !ProxyContentFilter.matchRegEx(regEx ,XdsContentFilter.getValueForObject(value, secondKey), log);					
			}
			else
			{
				return ProxyContentFilter.matchRegEx(regEx ,XdsContentFilter.getValueForObject(value, secondKey), log);										
			}
		}
	}
	
	public String cfgToString()
	{
		return "\n"+
				"\t\t\t\t------- rspFilterConfig '"+this.rspFilterConfig+"', removeFolders '"+this.removeFolders+"'"+"\n" +
				"\t\t\t\t------- emoveAssocs '"+this.removeAssocs+"'"+"\n" +
				"\t\t\t\t------- removeSubSets '"+this.removeSubSets+"'"+"\n" +
				"\t\t\t\t------- removeAssocIfEmpty '"+this.removeAssocIfEmpty+"', removeAssocIfTargetNull '"+this.removeAssocIfTargetNull+"'"+"\n" +
				"\t\t\t\t------- removeAssocIfSrcNull '"+this.removeAssocIfSrcNull+"', removeTargetDocIfAssocSrcNull '"+this.removeTargetDocIfAssocSrcNull+"'"+"\n" +
				"\t\t\t\t------- removeSrcDocIfAssocTargetNull '"+this.removeSrcDocIfAssocTargetNull+"'"+"\n" ;
	}
	
}
