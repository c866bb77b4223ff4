/*
 * Collects the settings of one DICOM listening connection and the application entities reached
 * through it. The constructor reads the additional configuration for the given host and connection
 * name, reloading it when clear is set. It copies port, name, cipher suites and translated
 * hostname from the connection, then resolves connect settings and optional SSL settings by name
 * through DcmDeviceCfg. Each AE is kept as a DcmSrvNetworkAeCfg keyed by its AE title: the first
 * comes with the constructor and more come through addNetworkAE, which rejects a title already
 * present. equalsTls compares the TLS side of two such configs, and a socket factory can be
 * attached from outside.
 */
package com.melvitro.archive.config.srv;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.DcmConnectSettings;
import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;
import java.util.Iterator;

public class DcmSrvCfg {

    private String hostName;
    private String connectionName;
    private int port;
    private DcmConnectSettings connectSettings;
    private DcmSSLSettings sslSettings ;
    private String[] tlsCipherSuites = null;
    /**
     * Maps AE title strings to DcmSrvNetworkAeCfg values; it is a raw HashMap, so readers cast, as
     * getDcmSrvNetworkAeCfgFor does.
     */
    private HashMap mapNetworkAE = new HashMap();
    private DcmSrvSocketFac dcmSrvSocketFac = null;


    public DcmSrvCfg(DicomNetworkConnection nc, DicomNetworkAE anAE, String hostName, boolean clear, boolean isNewCfg) throws Exception{

        ConfigurationManager srvSettingManager = new ConfigurationManager();
        // The hostName parameter only selects which additional configuration to read; the hostName
        // field is filled later from the connection's translated hostname, so the two can differ.
        Configuration acCfg = srvSettingManager.getAdditionalConnectionConfigurationFor(hostName , nc.getCN());
        if (clear) {
            acCfg = srvSettingManager.reloadAdditionalConnectionConfigurationFor(hostName , nc.getCN());
        }
        // Runs before the AE entry below is built, so the instance handed over as this already has
        // its port, hostname, connect and SSL settings filled.
        setDcmSrvSettings(acCfg ,nc, isNewCfg);

        try {
            // No duplicate check is needed here because the map is still empty.
            mapNetworkAE.put(anAE.getDicomAETitle(), new DcmSrvNetworkAeCfg(this, anAE , hostName, clear));
        } catch (Exception ex) {
            // Logs the failing AE title and rethrows, so construction fails instead of returning a
            // partly built config.
            com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("\n\n problem with DcmSrvNetworkAeCfg >" + anAE.getDicomAETitle());
            throw ex;
        }
    }


    public void addNetworkAE(DicomNetworkAE anAE, String hostName, boolean clear) throws Exception{
        // A second AE with the same title on this connection aborts with both the new and the
        // existing entry in the message; the existing entry stays in place.
        if ( mapNetworkAE.get(anAE.getDicomAETitle()) != null) {
             throw new Exception("DcmSrvCfg fatal cfg error two times same DicomAETitle found on same port and node  !!!!!\r\n new NetworkAE \r\n " +
                 anAE + "\r\n" + " old NetworkAE \r\n " +mapNetworkAE.get(anAE.getDicomAETitle()));
        }

        try {
            mapNetworkAE.put(anAE.getDicomAETitle(), new DcmSrvNetworkAeCfg(this, anAE , hostName, clear));
        } catch (Exception ex) {
            com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("\n\n problem with DcmSrvNetworkAeCfg >" + anAE.getDicomAETitle());
            throw ex;
        }
    }


    private void setDcmSrvSettings(Configuration acCfg, DicomNetworkConnection nc, boolean isNewCfg) throws Exception {
        port = nc.getDicomPort();
        connectionName = nc.getCN();
        tlsCipherSuites = nc.getDicomTLSCipherSuite();
        // An empty suite list becomes null, so elsewhere only null means no suites and
        // stringAtoString prints "null" for both cases.
        if ( tlsCipherSuites.length == 0) {
            tlsCipherSuites = null;
        }

        hostName = nc.getDicomHostnameTranslated();

        // Connect settings are mandatory: a name that DcmDeviceCfg cannot resolve throws, so a
        // constructed config always has connectSettings set.
        String usedConnectCfg = acCfg.getStringValue("NetworkConnectionSettings", "DcmSrv", "UsedConnectConfig");
        connectSettings = DcmDeviceCfg.getInstance().getConnectCfg(usedConnectCfg);
        if ( connectSettings == null) throw new Exception("DcmSrvCfg setDcmSrvSettings UsedConnectConfig not found >" + usedConnectCfg + " connectionName >"+ connectionName );

        // Any exception in this block, including one from the write-back, is only printed, so it
        // never stops construction.
        try {
           com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("isNewCfg " + isNewCfg );
           com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("acCfg.equals(DcmSrvCfgCreator.netTlsConName) " + ((Object) acCfg).equals("SpiritDcmTLS_NWC"));
           com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("nwCon.getCN().equals(DcmSrvCfgCreator.netTlsConName) " + nc.getCN().equals("SpiritDcmTLS_NWC"));

          // a new TLS connection config gets the default SSL config and is written back
          if (isNewCfg && ( nc.getCN().equals("SpiritDcmTLS_NWC")))
          {
              // The value is set in memory before the SSL read further down, so a new TLS
              // connection resolves DefaultSSLCfg even if writing the configuration then fails.
              acCfg.getConfigElementContainingKey(new String[]{"NetworkConnectionSettings","SSL"},"UsedSSLConfig").setValue("DefaultSSLCfg");
              com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("\n\n\n " + acCfg.getConfigElementContainingKey(new String[]{"NetworkConnectionSettings","SSL"},"UsedSSLConfig"));
              ConfigurationManager cm =  new ConfigurationManager();
              cm.writeConfiguration(acCfg,false);
          }   else {
              com.melvitro.archive.config.creator.DcmSrvCfgCreator.getSysLog().info("is not NewCfg set NetworkConnectionSettings for TLS to DefaultSSLCfg ....");
          }
        } catch (Exception ex) {
             ex.printStackTrace();
        }


        // SSL is optional: a null, empty or "no_ssl" name leaves sslSettings null, while any other
        // name must resolve or an exception is thrown.
        String sslConfigName = acCfg.getStringValue("NetworkConnectionSettings","SSL","UsedSSLConfig");
        if (sslConfigName != null && sslConfigName.length() > 0 && !sslConfigName.equals("no_ssl")) {
            sslSettings = DcmDeviceCfg.getInstance().getSSLCfg(sslConfigName);
            if ( sslSettings == null) throw new Exception("DcmSrvCfgLoader setForwardGroups UsedSSLConfig not found >" + sslConfigName);
        }
    }


    /**
     * Returns true when neither config has SSL settings and false when only one has them. When
     * both have them, false results if this side requires client authentication and the other does
     * not; only this side's requirement is tested. Otherwise key store and trust store URLs and
     * passwords and the cipher suite lists must all match.
     */
    public boolean equalsTls(DcmSrvCfg other) {
         if (this.sslSettings == null && other.getSslSettings() == null) {
              return true;
         } else if (this.sslSettings == null && other.getSslSettings() != null) {
               return false;
         } else if (other.getSslSettings() == null && this.sslSettings != null) {
               return false;
         }

        if (sslSettings != null) {
            if (sslSettings.isNeedClientAuth()) {
                if (other.getSslSettings() != null && other.getSslSettings().isNeedClientAuth() == false) {
                    return false;
                }
            }
        }

        // Cipher suites are compared as joined strings, so order matters: {"A","B"} gives "A,B,"
        // and {"B","A"} gives "B,A,", which differ, while two null lists both give "null" and
        // match.
        if ( this.sslSettings.getKeyStoreURL().equals(other.getSslSettings().getKeyStoreURL()) &&
             this.sslSettings.getKeyStorePassword().equals(other.getSslSettings().getKeyStorePassword()) &&
             this.sslSettings.getTrustStoreURL().equals(other.getSslSettings().getTrustStoreURL()) &&
             this.sslSettings.getTrustStorePassword().equals(other.getSslSettings().getTrustStorePassword()) &&
             this.stringAtoString(tlsCipherSuites).equals(stringAtoString(other.getTlsCipherSuites())) ) {
                 return true;
        }

        return false;
    }

    public com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac getDcmSrvSocketFac() {
        return dcmSrvSocketFac;
    }

    public void setDcmSrvSocketFac(com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac dcmSrvSocketFac) {
        this.dcmSrvSocketFac = dcmSrvSocketFac;
    }

    public com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg getDcmSrvNetworkAeCfgFor(String calledAet) {
        return (DcmSrvNetworkAeCfg)mapNetworkAE.get(calledAet);
    }

    /**
     * Returns the live map, so changes by the caller alter this config directly.
     */
    public HashMap getMapNetworkAE() {
        return mapNetworkAE;
    }

    /**
     * Replaces the whole map without the duplicate-title check that addNetworkAE applies.
     */
    public void setMapNetworkAE(HashMap map) {
        mapNetworkAE = map;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int i) {
        port = i;
    }

    public String[] getTlsCipherSuites() {
        return tlsCipherSuites;
    }

    public void setTlsCipherSuites(String[] strings) {
        tlsCipherSuites = strings;
    }



    public String getHostName() {
        return hostName;
    }

    /**
     * Overwrites the translated hostname taken from the connection; the configuration lookup made
     * in the constructor is not repeated.
     */
    public void setHostName(String string) {
        hostName = string;
    }



    public String toString() {

		StringBuffer sb = new StringBuffer("\r\n############################## start DcmSrvCfg "+connectionName+" ##############################\r\n");

                sb.append("------------------------ Dcm cfg releated cfg ------------------------\r\n");

                sb.append("TlsCipherSuites = " +stringAtoString(tlsCipherSuites) + "\r\n");
                sb.append("HostName = " +hostName + "\r\n");
                sb.append("Port = " +port + "\r\n");

                sb.append("------------------------ DcmSSLConfig ------------------------\r\n");

                sb.append("DcmSSLSettings = " +sslSettings + "\r\n");

                sb.append("------------------------ DcmConnectSettings ------------------------\r\n");

                sb.append("DcmConnectSettings = " +connectSettings + "");


         // The AE map is appended through HashMap's own toString, as title=config pairs in no
         // fixed order.
         return sb.toString() + mapNetworkAE +
                   "\r\n***************************** end DcmSrvCfg "+connectionName+" *****************************\r\n";
     }

    public void logSettings(ArchiveLogMessage l) {

        l.addFine(" ------------------------------- DcmSrvName " + connectionName);
        l.addFinest(" HostName = " + hostName);
        l.addFinest(" Port = " + port);
        l.addFinest(" TlsCipherSuites = " + stringAtoString(tlsCipherSuites));

        if (sslSettings != null) {
          sslSettings.logSettings(l);
        } else {
            l.addFinest(" sslSettings = null");
        }

        // No null check is needed because a config without connect settings cannot be constructed.
        connectSettings.logSettings(l);


        // Logs each AE entry in the map's hash order, which need not match the order they were
        // added.
        Iterator ktIt = mapNetworkAE.keySet().iterator();
        DcmSrvNetworkAeCfg item = null;
        while (ktIt.hasNext()) {
            item = (DcmSrvNetworkAeCfg) this.mapNetworkAE.get(ktIt.next());
            item.logSettings(l);
        }
    }


    /**
     * Puts a comma after each entry, so {"X","Y"} becomes "X,Y,". A null array yields the text
     * "null" and an empty array yields an empty string.
     */
    public String stringAtoString(String[] sa) {
        if ( sa == null ) return "null" ;
        String s =  "";
        for (int i=0; i< sa.length; i++) {
             s = s + sa[i] + ",";
        }
        return s;
    }


    public String getConnectionName() {
        return connectionName;
    }

    public DcmConnectSettings getConnectSettings() {
        return connectSettings;
    }

    public DcmSSLSettings getSslSettings() {
        return sslSettings;
    }

}
