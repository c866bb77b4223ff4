/*
 * Holds the connection and identity values for one PIX domain: connection name, node, port, own
 * domain, facility and an optional list of cipher suites. setPixDomainSettings fills all six of
 * these fields from a ConfigEntry, and the plain setters can then override single values. toString
 * and logSettings show the same values: the first as a framed multi-line block, the second as log
 * lines. Both format the cipher suites through the DcmDeviceCfg singleton.
 */
package com.melvitro.archive.config.domain;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;

public class PixDomainSettings{
   private String      PixConnectionName;
   private String      PixNode;
   private int         PixPort     = 0;
   /**
    * Null means no cipher suites are set. setPixDomainSettings turns an empty config value into
    * null, not into an empty array.
    */
   private String[]    UsedCipherSuites = null;

   private String myDomain;
   private String Facility;

	public static final String USE_CONFIGURED_AET_DOMAIN = "USE_CONFIGURED_AET_DOMAIN";
	public static final String USE_CONFIGURED_IF_ISSUER_NULL = "USE_CONFIGURED_IF_ISSUER_NULL";
	public static final String USE_IssuerOfPatientID = "USE_IssuerOfPatientID";

	public static final String QueryPixIF_DIFFERENT_DOMAIN = "DIFFERENT_DOMAIN";
	public static final String QueryPixIF_UNKNOWN_PATIENT = "UNKNOWN_PATIENT";
	public static final String QueryPixIF_UNKNOWN_PAT_DIF_DOMAIN = "UNKNOWN_PAT_DIF_DOMAIN";

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer("\r\n------------------------ PixDomainSettings ------------------------\r\n");
		sb.append("PixConnectionName = "+this.PixConnectionName+"\r\n");
		sb.append("PixNode = "+this.PixNode+"\r\n");
		sb.append("PixPort = "+this.PixPort+"\r\n");
		sb.append("myDomain = "+this.myDomain+"\r\n");
		sb.append("Facility = "+this.Facility+"\r\n");
		sb.append("UsedCipherSuites = "+DcmDeviceCfg.getInstance().stringAtoString(this.UsedCipherSuites)+"\r\n");
		return sb.toString();
	}

	/**
	 * Only the connection name goes out at fine level, so the other values show only when finest
	 * messages are recorded.
	 */
	public void logSettings( ArchiveLogMessage log ){
		log.addFine(" ------------------------------- PixDomainSettings  PixConnectionName = " + PixConnectionName);
		log.addFinest(" PixNode = " + PixNode);
		log.addFinest(" PixPort = "+PixPort);
		log.addFinest( " myDomain = "+myDomain );
		log.addFinest(" Facility = "+Facility);
		log.addFinest( " UsedCipherSuites = " + DcmDeviceCfg.getInstance().stringAtoString(UsedCipherSuites)) ;
	}

	/**
	 * Reads every value by a fixed key, in the order shown. If a lookup throws, the Exception
	 * reaches the caller and the fields assigned before it keep their new values.
	 */
	public void setPixDomainSettings( ConfigEntry cfgE ) throws Exception{

		this.PixConnectionName= cfgE.getStringValue("PixConnectionName");
		this.PixNode= cfgE.getStringValue("PixNode");
		this.PixPort= cfgE.getIntValue("PixPort");

		this.myDomain = cfgE.getStringValue("myDomain");
		this.Facility = cfgE.getStringValue("Facility");

		// Splits on commas with no trimming, so "a, b" gives "a" and " b". An empty value gives
		// one empty string, and "," gives an empty array; the next line turns both into null.
		this.UsedCipherSuites = cfgE.getStringValue("UsedCipherSuites").split(",");
		if( UsedCipherSuites==null || UsedCipherSuites.length==0 || (UsedCipherSuites.length==1 && UsedCipherSuites[0].length()==0) ) UsedCipherSuites = null;
	}

   public String getPixConnectionName() {
      return PixConnectionName;
   }

   public void setPixConnectionName( String pixConnectionName ) {
      PixConnectionName = pixConnectionName;
   }

   public String getPixNode() {
      return PixNode;
   }

   public void setPixNode( String pixNode ) {
      PixNode = pixNode;
   }

   public int getPixPort() {
      return PixPort;
   }

   public void setPixPort( int pixPort ) {
      PixPort = pixPort;
   }

   /**
    * Returns the stored array itself, not a copy, so changes made by the caller reach this object.
    * It may be null.
    */
   public String[] getUsedCipherSuites() {
      return UsedCipherSuites;
   }

   public void setUsedCipherSuites( String[] usedCipherSuites ) {
      UsedCipherSuites = usedCipherSuites;
   }

   public String getMyDomain(){
   	return this.myDomain;
   }
   public String getFacility(){
   	return this.Facility;
   }
}
