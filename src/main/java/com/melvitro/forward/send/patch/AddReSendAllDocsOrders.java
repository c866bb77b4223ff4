/*
 * Queues a re-send of stored patients, and optionally of their XDS documents, to a forward queue.
 * The constructor validates the HL7 and XDS configuration names, then streams every PIX patient
 * through handleOnePat. For each patient, handleOnePat can queue an ADT_A28 message and insert one
 * PATCH_RESEND_XDS_DOCS forward order per RRI identifier. All queued work is tagged with the
 * initRetry marker, so a successful run can activate it with one UPDATE and a failed run can
 * delete it. The static main is a separate diagnostic that prints PIX rows whose PNT patient ID
 * appears more than once.
 */
package com.melvitro.forward.send.patch;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.adapter.config.SpiritXdsConsumerXcaInitGatewayConnectionCfg;
import com.lanbelor.adapter.util.Hl7PatId;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * The constructor does all the work; the instance fields carry the log, queue name and HL7
 * connection into the private helpers, so the constructor must set them first.
 */
public class AddReSendAllDocsOrders {

	private ArchiveLogMessage log = null;
	private String fq =null;
	
	private GenericParser	 			parser								= new GenericParser();
	private SpiritHL7ConnectionCfg conCfg = null;
	/**
	 * Marker retry value placed on every order and HL7 message this run creates, so the reset
	 * UPDATE and the error-path delete touch only this run's rows.
	 */
	private int initRetry = 66666666;
	
	/**
	 * Performs the whole run and throws if it fails; on success the forward manager is notified
	 * for fq.
	 */
	public AddReSendAllDocsOrders(
			ArchiveLogMessage log, String fq,
			String xdsConsumerCfg, 
			String xdsSrcCfg, 
			String replaceCfg, 
			String onlyDomainPat,
			String hl7Dst 
			) throws Exception{
		
		int cnt = 0;
		int noXdsIdsPatsFound =0;
		int ordersAdded=0;
		
		boolean error = false;
		DtoConnect	connect								= new DtoConnect();
		
		try{
			this.fq=fq;
			this.log=log;
		
	    log.addInfo("onlyDomainPat :"+onlyDomainPat);
	    log.addInfo("replaceCfg :"+replaceCfg);
	    log.addInfo("AddReSendAllDocsOrders start ... xdsConsumerCfg: "+xdsConsumerCfg);
	    log.addInfo("AddReSendAllDocsOrders start ... xdsSrcCfg: "+xdsSrcCfg);
	    log.addInfo("AddReSendAllDocsOrders start ... hl7Dst: "+hl7Dst);
	    
	    // At least one target is required; either hl7Dst or xdsConsumerCfg may be blank, but not
	    // both.
	    if((hl7Dst == null || hl7Dst.trim().length()==0) && (xdsConsumerCfg == null || xdsConsumerCfg.trim().length()==0))
	    	throw new Exception("AddReSendAllDocsOrders (hl7Dst == null || hl7Dst.trim().length() == 0) && (xdsConsumerCfg == null || xdsConsumerCfg.trim().length() == 0)");
	    
      Map mapConsCfg = DcmDeviceCfg.getInstance().getListXdsConsumerConnections();
	    boolean xdsConsNotNull = (xdsConsumerCfg != null && xdsConsumerCfg.trim().length()>0);
      if(  xdsConsNotNull && mapConsCfg.get(xdsConsumerCfg)==null)
    	  throw new Exception("AddReSendAllDocsOrders xdsConsumerCfg not found :"+xdsConsumerCfg+", "+DcmDeviceCfg.getInstance().getListXdsConsumerConnections());
      
      // Consumer entries of the initiating-gateway connection type are rejected outright.
      if(  xdsConsNotNull && mapConsCfg.get(xdsConsumerCfg) instanceof SpiritXdsConsumerXcaInitGatewayConnectionCfg)
    	  throw new Exception("AddReSendAllDocsOrders xdsConsumerCfg is a InitGatewayConnection !!! change to RegConnection :"+xdsConsumerCfg+", "+DcmDeviceCfg.getInstance().getListXdsConsumerConnections());
      
      log.addInfo("AddReSendAllDocsOrders start ... xdsSrcCfg: "+xdsSrcCfg);
      // The XDS source is checked only when a consumer is given, because document orders are the
      // only place xdsSrcCfg is used.
      if(  xdsConsNotNull && DcmDeviceCfg.getInstance().getXdsSrcConnectionCfg(xdsSrcCfg)==null)
    	  throw new Exception("AddReSendAllDocsOrders xdsSrcCfg not found :"+xdsSrcCfg+", "+DcmDeviceCfg.getInstance().getListXdsSourceConnections());
      
      Boolean setNewLastUpdTime = new Boolean(false);
      if(hl7Dst !=null && hl7Dst.trim().length() >0){
        
      	log.addInfo("hl7Dst != null '"+hl7Dst+"'");
       // hl7Dst has the form "connection" or "connection,flag". For example, "hisOut,true" selects
       // connection hisOut and sets a fresh update time on each patient. A third comma-separated
       // part throws.
       String[] hl7Cfg = hl7Dst.split(",");
        if(hl7Cfg.length >2)
         	 throw new Exception("hl7Dst.split length>2 ! should be conCfg,setLastUpd true/false");
        
      	log.addInfo("hl7Dst != null '"+hl7Dst+"'");
        
       String hl7ConnCfg = hl7Cfg[0];
       if(hl7Cfg.length >1)
       	setNewLastUpdTime = new Boolean(hl7Cfg[1]);
       
       log.addInfo("hl7ConnCfg :"+hl7ConnCfg);
       log.addInfo("setNewLastUpdTime :"+setNewLastUpdTime.booleanValue());
       // Assigned before createFilter runs, because createFilter chooses its return fields from
       // conCfg.
       conCfg = (SpiritHL7ConnectionCfg)DcmDeviceCfg.getInstance().getListHl7Connections().get(hl7ConnCfg);
       
       if(conCfg==null)
      	throw new Exception("AddReSendAllDocsOrders hl7Dst not found :"+hl7ConnCfg+", "+DcmDeviceCfg.getInstance().getListHl7Connections());
      }
      
      //fetch all patients with their pix ids
		  connect.create(2);
		  DtoSqlFetcher fetcher = new DtoSqlFetcher(connect, createFilter(log));
		  Vector v = new Vector(); v.add(new ForwardDtoHandle());
		  PixPatientDto dto = null;
		  
	    // Each fetched patient counts as either ordersAdded or noXdsIdsPatsFound, depending on
	    // handleOnePat's result.
	    while ((dto = (PixPatientDto) fetcher.next()) != null) {
	    	cnt++;
	    	boolean idAdded = handleOnePat(dto,cnt,v,xdsConsumerCfg, xdsSrcCfg, onlyDomainPat, replaceCfg, setNewLastUpdTime);
	    	if(!idAdded)
	    		noXdsIdsPatsFound++;
	    	else
	    		ordersAdded++;
		  }
	    
	   log.addInfo("AddReSendAllDocsOrders finished ... set Retry cnts to 0 ..."); 
	   ForwardDtoHandle handle = new ForwardDtoHandle();
	   handle.setOutPutListener(log);
	   // The data source is chosen by the forward DTO group, so this UPDATE runs against the
	   // database that holds the orders inserted above.
	   DBConnect dbCon = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(new ForwardDtoHandle().getDtoGroupIndex()));
	   
	   try{
	    // Sets PFW_ACT to 1 and PFW_RET to 0 on every row still carrying the initRetry marker,
	    // which releases this run's orders to the queue in one step.
	    PreparedStatement stmt = dbCon.createPrepareStatment(
	    "UPDATE PFW set PFW_ACT = ?, PFW_RET= ? where PFW_RET = ?",false);
	    
	   log.info("start to RESET orders :UPDATE PFW set PFW_ACT = 1, PFW_RET= 0 where PFW_RET = "+initRetry);
	    
	    stmt.setInt(1, 1);
	    stmt.setInt(2, 0);
	    stmt.setInt(3, initRetry);
	    
	    dbCon.executeInsertUpdate(stmt);
	    log.info("RESET orders done !");
	   }
	   finally{
	    dbCon.CloseConnection();
	   }
	    
		}catch (Exception ee) {
			// Keeps the finally block from notifying the queue about a failed run.
			error = true;
			log.addError("AddReSendAllDocsOrders Error found :"+ee.getMessage());
			log.addError("try to delete all order with retry "+initRetry);
			ForwardDtoHandle handle = new ForwardDtoHandle();
		  handle.setOutPutListener(log);
		  DBConnect dbCon = new DBConnect(DataSourceCfgs.instance().getDsCfgForDtoGroup(handle.getDtoGroupIndex()));
	    try{
	     // Removes orders created with the initRetry marker before rethrowing, so a partial run
	     // leaves none of its tagged orders behind.
	     PreparedStatement sql = handle.createDeleteSql(dbCon, initRetry+"", 11);
	     dbCon.executeInsertUpdate(sql);
	    }
	    finally{
	     dbCon.CloseConnection();
	    }
	    
			throw ee;
		}finally{
			// The counters are logged even on failure, showing how far the run got.
			log.addInfo("AddReSendAllDocsOrders CNT Pat's done :"+cnt+", noXdsIdsPatsFound :"+noXdsIdsPatsFound+", ordersAdded :"+ordersAdded);
			connect.remove(); 
			if(!error)
				ForwardManag.getInstance().notify(fq);
		}
	}
	
	/**
	 * Returns false when the patient lacks onlyDomainPat. Without an XDS consumer, it returns
	 * whether an HL7 message was queued. Otherwise, it returns whether at least one RRI identifier
	 * produced a document order.
	 */
	private boolean handleOnePat(PixPatientDto dto, int cnt, Vector vecDtoHandle,
			String xdsConsumerCfg, String xdsSrcCfg, String onlyDomainPat,
			String replaceCfg, Boolean setNewLastUpdTime) throws Exception {
		log.addInfo("AddReSendAllDocsOrders ### handleOnePat ### :"+cnt+", "+
				dto.getFamilyName() +" / "+
				dto.getGivenName() +" / "+
				dto.getBirthdate() +" / "+
				dto.getSex() +" / "+dto.getPk());
	  if(log.shouldLog(Level.FINEST))
	  	log.addFinest(dto.toStringDto(true, true));
	  
	  // Captured before the PNT removal below; the domain check and the RRI search both read this
	  // reference.
	  ArrayList listPix = dto.getPix();
    //prüfe ob Domain aus Filter ist
    if(!hasDomain(onlyDomainPat,listPix)){
    	log.addInfo("Pat is not from dom :"+onlyDomainPat+" ..... continue ...");
    	return false;
    }
	    if(conCfg !=null){
	    	log.addInfo("Hl7 conCfg != null insert Hl7Order for pat "+
	    			dto.getFamilyName() +" / "+
	    			dto.getGivenName() +" / "+
	    			dto.getBirthdate() +" / "+
	    			dto.getSex());
	    	
		    ArrayList<PixDto> l = dto.getPix();
			    // Decrementing i after a removal re-checks the element that shifted into slot i.
			    // Without it, two adjacent PNT entries would leave the second one in place.
			    for (int i = 0; i < l.size(); i++) {
			    	if(l.get(i).getPatientIDType().equals("PNT")){
			    		log.addInfo("remove PNT id from pixList ...");
			    		l.remove(i);
			    		i--;
			    	}
				}
	    	
	    	if(setNewLastUpdTime){
	    		dto.setLastUpdtateTime(new Date());
	    		log.addInfo("AddReSendAllDocsOrders ### handleOnePat ### setNewLastUpdTime :"+dto.getLastUpdtateTime());
	    	}else
	    		log.addInfo("AddReSendAllDocsOrders ### handleOnePat ### do NOT setNewLastUpdTime, use :"+dto.getLastUpdtateTime());
	    	
		    Message hl7Msg = AdtMsgBuilder.buildMsg(dto, false,"SpiritResendPatApp", "SpiritResendPatFac",null,null);
		    // The message goes into queue fq with initRetry, so it is released or deleted together
		    // with the document orders.
		    new Hl7FQUtil().processMessage(conCfg.getHl7Device(), conCfg.getHl7Conn(), hl7Msg,
			  	   	                              "ADT_A28","SpiritResendPatFac","SpiritResendPatApp", false, false, log, fq, initRetry);
	    }else
	    	log.addInfo("do not handle HL7 conCfg == null ");
	    
	    if(xdsConsumerCfg==null || xdsConsumerCfg.trim().length()==0){
	    	log.addInfo("xdsConsumerCfg==null .. do not handle docs ");
	    	return conCfg !=null;
	    }
	    
	    DtoConnect connect =new DtoConnect();
	    connect.create();
	    try{
	    	PixDto rriPix = null;
	    	// The loop does not stop at the first match: each RRI identifier inserts its own
	    	// order, and rriPix ends up holding the last one.
	    	for (int i = 0; i < listPix.size(); i++) {
	    		if("RRI".equals(((PixDto)listPix.get(i)).getPatientIDType())){
	    			
	    			rriPix = ((PixDto)listPix.get(i));
	    			log.addInfo("AddReSendAllDocsOrders !!!!!!! found RRI PIX ... insert ForwardOrder for pat ... !!!!!!!"+
	    					rriPix.getPatientID() +" / "+
	    					rriPix.getPatientIDType() +" / "+
	    					dto.getFamilyName() +" / "+
	    					dto.getGivenName() +" / "+
	    					dto.getBirthdate() +" / "+
	    					dto.getSex());
	    			
	    			ForwardDto fwDto = new ForwardDto();
				    fwDto.setForwardGroup(fq);
				    fwDto.setOrderStatus("CREATED");
				    fwDto.setForwardType("PATCH_RESEND_XDS_DOCS");
				    fwDto.setCreationNode(InetAddress.getLocalHost().getHostName());
				    fwDto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
				    fwDto.setRetry(initRetry);
				    // The order reuses its UID columns as parameters: the patient UID holds the
				    // XDS form of the RRI id, the series UID holds the domain filter and the study
				    // UID holds the replace configuration.
				    fwDto.setPatUid(Hl7PatId.createHl7PatIdFromPix(rriPix).createXdsPatId());
				    fwDto.setSerUid(onlyDomainPat);
				    fwDto.setStyUid(replaceCfg);
				    fwDto.setServiceCfgName(xdsConsumerCfg);
				    fwDto.setDestination(xdsSrcCfg);
				  	connect.insert(fwDto,vecDtoHandle);
					}
				}
	    	if(rriPix !=null)
	    		return true;
	    	else{
	    		log.addInfo("AddReSendAllDocsOrders NO RRI PIX found ... ignore Pat for DOC ...");
	    		return false;
	    	}
	    	
	    }finally{connect.remove();}
	}
	
	/**
	 * A null or blank domain matches every patient; otherwise the domain must equal some
	 * identifier's universal authority ID.
	 */
	private boolean hasDomain(String dom, ArrayList listPix){
		if(dom==null || dom.trim().length()==0)
			return true;
		
		for (int i = 0; i < listPix.size(); i++) {
			if(dom.equals(((PixDto)listPix.get(i)).getIdentityDom().getAuthUniversalID()))
				return true;
		}
		
		return false;
	}
	
	private Filter createFilter(ArchiveLogMessage log) throws Exception {
    Filter f = new Filter();
		f.setOutPutListener(log);
	  // Sets a high row cap so the full patient table can stream through the fetcher.
	  f.setStopJdbcRow(10000000);
	  log.addWarn("AddReSendAllDocsOrders createFilter setStopJdbcRow to :"+f.getStopJdbcRow());

	  PixPatientDtoHandle patHandle = new PixPatientDtoHandle();
	  patHandle.setOutPutListener(log);
		PixDtoHandle pixHandle = new PixDtoHandle();
		
		// With no HL7 target, only four patient fields are requested, since document orders need
		// just the identifiers. An HL7 re-send needs the full record to build the ADT message.
		if(conCfg ==null){
			log.addInfo("AddReSendAllDocsOrders createFilter Hl7Cfg == null !! only fetch FamilyName,GivenName,Birthdate,Sex fields !!!!!!!  ");
			patHandle.addToTmpReturnFields(2);
			patHandle.addToTmpReturnFields(3);
			patHandle.addToTmpReturnFields(21);
			patHandle.addToTmpReturnFields(22);
		}else
			log.addInfo("AddReSendAllDocsOrders createFilter Hl7Cfg NOT null !! fetch ALL fields fields !!!!!!!  ");
		
    // Patient, PIX and identity-domain handles are joined so that each fetched PixPatientDto
    // carries its identifiers and their domains.
    f.createFetchResultAndRelation(patHandle);
    f.createFetchResultAndRelation(pixHandle);
    f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
		
    return f;
  }
	
	/**
	 * Loads logging, DTO groups and service configuration, then runs findLinkedPatientsSql. It
	 * collects the patient IDs it returns into one OR filter, fetches the matching PIX rows with
	 * their domains, and prints each row.
	 */
	public static void main(String[] args) throws Exception {
		DOMConfigurator.configureAndWatch("log4j.xml", 60000);
		ConfigProps.init();
		DtoGroupUtil.init(new DtoCreatorFacLOG());
		DtoGroupUtil.init(new DtoCreatorFacPIX());
		DtoGroupUtil.init(new DtoCreatorFacArchive());
		try {
			DcmSrvCfgLoader.loadDcmServiceCfg();
		} catch (Exception e) {e.printStackTrace();}
		
    Filter f = new Filter();
  	FilterElement el = f.createFetchResultAndRelation(new PixDtoHandle());
  	f.setExtSql(findLinkedPatientsSql);
  	el.setDistinctField(3);
  	
	  DtoConnect c = new DtoConnect();	  
	  try{
		  DtoSqlFetcher fetcher = new DtoSqlFetcher(c, f);
		  PixDto dto = null;
		  int cnt =0;
		  
		  FilterGroup ffg=null;
		  Filter ff = null;
		  
		  while ((dto = (PixDto) fetcher.next()) != null) {
		    // The first ID creates the filter and its AND group; continue skips the OR branch so
		    // that ID is not added twice, and each later ID is ORed in.
		    if(ffg==null){
		    	ff = new Filter();
		    	FilterElement fePix = ff.createFetchResultAndRelation(new PixDtoHandle());
		    	ff.createFetchResultAndRelation(new IdentityDomainDtoHandle());
		    	
		    	ffg = fePix.createANDFilterGroup(new FilterValue(3, "=", dto.getPatientID()));
		    	continue;
		    }else
		    	ffg.setORValue(new FilterValue(3, "=", dto.getPatientID()));
		  }
		  ArrayList<PixDto> list = new DtoSqlFetcher(c, ff).all();
		  for (int i = 0; i < list.size(); i++) {
		  	System.out.println(list.get(i).toStringDto(true, false));
			}
	  }	  finally{c.remove();}
		

	}
	
	/**
	 * Returns PIX_PATID values that occur in more than one PIX row, limited to IDs that appear
	 * with type PNT on some patient who has a domain-linked identifier.
	 */
	private static String findLinkedPatientsSql ="SELECT p1.PIX_PATID "+
	"FROM PIX p1 INNER JOIN ("+ 
	"SELECT distinct PIX_PATID FROM PIX p0 INNER JOIN ("+ 
	"SELECT distinct PIXPAT_PK FROM PIXPAT,PIX,PIX_DOMAIN WHERE PIX_DOMID=PIX_DOMAIN.PIX_DOMAIN_PK AND PIX_PATPK=PIXPAT.PIXPAT_PK "+ 
	") innerpat on innerpat.PIXPAT_PK = p0.PIX_PATPK AND PIX_PATIDTYPE = 'PNT' "+ 
	") p2 on p2.PIX_PATID = p1.PIX_PATID "+
	"GROUP BY p1.PIX_PATID HAVING count(*) > 1";
}
