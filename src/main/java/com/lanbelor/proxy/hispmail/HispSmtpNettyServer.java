/*
 * Configures and runs the SMTP proxy on the shared Netty server base. A single static instance is
 * created and initialized when the class loads. initServer reads the SMTP options and resolves
 * optional code-map names (relay flows, users, authentication methods, outgoing mail) into
 * CodeMaps, which handlers read through the getters. completeInitPipeline appends an echo handler
 * and the SMTP handler after the base pipeline, and main starts the servers of the shared
 * instance.
 */
package com.lanbelor.proxy.hispmail;

import com.lanbelor.netty.server.SNettySrv;
import com.lanbelor.netty.server.handler.SNettyChannelUpstreamWrapper;
import com.lanbelor.netty.server.handler.SNettyEchoHandler;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

import java.util.ArrayList;

public class HispSmtpNettyServer extends SNettySrv {

	/**
	 * The four CodeMaps stay null when their config key is absent, so callers of the matching
	 * getters must handle null.
	 */
	private CodeMap cmAcceptedRelayFlow = null;
	private CodeMap userList = null;
	private CodeMap authenticationMethodsMap = null;
	private CodeMap outgoingMailCfgMap = null;
	private String validMailAddress = null;
	private boolean requireHelo = false;
	private boolean supportPipelining = false;
	private String domainName = "";
	/**
	 * Holds -1 until initServer runs. After that it holds the configured value, or 10485760 when
	 * none is set.
	 */
	private int maxDataLen = -1;
	private boolean rquireStartTLS = true;
	
	/**
	 * Built eagerly during class initialization. If initInstance fails, the wrapping
	 * RuntimeException makes class initialization fail with ExceptionInInitializerError.
	 */
	private static HispSmtpNettyServer instance = new HispSmtpNettyServer(true);

	/**
	 * The boolean only selects this constructor; its value is never read.
	 */
	private HispSmtpNettyServer( boolean onlyStartInstance ){
		super("SmtpProxy");
		try{ super.initInstance(); }catch(Exception x){ throw new RuntimeException(x); }
	}

	/**
	 * Creates a bare instance without calling initInstance. Because the constructor is private, it
	 * is only reached through newInstance.
	 */
	private HispSmtpNettyServer() throws Exception {
		super("SmtpProxy");
	}

	
	@Override
	protected void initServer( CodeMap mapCfg ) throws Exception {
		super.initServer(mapCfg);
		
		// Every option has a default, so a missing key never fails. For example, with no settings
		// pipelining is on, HELO is not required, STARTTLS is required and maxDataLen is 10485760.
		requireHelo         	 = getServerCfg().getCIValueBool("requireHelo", false);
		domainName          	 = getServerCfg().getCIValue("domainName", "hisp.example");
		validMailAddress         = getServerCfg().getCIValue("validMailAddress", "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$");
		maxDataLen          	 = getServerCfg().getCIValueInt("maxDataLen", 10485760);
		supportPipelining        = getServerCfg().getCIValueBool("supportPipelining", true);
		rquireStartTLS           = getServerCfg().getCIValueBool("rquireStartTLS", true);

		//------ get accepted relay definitions
		String acceptedRelayFlow = getServerCfg().getCIValue("acceptedRelayFlow", null);
		// Only the map name comes from the server config. The map itself is fetched by that name
		// from the global code mapper.
		if (acceptedRelayFlow != null)
			cmAcceptedRelayFlow = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(acceptedRelayFlow);
		

		//------ get userList
		String ul = getServerCfg().getCIValue("userList", null);
		if (ul != null)
			userList = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(ul);

				
		//------ get used authentication methods
		String usedAuthenticationMethods = getServerCfg().getCIValue("usedAuthenticationMethods", null);
		if (usedAuthenticationMethods != null)
			authenticationMethodsMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(usedAuthenticationMethods);
		
		
		//------ get outgoing mail CFG map
		String outgoingMailCfg = getServerCfg().getCIValue("outgoingMailCfg", null);
		if (outgoingMailCfg != null)
			outgoingMailCfgMap = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(outgoingMailCfg);
	}


	/**
	 * Gives the base class a fresh server of this type that has not been initialized.
	 */
	protected SNettySrv newInstance() throws Exception {
		return new HispSmtpNettyServer();
	}

    @Override
    protected ArrayList<SNettyChannelUpstreamWrapper> completeInitPipeline() throws Exception {
    	// The echo handler and then the SMTP handler are appended after whatever the base pipeline
    	// contains. Each SMTP handler receives this server so it can read the settings through the
    	// getters.
    	ArrayList<SNettyChannelUpstreamWrapper> list = super.completeInitPipeline();
        list.add( new SNettyChannelUpstreamWrapper( new SNettyEchoHandler(this), "EchoHandler" ) );
        list.add( new SNettyChannelUpstreamWrapper( new HispSmtpNettyHandler(this), "SMTPHandler" ) );
        return list;
    }

	public CodeMap getAcceptedRelayFlow() {
		return cmAcceptedRelayFlow;
	}

	public CodeMap getUserList() {
		return userList;
	}

	
	public CodeMap getAuthenticationMethodsMap() {
		return authenticationMethodsMap;
	}

	
	public boolean isRequireHelo() {
		return requireHelo;
	}

	
	public boolean isSupportPipelining() {
		return supportPipelining;
	}

	
	public String getDomainName() {
		return domainName;
	}

	
	public int getMaxDataLen() {
		return maxDataLen;
	}


	public String getValidMailAddress() {
		return validMailAddress;
	}


	public boolean isRquireStartTLS() {
		return rquireStartTLS;
	}


	public CodeMap getOutgoingMailCfgMap() {
		return outgoingMailCfgMap;
	}


	/**
	 * Returns the shared instance built at class load; it is never null once the class has
	 * initialized.
	 */
	public static HispSmtpNettyServer instance() {
		return instance;
	}


	public static void main(String[] args) throws Exception {
		// Starts the servers of the instance that was already initialized at class load.
		HispSmtpNettyServer.instance().startServers();
	}	
	
}
