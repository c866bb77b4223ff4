/*
 * Maps a custodian OID to a logo name using a properties file from the styles configuration
 * directory. The file is loaded once during class initialization and can be reloaded on demand.
 */
package config.loader;

import com.lanbelor.cda.utilities.FileUtilities;
import com.lanbelor.xds.codes.mapping.CdaCodeMapper;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CdaLogoLoader {

  private static final Logger sysLog = Logger.getLogger("CdaLogoLoader");

  // Configuration.
  public static final File ConfigDirectory = CdaCodeMapper.instance().getPropDir("styles", "styles", true);
  public static final String ResourcePath = "styles";
  public static final String CdaLogoMappingFile = "properties_logoMapping.xml";


  /**
   * This field is declared after the path constants, so they are already set when the load runs
   * during class initialization.
   */
  private static Properties objLogoMapping = CdaLogoLoader.loadLogoMapping();

  private static Properties loadLogoMapping() {
    try {
      return FileUtilities.loadProperties(ConfigDirectory.getPath(), ResourcePath, CdaLogoMappingFile);
    } catch(Exception e) {
      sysLog.error("Error when try to load custdian logo Map.", e);
      return new Properties();
    }
  }

  public static String mapLogo(String strCustodianOID) throws Exception {
    String strLogo = objLogoMapping.getProperty(strCustodianOID);
    // A missing or empty entry, or one whose value equals the OID itself, counts as no logo. A
    // warning is logged and an empty string is returned, never null.
    if (strLogo == null || strLogo.equals("") || strLogo.equals(strCustodianOID)) {
      sysLog.warn("No logo found for custodian OID '" + strCustodianOID + "'.");
      strLogo = "";
    }
    return strLogo;
  }
  
  public static void reloadLogoProperties() throws Exception {
	  // Replaces the whole mapping with a fresh load.
	  synchronized(objLogoMapping) { objLogoMapping = loadLogoMapping(); }	  
  }
  

	
}

//end.
