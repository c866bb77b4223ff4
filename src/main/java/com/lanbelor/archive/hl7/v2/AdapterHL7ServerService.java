/*
 * Runs the adapter's HL7 v2 listening servers as a startup singleton bean and routes each
 * connection's messages to an Adapter. On start it loads the device configuration named
 * SpiritAdapterSource, creating and storing a default one if none exists. It then builds and
 * starts the servers from that configuration and only afterwards publishes itself as the static
 * instance that Adapter and the reloaders read. Servers ask mappedApplication for a handler per
 * connection and type, which lazily fills a table with one shared Adapter per connection. A reload
 * stops the servers, drops the table and rebuilds from the stored configuration.
 */
package com.lanbelor.archive.hl7.v2;

import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.melvitro.hl7.server.HL7Server;
import com.melvitro.hl7.server.HL7Service;
import com.melvitro.hl7.util.ConfigUtils;
import com.melvitro.log.tables.AuditSourceType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Startup
@Singleton
public class AdapterHL7ServerService implements HL7Service
{

	/**
	 * Filled by startService and each reload; stopServers and startServers skip null entries but
	 * need the array itself to exist.
	 */
	private HL7Server[] servers = null;
	/**
	 * Keys are the connection's CN followed by the message type, e.g. CN conA and ADT_A01 give
	 * conAADT_A01. It is null until the first lookup and again after each reload.
	 */
	private Hashtable app_mapping = null;
	private HL7DeviceManager _manager = new HL7DeviceManager();

	/**
	 * Static so Adapter and the reloaders can reach the bean; set only at the end of startService.
	 */
	private static HL7Service instance = null;
	
	private Hl7AdapterListener listener = null;
	private HL7Device deviceConfiguration = null;

	public AdapterHL7ServerService()
	{
		super();
	}

	/**
	 * @param arg0
	 */
	public AdapterHL7ServerService(Class arg0)
	{
		super();
	}

	/**
	 * @param arg0
	 */
	public AdapterHL7ServerService(String arg0)
	{
		super();
	}
	
	/**
	 * Order matters: the configuration must be set before ConfigUtils builds the servers from it,
	 * and the instance is published only after the servers have started.
	 */
	@PostConstruct
	public void startService() throws Exception {
		java.lang.System.setProperty("JMSRemote", "FALSE");
		
        // A missing device is created from getDefaults and stored in the manager so later reloads
        // find it.
        if (!_manager.isDeviceExisting(getDeviceName()))
        {
            System.out.println("HL7ConfigManager Device " + getDeviceName() + " does not exist .... create it !!! ");
            this.setDeviceConfiguration(getDefaults());
            _manager.addDevice(getDeviceConfiguration(), false);
        } else
        {
            System.out.println("HL7ConfigManager Device " + getDeviceName() + " existing.");
            this.setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
        }
		servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.SPIRIT_HL7_ADAPTER);
		startServers();
		AdapterHL7ServerService.setInstance(this);
	}
    
	@PreDestroy
	public void stopService() throws Exception
	{
		this.stopServers();
	}

	/**
	 * @return
	 */
	public boolean isRunning()
	{
		// True only if every server reports running; an empty array also yields true.
		boolean all_running = true;
		for (int i=0; i<this.servers.length; i++){
			all_running = all_running && this.servers[i].isRunning(); 
		}
		return all_running;
	}

	/**
	 * @return Returns the device name.
	 */
	@Override
	public String getDeviceName()
	{
		return "SpiritAdapterSource";
	}
	
	public HL7Server[] getServers()
	{
		return servers;
	}
	
    /**
	 * @return
	 */
	public HL7DeviceManager getManager() {
		return _manager;
	}

	/**
     * @return
     */
    public HL7Device getDefaults()
    {
        HL7Device device;
        device = new HL7Device(getDeviceName(), "Cross Reference Manager");
        
        HL7NetworkConnection conn;
        try
        {
            // The default connection uses port 2360 under the local host name, falling back to
            // localhost when that name cannot be resolved.
            conn = new HL7NetworkConnection("SpiritAdapterHl7Connection", InetAddress.getLocalHost().getHostName(), 2360);
        } catch (UnknownHostException e)
        {
            conn = new HL7NetworkConnection("SpiritAdapterHl7Connection", "localhost", 2360);
        }
        device.addNetworkConnection(conn);
        device.setHL7Version(new String[] { "2.3", "2.4" , "2.5" });
        device.setHL7AuditLog(true);
        device.setHL7MessageTypes(new String[] {
        		"MDM_T01", "MDM_T02", "MDM_T05", "MDM_T06", "MDM_T08", "MDM_T09", "MDM_T10", "MDM_T11",
        		"ADT_A28", "ADT_A31", "ADT_A40", "ADT_A45",
        		"QBP_Q22", "QBP_Q23",
        		"OUL_R22", "ORU_R01",
        		"ADT_A01", "ADT_A02","ADT_A03", "ADT_A04","ADT_A05", "ADT_A06","ADT_A07", "ADT_A08",
        		"ADT_A11", "ADT_A12", "ADT_A24", "ADT_A30",
        		"ADT_A43", "ADT_A23", "ADT_A29", "ADT_A37", "ADT_A38",
        		"RDE_O01", "RDE_O11", "RDE_O12", "RDE_O22", "VXU_V04", "ORM_O01",
        		"PPR_PC1", "PPR_PC2", "PPR_PC3" } );
        device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
        device.setHL7XMLMessages(true);
        return device;
    }

    /**
     * @throws Exception
     */
    @Override
    public void reloadConfiguration() throws Exception
    {
        // Without a stored device nothing is stopped or changed. Otherwise the table is cleared so
        // adapters for the new connections are created on the next message.
        if (!_manager.isDeviceExisting(getDeviceName())) {
            System.out.println("AdapterHL7ServerService. Device " + getDeviceName() + " does not exist .... cannot reload config !!! ");
        } else {
			this.stopServers();
        	app_mapping = null;
            setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
			servers = ConfigUtils.createHL7Server(this, getDeviceConfiguration(), AuditSourceType.SPIRIT_HL7_ADAPTER);
			this.startServers();

        }
    }
	
	public Application mappedApplication(String hl7Message, HL7NetworkConnection nwCon)
		throws ApplicationException
	{
		// The MDM_T01 entry marks that this connection's entries exist, since createMapping always
		// adds it. A missing table or marker triggers creation for this connection only.
		if (app_mapping==null || app_mapping.get(nwCon.getCN()+"MDM_T01")==null)
		{
			if (app_mapping==null)
				app_mapping = new Hashtable();
			createMapping(nwCon);
		}
		
		StringBuffer s = new StringBuffer();
		Enumeration e = app_mapping.keys();
		String key;
		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			s.append(key+' ');
		}
		
        System.out.println("mapped application request: " + hl7Message);
        System.out.println("available applications for messages: " + s.toString());

		// An exact key wins. Otherwise a type ending in an asterisk loses its last character, and
		// the first key containing the CN plus that prefix is returned in the table's unspecified
		// iteration order. For example, ADT_A0* on conA can match any key from conAADT_A01 to
		// conAADT_A08.
		if (app_mapping.get(nwCon.getCN() + hl7Message) != null)
			return (Application) app_mapping.get(nwCon.getCN() + hl7Message);
		else
		{
			if (hl7Message.trim().endsWith("*"))
			{
				e = app_mapping.keys();
				String key_start = nwCon.getCN()
						+ hl7Message.substring(0, hl7Message.length() - 1);

				while (e.hasMoreElements())
				{
					String mapKey = e.nextElement() + "";
					if (mapKey.indexOf(key_start) != -1)
					{
						return (Application) app_mapping.get(mapKey);
					}
				}

				// No match in either branch ends in an ApplicationException that lists the whole
				// table.
				throw new ApplicationException(getDeviceName()+": (search*) No Available application for message type  '"
						+ hl7Message + "' on conn :" + nwCon.getCN()+", app_mapping :"+app_mapping);
			} else
			{
				throw new ApplicationException(getDeviceName()+": No Available application for message type '"
						+ hl7Message + "' on conn :" + nwCon.getCN()+", app_mapping :"+app_mapping);
			}
		}

	}

	/**
	 * @param nwCon
	 * @throws ApplicationException
	 */
	private void createMapping(HL7NetworkConnection nwCon)
		throws ApplicationException
	{
		// One Adapter holding the current listener serves every message type of the connection.
		// The keys below cover the same types that getDefaults declares for the device.
		Adapter adapt = new Adapter(getDeviceName(), nwCon);
		adapt.setListener(listener);
		//document related strings
		app_mapping.put(nwCon.getCN() + "MDM_T01", adapt);			// New Document
		app_mapping.put(nwCon.getCN() + "MDM_T02", adapt);			// updt Doc
		app_mapping.put(nwCon.getCN() + "MDM_T05", adapt);		
		app_mapping.put(nwCon.getCN() + "MDM_T08", adapt);			// updtDocStat
		app_mapping.put(nwCon.getCN() + "MDM_T09", adapt);			// updtDocStat
		app_mapping.put(nwCon.getCN() + "MDM_T11", adapt);			// updt Ref Info
		app_mapping.put(nwCon.getCN() + "MDM_T06", adapt);			// updt Doc Ref
		app_mapping.put(nwCon.getCN() + "MDM_T10", adapt);			// updt Doc Ref:			

		//patient related strings
		app_mapping.put(nwCon.getCN() + "QBP_Q22", adapt);			// PDQ
		app_mapping.put(nwCon.getCN() + "QBP_Q23", adapt);			// patient Query
		app_mapping.put(nwCon.getCN() + "OUL_R22", adapt);			// OBS Result
		app_mapping.put(nwCon.getCN() + "ORU_R01", adapt);			// Clinical
		
		app_mapping.put(nwCon.getCN() + "RDE_O01", adapt);			// upsert DMW
		app_mapping.put(nwCon.getCN() + "RDE_O11", adapt);			// upsert DMF
		app_mapping.put(nwCon.getCN() + "RDE_O12", adapt);			// upsert DMW
		app_mapping.put(nwCon.getCN() + "RDE_O22", adapt);			// upsert DMF
		app_mapping.put(nwCon.getCN() + "ADT_A43", adapt);			// Patient Update
		app_mapping.put(nwCon.getCN() + "ADT_A23", adapt);			// Delete Pat
		app_mapping.put(nwCon.getCN() + "ADT_A29", adapt);			// Delete Pat
		app_mapping.put(nwCon.getCN() + "ADT_A01", adapt);			// add Pat
		app_mapping.put(nwCon.getCN() + "ADT_A04", adapt);			// add Pat
		app_mapping.put(nwCon.getCN() + "ADT_A05", adapt);			// pre Adm
		app_mapping.put(nwCon.getCN() + "ADT_A28", adapt);			// Add Pers
		app_mapping.put(nwCon.getCN() + "ADT_A40", adapt);			// pat merge
		app_mapping.put(nwCon.getCN() + "ADT_A45", adapt);			// pat merge
		app_mapping.put(nwCon.getCN() + "ADT_A30", adapt);			// pat merge
		app_mapping.put(nwCon.getCN() + "ADT_A08", adapt);			// Up Pers
		app_mapping.put(nwCon.getCN() + "ADT_A31", adapt);
		
		app_mapping.put(nwCon.getCN() + "ADT_A02", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A03", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A06", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A07", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A11", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A12", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A24", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A37", adapt);
		app_mapping.put(nwCon.getCN() + "ADT_A38", adapt);
		app_mapping.put(nwCon.getCN() + "VXU_V04", adapt);
		app_mapping.put(nwCon.getCN() + "ORM_O01", adapt);			// change state on orders
		app_mapping.put(nwCon.getCN() + "PPR_PC1", adapt);			// Problem Add
		app_mapping.put(nwCon.getCN() + "PPR_PC2", adapt);			// Problem Update
		app_mapping.put(nwCon.getCN() + "PPR_PC3", adapt);			// Problem Delete

	}
	
    public static void setInstance(HL7Service inst) throws Exception
    {
        instance = inst;
    }

	/**
	 * Throws while no instance is set, so callers fail before startService has finished.
	 */
	public static HL7Service getInstance() throws Exception
	{
        if (instance == null)
        {
            throw new Exception("AdapterHL7ServerService not running!!!");
        }
        return instance;
	}

    /**
     * Casts the stored instance back to this class, which startService registers.
     */
    public static AdapterHL7ServerService getAdapterInstance() throws Exception
    {
        return (AdapterHL7ServerService) getInstance();
    }

	private void stopServers() {
		for (int i=0; i<servers.length; i++){
			if (servers[i] != null){
				servers[i].stop();
			}
		}
	}

	private void startServers() {
		for (int i=0; i<servers.length; i++){
			if (servers[i] != null){
				servers[i].start();
			}
		}
	}

	/**
	 * @return the listener
	 */
	public Hl7AdapterListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(Hl7AdapterListener listener) {
		// The new listener is also pushed to every adapter already in the table, since each holds
		// its own reference. Without a table, adapters created later pick it up in createMapping.
		this.listener = listener;
		if (app_mapping == null)
			return;
		  Iterator it = app_mapping.keySet().iterator();
		  while (it.hasNext()){
			  ((Adapter)app_mapping.get(it.next())).setListener(listener);
		  }
	}

    /**
     * @return Returns the deviceConfiguration.
     */
    public HL7Device getDeviceConfiguration()
    {
        return deviceConfiguration;
    }

    /**
     * @param deviceConfiguration The deviceConfiguration to set.
     */
    public void setDeviceConfiguration(HL7Device deviceConfiguration)
    {
        this.deviceConfiguration = deviceConfiguration;
    }

}
