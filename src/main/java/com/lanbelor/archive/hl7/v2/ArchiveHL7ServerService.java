/*
 * Runs a startup singleton that owns the HL7 listener servers for a fixed device name and routes
 * each incoming message type to a handler. At startup it loads the device configuration from the
 * device manager, or builds defaults and registers them if the device is absent. It then creates
 * and starts servers from that configuration and publishes itself as the static instance. Servers
 * call back into mappedApplication, which lazily builds a table from message type to Order,
 * PatientMerge or PatientUpdate handlers. reloadConfiguration stops the servers, drops that table
 * and rebuilds the servers from the stored configuration.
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Startup
@Singleton 
public class ArchiveHL7ServerService implements HL7Service
{
    /**
     * Filled by ConfigUtils from the device configuration; entries may be null, and the start and
     * stop loops skip those.
     */
    private HL7Server[] servers = null;
    /**
     * Maps a message-type key to its handler; null until the first lookup, and reset to null on
     * reload so it is rebuilt.
     */
    private Hashtable app_mapping  = null;
    private HL7DeviceManager _manager = new HL7DeviceManager();
    private HL7Device deviceConfiguration = null;
    /**
     * Static so getInstance can reach the running service; stays null until startService finishes.
     */
    private static HL7Service instance = null;
    public ArchiveHL7ServerService(){};
    
    /**
     * Both constructors ignore their argument and leave the same state as the no-argument one.
     */
    public ArchiveHL7ServerService(Class type){};
    public ArchiveHL7ServerService(String name){};
    
    @PostConstruct
    public void startService() throws Exception {
        
        // The device is looked up by the fixed name from getDeviceName; only a missing device is
        // created with defaults, and an existing one is used as stored.
        if (_manager.isDeviceExisting(getDeviceName())==false) {
            System.out.println("HL7ConfigManager Device " + this.getDeviceName() + " does not exist .... create it !!! ");
            this.setDeviceConfiguration(getDefaults());
            _manager.addDevice(getDeviceConfiguration(),false);
        }
        else {
            System.out.println("HL7ConfigManager Device " + this.getDeviceName() + " existing.");
            this.setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
        }
        // The servers receive this object as their HL7Service, so their message dispatch comes
        // back through mappedApplication.
        servers = ConfigUtils.createHL7Server(this,this.getDeviceConfiguration(),AuditSourceType.IHE_IMAGE_MANAGER);
        startServers();
        // Set last, so getInstance keeps throwing if creating or starting the servers fails.
        this.setInstance(this);
    }
    
    
    @PreDestroy
    public void stopService() throws Exception {
        stopServers();
    } 
    
    public boolean isRunning() 
    {
        // True only when every server reports running, and an empty array gives true; servers must
        // already be assigned by startService.
        boolean all_running = true; 
        for (int i = 0; i < servers.length; i ++) {
            all_running = all_running && servers[i].isRunning();
        }
        return all_running;
    }
    
    @Override
    public String getDeviceName() {
        return "SpiritDcmServices";
    }
    
    
    public HL7Device getDefaults()
    {
        // Defaults are one connection on port 2400 bound to the local host name, falling back to
        // localhost when that name cannot be resolved, plus HL7 versions 2.3 to 2.5, audit logging
        // and XML messages.
        HL7Device device = new HL7Device(this.getDeviceName(),"Image Archive");
        HL7NetworkConnection conn;
        try {
             conn = new HL7NetworkConnection(
                    "SpiritArchiveHl7Connection", InetAddress.getLocalHost().getHostName(), 2400);
        } catch (UnknownHostException e) {
             conn = new HL7NetworkConnection("SpiritArchiveHl7Connection", "localhost", 2400);

        }
        
        device.addNetworkConnection(conn);
        device.setHL7Version(new String[] {"2.3", "2.4", "2.5"});
        device.setHL7AuditLog(true);
        
        // Each type listed here has a matching key in createMapping.
        device.setHL7MessageTypes(new String[]{"ORM_*", "ADT_A01", "ADT_A04", "ADT_A05", "ADT_A08", 
                                               "ADT_A28", "ADT_A30", "ADT_A31", "ADT_A40", "OMI_O23"});
        device.setHL7SupportedCharset(CharsetMapper.gethl7charsets());
        device.setHL7XMLMessages(true); 
        return device;
    }
    
    @Override
    public void reloadConfiguration() throws Exception
    { 
        // With no stored device the running servers are left untouched; otherwise the servers are
        // stopped before the configuration is reloaded and new servers are started.
        if (_manager.isDeviceExisting(getDeviceName())==false) {
            System.out.println("AdapterHL7ServerService. Device " + this.getDeviceName() + " does not exist .... cannot reload config !!! ");
        }
        else {
            this.stopServers();
            this.app_mapping = null; // create mapping again...
            this.setDeviceConfiguration(_manager.getDeviceForName(getDeviceName()));
            servers = ConfigUtils.createHL7Server(this,this.getDeviceConfiguration(),AuditSourceType.IHE_IMAGE_MANAGER);
            startServers();
        }
    }
    
    public Application mappedApplication(String hl7Message, 
                                         HL7NetworkConnection nwCon) 
        throws ApplicationException
    {
        // The table is built on first use, and again after a reload has cleared it.
        if(app_mapping == null) createMapping();      
        // DEBUG INFOS
        StringBuffer s = new StringBuffer();
        Enumeration e = app_mapping.keys();
        while(e.hasMoreElements())
        {
            s.append((String)e.nextElement()+' ');
        }
        System.out.println("mapped application request: "+hl7Message);
        System.out.println("available applications for messages: "+s.toString());
        
        // return mapped application
        if(app_mapping.get(hl7Message) != null)
        {
            // Lookup is an exact string match, so the ORM_* key only matches a request for that
            // literal string; unknown types end in an ApplicationException naming the device.
            return (Application)app_mapping.get(hl7Message);
        }
        throw new ApplicationException(this.getDeviceName() +": No Available application for message type "+hl7Message);
    }
    
    private void createMapping()
    {
        // One Order instance serves all six order and admission types, so its synchronized
        // processMessage serializes them; the merge and update types each get their own instance.
        Order order = new Order(this.getDeviceName());
        app_mapping = new Hashtable();
        app_mapping.put("ORM_*",      order); 
        app_mapping.put("ADT_A01",      order); 
        app_mapping.put("ADT_A04",      order); 
        app_mapping.put("ADT_A05",      order); 
        app_mapping.put("ADT_A28",      order);
        app_mapping.put("OMI_O23",      order);
 
        app_mapping.put("ADT_A40",      new PatientMerge(this.getDeviceName()));
        app_mapping.put("ADT_A30",      new PatientMerge(this.getDeviceName()));
        app_mapping.put("ADT_A08",      new PatientUpdate(this.getDeviceName()));
        app_mapping.put("ADT_A31",      new PatientUpdate(this.getDeviceName()));
        
    }
    
    public static void setInstance(HL7Service inst) throws Exception
    {
        ArchiveHL7ServerService.instance = inst;
    }
    public static HL7Service getInstance() throws Exception
    {
        if (ArchiveHL7ServerService.instance==null){
            throw new Exception("ArchiveHL7ServerService not running!!!");
        }
        return ArchiveHL7ServerService.instance;
    }
    
    private void stopServers()
    {
        for (int i=0;i<this.servers.length;i++) {
            if (servers[i]!=null)
                servers[i].stop();
        }
    }
    private void startServers()
    {
        for (int i=0;i<this.servers.length;i++) {
            if (servers[i]!=null)
                servers[i].start();
        }
    }
    public HL7Device getDeviceConfiguration() {
        return deviceConfiguration;
    }
    
    public void setDeviceConfiguration(HL7Device deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }
}
