/*
 * Receives the DICOM instances of one incoming store association and files them into series
 * containers on disk and into a DTO holder for the database. The constructor reads the AE
 * configuration for the called AET, then sets up encryption, PIX patient-ID mapping, forward
 * managers, direct-forward associations and registration with DbFlushHolder. For each instance the
 * code needs setUsedDataset first; it fixes the instance UIDs, the target file and the
 * StoredSeriesInfo. Then comes storeToFile, which writes the file and, with direct destinations,
 * sends the same bytes to them. Last comes convertToDto, or instanceStoreError on failure. reset
 * clears per-instance state between instances, and closeAssocsHandle releases the cache writers
 * and starts the notifications when the association ends.
 */
package com.melvitro.archive.dicom.service.storescp.holders;

import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.compress.CompressRole;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.domain.PixDomainSettings;
import com.melvitro.archive.config.forward.StoreForwardGroupCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.service.storescp.FileContainer;
import com.melvitro.archive.dicom.service.storescp.StoreLogWritter;
import com.melvitro.archive.dicom.service.wrkliststorematch.WrkListMatchDaemon;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.mandantimpl.BaseMandantImpl;
import com.melvitro.archive.notification.xdsi.ebxml.XdsIebXMLNotification;
import com.melvitro.archive.util.AssocLog;
import com.melvitro.archive.util.PacsPixSelect;
import com.melvitro.archive.util.mailnotifier.StoreInfoNotifierCall;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.convert.mapper.DsMapper;
import com.melvitro.convert.mapper.DsMappingGroupCfg;
import com.melvitro.dcm.codec.CompressCmd;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.base.holder.DtoHolderInfo;
import com.melvitro.dto.base.holder.ExtDtoObj;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.forward.ordermanag.DestinationGroupObj;
import com.melvitro.forward.ordermanag.StoreForwardManag;
import com.melvitro.forward.send.DirectCStoreSend;
import com.melvitro.forward.send.DirectForwardDataSource;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.ArchiveListeners;
import com.melvitro.notification.archive.store.StoreInfoHandler;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.notification.archive.store.StoreListener;
import com.melvitro.notification.archive.store.StoreSeriesInfo;
import com.melvitro.notification.archive.store.StoreStudyInfo;
import com.melvitro.reader.DataSetReader;
import com.melvitro.util.LockObject;
import com.melvitro.util.Util;
import com.melvitro.util.consistency.FSCheck;
import com.melvitro.util.crypt.Crypt;
import com.melvitro.util.flreadwrite.FLCache;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.util.flreadwrite.FLWriter;
import com.melvitro.util.flreadwrite.FlCacheInstance;
import com.melvitro.util.flreadwrite.StartWriteInstanceException;

import config.AEData;
import config.AeDataMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.dcm4che.net.Association;
import org.dcm4che.net.DcmServiceException;

public class AssocHandle {
	private File file=null;
	/**
	 * UIDs, patient ID and transfer syntax of the current instance, overwritten by each
	 * setUsedDataset; patientID may be replaced by a PIX ID while origPatID keeps the received
	 * value.
	 */
	private String patientID,origPatID,studyInstanceUID, seriesInstanceUID, sopInstanceUID, sopClassUID, tsx;
	/**
	 * Entry in mapStoredInfo for the current instance's series; storeToFile, convertToDtoNormal
	 * and the error paths all read it, so it must be set before them.
	 */
	private StoredSeriesInfo storedSeriesInfo=null;
	private InstanceDtoHandle instDtoHandle=null;
	private SeriesDtoHandle seriesDtoHandle=null;
	private StudyDtoHandle studyDtoHandle=null;
	private FileLocationDtoHandle fileLocationDtoHandle=null;
	private Dataset ds=null;
	private DtoHolder dtoHolder=null;
	private DcmToDto dcmToDto=null;
	/**
	 * Second holder and converter, created lazily and used only by checkIfOldIDsEqualsNewIDs, so
	 * the comparison of old and new datasets never lands in the main dtoHolder.
	 */
	private DtoHolder dtoHolderErrorCheck=null;
	private DcmToDto dcmToDtoErrorCheck=null;
	private boolean released=false;
	/**
	 * Key is studyInstanceUID and seriesInstanceUID concatenated, with one StoredSeriesInfo per
	 * series seen in this association; closeAssocsHandle walks all values.
	 */
	private HashMap mapStoredInfo=new HashMap();
	private Association assoc=null;
	private BaseMandantImpl usedMandantImpl=null;
	private DcmSrvNetworkAeCfg dcmSrvNAe;
	private StoreForwardManag forwardManag=null; // forward managmeant
	private StoreForwardManag forwardManagContainer=null; // forward to the child store container group
	/**
	 * One DirectCStoreSend per direct forward destination, opened in the constructor and closed by
	 * closeDirectForwardAssocs.
	 */
	private ArrayList listDirectForwardAssocs=new ArrayList();
	/**
	 * Filled by DirectForwardThread when a send fails, cleared at the start of each
	 * DirectCStoreForward.storeTo and checked in its finally block.
	 */
	private ArrayList listDirectForwardErrors=new ArrayList();
	private DcmSrvCfg dcmSrvCfg=null;
	private StoreContainerRunning seriesContainers=null;
	private String calling,called;
	private Dataset lastUsedDs=null;
	private ArchiveLogMessage log=null;
	/**
	 * Set when the constructor, a StoredSeriesInfo init or addCStoreMandantVal fails, together
	 * with lastError; isInitError and getLastError expose both.
	 */
	private boolean initError=false;
	private String lastError="";
	private PixDomainSettings pixDomainSettings=null;
	private String callingDomain=null;
	private boolean useConfigDomainIfIssuerNull = false;
	/**
	 * Maps received patient ID to PIX patient ID, so PacsPixSelect is asked at most once per
	 * patient ID in this association.
	 */
	private HashMap pixMapPatInAssoc=new HashMap();
	/**
	 * Stream time, parser read length and file length of the last stored instance, passed to
	 * storeSeriesInfo.addInstance.
	 */
	private long lastStreamTime=0,lastPixDataLen=0,lastFileDataLen=0;
	private Crypt crypt=null;
	/**
	 * True only after a file write completed; cleared by storeToFile and reset, and it gates the
	 * md5 check, endInstanceWrite, tsx recording and the cache removal in instanceStoreError.
	 */
	private boolean instanceSaved=false;
	private FLWriter fLWriter;
	private CompressRole usedCompressRole=null;
	private StoreListener storeListener=null;
	private boolean convertKoToSubSet=false;

	
	/**
	 * KOS-to-subset destinations configured for the calling AET; a non-empty list switches
	 * convertKoToSubSet on.
	 */
	private ArrayList listKosToSubSet=new ArrayList();
	private String ownResendMarker=null;
	/**
	 * Length of the file written for the last instance, read before the writer is freed and used
	 * by instanceStored.
	 */
	private long lastFileSize=0;

	/**
	 * Per-series state: the file location (container), its directory, the cache writer shared for
	 * that location and the optional store notification objects. isFirstUse is true only for the
	 * first instance of the series in this association, and convertToDtoNormal uses it to add the
	 * mandant value once per series. isFlFromDb is false only when createNewContainer made the
	 * location, and storeToSingelFile then rejects any file it finds already on disk.
	 */
	class StoredSeriesInfo{
		private File serDir=null;
		private FileLocationDto fl=null;
		private boolean isFirstUse=true;
		private boolean isFlFromDb=true;
		private StoreInfoHandler storeInfoHandler=null;
		private StoreSeriesInfo storeSeriesInfo=null;
		private FLCacheInstanceWriter fLocCacheWriter=null;

		/**
		 * Looks the file location up in FLCache under the given key and falls back to getFlFromDB
		 * on a miss, which either reuses one DB container or creates a new one. It then gets the
		 * cache writer for the location's holder ID and builds the store info handler. Any
		 * exception sets initError and lastError before it is rethrown, and stopActPart runs in
		 * every case.
		 */
		public StoredSeriesInfo(String flContainerMemFindID) throws Exception {
			log.startPart(this.getClass(),"init");
			try{
				long stop=System.currentTimeMillis();
				fl=FLCache.getFileLocation( flContainerMemFindID, log );
				if (fl==null){
					getFlFromDB( flContainerMemFindID );
				}else{
					serDir=fl.toDir();
					log.addInfo("# AssocHandle.StoredSeriesInfo.getFileLocation from FL-HOLDER .. serDir is : " + serDir.getAbsolutePath() );
					// A cached location whose directory is gone is recreated here, whereas
					// useOldContainer throws for a DB location with a missing directory.
					if (!serDir.exists()){
						serDir.mkdirs();
						log.addWarn("# AssocHandle.StoredSeriesInfo.getFileLocation from FileLocationHolder but seriesDir not exists ??? ... create it :" + serDir.getAbsolutePath() );
					}
				}
				// The writer is keyed by the location's temporary holder ID, so every series that
				// shares that location shares one writer; closeAssocsHandle later decreases its
				// use count.
				fLocCacheWriter=FLCacheInstanceWriter.getFLCacheInstanceWriterFor( fl.getFileLocationTmpHolderID() );
				createStoreInfoHandler();
				if (log.shouldLog( Level.FINE )){
					log.addFine("# AssocHandle.StoredSeriesInfo ..init SeriesInfo in : " + (System.currentTimeMillis()-stop) );
				}
			}catch ( Exception e){
				initError=true;
				lastError=e.getMessage();
				throw e;
			}finally{
				log.stopActPart();
			}
		}

		/**
		 * The handler ID combines patient ID, calling and called AET, so all series of one patient
		 * sent on this AE pair share a handler. A fresh handler is announced through
		 * StoreInfoNotifierCall; if no listener attaches, it is notified at once and dropped, and
		 * no series info is tracked. An existing handler is reused as is. With a handler, the
		 * study and series info for the current dataset are fetched and tied to the location's
		 * holder ID.
		 */
		private void createStoreInfoHandler() throws Exception {
			log.startPart(this.getClass(), "createStoreInfoHandler");
			String id=patientID + "-CStore-" + calling + "-to-" + called;
			String logId="CStore-" + calling + "-to-" + called;
			// Configured seconds are turned into milliseconds, e.g. 30 gives 30000, which is
			// passed as the handler delay.
			int delaySec=DcmDeviceCfg.getInstance().getStoreNotifierDelay() * 1000; // config is in sec.
			storeInfoHandler=StoreInfoNotifier.getInstance().getStoreInfoHandler(logId, id, lastUsedDs, delaySec );
			if (!storeInfoHandler.isOld()){
				long stop=System.currentTimeMillis();
				new StoreInfoNotifierCall().newCStoreInfoHandlerCreated(id,delaySec,called,calling,dcmSrvNAe,log,storeInfoHandler );
				if (log.shouldLog( Level.FINE )){
					log.addFine("# AssocHandle.StoredSeriesInfo newCStoreInfoHandlerCreated in >" + (System.currentTimeMillis()-stop));
				}
				if ( storeInfoHandler.getListener().size() == 0 ){
					if (log.shouldLog( Level.FINE )){
						log.addFine("# AssocHandle.StoredSeriesInfo no storeInfoHandlerListener found set storeInfoHandler to NULL ...");
					}
					storeInfoHandler.notifyNow();
					storeInfoHandler=null;
				}
			}else{
				if (log.shouldLog( Level.FINE )){
					log.addFine("# AssocHandle.StoredSeriesInfo old storeInfoHandler found ........ id = " + storeInfoHandler.getId() );
				}
			}
			if (storeInfoHandler!=null){
				StoreStudyInfo mailStudyInfo=storeInfoHandler.getStyInfo(studyInstanceUID,lastUsedDs);
				storeSeriesInfo=
					mailStudyInfo.getSerInfo(
							fl.toDir(),
							seriesInstanceUID,
							lastUsedDs);
				storeSeriesInfo.setFileLocationHolderId( fl.getFileLocationTmpHolderID() );
			}
			log.stopActPart();
		}

		/**
		 * FileContainer picks a new location for the series from the configured containers; the
		 * calling and called AETs are stamped on it, and it is registered in FLCache under fullID.
		 * The object FLCache returns becomes fl, and serDir is taken from it.
		 */
		private void createNewContainer(String fullID) throws Exception {
			log.startPart(this.getClass(), "createNewContainer");
			long stop=System.currentTimeMillis();
			FileContainer fc=new FileContainer(seriesContainers,called,log);
			fl=fc.getFileLocationDto( seriesInstanceUID );
			fl.setAssocStoreCalling( calling );
			fl.setAssocStoreCalled( called );
			isFlFromDb=false;
			fl=FLCache.addFileLocation(fullID,fl,log);
			serDir=fl.toDir();
			if (log.shouldLog( Level.FINE )){
				log.addInfo("# AssocHandle.StoredSeriesInfo create NEW SeriesContainer, serDir is : " + serDir.getAbsolutePath());
				log.addFine("# AssocHandle.StoredSeriesInfo createNewSeriesContainer in : " + (System.currentTimeMillis()-stop) );
			}
			log.stopActPart();
		}

		/**
		 * Reuses a container found in the DB: its directory must exist, and if the ID check is
		 * configured, one existing file is read and its patient, study and series identity must
		 * match the new dataset. Instance identity is not checked, since that file is a different
		 * instance. The location is then stamped with the AETs and registered in FLCache, and its
		 * Dtype must be DD or LTS or an exception is thrown.
		 */
		private void useOldContainer( FileLocationDto fl,String fullID ) throws Exception {
			log.startPart(this.getClass(), "useOldContainer");
			try{
				long stop=System.currentTimeMillis();
				serDir=fl.toDir();
				log.addInfo("# AssocHandle.StoredSeriesInfo use OLD SeriesContainer, serDir is : " + serDir.getAbsolutePath() );
					if (!serDir.exists()){
						throw new Exception("Series Dir does NOT exists but is OLD store container from DB or FLCache :" + serDir.getAbsolutePath() );
					}
					// only the first plain file of the series dir is listed
					File[] files=serDir.listFiles( new FileFilter(){
						public boolean found=false;
						public boolean accept(File pathname) {
							if (pathname.isDirectory()){
								return false;
							}
							if (found){
								return false;
							}
							found=true;
							return true;
						}
					});
					// An empty directory skips the identity check with only a warning; the
					// container is still reused.
					if ( files !=null  &&  files.length!=0 ){
						if ( dcmSrvNAe.getStoreSettings().isCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed() ){
							if (log.shouldLogFine() ){
								log.addFine("# AssocHandle.StoredSeriesInfo start to check if new dataset matches old stored IOD UID tree - list old files done in : " + (System.currentTimeMillis()-stop) );
							}
							checkIfOldIDsEqualsNewIDs("REUSE_OLD_SERIES_CONTAINER ",lastUsedDs,files[0],false);
							if (log.shouldLogFine() ){
								log.addFine("# AssocHandle.StoredSeriesInfo SUCCESS check - new dataset matches old stored IOD UID tree - done in : " + (System.currentTimeMillis()-stop) );
							}
						}
					}else{
						log.addWarn("# AssocHandle.StoredSeriesInfo use OLD SeriesContainer, serDir is empty - unable to check if new dataset matches old stored IOD UID tree : " + serDir.getAbsolutePath());
					}
					long checkIfOldIDsEqualsNewIDs=(System.currentTimeMillis()-stop);
					fl.setAssocStoreCalling( calling );
					fl.setAssocStoreCalled( called);
					this.fl=FLCache.addFileLocation(fullID,fl,log);
					if ( !(fl.getDtype().equals("DD") || fl.getDtype().equals("LTS")) ){
						throw new Exception("AssocHandle useOldContainer.... FLType must be >DD or LTS act value >" + fl.getDtype() + "\n" +
								" .... please update old FileLocationDto.Dtype to ..." + "DD" + " or " + "LTS" );
					}
					log.addInfo("# AssocHandle.StoredSeriesInfo useOldSeriesContainer handeled in : " +
							(System.currentTimeMillis()-stop) + ","  +"checkIfOldIDsEqualsNewIDs :" + checkIfOldIDsEqualsNewIDs );
			}finally{
				log.stopActPart();
			}
		}

		/**
		 * Queries file locations related to a series whose field 4 equals the series UID and whose
		 * location field 5 equals the container FL type, adding field 21 equal to the called AET
		 * when configured. Rows whose URL starts with http are dropped. None left gives a new
		 * container, exactly one is reused, and more than one throws with a dump of the received
		 * dataset. The connection is removed in finally whatever the outcome.
		 */
		private void getFlFromDB( String fullID ) throws Exception {
			log.startPart(this.getClass(), "getFlFromDB");
			log.addFine("# AssocHandle.StoredSeriesInfo.StoredSeriesInfo. try tp get FileLocation from DB  .... " );
			Filter f=new Filter();
			f.setOutPutListener( log );
			if (fileLocationDtoHandle==null){
				fileLocationDtoHandle=new FileLocationDtoHandle();
				fileLocationDtoHandle.setOutPutListener( log );
			}
			if (seriesDtoHandle==null){
				seriesDtoHandle=new SeriesDtoHandle();
				seriesDtoHandle.setOutPutListener( log );
			}
			FilterElement feFL=f.createFetchResultAndRelation( fileLocationDtoHandle );
			FilterElement feSer=f.createOnlyRelationWithoutFetchResult( seriesDtoHandle );
			FilterValue fv=new FilterValue( 4,"=",seriesInstanceUID );
			feSer.createANDFilterGroup( fv );
			FilterValue fv1=new FilterValue( 5,"=",seriesContainers.getUsedFLType() );
			FilterGroup fg=feFL.createANDFilterGroup( fv1 );
			if ( dcmSrvNAe.getStoreSettings().isAddCalledToContainerFind() ){
				fg.setANDValue( new FilterValue( 21,"=",called ) );
			}
			DtoConnect dtoConnect=new DtoConnect();
			try{
				dtoConnect.create(1);
				ArrayList list=new DtoSqlFetcher( dtoConnect,f ).all();
				for (int i = 0; i < list.size(); i++) {
					String url=((FileLocationDto)list.get( i )).getUrl();
					if (url!=null  &&  url.startsWith( "http" ) ){
						if (log.shouldLogFinest()){log.addFinest("remove http FL :" + ((FileLocationDto)list.get(i)).getFlName() );}
						// Stepping i back after the removal re-examines the element that moved
						// into slot i; e.g. for [http, http, file] both http rows are removed.
						list.remove( i );i--;
					}
				}
				if (list==null  ||  list.size()==0){
					log.addInfo("# AssocHandle.StoredSeriesInfo.StoredSeriesInfo.getFlFromDB ... no se and fl found is NEW series ... seriesInstanceUID >" + seriesInstanceUID );
					createNewContainer( fullID );
				}else if ( list.size()==1 ) {
					log.addInfo("# AssocHandle.StoredSeriesInfo.StoredSeriesInfo.getFlFromDB ... one fl found is OLD series ... seriesInstanceUID >" + seriesInstanceUID );
					useOldContainer( (FileLocationDto)list.get( 0 ),fullID);
				}else{
					throw new Exception("AssocHandle - found multiple serieses in DB for seriesUID '" + seriesInstanceUID + "' DB List :\n" + list + "\n\n receivedDataset :" + Util.getDsDump(lastUsedDs,log,Level.SEVERE) );
				}
			}finally{
				dtoConnect.remove();
				log.stopActPart();
			}
		}
	}

	/**
	 * Setup order matters: calling, called and dcmSrvNAe must be set before usedMandantImpl, and
	 * that before createDtoHolder, which reads both. Direct-forward associations are opened near
	 * the end, and registration with DbFlushHolder comes last, only when everything before it
	 * succeeded. Any exception records lastError and initError and is rethrown.
	 */
	public AssocHandle( Association assoc,DcmSrvCfg dcmSrvCfg,ArchiveLogMessage log,String ownResendMarker ) throws Exception {
		log.startPart(this.getClass(),"init");
		try{
			  this.dcmSrvCfg=dcmSrvCfg;
			  this.log=log;
			  this.ownResendMarker=ownResendMarker;
			  calling=assoc.getCallingAET();
			  called=assoc.getCalledAET();
			  storeListener=ArchiveListeners.getStoreListenerForAet( called );
			  if ( storeListener != null ){
				  if (log.shouldLog( Level.FINE )){
					  log.addFine("# AssocHandle FOUND storeListener for CalledAET :" + called );
				  }
			  }else if ( log.shouldLog( Level.FINE ) ){
				  log.addFine("# AssocHandle storeListener for CalledAET :" + called + " IS NULL !!" );
			  }
			  dcmSrvNAe=dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called);
			  if ( log.shouldLog( Level.FINE ) ){
				  log.addFine("# AssocHandle inverseAllowedCallingAets >" + dcmSrvNAe.getStoreSettings().isInverseAllowedCallingAets() );
				  log.addFine("# AssocHandle storeDcmHeaderInDb >" + dcmSrvNAe.getStoreSettings().isStoreDcmHeaderInDb() );
				  log.addFine("# AssocHandle dcmSrvNAe.UsedCryptImpl >" + dcmSrvNAe.getStoreSettings().getUsedCryptCfgStr()  );
			  }
			  // A crypt implementation of 0 means no encryption; 2 builds Crypt with true, and any
			  // other non-zero value builds it with false, both with the configured key.
			  if ( dcmSrvNAe.getStoreSettings().getUsedCryptImpl() != 0  ){
				  if ( dcmSrvNAe.getStoreSettings().getUsedCryptImpl() == 2 ){
					  crypt=new Crypt(true,dcmSrvNAe.getStoreSettings().getCryptKey());
				  }else{
					  crypt=new Crypt(false,dcmSrvNAe.getStoreSettings().getCryptKey());
				  }
			  }
			  pixDomainSettings=dcmSrvNAe.getPixDomainSettings();
			  // With PIX settings present, own domain must be set. USE_CONFIGURED_AET_DOMAIN fixes
			  // callingDomain from the calling AE's configuration and requires it, and
			  // USE_CONFIGURED_IF_ISSUER_NULL only enables that AE domain as a fallback. Any other
			  // value leaves setPixPatId relying on IssuerOfPatientID alone.
			  if ( dcmSrvNAe.getPixDomainSettings() != null ) {
				  log.addFine("# AssocHandle PixDomainSettings found for " + called );
				  if ( pixDomainSettings.getMyDomain()==null ||
						pixDomainSettings.getMyDomain().length()==0){
					  throw new Exception("# AssocHandle pixDomainSettings.getMyDomain() is null !!!" );
				  }
				  log.addFine("# AssocHandle PixDomainFind = " + dcmSrvNAe.getDomainFindPacsPix() );
				  if ( dcmSrvNAe.getDomainFindPacsPix().equals( "USE_CONFIGURED_AET_DOMAIN" ) ){
					  callingDomain=AeDataMap.getAeData( calling ).getDomain();// get callings domain
					  if ( callingDomain==null || callingDomain.length()==0 ){
						  throw new Exception("# AssocHandle USE_CONFIGURED_AET_DOMAIN but now domain cfg for >" + calling );
					  }
				  }else if ( dcmSrvNAe.getDomainFindPacsPix().equals( "USE_CONFIGURED_IF_ISSUER_NULL" ) ){
					  this.useConfigDomainIfIssuerNull=true;
				  }
			  }else{
				  if ( log.shouldLog( Level.FINE ) ){
					  log.addFine("# AssocHandle PixDomainSettings == null.... use no PIXConnect !!" );
				  }
		      }
			  usedMandantImpl=dcmSrvNAe.getUsedMandantImpl();
			  seriesContainers=dcmSrvNAe.getUsedSeriesContainers( calling );
			  listKosToSubSet=dcmSrvNAe.getOnlyIfKosToSubSetList( calling );
			  if ( listKosToSubSet.size() > 0 ){
				  convertKoToSubSet=true;
			  }
			  if ( log.shouldLog( Level.FINE ) ){
				  log.addFine("# AssocHandle convertKoToSubSet >" + convertKoToSubSet );
			  }
			  forwardManag=new StoreForwardManag("IMG_FORWARD",called, calling,dcmSrvNAe.getUsedStoreForwardGroups( calling ),log,ownResendMarker);
			  // With a child container group, a single-group forward config is built whose only
			  // C-STORE destination is the store container group name and the child group name
			  // joined by |-|; otherwise the container forward manager gets no groups.
			  if ( dcmSrvNAe.getContainerGroup() != null  &&  dcmSrvNAe.getContainerGroup().getChildContainerGroup() != null ) {
			    StoreForwardGroupCfg fwGrCfg=new StoreForwardGroupCfg( dcmSrvNAe.getContainerGroup().getChildContainerGroup().getThreadGr() );
			    fwGrCfg.setListCStoreDest( new String[]{ dcmSrvNAe.getContainerGroup().getStoreContainerGroupName() + "|-|" + dcmSrvNAe.getContainerGroup().getChildContainerGroupName() } );
			    StoreForwardGroupCfg[] forwardGr={fwGrCfg};
			    forwardManagContainer=new StoreForwardManag( "STORE_CONTAINER_FORWARD", called, calling,forwardGr,log,ownResendMarker );
			  }else{
			    forwardManagContainer=new StoreForwardManag( "STORE_CONTAINER_FORWARD", called, calling,null,log,ownResendMarker );
			  }

			  dtoHolder=createDtoHolder();
			  dcmToDto=createDcmToDto( dtoHolder );

			  this.assoc=assoc;

			  // Each DirectCStoreSend is offered the presentation contexts of the incoming
			  // associate request and is added to the list before openAssociation, so a failure on
			  // a later destination still closes the ones already opened before the exception is
			  // rethrown.
			  try{
				  if (forwardManag.isForwardDirectDestinationFound() ){
					  listDirectForwardAssocs=new ArrayList();
					  ArrayList listDirectForwardDest=forwardManag.getDirectDestinations();
					  for (int i = 0; i < listDirectForwardDest.size(); i++) {
						  DestinationGroupObj dgr=(DestinationGroupObj)listDirectForwardDest.get( i );
						  AEData aeData=AeDataMap.getAeData( dgr.getDestination() );
						  StoreForwardGroupCfg storeFGrCfg=DcmDeviceCfg.getInstance().getStoreForwardGroupCfg( dgr.getGroup() );
						  DirectCStoreSend direCstoreSend=new DirectCStoreSend( assoc.getAAssociateRQ().listPresContext(), storeFGrCfg.getDcmSrvSocketFac() ,log );
						  listDirectForwardAssocs.add( direCstoreSend );
						  direCstoreSend.openAssociation( aeData,storeFGrCfg.getConnectSettings(),called );
					  }
				  }
			  }catch ( Exception e ){
				  closeDirectForwardAssocs();
				  throw e;
			  }
			  usedCompressRole=dcmSrvNAe.getUsedCompressRole();
		          if (log.shouldLog( Level.FINE )){
				  if (usedCompressRole!=null){
					  log.addFine("# AssocHandle usedCompressRole :" + usedCompressRole.getCompressRoleName() );
				  }else{
					  log.addFine("# AssocHandle usedComoressRole == null" );
				  }
		          }
	              if (log.shouldLog( Level.FINE )){
	            	  log.addFine("# AssocHandle DbFlushHolder.addAssocHandle.. " );
		          }
			  DbFlushHolder.addAssocHandle( this,ownResendMarker );
		} catch ( Exception e ){
		  lastError=e.getMessage();
		  initError=true;
		  throw e;
		}
		log.stopActPart();
	}

  /**
   * Requires holder info for (1,0). If any of its IDs is StoreMandant, ignoring case, the mandant
   * implementation must return at least one value for the calling AET; e.g. IDs {PatientID,
   * StoreMandant} with an empty mandant array throw.
   */
  private DtoHolder createDtoHolder() throws Exception {
	  DtoHolder dtoHolder=new DtoHolder("Default");
	    DtoHolderInfo holderInfo=dtoHolder.getUsedHolderInfoFor( 1,0 );
	    if (holderInfo!=null){
	      String[] mandantValues=usedMandantImpl.getMandantValue( calling );
	      String[] ids=holderInfo.getIds();
	      boolean mandantUsedAsID=false;
	      for (int i = 0; i < ids.length; i++) {
	        if ( ids[i].equalsIgnoreCase( "StoreMandant" ) ){
	          mandantUsedAsID=true;
	        }
	      }
	      if ( mandantUsedAsID &&  (mandantValues==null ||  mandantValues.length==0)  ){
	        throw new Exception("Mandant used as PatID but NO mandant configured !");
	      }
	    }else{
		      throw new Exception("no DtoHolder info found for archive/patient");
	    }
	    return dtoHolder;
  }

  /**
   * With the cached reader configured, reader index 1 is used and merging of DTO values is off;
   * otherwise index 2 is used and merging with overwrite is on.
   */
  private DcmToDto createDcmToDto(DtoHolder holder) throws Exception {
    DcmToDto dcmToDto=new DcmToDto("C-Store",holder);
    if ( log.shouldLog( Level.FINE ) ) {
    	log.addFine("# AssocHandle dcmSrvNAe.getStoreSettings().isUsedCachedDcmToDtoReader() : "+ this.dcmSrvNAe.getStoreSettings().isUsedCachedDcmToDtoReader());
    }
    if (this.dcmSrvNAe.getStoreSettings().isUsedCachedDcmToDtoReader()){
	    dcmToDto.setUsedReaderIndex( 1 );
		log.addFine("# AssocHandle dtoHolder.setMergeDtoValues(false) ... dtoHolder.setOverwriteByMerge(false)");
	    holder.setMergeDtoValues(false);
	    holder.setOverwriteByMerge(false);
    }else{
	    dcmToDto.setUsedReaderIndex( 2 );
		log.addFine("# AssocHandle dtoHolder.setMergeDtoValues(true) ... dtoHolder.setOverwriteByMerge(true)");
	    holder.setMergeDtoValues(true);
	    holder.setOverwriteByMerge(true);
    }
    return dcmToDto;
  }

  /**
   * Direct forward associations are closed first. Then, for each series, the cache writer's use
   * count is decreased and FLCache may drop the location; an exception there is logged so the
   * remaining series are still handled. Each existing store info handler then starts its
   * notification.
   */
  public void closeAssocsHandle( ArchiveLogMessage l ) {
	  l.startPart(this.getClass(),"closeAssocsHandle");
	  l.addFine("# AssocHandle closeAssocsHandle .." );
	  closeDirectForwardAssocs();
	  Iterator it=mapStoredInfo.keySet().iterator();
	  l.addFine("# AssocHandle StoredSeriesInfo size .." + mapStoredInfo.size() );
	  l.addFinest("# AssocHandle StoredSeriesInfo send all mailHandler .." );
	  while (it.hasNext()) {
		  StoredSeriesInfo seriesInfo=(AssocHandle.StoredSeriesInfo)mapStoredInfo.get( it.next() );
		  try {
			  if (log.shouldLog( Level.FINE )) {
				  log.addFine("# AssocHandle.closeAssocsHandle ->FLCache.checkRemoveFLCache .." );
			  }
			  seriesInfo.fLocCacheWriter.decreaseUseCnt();
			  FLCache.checkRemoveFLCache(seriesInfo.fLocCacheWriter, seriesInfo.fl, l);
		  } catch ( Exception e ) {
			  log.addError("Error closeAssocsHandle;",e);
		  }
		  if (seriesInfo.storeInfoHandler!=null){
			  seriesInfo.storeInfoHandler.startNotify();
		  }
	  }
	  l.stopActPart();
  }

  /**
   * Reuses the AssocLog stored as the association property AssocLog and its last logger, or
   * creates a logger when either is missing. It adds the warning and writes the log in finally.
   */
  public void logNotReleasedStoreAssoc() {
	  AssocLog assocLog=null;
	  try{
		  ArchiveLogMessage l=null;
		  assocLog=(AssocLog)assoc.getProperty( "AssocLog" );
		  if (assocLog == null){
			assocLog=new AssocLog(assoc);
			l=assocLog.getLoggerFor(Action.General_Assoc_Info,"release assoc",STLActor.StoreSCP,new STLActorInstance(assoc.getCallingAET() + "->" + assoc.getCalledAET()),assoc.getSocket().getInetAddress());
		  }else{
		    l=assocLog.getLastUsedLogger();
			if (l==null){
			    l=assocLog.getLoggerFor(Action.General_Assoc_Info,"release assoc",STLActor.StoreSCP,new STLActorInstance(assoc.getCallingAET() + "->" + assoc.getCalledAET()),assoc.getSocket().getInetAddress());
			}
		  }
		  l.addWarn("# AssocHandle (assoc is not released but socket is closed) logNotReleasedStoreAssoc  called >" + called + " calling >" + calling + " .... try to log...");
	  }finally{
		  assocLog.log();
	  }
  }

  /**
   * Only associations not yet released are closed, so a second call after a normal release does
   * nothing for them.
   */
  private void closeDirectForwardAssocs( ) {
      for (int i = 0; i < listDirectForwardAssocs.size(); i++) {
              DirectCStoreSend directCStoreSend=(DirectCStoreSend)listDirectForwardAssocs.get( i );
              if (!directCStoreSend.isReleased() ){
                  directCStoreSend.closeAssoc();
              }
      }
  }


  /**
   * Clears per-instance write state so that instanceStoreError for the next instance does not act
   * on the previous instance's writer or saved flag.
   */
  public void reset(){
      if (fLWriter != null){
    	  fLWriter=null;
      }
      instanceSaved=false;
      lastFileSize=0;
  }

  public void setReleased(boolean released) {
	this.released = released;
  }

  public boolean getReleased() {
	return released;
  }


  public DtoHolder getDtoHolder(){
	return dtoHolder;
  }


  public void setUsedDataset(Dataset ds) throws Exception{
	log.startPart(this.getClass(),"setUsedDataset");
	long stop=System.currentTimeMillis();
	if (dcmSrvNAe.isWrklistStoreMatch()){
		WrkListMatchDaemon.instance().matchWithStoreDs(ds,log);
	}
	if (crypt!=null){
		ds=crypt.cryptData(ds,log);
		log.addInfo("# AssocHandle cryptData in " + (System.currentTimeMillis()-stop));
	}
	lastUsedDs=ds;
	patientID = ds.getString(Tags.PatientID);
	origPatID = patientID;
	setPixPatId(); // set pix patid
    studyInstanceUID = ds.getString(Tags.StudyInstanceUID);
    seriesInstanceUID = ds.getString(Tags.SeriesInstanceUID);
    sopInstanceUID = ds.getString(Tags.SOPInstanceUID);
    sopClassUID = ds.getString(Tags.SOPClassUID);
    tsx = ds.getFileMetaInfo().getTransferSyntaxUID();

	StringBuffer sb=new StringBuffer( "\n" );
	sb.append("Pat: " + ds.getString(Tags.PatientName) + " ID: " + patientID+ "\n");
	sb.append("Sty:  " + studyInstanceUID + "    Ser:" + seriesInstanceUID + "    Ins:" + sopInstanceUID );
	if (log.stl()!=null){
		log.stl().addPatID(patientID);
		log.stl().addIndexIDs(studyInstanceUID);
		log.stl().addIndexIDs(seriesInstanceUID);
		log.stl().addIndexIDs(sopInstanceUID);
	}
	log.addInfo(sb.toString());
	if (log.shouldLog( Level.FINE )){
		  log.addFine("Clas: " + sopClassUID + "    TSX: " + tsx + "   origPatID: " + origPatID);
	}
	this.ds=ds;
	String fullID = studyInstanceUID + seriesInstanceUID;
	this.storedSeriesInfo=(StoredSeriesInfo)mapStoredInfo.get(fullID);
	if (storedSeriesInfo==null){
		if (log.shouldLog( Level.FINEST )){
		  	log.addFinest("# AssocHandle StoredSeriesInfo is null .. is a new series (in mem.) >" + seriesInstanceUID + " create StoredSeriesInfo");
		}
	  	String flContainerMemFindID=fullID + this.seriesContainers.getUsedFLType();
	  	if ( dcmSrvNAe.getStoreSettings().isAddCalledToContainerFind() ){
	  		flContainerMemFindID += called;
	  	}
		storedSeriesInfo=new StoredSeriesInfo( flContainerMemFindID );
		mapStoredInfo.put(fullID,storedSeriesInfo);
	}else{
	  storedSeriesInfo.isFirstUse=false;
	}
	// The file name is the SOP Instance UID inside the series directory, checked so it cannot
	// resolve outside it.
	file=resolveInstanceFile(this.storedSeriesInfo.serDir,sopInstanceUID);
	storedSeriesInfo.fl.setTouchedDateTime( Utilities.CreateActDateTime() );
	if (log.stl()!=null){
		log.stl().stopActPart();
	}
    log.stopActPart();
  }

  /**
   * Compares canonical paths, so .. segments and links are resolved before the check. The
   * separator is appended so that a sibling such as /a/ser2/x is not accepted as inside /a/ser.
   * E.g. dir /a/ser and name ../x resolve to /a/x, which does not start with /a/ser/, so an
   * IOException is thrown.
   */
  private File resolveInstanceFile(File dir,String name) throws IOException {
	  File f=new File(dir,name);
	  String base=dir.getCanonicalPath();
	  if (!base.endsWith(File.separator)){
		  base += File.separator;
	  }
	  if (!f.getCanonicalPath().startsWith(base)){
		  throw new IOException("# AssocHandle instance file is not inside series dir :" + dir.getAbsolutePath() + " SOPInstanceUID >" + name);
	  }
	  return f;
  }

  /**
   * Without PIX settings the patient ID stays unchanged. On a cache miss the domain is
   * callingDomain if set, else IssuerOfPatientID, else, when the fallback is on, the calling AE's
   * configured domain; with none of these it throws. A domain equal to own domain, ignoring case,
   * keeps the ID and caches nothing, so the check repeats for each instance. Otherwise
   * PacsPixSelect yields the ID, which is cached, written into the dataset's PatientID and kept in
   * patientID.
   */
  private void setPixPatId() throws Exception {
			if (pixDomainSettings==null){
			  return;
			}
			String pixPatId=(String)pixMapPatInAssoc.get(patientID);
			if (pixPatId==null){
			  String domain=callingDomain;
			  if (callingDomain==null){
			    String IssuerOfPatient=this.lastUsedDs.getString( Tags.IssuerOfPatientID );
			    if ( IssuerOfPatient==null  &&  useConfigDomainIfIssuerNull ){
			      IssuerOfPatient=AeDataMap.getAeData( calling ).getDomain();
			    }
			    if (IssuerOfPatient==null){
			      throw new Exception("# AssocHandle pixDomainSettings found callingDomain == null & IssuerOfPatient == null useConfigDomainIfIssuerNull " + this.useConfigDomainIfIssuerNull);
			    }
			    domain=IssuerOfPatient;
			  }else{
			    domain=callingDomain;
			  }
			  if ( domain.equalsIgnoreCase( pixDomainSettings.getMyDomain() ) ){
				log.addInfo("# AssocHandle no Pix select same domain >" + domain );
				return;
			  }
			  log.addInfo("# AssocHandle do Pix select myDomain = " + pixDomainSettings.getMyDomain() + ", callingDomain = " + domain );
			  PacsPixSelect pix = new PacsPixSelect();
			  pixPatId=pix.getPixIdFor(lastUsedDs,pixDomainSettings,domain,log);
			  pixMapPatInAssoc.put(patientID, pixPatId);
			}
			log.addInfo("# AssocHandle set PixPat id oldID = " + patientID + " new id = " + pixPatId  );
			lastUsedDs.putXX(Tags.PatientID, pixPatId);
			patientID=pixPatId;
	  }


  public File getFile() {
	return file;
  }

  /**
   * Counts instance rows whose field 6 equals the current SOP Instance UID, on a connection that
   * is removed in finally.
   */
  public int getInstanceCount( ) throws Exception {
	  long stop=System.currentTimeMillis();
	  DtoConnect dtoConnect=new DtoConnect();
	  try{
		    Filter f=new Filter();
		    f.setOutPutListener( log );
		    if (instDtoHandle==null){
		    	instDtoHandle=new InstanceDtoHandle();
		    	instDtoHandle.setOutPutListener( log );
		    }
		    FilterElement feInst=f.createFetchResultAndRelation( instDtoHandle );
		    feInst.createORFilterGroup( new FilterValue(6,"=",this.sopInstanceUID) );
		    dtoConnect.create();
	  	    return dtoConnect.count(f,instDtoHandle);
	  }finally{
		  dtoConnect.remove();
		  if (log.shouldLog( Level.FINE )){
			  log.addFine("# AssocHandle AssocHandle getInstanceCount in : " + (System.currentTimeMillis()-stop));
		  }
	  }
  }

  /**
   * Needs setUsedDataset to have run, since it passes the current series' file location.
   */
  public void instanceFSCheckExists_SUCCESS(){
	  if ( this.storeListener != null ){
		    storeListener.instanceFSCheckExists_SUCCESS(
		    		called,calling,
		    		seriesInstanceUID,sopInstanceUID,
		    		lastUsedDs,
		    		storedSeriesInfo.fl);

	  }
  }

  /**
   * The instance is removed from the series store info. Its FLCache entry is removed only if this
   * handle wrote the file and the cache entry's association reference equals this handle, which
   * storeToFile registered through startInstanceWrite. An entry another association is writing for
   * the same UID stays. The listener gets a null location when no series was set.
   */
  public void instanceStoreError(String errMsg){
	  log.addWarn("# AssocHandle instanceStoreError called :" + errMsg + " - instanceSaved :" + instanceSaved);
	  if (storedSeriesInfo != null &&  storedSeriesInfo.storeSeriesInfo != null){
		  storedSeriesInfo.storeSeriesInfo.removeFailedInstance( sopInstanceUID,log );
	  }
	  if ( storedSeriesInfo!=null  &&  storedSeriesInfo.fLocCacheWriter!=null  &&  this.instanceSaved  &&  fLWriter != null ){
		  try{
			  FlCacheInstance cacheInst=storedSeriesInfo.fLocCacheWriter.getFlCacheInstance( sopInstanceUID );
			  if (cacheInst!= null  &&  cacheInst.getHashRefToAssoc() != null  &&  equals(cacheInst.getHashRefToAssoc()) ){
				  log.addWarn("# AssocHandle instanceStoreError, removeFromFLCache :" + sopInstanceUID + " ( is my sopInstance & my Assoc)");
				  storedSeriesInfo.fLocCacheWriter.removeOneInstanceOnlyFromMap( log, sopInstanceUID, storedSeriesInfo.fl.getFlName() );
			  }else{
				  log.addWarn("# AssocHandle instanceStoreError, do NOT removeFromFLCache :" + sopInstanceUID + " ( is not my Assoc)");
			  }
		  }catch(Exception e){
			  log.addError("Error removeFromFLCache :" + e.getMessage(),e);
		  }
	  }
	  if ( storeListener != null ){
		    storeListener.instanceStoreError(
		    		called,calling,
		    		seriesInstanceUID,sopInstanceUID,
		    		errMsg,
		    		lastUsedDs,
		    		storedSeriesInfo != null ? storedSeriesInfo.fl : null );
	  }
  }

  /**
   * The listener hears of the stored instance only after the conversion returned without an
   * exception.
   */
  public void convertToDto(MessageDigest md, DcmEncodeParam encodeParam) throws Exception {
	  convertToDtoNormal(md,encodeParam);
	  if ( storeListener != null ){
		    storeListener.instanceStored(
		    		called,calling,
		    		seriesInstanceUID,sopInstanceUID,
		    		lastUsedDs,
		    		storedSeriesInfo.fl);

	  }
  }

  /**
   * The md5 is computed only when a file was written; digest() finishes the MessageDigest fed by
   * the write. The header blob, if configured, is built outside the lock. Inside
   * synchronized(dtoHolder) come: ending the cached write, converting the dataset with a temporary
   * mandant tag, clearing count fields, linking the file location and header, setting the md5, tsx
   * and location lists, and adding forward orders. Series notification and KOS handling follow
   * outside the lock.
   */
  private void convertToDtoNormal(MessageDigest md,DcmEncodeParam encodeParam) throws Exception, DBFlusherException {
	  log.startPart(this.getClass(),"convertToDtoNormal");
	  String md5String=null;
	  if (instanceSaved){
		  log.addFinest("convertToDtoNormal instanceSaved to FS = TRUE");
		  byte[] bb=md.digest();
		  md5String=getMd5String(bb);
		  if (dcmSrvNAe.getStoreSettings().isMd5CheckOfWrittenFile()){
			    log.addFinest(" isMd5CheckOfWrittenFile == true");
			  checkWrittenFile(bb,md5String);
		  }else{
			  log.addFinest("# AssocHandle isMd5CheckOfWrittenFile == false");
		  }
	  }else{
		  log.addFinest("# AssocHandle convertToDtoNormal instanceSaved to FS = FALSE");
	  }
	  long stop=System.currentTimeMillis();
	  byte[] bHeader=null;
	  if ( dcmSrvNAe.getStoreSettings().isStoreDcmHeaderInDb() ){
		  bHeader=_convertDCMHeader(ds,encodeParam);
	  }
	  stop=System.currentTimeMillis();
	  DbFlushHolder.increasePacsInstanceCount(log,ownResendMarker);
	  // Locking on the holder makes the conversion and all added DTOs one step for any other code
	  // that synchronizes on the same holder.
	  synchronized (dtoHolder) {
		  if ( instanceSaved ){
			  storedSeriesInfo.fLocCacheWriter.endInstanceWrite( sopInstanceUID, md5String, log );
		  }
		  String[] stra = usedMandantImpl.getMandantValue( calling );
		  // Mandant values are concatenated without separator, e.g. {A, B} gives AB; the tag is
		  // removed right after convert so it never reaches the stored file or later steps.
		  if ( stra != null  &&  stra.length>0 ) {
			  String s = "";
			  for (int i = 0; i < stra.length; i++) {
				  s += stra[i];
			  }
			  log.addFinest("# AssocHandle found mandant, usedMandantImpl returned '" + s + "', add to dataset as SpiritMandant ..");
			  ds.putXX(589856, s); // private mandant tag
		  }
		  dcmToDto.convert(this.ds);
		  ds.remove(589856);
		  // Only the first instance of a series in this association adds the C-STORE mandant
		  // value; a failure counts as an init error.
		  if (storedSeriesInfo.isFirstUse) {
			  try {
				  usedMandantImpl.addCStoreMandantVal(dcmToDto, dtoHolder, assoc);
			  } catch (Exception e) {
				  log.addWarn("# AssocHandle addCStoreMandantVal initError ...");
				  lastError = e.getMessage();
				  initError = true;
				  throw e;
			  }
		  }
		  // Indices 0, 4, 11 and 19 of the converter's last DTOs are cast to patient, study,
		  // series and instance DTO; the related-count fields are nulled on the first three.
		  PatientDto patDto = (PatientDto) dcmToDto.getLastUsedDto(0);
		  patDto.setNumberOfPatientRelatedInstances(null);
		  patDto.setNumberOfPatientRelatedSeries(null);
		  patDto.setNumberOfRelatedStudies(null);
		  StudyDto styDto = (StudyDto) dcmToDto.getLastUsedDto(4);
		  styDto.setTouchedDateTime(Utilities.CreateActDateTime());
		  styDto.setSeriesInStudy(null);
		  styDto.setNumberOfStudyRelatedInstances(null);
		  styDto.setNumberOfStudyRelatedSeries(null);
		  SeriesDto serDto = (SeriesDto) dcmToDto.getLastUsedDto(11);
		  serDto.setNumberOfSeriesRelatedInstances(null);
		  if (instanceSaved) {
			  storedSeriesInfo.fl.addTsx(this.sopClassUID, this.tsx);
		  }
		  // The file location is attached to the series DTO only while it has none, so later
		  // instances of the series do not add it again.
		  if (serDto.getFileLocations().size() == 0) {
			  dtoHolder.addExtDto(storedSeriesInfo.fl, serDto);
		  }
		  log.addFinest("# AssocHandle storedSeriesInfo FL.Tsx : " + storedSeriesInfo.fl.getTsx() );
		  InstanceDto instDto = (InstanceDto) dcmToDto.getLastUsedDto(19);
		  if (dcmSrvNAe.getStoreSettings().isStoreDcmHeaderInDb()) {
			  DcmHeaderDto headerDto = new DcmHeaderDto();
			  headerDto.setDCMHeader(bHeader);
			  headerDto.setSopInstanceUID(instDto.getSopInstanceUID());
			  dtoHolder.addExtDto(headerDto, instDto);
		  }
		  // Without an md5 (no file written, e.g. the SUCCESS_DB_UPDATE path) the instance keeps
		  // whatever md5 it already carries; tsx and location lists are left as they are too.
		  if (md5String != null) {
		      instDto.setMd5List(md5String);
			  instDto.setTsxList(this.tsx);
			  instDto.setFlList(this.storedSeriesInfo.fl.getFlName());
		  } else {
			  /**
			   * security only, from FSCheckInstanceExists_SUCCESS_DB_UPDATE case !
			   */
			  log.addInfo("# AssocHandle md5String for instance " + sopInstanceUID + " is null - instance saved second time, without storing to fs, but db update (FSCheckInstanceExists_SUCCESS_DB_UPDATE) ?? ");
			  String oldMd5 = instDto.getMd5List();
			  if (oldMd5 != null) {
				  log.addFine("# AssocHandle use old md5 :" + oldMd5 + " for instance " + sopInstanceUID + ", maybe instance stored twice in same assoc ?");
			  }
		  }
		  if (forwardManag.isForwardOrderDestinationFound()) {
				forwardManag.addToImgForwardDto(patientID,
									studyInstanceUID,
									seriesInstanceUID,
									sopInstanceUID,
									log,
									this.storedSeriesInfo.fl.getRetrieveAETitle() );
		  }
		  if (forwardManagContainer.isForwardOrderDestinationFound()) {
				forwardManagContainer.addToImgForwardDto(patientID,
									studyInstanceUID,
									seriesInstanceUID,
									sopInstanceUID,
									log,
									this.storedSeriesInfo.fl.getRetrieveAETitle() );
		  }
	  }
	  if (storedSeriesInfo.storeSeriesInfo != null){
		  log.addFinest("# AssocHandle storedSeriesInfo.addInstance : " + sopInstanceUID );
		  storedSeriesInfo.storeSeriesInfo.addInstance(lastUsedDs,this.lastStreamTime,this.lastPixDataLen,this.lastFileDataLen );
	  }
	  // KOS conversion runs only when configured for the calling AET and the SOP class UID equals
	  // the one fixed value; the dataset is serialized with the instance transfer syntax.
	  if ( convertKoToSubSet && sopClassUID.equals( "1.2.840.10008.5.1.4.1.1.88.59" ) ){
		  log.addInfo("# AssocHandle found KoToSubSet converter ....");
		  Util util=new Util();
		  XdsIebXMLNotification.addKosToSubSetOrder(
				  listKosToSubSet,
				  called,
				  calling,
				  log,
				  util.datesetToByteA(this.lastUsedDs,tsx),null );
	  }
	  log.addFine("# AssocHandle convertToDtoNormal in : " +(System.currentTimeMillis()-stop));
	  log.stopActPart();
  }

  /**
   * FSCheck compares the digest computed while writing with the file on disk.
   */
  private void checkWrittenFile(byte[] bb,String md5String) throws Exception {
	  long stop=System.currentTimeMillis();
	  FSCheck fsCheck=new FSCheck();
	  fsCheck.checkMd5(bb,this.file,log);
	  log.addInfo("# AssocHandle checkWrittenFile (checkMd5) in " + (System.currentTimeMillis()-stop) + "  md5String = '" + md5String + "'");
  }


  /**
   * The whole dataset is encoded in memory with the given parameters and then compressed with
   * Utilities.CompressByteArray.
   */
  private byte[] _convertDCMHeader(Dataset ds,DcmEncodeParam encParam) throws Exception {
	ByteArrayOutputStream out=new ByteArrayOutputStream();
	ds.writeFile( out,encParam );
	out.close();
	byte[] compbuf=Utilities.CompressByteArray(out.toByteArray());
	return compbuf;
  }

  /**
   * Turns a 16-byte digest into 32 lowercase hex characters, high nibble first. Masking with 0xf
   * after the shift handles negative bytes: -85 (0xAB) >> 4 is -6, & 0xf is 10, giving a then b.
   */
  private String getMd5String(byte[] md5) {
	if (md5.length != 16)
	  throw new IllegalArgumentException("md5.length=" + md5.length);
	char[] md5Hex = new char[32];
	for (int i = 0; i < md5.length; ++i) {
		md5Hex[i << 1] 			= Character.forDigit((md5[i] >> 4) & 0xf, 16);
		md5Hex[(i << 1) + 1] 	= Character.forDigit(md5[i] & 0xf, 16);
	}
	return new String(md5Hex);
  }

  public Association getAssoc() {
	return assoc;
  }

public DcmSrvNetworkAeCfg getDcmSrvNAe() {
  return dcmSrvNAe;
}

public ArrayList getListDirectForwardAssocs() {
	return listDirectForwardAssocs;
}

/**
 * Returns the writer of the series set by the last setUsedDataset.
 */
public FLCacheInstanceWriter getLastFLCacheInstWriter(){
  return this.storedSeriesInfo.fLocCacheWriter;
}

/**
 * Resets instanceSaved and registers this handle as writer of the SOP instance in the series
 * cache. It then runs the before-write mapping, writes the file alone or together with the direct
 * forward streams, records time and file length, and runs the after-write mapping. Changes from
 * that last pass reach the DTO conversion but not the bytes already written. On any exception the
 * cache entry is removed with the .write suffixes and the exception rethrown.
 */
public DcmEncodeParam storeToFile(DcmParser parser, Dataset ds, File file, MessageDigest md) throws DcmServiceException, Exception, StartWriteInstanceException{
  log.startPart(this.getClass(), "storeToFile");
  this.instanceSaved=false;
  this.storedSeriesInfo.fLocCacheWriter.startInstanceWrite( this.sopInstanceUID, this, log );
  try{
		long stopStoreToFile=System.currentTimeMillis();
		DcmEncodeParam encParam=null;
		this.lastPixDataLen=parser.getReadLength();
		doMappingStoreInstance(ds,true); // before write file
		if ( !forwardManag.isForwardDirectDestinationFound() ){
		  log.addFine("# AssocHandle storeToFile -> NO Direct FWDestination found ... storeToSingelFile ..." );
		  encParam=storeToSingelFile(parser,ds, file, md);
		}else{
		  log.addFine("# AssocHandle storeToFile -> Direct FWDestination found ... DirectCStoreForward ..." );
		  DirectCStoreForward dcStoreForward=new DirectCStoreForward(parser,ds, file, md);
		  encParam=dcStoreForward.storeTo();
		}
		this.lastStreamTime=System.currentTimeMillis()-stopStoreToFile;
		this.lastFileDataLen=file.length();
		doMappingStoreInstance(ds,false); // after store file
		return encParam;
  }catch ( DcmServiceException e){
	  log.addError("AssocHandle storeToFile ERROR:" + e.getMessage());
	  this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),null,".write",".write" );
	throw e;
  }catch ( Exception ee){
	  log.addError("AssocHandle storeToFile ERROR:" + ee.getMessage());
	  this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),null,".write",".write" );
		throw ee;
  }finally{
	  log.stopActPart();
  }

}

/**
 * Each mapping group without a filter, or whose filter matches ds, is applied in list order by one
 * DsMapper that is switched to the next group's config. E.g. groups A (no filter), B (no match), C
 * (match) build the mapper with A and then switch it to C.
 */
private void doMappingStoreInstance( Dataset ds,boolean beforeStore ) throws IOException {
	ArrayList<DsMappingGroupCfg> mappingGr=dcmSrvNAe.getListMappingGroups();
	if (log.shouldLog( Level.FINE )){
		log.addFine("# AssocHandle.doMappingStoreInstance isBeforeWriteFile (" + beforeStore + "), mappingGrSize :" + mappingGr.size() );
	}
	DsMapper mapper=null;
	for (int i = 0; i < mappingGr.size(); i++) {
		DsMappingGroupCfg mappingGrCfg=mappingGr.get( i );
		boolean grFilterMatch;
		if (mappingGrCfg.getDsFilterForGroup()==null  ||  (grFilterMatch=mappingGrCfg.getDsFilterForGroup().matches( ds,log ) ) ){
			if (mapper==null){
				mapper=new DsMapper( mappingGrCfg,beforeStore );
			}else{
				mapper.setNewMappingGroupCfg( mappingGrCfg );
			}
		    mapper.correctDs(ds,log);
		}
	}
}


/**
 * Writes one store log line with the last file size and the milliseconds elapsed since start.
 */
public void instanceStored(long start){
	StoreLogWritter.writeLog(
			lastUsedDs.getString(Tags.Modality),
			assoc.getCalledAET(),assoc.getCallingAET(),
			patientID,lastUsedDs.getString(Tags.PatientName),
			studyInstanceUID,seriesInstanceUID,sopInstanceUID,
			this.lastFileSize + "",(System.currentTimeMillis()-start) + "");
}

/**
 * When the file already exists: a new container gives ProcessingFailure; no FS check configured
 * gives DuplicateSOPInstance; SUCCESS drops the cache entry and returns null without writing;
 * SUCCESS_DB_UPDATE drops it, optionally checks identity against the existing file and returns the
 * encode parameters without writing; ERROR gives DuplicateSOPInstance. With the FS check on but
 * none of those three set, it falls through and overwrites. In both no-write cases instanceSaved
 * stays false.
 */
private DcmEncodeParam storeToSingelFile(DcmParser parser,Dataset ds,File file, MessageDigest md) throws DcmServiceException, Exception {
	fLWriter=new FLWriter(file,log);
	String ff=file.getAbsolutePath();
	if ( fLWriter.instanceExists() ){
	  if (!this.storedSeriesInfo.isFlFromDb){
		  throw new DcmServiceException(Status.ProcessingFailure,"FSCheckInstanceExists == true but FileLocation is NEW ( File found on FS but no FileLoc in DB ? ) :" + file.getAbsolutePath() );
	  }
	  if (! dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists() ){
	    log.addWarn("# AssocHandle.storeToSingelFile FLWriter old object found but no FSCheckInstanceExists configured!! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
		throw new DcmServiceException(Status.DuplicateSOPInstance,"FSCheckInstanceExists == false , but FSInstance is already stored !! " + file.getAbsolutePath() );
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_SUCCESS() ){
	    log.addFine("# AssocHandle.storeToSingelFile FLWriter old object found but FSCheckInstanceExists_SUCCESS configured ... return success !! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
    	  this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),"start",".write",".write"  );
		return null; // is stored, is ok.
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_SUCCESS_DB_UPDATE() ){
	    log.addFine("# AssocHandle.storeToSingelFile FLWriter old object found but FSCheckInstanceExists_SUCCESS_DB_UPDATE configured ... return success .. update DB !! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
    	  this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),"start",".write",".write"  );
    	  if (dcmSrvNAe.getStoreSettings().isCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed()){ // done only for singel file, not for direct forward
    		  checkIfOldIDsEqualsNewIDs("InstanceExists.SUCCESS_DB_UPDATE ",ds,file,true);
    	  }else{
    		  log.addFine( "isCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed == false" );
    	  }
		return DcmEncodeParam.valueOf( ds.getFileMetaInfo().getTransferSyntaxUID() );
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_ERROR() ){
	    log.addWarn("# AssocHandle.storeToSingelFile FLWriter old object found FSCheckInstanceExists_ERROR configured ... throw DcmServiceException!! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
		throw new DcmServiceException(Status.DuplicateSOPInstance,"FSCheckInstanceExists_ERROR == true " + ff );
	  }
	}else{
	  log.addFine(    "# AssocHandle.storeToSingelFile FLWriter object NEW !! UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
	}
    log.startPart(this.getClass(),"writeBufferToFile");
    BufferedOutputStream os = new BufferedOutputStream( fLWriter.openFile( log ) );
    DigestOutputStream dos = new DigestOutputStream(os, md);
	boolean writeError=false; Exception myE=null;
	try{
    DcmDecodeParam decParam = parser.getDcmDecodeParam();
    String tsx = ds.getFileMetaInfo().getTransferSyntaxUID();
    DcmEncodeParam encParam = DcmEncodeParam.valueOf(tsx);
    CompressCmd compressCmd = null;
    // Native pixel data with an encapsulated target transfer syntax needs a compressor, and the
    // dataset is adjusted for it before the header is written.
    if (!decParam.encapsulated && encParam.encapsulated) {
        compressCmd = CompressCmd.createCompressCmd(ds, tsx);
        compressCmd.coerceDataset(ds);
    }
    ds.writeFile(dos, encParam);
    // The parser stopped somewhere other than PixelData, so the dataset already written is the
    // whole instance.
    if (parser.getReadTag() != Tags.PixelData) {
	log.addFinest("# AssocHandle.storeToSingelFile storeToFile parser.getReadTag() != Tags.PixelData return .... has No Pixels" );
        this.instanceSaved=true;
	return encParam;
    }
    int len = parser.getReadLength();
    InputStream in = parser.getInputStream();
    byte[] buffer = new byte[dcmSrvCfg.getConnectSettings().getBufferSize()];
    if (encParam.encapsulated) {
        // Encapsulated pixel data is written with undefined length (-1) and closed later by a
        // sequence delimitation item.
        ds.writeHeader(dos, encParam, Tags.PixelData, VRs.OB, -1);
        if (decParam.encapsulated) { // forward encapsulated pixel data
            parser.parseHeader();
            // Each fragment item is copied with its own length until the parser reads a tag that
            // is not an item.
            while (parser.getReadTag() == Tags.Item) {
                len = parser.getReadLength();
				ds.writeHeader(dos, encParam, Tags.Item, VRs.NONE, len);
                copy(in, dos, len, buffer);
                parser.parseHeader();
            }
	} else { // compress native pixel data
            // compress returns the bytes it consumed; the rest is skipped so the stream sits after
            // the native pixel data, e.g. length 1,000,000 with 999,000 read skips 1,000.
            int read = compressCmd.compress(decParam.byteOrder,
                    parser.getInputStream(), dos);
            in.skip(parser.getReadLength() - read); // skip native PixelData if
                                                    // required
        }
        ds.writeHeader(dos, encParam, Tags.SeqDelimitationItem, VRs.NONE, 0);
    } else {
        ds.writeHeader(dos, encParam, Tags.PixelData, parser.getReadVR(), len);
        copy(in, dos, len, buffer); // forward pixel data
    }
    // The attributes after the pixel data are parsed into ds, and only the part of ds from
    // PixelData onward is appended.
    parser.parseDataset(decParam, -1); // parse attribute after PixelData
    ds.subSet(Tags.PixelData, -1).writeDataset(dos, encParam);
	this.instanceSaved=true;
	return encParam;
	}catch ( Exception e ){
		writeError=true;
		myE=e;
		throw myE;
	}finally{
		// The file length is read before the writer is freed with the error flag; if freeing
		// fails, the write exception is logged and the freeing exception replaces it.
		try{
			lastFileSize=fLWriter.getWriteFile().length();
			fLWriter.free(dos,log,writeError);
		}catch(Exception e){
			if (myE != null){
				log.addError("Exception in AssocHandle storeToSingelFile >" + myE.getMessage(),myE);
			}
			throw e;
		}
        log.stopActPart();
	}
}

/**
 * Converts the old and the new dataset into the cleared check holder. Matching identifiers merge
 * into one patient with one study and series, while a difference adds a second entry at that
 * level. E.g. the same patient and study but another series UID gives two series and throws. No
 * patient throws too, and the instance level is checked only when checkInstance is true.
 */
private void checkIfOldIDsEqualsNewIDs(String whatCheck, Dataset newDs,File oldFile,boolean checkInstance) throws Exception {
	log.startPart(this.getClass(),"checkIfOldIDsEqualsNewIDs");
	try{
		long stop=System.currentTimeMillis();
		DataSetReader dsReader=new DataSetReader();
		Dataset dsOld=dsReader.readDataSet(oldFile,false);
		if (log.shouldLog( Level.FINE )){
			log.addFine(whatCheck + "checkIfOldIDsEqualsNewIDs, oldFile:" + oldFile.getAbsolutePath());
		}
		if (this.dtoHolderErrorCheck==null){
			if (log.shouldLog( Level.FINEST )){
				log.addFinest(whatCheck + "checkIfOldIDsEqualsNewIDs, dtoHolderErrorCheck == null -> create new one ");
			}
			this.dtoHolderErrorCheck=createDtoHolder();
			this.dcmToDtoErrorCheck=createDcmToDto(this.dtoHolderErrorCheck);
		}else{
			log.addFinest(whatCheck + "checkIfOldIDsEqualsNewIDs, dtoHolderErrorCheck NOT null -> use old one ");
		}
		dtoHolderErrorCheck.clear();
		dcmToDtoErrorCheck.convert(dsOld);
		dcmToDtoErrorCheck.convert(newDs);
		if (this.dtoHolderErrorCheck.size()==0){
			throw new Exception(whatCheck + "->but unable to checkIfOldIDsEqualsNewIDs");
		}else if (this.dtoHolderErrorCheck.size()>1){
			Iterator it=this.dtoHolderErrorCheck.keySet().iterator();
			throw new Exception(whatCheck + "->but different patient identification found :" + it.next() + " / " + it.next());
		}
		PatientDto pat1=(PatientDto)this.dtoHolderErrorCheck.get(dtoHolderErrorCheck.keySet().iterator().next());
		if ( pat1.getStudies().size()>1 ){
			throw new Exception(whatCheck + "->but different study identification found :" + ((ExtDtoObj)((StudyDto)pat1.getStudies().get(0)).getExtObj()).getID() + " / " + ((ExtDtoObj)((StudyDto)pat1.getStudies().get(1)).getExtObj()).getID() +"");
		}
		if ( ((StudyDto)pat1.getStudies().get( 0 )).getSeries().size()>1 ){
			throw new Exception(whatCheck + "->but different series identification found :" + ((ExtDtoObj)((SeriesDto)((StudyDto)pat1.getStudies().get(0)).getSeries().get(0)).getExtObj()).getID() + " / " + ((ExtDtoObj)((SeriesDto)((StudyDto)pat1.getStudies().get(0)).getSeries().get(1)).getExtObj()).getID() +"");
		}
		if ( checkInstance  &&  ((SeriesDto)((StudyDto)pat1.getStudies().get( 0 )).getSeries().get( 0 )).getInstances().size()>1 ){
			throw new Exception(whatCheck + "->but different instance identification found :" + ((ExtDtoObj)((InstanceDto)((SeriesDto)((StudyDto)pat1.getStudies().get(0)).getSeries().get(0)).getInstances().get(0)).getExtObj()).getID() + " / " + ((ExtDtoObj)((InstanceDto)((SeriesDto)((StudyDto)pat1.getStudies().get(0)).getSeries().get(0)).getInstances().get(1)).getExtObj()).getID() +"");
		}
		if (log.shouldLogFinest()){
			log.addFinest(whatCheck + "checkIfOldIDsEqualsNewIDs, pat,sty,ser,instance identifiers are the same \n" +
							"\t\t\tpat '" + ((ExtDtoObj)pat1.getExtObj()).getID() + "', sty '" +
							((ExtDtoObj)((StudyDto)pat1.getStudies().get( 0 )).getExtObj()).getID() + "', ser '" +
							((ExtDtoObj)((SeriesDto)((StudyDto)pat1.getStudies().get( 0 )).getSeries().get( 0 )).getExtObj()).getID()  + "', inst '" +
							((ExtDtoObj)((InstanceDto)((SeriesDto)((StudyDto)pat1.getStudies().get( 0 )).getSeries().get( 0 )).getInstances().get( 0 )).getExtObj()).getID()  + "', all done in :" +
							(System.currentTimeMillis()-stop));
		}
	}finally{
		log.stopActPart();
	}
}

/**
 * Copies exactly totLen bytes in chunks no larger than the buffer and throws EOFException if the
 * stream ends first; e.g. 10000 bytes with a 4096 buffer take at least three reads.
 */
private void copy( InputStream in,OutputStream out,int totLen,byte[] buffer) throws IOException {
    int len;
    int toRead = totLen;
    while ( toRead > 0) {
        len = in.read(buffer, 0, Math.min(toRead, buffer.length));
        if (len == -1)
            throw new EOFException();
        out.write(buffer, 0, len);
        toRead -= len;
    }
}

/**
 * Sends the current instance over one direct forward association. Its lock was taken by the
 * creating thread before start, and run releases it after send returns or fails. A failure is
 * added to the shared error list rather than thrown. The UIDs and transfer syntax are read from
 * the outer handle when run starts.
 */
class DirectForwardThread extends Thread{
private DirectCStoreSend directCStoreSend;
private LockObject lockAssocHandle=null;
public DirectForwardThread( DirectCStoreSend directCStoreSend,LockObject lockAssocHandle ) throws Exception {
  this.directCStoreSend=directCStoreSend;
  this.lockAssocHandle=lockAssocHandle;
}
public void run() {
        log.addFine("# AssocHandle.DirectForwardThread run  ....." );
        try {
          directCStoreSend.send( sopInstanceUID,sopClassUID,tsx,lockAssocHandle );
        } catch ( Exception e ) {
          log.addError("# AssocHandle.DirectForwardThread initError : ",e);
          listDirectForwardErrors.add( e );
        }
        lockAssocHandle.releaseLock();
}
public DirectCStoreSend getDirectCStoreSend() {
  return directCStoreSend;
}
public LockObject getLockAssocHandle() {
  return lockAssocHandle;
}
}

/**
 * Writes one instance to the local file and to the output stream of each direct forward
 * association, byte for byte in step.
 */
class DirectCStoreForward{
private DcmParser parser;
private Dataset ds;
private File file;
private MessageDigest md;
private OutputStream[] listOut=null;
public DirectCStoreForward( DcmParser parser, Dataset ds, File file, MessageDigest md ) throws Exception {
  this.parser=parser;
  this.ds=ds;
  this.file=file;
  this.md=md;
}

/**
 * For each destination it takes a new lock and starts a thread that sends on it, then waits until
 * each thread releases its lock. The data source streams are collected, and a missing data source
 * throws. After writing, it re-takes each lock, releases each data source lock so the senders
 * finish, and waits for the threads again. The finally block releases both locks of every thread
 * so none stays blocked after an error, then throws if any thread reported an error, replacing the
 * return value or a pending exception.
 */
private DcmEncodeParam storeTo() throws Exception{
  if (log.shouldLog( Level.FINE )) {
    log.addFine("# AssocHandle.DirectCStoreForward is directStoreForward store to more than one OutPuts ..." );
  }
  ArrayList list=new ArrayList();
  try{
		  long stop=System.currentTimeMillis();
		  listDirectForwardErrors.clear();
		  for (int i=0;i<listDirectForwardAssocs.size();i++) {
		          LockObject lockAssocHandle=new LockObject( "directStoreForward" );
		          log.addFinest("# AssocHandle.DirectCStoreForward assoc handle start lockSend.lockMe() ..." );
		          lockAssocHandle.waitAndLock();
		          DirectCStoreSend directCStoreSend=(DirectCStoreSend)listDirectForwardAssocs.get( i );
		          DirectForwardThread directForwardThread=new DirectForwardThread( directCStoreSend,lockAssocHandle );
		          list.add( directForwardThread );
		          directForwardThread.start();
		  }
		  // wait for each connection to open
		  log.addFine("# AssocHandle.DirectCStoreForward assoc handle DirectForwardThread finish in" + (System.currentTimeMillis()-stop) );
		  stop=System.currentTimeMillis();
		  waitForAssocHandleReleaseLock(list);
		  log.addFine("# AssocHandle.DirectCStoreForward assoc handle DirectForwardThread cstore rq  in" + (System.currentTimeMillis()-stop) );
		  // cstore open assoc in thread .. store in own thread-> get outPutStreams
		  listOut=new OutputStream[list.size()];
		  for (int i = 0; i < list.size(); i++) {
				DirectForwardThread directForwardThread=(DirectForwardThread)list.get(i);
				DirectForwardDataSource fds=directForwardThread.getDirectCStoreSend().getDatasource();
				if (fds==null){
				  throw new Exception("assoc handle DirectForward DirectForwardDataSource == null");
				}
				listOut[i]=fds.getOut();
		  }
		  log.addFinest("# AssocHandle.DirectCStoreForward ----------- assoc handle DirectForwardThread get outPutStreams in" + (System.currentTimeMillis()-stop) );
		  stop=System.currentTimeMillis();
		  // time to store
		  DcmEncodeParam dcmEncodeParam=store();
		  log.addFinest("# AssocHandle.DirectCStoreForward----------- assoc handle DirectForwardThread store to OutPut in" + (System.currentTimeMillis()-stop) );
		  stop=System.currentTimeMillis();
		  // one store is finish, relase thread (thread tell us when fininsh)
		  setLockAssocHandle(list);
		  releaseDirectForwardLock(list);
		  waitForAssocHandleReleaseLock(list);
		  log.addFinest("# AssocHandle.DirectCStoreForward assoc handle DirectForwardThread handle rest of forward in" + (System.currentTimeMillis()-stop) );
		  log.addFine("# AssocHandle.DirectCStoreForwardnassoc handle DirectForward end ........." );
				return dcmEncodeParam;
  }finally{
		  // if error , force thread to stop
		  releaseDirectForwardLock(list);
		  releaseAssocHandleLock(list);
		  if  (listDirectForwardErrors.size()>0 ) {
			  throw new Exception( "directForwardCStoreRQ initError " + listDirectForwardErrors );
		  }
  }
}



/**
 * Same existence handling as storeToSingelFile, minus the new-container check and the identity
 * check. The dataset is written to the file with its file meta information, which is then cleared
 * so the forward streams get it without, and ds keeps no meta information afterwards. Each later
 * header, pixel chunk and trailing attribute set goes to the file first and then to every forward
 * stream.
 */
private DcmEncodeParam store() throws Exception{
    Exception myE=null;
    fLWriter=new FLWriter(file,log);
	String ff=file.getAbsolutePath();
	if ( fLWriter.instanceExists() ){
	  if (! dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists() ){
	    log.addWarn("# AssocHandle.DirectCStoreForward FLWriter old object found but no FSCheckInstanceExists configured!! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
		throw new DcmServiceException(Status.DuplicateSOPInstance,"FSCheckInstanceExists == false , but FSInstance is already stored !! " + file.getAbsolutePath() );
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_SUCCESS() ){
	    log.addWarn("# AssocHandle.DirectCStoreForward FLWriter old object found but FSCheckInstanceExists_SUCCESS configured ... return success !! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
    	  AssocHandle.this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),"start",".write",".write"  );
		return null; // is stored, is ok.
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_SUCCESS_DB_UPDATE() ){
	    log.addWarn("# AssocHandle.DirectCStoreForward FLWriter old object found but FSCheckInstanceExists_SUCCESS_DB_UPDATE configured ... return success .. update DB !! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
    	  AssocHandle.this.storedSeriesInfo.fLocCacheWriter.removeOneInstance( log, sopInstanceUID, storedSeriesInfo.fl.getFlName(),"start",".write",".write"  );
		return DcmEncodeParam.valueOf( ds.getFileMetaInfo().getTransferSyntaxUID() );
	  }
	  if ( dcmSrvNAe.getStoreSettings().isFSCheckInstanceExists_ERROR() ){
	    log.addWarn("# AssocHandle.DirectCStoreForward FLWriter old object found FSCheckInstanceExists_ERROR configured ... throw DcmServiceException!! \r\n UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
		throw new DcmServiceException(Status.DuplicateSOPInstance,"FSCheckInstanceExists_ERROR == true " + ff );
	  }
	}else{
	  log.addInfo("# AssocHandle.DirectCStoreForward FLWriter instance NEW !! UsedObjectExistsImpl > " + dcmSrvNAe.getStoreSettings().getUsedObjectExistsImpl() + " file >" + ff);
	}

    BufferedOutputStream os = new BufferedOutputStream( fLWriter.openFile( log ) );
    DigestOutputStream dos = new DigestOutputStream(os, md);
	boolean writeError=false;
	try{
	    DcmDecodeParam decParam = parser.getDcmDecodeParam();
	    String tsx = ds.getFileMetaInfo().getTransferSyntaxUID();
	    DcmEncodeParam encParam = DcmEncodeParam.valueOf(tsx);
	    ds.writeFile(dos, encParam);
		ds.setFileMetaInfo(null);
		for (int i = 0; i < listOut.length; i++) {
			  ds.writeFile(listOut[i], encParam);
		}
	    if (parser.getReadTag() != Tags.PixelData) {
		log.addFine("# AssocHandle.DirectCStoreForward storeToFile parser.getReadTag() != Tags.PixelData return .... has No Pixels");
	    instanceSaved=true;
	    	return encParam;
	    }
	    int len = parser.getReadLength();
	    InputStream in = parser.getInputStream();
	    byte[] buffer = new byte[dcmSrvCfg.getConnectSettings().getBufferSize()];
	    if (encParam.encapsulated) {
	        ds.writeHeader(dos, encParam, Tags.PixelData, VRs.OB, -1);
			for (int i = 0; i < listOut.length; i++) {
				  ds.writeHeader(listOut[i], encParam, Tags.PixelData, VRs.OB,-1);
			}
	        if (decParam.encapsulated) { // forward encapsulated pixel data
	            parser.parseHeader();
	            while (parser.getReadTag() == Tags.Item) {
	                len = parser.getReadLength();
					ds.writeHeader(dos, encParam, Tags.Item, VRs.NONE, len);
					for (int i = 0; i < listOut.length; i++) {
					  ds.writeHeader(listOut[i], encParam, Tags.Item, VRs.NONE, len);
					}
					copyMulti(in, dos, len, buffer);
	                parser.parseHeader();
	            }
			}
	        ds.writeHeader(dos, encParam, Tags.SeqDelimitationItem, VRs.NONE, 0);
			for (int i = 0; i < listOut.length; i++) {
			  ds.writeHeader(listOut[i], encParam, Tags.SeqDelimitationItem, VRs.NONE, 0);
			}
	    } else {
	        ds.writeHeader(dos, encParam, Tags.PixelData, parser.getReadVR(), len);
			for (int i = 0; i < listOut.length; i++) {
			  ds.writeHeader(listOut[i], encParam, Tags.PixelData, parser.getReadVR(), len);
			}
			copyMulti(in, dos, len, buffer); // forward pixel data
	    }
	    parser.parseDataset(decParam, -1); // parse attributes after PixelData
	    Dataset dsSubSet=ds.subSet(Tags.PixelData, -1);
	    dsSubSet.writeDataset(dos, encParam);
		for (int i = 0; i < listOut.length; i++) {
			 dsSubSet.writeDataset(listOut[i], encParam);
		}
		instanceSaved=true;
		return encParam;
	}catch ( Exception e ){
		writeError=true;
		myE=e;
		throw myE;
	}finally{
		try{
			lastFileSize=fLWriter.getWriteFile().length();
			fLWriter.free(dos,log,writeError);
		}catch(Exception e){
			if (myE != null){
				log.addError("Exception in AssocHandle storeToSingelFile >" + myE.getMessage(),e);
			}
			throw e;
		}
	}
}

/**
 * Like copy, but each chunk goes to the file first and then to every forward stream; only the file
 * stream passes through the digest.
 */
private void copyMulti( InputStream in,OutputStream out,int totLen,byte[] buffer) throws IOException {
    int len;
    int toRead = totLen;
    while ( toRead > 0) {
        len = in.read(buffer, 0, Math.min(toRead, buffer.length));
        if (len == -1)
            throw new EOFException();
        out.write(buffer, 0, len);
        for (int i = 0; i < listOut.length; i++) {
          listOut[i].write( buffer,0,len );
        }
        toRead -= len;
    }
}


/**
 * Blocks until each thread's handle lock has been released, in list order.
 */
private void waitForAssocHandleReleaseLock(ArrayList list) throws Exception{
	for (int i=0;i<list.size();i++) {
	  DirectForwardThread directForwardThread=(DirectForwardThread)list.get(i);
	  log.addFinest("# AssocHandle.DirectCStoreForward  start waitForAssocHandleReleaseLock");
	  directForwardThread.getLockAssocHandle().waitForRelease();
	  log.addFinest("# AssocHandle.DirectCStoreForward  end waitForAssocHandleReleaseLock");
	}
}

/**
 * Takes each thread's handle lock again, waiting if it is still held, so that the following wait
 * can detect the thread's final release.
 */
private void setLockAssocHandle(ArrayList list) throws Exception{
	for ( int i=0;i<list.size();i++ ) {
	  DirectForwardThread directForwardThread=(DirectForwardThread)list.get(i);
	  log.addFinest("# AssocHandle.DirectCStoreForward start wait for release DirectForwardThread lock");
	  directForwardThread.getLockAssocHandle().waitAndLock(); // lock it, next is unblock !
	  log.addFinest("# AssocHandle.DirectCStoreForward end wait for release DirectForwardThread lock");
	}
}

/**
 * Releases the lock held by each sender's data source so its send can go on; a sender without a
 * data source throws.
 */
private void releaseDirectForwardLock(ArrayList list) throws Exception{
	for (int i=0;i<list.size();i++) {
	  DirectForwardThread directForwardThread=(DirectForwardThread)list.get(i);
			DirectForwardDataSource fds=directForwardThread.getDirectCStoreSend().getDatasource();
			if (fds==null){
			  throw new Exception("# AssocHandle.DirectCStoreForward releaseDirectForward fds.getMylock() == null");
			}
			log.addFinest("# AssocHandle.DirectCStoreForward releaseDirectForwardLock");
			fds.getMylock().releaseLock();
	}
}

/**
 * Releases each handle lock; used in finally so no thread or waiter stays blocked.
 */
private void releaseAssocHandleLock(ArrayList list) throws Exception{
	for ( int i=0;i<list.size();i++) {
	  DirectForwardThread directForwardThread=(DirectForwardThread)list.get(i);
			log.addFinest("# AssocHandle.DirectCStoreForward releaseAssocHandleLock ");
	  directForwardThread.getLockAssocHandle().releaseLock();
	}
}

}

public ArchiveLogMessage getLog() {
	return log;
}

public boolean isInitError() {
	return initError;
}

public String getLastError() {
	return lastError;
}

public FLWriter getFLWriter(){
  return fLWriter;
}

public CompressRole getUsedComoressRole(){
  return usedCompressRole;
}

/**
 * The patient ID as received, before any PIX replacement.
 */
public String getOrigPatID(){
  return origPatID;
}

public String getPatientID() {
	return patientID;
}


public StoreListener getStoreListener(){
  return this.storeListener;
}

/**
 * Registers the archive DTO creator factory, converts a DICOM file read from a fixed local path
 * into a DTO tree and prints it.
 */
public static void main(String[] args) throws Exception {
	DtoGroupCreatorFac.registerDtoGroupCreatorFac(new DtoCreatorFacArchive());
	DtoHolder dtoHolder=new DtoHolder("Default");
	DcmToDto dcmToDto=new DcmToDto("C-Store",dtoHolder);
	Dataset ds=new DataSetReader().readDataSet(new File("/Users/user1/Downloads/676.dcm"),false);
	DtoBase dto=dcmToDto.convertSReturn(ds);
	System.out.println(dto.toStringDto( true,true ));
}

}
