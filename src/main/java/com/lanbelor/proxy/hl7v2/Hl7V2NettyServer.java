/*
 * Runs the HL7 v2 proxy as a single, eagerly created Netty server whose configuration decides how
 * received messages are routed. initServer reads the archive-log switch, an optional named routing
 * mapper and the dynamic and static routing filters, and fails unless at least one filter is set.
 * completeInitPipeline appends Hl7V2NettyHandler to the base pipeline. main configures logging,
 * rereads the mapping and validation configurations through reload, then starts the servers.
 */
package com.lanbelor.proxy.hl7v2;

import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.mapping.mdmss.MdmXdsMappingReader;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationReader;
import com.lanbelor.adapter.validation.hl7.Hl7Validator;
import com.lanbelor.netty.server.SNettySrv;
import com.lanbelor.netty.server.handler.SNettyChannelUpstreamWrapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;

import org.apache.log4j.xml.DOMConfigurator;

public class Hl7V2NettyServer extends SNettySrv {
	
	  /**
	   * Created when the class loads; an exception from initInstance is rethrown as a
	   * RuntimeException, so it appears as a class initialization failure on first use.
	   */
	  private static Hl7V2NettyServer instance = new Hl7V2NettyServer(true);
	  private boolean useArchiveLog = false;
	  
	  private CodeMap dynamicRoutingFilter = null;
	  private MdmToXdsMapCfg routingMapper = null;
	  private String staticRoutingFilter = null;

	  private Hl7V2NettyServer(boolean onlyStartInstance) {
		  super("Hl7V2Proxy");
		  try {
			super.initInstance();
		  } catch (Exception e) {
			throw new RuntimeException(e);
		  }
	  }	  
	  
	  public void reload() throws Exception {
		  Hl7V2ClassLoader.instance().clear();
		  MdmXdsMappingReader.readAllMdmXdsmappings();
		  Hl7ValidationReader.readAllValidations();
	  }
		
	  /**
	   * Used by newInstance; unlike the other constructor, it does not run initInstance.
	   */
	  private Hl7V2NettyServer() throws Exception {
		 super("Hl7V2Proxy");
	  }

	  @Override
	protected void initServer(CodeMap mapCfg) throws Exception {
		super.initServer(mapCfg);
		this.useArchiveLog = this.getServerCfg().getCIValueBool("useArchiveLogMsg", false);
		// The routing mapper is looked up by name among the mappings loaded by
		// MdmXdsMappingReader, so a name absent there stops initialization.
		final String rm = this.getServerCfg().getCIValue("routingMapper", null);
		if(rm != null) {
			this.routingMapper = MdmXdsMappingReader.getMappingCfg(rm);
			if(this.routingMapper == null) throw new Exception("msgRoutingFilter with name :" + this.getServerCfg().getNotNull("routingMapper") + ", not found - available :" + MdmXdsMappingReader.getMapMdmXdsMappiongs());
		}
		final String dynamicRoutingFilterStr = getServerCfg().getCIValue("dynamicRoutingFilter", null);
		if(dynamicRoutingFilterStr != null) {
			this.dynamicRoutingFilter = com.lanbelor.xds.codes.mapping.ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(dynamicRoutingFilterStr);
			if(this.dynamicRoutingFilter == null) throw new Exception("dynamicRoutingFilter with name :" + dynamicRoutingFilterStr + ", not found");
		}
		this.staticRoutingFilter = getServerCfg().getCIValue("staticRoutingFilter", null);
		// Both filters may be set, but having neither is rejected.
		if(this.dynamicRoutingFilter == null && this.staticRoutingFilter == null) throw new Exception ("dynamicRoutingFilter AND staticRoutingFilter are NULL - need at least one!");
	  }

	
	protected SNettySrv newInstance() throws Exception {
		return new Hl7V2NettyServer();
	}

	@Override
	protected ArrayList<SNettyChannelUpstreamWrapper> completeInitPipeline() throws Exception {	
		ArrayList<SNettyChannelUpstreamWrapper> list = super.completeInitPipeline();
		// Added after the entries returned by the base class, so it comes last in this list.
		list.add(new SNettyChannelUpstreamWrapper(new Hl7V2NettyHandler(this), "Hl7V2Handler"));
		return list;
	}

	public static Hl7V2NettyServer instance() {
		return instance;
	}
	
	public boolean isUseArchiveLog() {
		return this.useArchiveLog;
	}
	
	public CodeMap getDynamicRoutingFilter() {
		return this.dynamicRoutingFilter;
	}
	
	public MdmToXdsMapCfg getRoutingMapper() {
		return this.routingMapper;
	}
	
	public String getStaticRoutingFilter() {
		return this.staticRoutingFilter;
	}

	public Hl7Validator getValidator(final String name, final ArchiveLogMessage log) throws Exception{
		final Hl7ValidationCfg cfg = Hl7ValidationReader.getValidationCfg(name);
		// Each call builds a new validator from the configuration loaded by Hl7ValidationReader;
		// an unknown name throws.
		if(cfg == null) throw new Exception("Configured HL7ValidationCfg not found :" + name);
		return new Hl7Validator(cfg, log);
	}
	
	public static void main(String[] args) throws Exception {
		// The log4j file is checked for changes every 60000 ms.
		org.apache.log4j.xml.DOMConfigurator.configureAndWatch( "log4j.xml", 60000 );
		Hl7V2NettyServer.instance().reload();
		Hl7V2NettyServer.instance().startServers();
	}

}
