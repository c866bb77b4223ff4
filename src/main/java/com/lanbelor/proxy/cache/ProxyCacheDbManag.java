/*
 * A singleton front for ProxyDBCacheBase that reads and writes proxy cache rows. Most methods pass
 * straight through. insertOrUpd upserts a batch inside one transaction: it builds a filter from
 * the input DTOs, fetches the matching rows, merges the inputs into them, and writes only the
 * entries that are new or changed. main is a standalone run that sets up logging and DTO creators,
 * then upserts one sample XDS resource row.
 */
package com.lanbelor.proxy.cache;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoCreatorInterface;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.proxy.ProxyCachDto;
import com.melvitro.forward.handler.proxy.ProxyDBCacheBase;
import com.melvitro.log.base.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.xml.DOMConfigurator;

public class ProxyCacheDbManag {
	/**
	 * Template handed to the merged holder through setMapNotSetModifyNotNullTagsDtos. It is keyed
	 * by the DTO's group index followed by its dictionary index as one string, and only field 11
	 * is set. insertOrUpd stamps that same field with the write time.
	 */
	private static HashMap<String,DtoBase> mapNotSetModifyNotNullTagsDtos = new HashMap<String,DtoBase>();
	static {
		ProxyCachDto doNotSetModifyTagsForDto = new ProxyCachDto();
		doNotSetModifyTagsForDto.setDtoValueFast(11, "");
		mapNotSetModifyNotNullTagsDtos.put(doNotSetModifyTagsForDto.getDtoGroupIndex() + "" + doNotSetModifyTagsForDto.getDtoDictIndex(),doNotSetModifyTagsForDto);
	}
	private ProxyDBCacheBase chacheBase = new ProxyDBCacheBase();
	private static ProxyCacheDbManag instance = new ProxyCacheDbManag();
	public static ProxyCacheDbManag instance(){return instance;}
	public void delete(ProxyCachDto dto,ArchiveLogMessage log) throws Exception {
		chacheBase.delete(dto, log);
	}
	public void insert(ProxyCachDto dto,ArchiveLogMessage log) throws Exception {
		chacheBase.insert(dto, log);
	}
	public void insert(ArrayList<ProxyCachDto> dto,ArchiveLogMessage log) throws Exception {
		chacheBase.insert(dto, log);
	}
	public void update(ProxyCachDto dto,ArchiveLogMessage log) throws Exception {
		chacheBase.update(dto, log);
	}
	public void update(ArrayList<ProxyCachDto> dto,ArchiveLogMessage log) throws Exception {
		chacheBase.update(dto, log);
	}
	
	/**
	 * An empty list returns at once, without a timer or transaction. With ignoreErrorsOnUpdate
	 * true, a failing row is logged and skipped while the others are still committed; otherwise
	 * the first failure rolls back the whole batch.
	 */
	public void insertOrUpd(ArrayList<ProxyCachDto> listDtos,ArchiveLogMessage log,boolean ignoreErrorsOnUpdate) throws Exception {
		log.addFine("ProxyCacheDbManag, insertOrUpd start ");
		if (listDtos.size() == 0) {
			log.addFine("ProxyCacheDbManag, insertOrUpd listDtos.size == 0 ");
			return;
		}
		TransactionTimer tm = log.addOrCreateTransactionTimer("ProxyCacheDbManag.insertOrUpdate-ProxyCachDtos");
		TransactionTimer tmS = tm.addChild("ProxyCacheDbManag.insertOrUpd.searchInDB");
		if (log.shouldLog(Level.FINEST)){
			log.addFinest("ProxyCacheDbManag, insertOrUpd listDtos :" + listDtos);
		}
		log.addInfo("ProxyCacheDbManag, insertOrUpd buildFilter, listDtos.size :" + listDtos.size() + ", ignoreErrorOnInsert :" + ignoreErrorsOnUpdate+" - start transaction..");
		// Builds the filter with index 1 over the input DTOs and the ProxyXdsCacheResourceDto
		// creator; the same filter drives both the fetch and the write below.
		Filter f = chacheBase.buildFilter(1,listDtos,ProxyXdsCacheResourceDto.getDtoCrea(),log);
		DtoConnect c = new DtoConnect();
		log.addInfo("ProxyCacheDbManag, insertOrUpd - startTransaction ");
		// The transaction runs on the data source configured for DTO group 8, and every fetch and
		// write below uses connection c.
		c.startTransaction(DataSourceCfgs.instance().getDsCfgForDtoGroup(8));
		try {
			log.addFine("ProxyCacheDbManag, insertOrUpd fetch from DB .. ");
			c.create(2);
			ArrayList<ProxyCachDto> resultList = new DtoSqlFetcher(c,f).all();
			tmS.stopTimer();
			if (log.shouldLog(Level.FINEST)){
				log.addFinest("ProxyCacheDbManag, insertOrUpd resultListFromDB :" +resultList);
			}
			log.addFine("ProxyCacheDbManag, insertOrUpd fetch from DB returned '" + resultList.size()+"' records ");
			
			log.addFine("ProxyCacheDbManag, insertOrUpd create and merge DtoHolders ");
			tmS = tm.addChild("ProxyCacheDbManag.insertOrUpd.createDtoHoldersAndMerge");
			// DB rows go into one holder and listDtos into a second one, which is merged into the first.
			DtoHolder dtoHolderSql = new DtoHolder("ProxyCache",true,true,true); 
			dtoHolderSql.addRootDtos(resultList);
			DtoHolder dtoHolderNew = new DtoHolder("ProxyCache"); 
			dtoHolderNew.addRootDtos(listDtos);
			dtoHolderSql.setMapNotSetModifyNotNullTagsDtos(mapNotSetModifyNotNullTagsDtos);
			// Inputs are merged onto the DB rows, so a matched entry keeps its DB data but shows
			// as modified when an input changed it.
			dtoHolderSql.mergeDtoHolders(dtoHolderNew);
			tmS.stopTimer();
			if (log.shouldLog(Level.FINE)){
				log.addFine("ProxyCacheDbManag, insertOrUpd merged DtoHolder :" + dtoHolderSql);
			}
			
			tmS = tm.addChild("ProxyCacheDbManag.insertOrUpd.handleDBInsertOrUpdates");
			Vector v= new Vector();
			// The filter's first DTO util is what insertOrUpdate receives for each row.
			v.add(f.getAllDTOUtilsV().get(0));
			Iterator it = dtoHolderSql.keySet().iterator();
			log.addFine("ProxyCacheDbManag, insertOrUpd start handleDBInsertOrUpdates, size :" + dtoHolderSql.size());
			while (it.hasNext()) {
				try {
					String key = (String)it.next();
					ProxyCachDto dto = (ProxyCachDto)dtoHolderSql.get(key);
					// Field 0 being non-null is taken to mean the row came from the DB. For
					// example, if the merge leaves one unchanged DB row and two new entries, only
					// the two new entries are written.
					boolean foundInDB = dto.getDtoValue(0)!=null;
					if ( foundInDB && !dto.isDtoModified()) {
						if (log.shouldLogFine()){
							log.addFine("ProxyCacheDbManag, --- NO --- insertOrUpdate :" + key+", "+dto.getStandard()+" / "+dto.getDataType()+", dto.modified 'FALSE', foundInDB '" + foundInDB + "', do nothing !");
						}
						continue;
					}
					if (log.shouldLogFine()){
						log.addFine("ProxyCacheDbManag, +++ DO +++ insertOrUpdate :" + key+", "+dto.getStandard()+" / "+dto.getDataType()+", dto.modified 'TRUE', foundInDB '" + foundInDB + "', insert DTO ");
					}
					// Field 11 is stamped with the current time just before each write.
					dto.setDtoValueFast(11,new Date());
					c.insertOrUpdate(dto,v);
				} catch (Exception e) {
					log.addError("ProxyCacheDbManag, insertOrUpdate, ignoreErrorOnInsert :" + ignoreErrorsOnUpdate + ", ERROR :" + e.getMessage(), e);
					if (!ignoreErrorsOnUpdate) {
						// A rethrown row error reaches the Throwable handler, which rolls back and
						// wraps it.
						throw e;
					}
				}
			}
			log.addInfo("ProxyCacheDbManag, insertOrUpd - commitAndCloseTransaction ");
			c.commitAndClose();
			tmS.stopTimer();
			
		} catch (Throwable t) {
			log.addInfo("ProxyCacheDbManag, insertOrUpd - rollbackTransaction ");
			c.rollback();
			throw new Exception(t);
		} finally {
			// Runs on success and failure alike, after the commit or rollback.
			c.remove();
			tm.stopTimer();
		}
		log.addFine("ProxyCacheDbManag, insertOrUpd end ");
	}
	
	public ArrayList<ProxyCachDto> getPorxyCacheDtos(int index,String idSOrList,DtoCreatorInterface dtoCrea,ArchiveLogMessage log) throws Exception {
		return chacheBase.getPorxyCacheDtos(index, idSOrList, dtoCrea, log);
	}
	
	public int clearWithDate(Date date,String standard,ArchiveLogMessage log) throws Exception {
		return chacheBase.clearWithDate(date, standard, log);
	}
	
	
	public static void main(String[] args) throws Exception {
		new ArchiveLogMessage(new Action("TestProxyCacheDto"),"123");
		// Reloads log4j.xml whenever it changes, checking every 60 seconds.
		DOMConfigurator.configureAndWatch("log4j.xml", 60000L);
		
		// Registers the PROXY DTO creator factory before any DTOs are fetched or merged.
		DtoGroupCreatorFac.registerDtoGroupCreatorFac(new DtoCreatorFacPROXY());
		ArrayList<ProxyCachDto> listDtos = new ArrayList<ProxyCachDto>();
		ProxyXdsCacheResourceDto dto = new ProxyXdsCacheResourceDto();
		dto.setStandard("XDS");
		dto.setDataType("type");
		dto.setId("resourceID");
		dto.setPatientID("patID");
		dto.setUniqueID("uniqueID");
		dto.setClassCode("classCode");
		dto.setHcID("home");
		listDtos.add(dto);
		
		ProxyCacheDbManag.instance().insertOrUpd(listDtos, new ArchiveLogMessage(new Action("hello"),"123"), false);
	}
}
