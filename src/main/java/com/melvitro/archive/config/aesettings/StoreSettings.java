/*
 * Holds the store-side settings for one configuration, loaded from a ConfigEntry by
 * setStoreSettings. That method calls the individual setters in a fixed order. The flush, CStore
 * and crypt choices are each kept twice: once as the raw config string, which toString and
 * logSettings print, and once as an int code matched against the public constants. An unrecognised
 * string makes the setter throw an Exception. The object-exists choice becomes a pair of boolean
 * flags rather than an int. The remaining settings are plain booleans and strings copied from the
 * entry, with field defaults in place until loading.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.melvitro.archive.log.ArchiveLogMessage;

public class StoreSettings
{
  /**
   * Int code of the flush mode, one of the *_ON_RELEASE_I constants. It is written only by
   * setFlushToDBOnRelease and starts as NO_FLUSH_ON_RELEASE_I.
   */
  private int flushToDBOnRelease = 0;
  public static final int NO_FLUSH_ON_RELEASE_I = 0;
  public static final int FLUSH_THREADED_ON_RELEASE_I = 1;
  public static final int FLUSH_NOT_THREADED_ON_RELEASE_I = 2;
  
  /**
   * Config strings matched exactly and case-sensitively with equals; each selects the int constant
   * of the same name with an _I suffix.
   */
  public static final String NO_FLUSH_ON_RELEASE = "NO_FLUSH_ON_RELEASE";
  public static final String FLUSH_THREADED_ON_RELEASE = "FLUSH_THREADED_ON_RELEASE";
  public static final String FLUSH_NOT_THREADED_ON_RELEASE = "FLUSH_NOT_THREADED_ON_RELEASE";
  
  /**
   * Int code of the CStore implementation, one of the *_CSTORE_IMPL constants. It stays
   * NORMAL_CSTORE_IMPL until setUsedCStoreImpl accepts a value.
   */
  private int usedCStoreImpl = 0;
  public static final int NORMAL_CSTORE_IMPL = 0;
  public static final int SPOOL_TO_FILE_CSTORE_IMPL = 1;
  public static final int CLUSTER_CSTORE_IMPL = 2;
  public static final int FILE_FORWARD_CSTORE_IMPL = 3;
  
  public static final String NORMAL_CSTORE = "NORMAL_CSTORE";  
  public static final String SPOOL_TO_FILE_CSTORE = "SPOOL_TO_FILE_CSTORE";
  public static final String CLUSTER_CSTORE = "CLUSTER_CSTORE";
  /**
   * A config entry must carry this constant's text exactly for setUsedCStoreImpl to select
   * FILE_FORWARD_CSTORE_IMPL.
   */
  public static final String FILE_FORWARD_CSTORE = "FILE_FORWARD_CSTORE_IMPL";
  
 
  
  /**
   * Int code of the crypt mode, one of NO_CRYPT_IMPL, PSEUDONYMIZE_IMPL or ANONYMIZE_IMPL; it
   * stays NO_CRYPT_IMPL until setCryptImpl accepts a value.
   */
  private int usedCryptImpl = 0;
  public static final int NO_CRYPT_IMPL = 0;
  public static final int PSEUDONYMIZE_IMPL = 1;
  public static final int ANONYMIZE_IMPL = 2;
  
  public static final String NO_CRYPT = "NO_CRYPT";
  public static final String PSEUDONYMIZE = "PSEUDONYMIZE";
  public static final String ANONYMIZE = "ANONYMIZE";  
  
  
  /**
   * Raw config strings, null until set. Java names are case-sensitive, so UsedCStoreImpl and
   * UsedCryptImpl are separate from the int fields usedCStoreImpl and usedCryptImpl, and their
   * setters write both.
   */
  private String StoreConfigName;
  private String UsedFlushToDBImpl;
  private String UsedCStoreImpl;
  private String UsedCryptImpl;
  private String UsedObjectExistsImpl;
  
  /**
   * The secret of the hash the patient IDs are pseudonymised with (CryptKey, see CryptData).
   */
  private String cryptKey;
  
  /**
   * Object-exists flags, all false by default. setObjectExistsImpl sets exactly one main flag (DB
   * or FS) plus the one mode flag under it.
   */
  private boolean UsedCachedDcmToDtoReader;
  private boolean DBCheckInstanceExists;
  private boolean DBCheckInstanceExists_ERROR;
  private boolean DBCheckInstanceExists_SUCCESS;
  private boolean FSCheckInstanceExists;
  private boolean FSCheckInstanceExists_ERROR;
  private boolean FSCheckInstanceExists_SUCCESS;
  private boolean FSCheckInstanceExists_SUCCESS_DB_UPDATE;

  
  /**
   * Exact strings accepted for ObjectExistsImpl, compared after trimming.
   */
  private static final String DBCheckInstanceExists_SUCCESS_IMPL = "DBCheckInstanceExists_SUCCESS";
  private static final String DBCheckInstanceExists_ERROR_IMPL = "DBCheckInstanceExists_ERROR";
  private static final String FSCheckInstanceExists_ERROR_IMPL = "FSCheckInstanceExists_ERROR";
  private static final String FSCheckInstanceExists_SUCCESS_IMPL = "FSCheckInstanceExists_SUCCESS";
  private static final String FSCheckInstanceExists_SUCCESS_DB_UPDATE_IMPL = "FSCheckInstanceExists_SUCCESS_DB_UPDATE";
  /**
   * Defaults to true when no config has been loaded.
   */
  private boolean checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed = true;
  
  
  private boolean AddCalledToContainerFind = false;
  private boolean Md5CheckOfWrittenFile = false;
  
  
  
  
  private boolean inverseAllowedCallingAets = false;
  
  
  /**
   * Defaults to true, unlike the two flags above, which default to false.
   */
  private boolean storeDcmHeaderInDb = true;


  /**
   * @return the checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed
   */
  public boolean isCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed()
  {
    return checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed;
  }


  /**
   * @param checkIfIdsEqualIfSUCCESSDBUPDATEIsUsed the checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed to set
   */
  public void setCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed(boolean checkIfIdsEqualIfSUCCESSDBUPDATEIsUsed)
  {
    checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed = checkIfIdsEqualIfSUCCESSDBUPDATEIsUsed;
  }


  /**
   * @return the storeConfigName
   */
  public String getStoreConfigName()
  {
    return StoreConfigName;
  }


  /**
   * @param storeConfigName the storeConfigName to set
   */
  public void setStoreConfigName(String storeConfigName)
  {
    StoreConfigName = storeConfigName;
  }


  /**
   * @return the usedCachedDcmToDtoReader
   */
  public boolean isUsedCachedDcmToDtoReader()
  {
    return UsedCachedDcmToDtoReader;
  }


  /**
   * @param usedCachedDcmToDtoReader the usedCachedDcmToDtoReader to set
   */
  public void setUsedCachedDcmToDtoReader(boolean usedCachedDcmToDtoReader)
  {
    UsedCachedDcmToDtoReader = usedCachedDcmToDtoReader;
  }


  /**
   * @param usedFlushToDBImpl the usedFlushToDBImpl to set
   * @throws Exception 
   */
  public void setUsedFlushToDBImpl(String usedFlushToDBImpl) throws Exception
  {
    // The raw string is stored before parsing. On an invalid value, UsedFlushToDBImpl keeps the
    // rejected text while flushToDBOnRelease keeps its previous code.
    UsedFlushToDBImpl = usedFlushToDBImpl;
    setFlushToDBOnRelease(usedFlushToDBImpl);
  }
  
  /**
   * @param flushToDBOnReleaseStr
   * @throws Exception 
   */
  public void setFlushToDBOnRelease(String flushToDBOnReleaseStr) throws Exception
  {
    // equals is called on the constant, so a null argument matches no branch and reaches the throw
    // instead of a NullPointerException. Example: "FLUSH_THREADED_ON_RELEASE" gives code 1.
    if (NO_FLUSH_ON_RELEASE.equals(flushToDBOnReleaseStr))
    {
      flushToDBOnRelease = NO_FLUSH_ON_RELEASE_I;    
    }
    else if (FLUSH_THREADED_ON_RELEASE.equals(flushToDBOnReleaseStr))
    {
      flushToDBOnRelease = FLUSH_THREADED_ON_RELEASE_I;
    }
    else if (FLUSH_NOT_THREADED_ON_RELEASE.equals(flushToDBOnReleaseStr))
    {
      flushToDBOnRelease = FLUSH_NOT_THREADED_ON_RELEASE_I;
    }
    else
    {
      throw new Exception("StoreSettings setUsedMandantImpl ... no impl found with value >" + 
                          flushToDBOnReleaseStr + " \r\n" + 
                          "---> use " + NO_FLUSH_ON_RELEASE + " or " + FLUSH_THREADED_ON_RELEASE + 
                          " or " + FLUSH_NOT_THREADED_ON_RELEASE + "<---");          
    }    
  }


  /**
   * @param usedCStoreImpl the usedCStoreImpl to set
   * @throws Exception 
   */
  public void setUsedCStoreImpl(String usedCStoreImpl) throws Exception
  {
    // As with the flush setting, the raw string is kept even if the value is then rejected, and
    // this.usedCStoreImpl keeps its previous code. For example, "CLUSTER_CSTORE" gives code 2.
    UsedCStoreImpl = usedCStoreImpl;
    if (NORMAL_CSTORE.equals(usedCStoreImpl))
    {
      this.usedCStoreImpl = NORMAL_CSTORE_IMPL;
    }
    else if (CLUSTER_CSTORE.equals(usedCStoreImpl))
    {
      this.usedCStoreImpl = CLUSTER_CSTORE_IMPL;
    }
    else if (SPOOL_TO_FILE_CSTORE.equals(usedCStoreImpl))
    {
      this.usedCStoreImpl = SPOOL_TO_FILE_CSTORE_IMPL;
    }
    else if (FILE_FORWARD_CSTORE.equals(usedCStoreImpl))
    {
      this.usedCStoreImpl = FILE_FORWARD_CSTORE_IMPL;
    }
    else
    {
      throw new Exception("DcmSrvNetworkAeCfg setUsedCStoreImpl ... no impl found with value >" + 
                           usedCStoreImpl + " \r\n" + 
                          "---> use " + NORMAL_CSTORE + " or " + SPOOL_TO_FILE_CSTORE + " or " +
                          CLUSTER_CSTORE + " <---");    
    }    
  }
  
  
  //CryptData (NO_CRYPT OR PSEUDONYMIZE OR ANONYMIZE )
  public void setCryptImpl(String cryptImpl) throws Exception
  {
    UsedCryptImpl = cryptImpl;
    // A null cryptImpl matches no constant and throws. "ANONYMIZE" gives code 2.
    if (NO_CRYPT.equals(cryptImpl))
    {
      usedCryptImpl = NO_CRYPT_IMPL;
    }
    else if (PSEUDONYMIZE.equals(cryptImpl))
    {
      usedCryptImpl = PSEUDONYMIZE_IMPL;
    }
    else if (ANONYMIZE.equals(cryptImpl))
    {
      usedCryptImpl = ANONYMIZE_IMPL;
    }
    else
    {
      throw new Exception("DcmSrvNetworkAeCfg setCryptImpl ... no impl found with value >" + 
                           cryptImpl + " \r\n" + 
                          "---> use " + NO_CRYPT + " or " + PSEUDONYMIZE + " or " +
                          ANONYMIZE + " <---");    
    }      
  }


  

  /**
   * Returns 0, 1 or 2, matching the *_ON_RELEASE_I constants.
   */
  public int getFlushToDBOnRelease()
  {
    return flushToDBOnRelease;
  }

  /**
   * Returns one of the four *_CSTORE_IMPL codes, from 0 to 3.
   */
  public int getUsedCStoreImpl()
  {
    return usedCStoreImpl;
  }
  

  @Override
  public String toString()
  {
    // Prints the raw strings and some of the booleans. cryptKey, the object-exists flags and
    // checkIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed are not included.
    StringBuffer sb = new StringBuffer("\r\n------------------------ StoreSettings ------------------------\r\n");
    sb.append("UsedCachedDcmToDtoReader = " + UsedCachedDcmToDtoReader + "\r\n");
    sb.append("UsedFlushToDBImpl = " + UsedFlushToDBImpl + "\r\n");
    sb.append("StoreConfigName = " + StoreConfigName + "\r\n");
    sb.append("UsedCStoreImpl = " + UsedCStoreImpl + "\r\n");
    sb.append("UsedCryptImpl = " + UsedCryptImpl + "\r\n");
    sb.append("UsedObjectExistsImpl = " + UsedObjectExistsImpl + "\r\n");
    sb.append("AddCalledToContainerFind = " + AddCalledToContainerFind + "\r\n");
    sb.append("Md5CheckOfWrittenFile = " + Md5CheckOfWrittenFile + "\r\n");
    sb.append("inverseAllowedCallingAets = " + inverseAllowedCallingAets + "\r\n");
    sb.append("storeDcmHeaderInDb = " + storeDcmHeaderInDb + "\r\n");

    return sb.toString();
  }
  
  
  public void logSettings(ArchiveLogMessage log)
  {
    // Writes the header with the config name through addFine and each value through addFinest,
    // covering the same fields as toString.
    log.addFine(" ------------------------------- StoreSettings StoreConfigName = " + StoreConfigName );
    log.addFinest(" UsedCachedDcmToDtoReader = " + UsedCachedDcmToDtoReader );
    log.addFinest(" UsedFlushToDBImpl = " + UsedFlushToDBImpl );
    log.addFinest(" UsedCStoreImpl = " + UsedCStoreImpl );
    log.addFinest(" UsedCryptImpl = " + UsedCryptImpl );
    log.addFinest(" UsedObjectExistsImpl = " + UsedObjectExistsImpl );
    log.addFinest(" AddCalledToContainerFind = " + AddCalledToContainerFind);
    log.addFinest(" Md5CheckOfWrittenFile = " + Md5CheckOfWrittenFile);
    log.addFinest(" inverseAllowedCallingAets = " + inverseAllowedCallingAets);
    log.addFinest(" storeDcmHeaderInDb = " + storeDcmHeaderInDb);
  }


  /**
   * Called only from setStoreSettings. trim on a null argument throws a NullPointerException
   * before any field changes. Example: " FSCheckInstanceExists_SUCCESS " is trimmed and sets
   * FSCheckInstanceExists and FSCheckInstanceExists_SUCCESS. Flags are only ever set to true here
   * and never cleared.
   */
  private void setObjectExistsImpl(String objectExistsImpl) throws Exception
  {
    objectExistsImpl = objectExistsImpl.trim();
    UsedObjectExistsImpl = objectExistsImpl;
    if (DBCheckInstanceExists_SUCCESS_IMPL.equals(objectExistsImpl))
    {
      DBCheckInstanceExists = true;
      DBCheckInstanceExists_SUCCESS = true;
    }
    else if (DBCheckInstanceExists_ERROR_IMPL.equals(objectExistsImpl))
    {
      DBCheckInstanceExists = true;
      DBCheckInstanceExists_ERROR = true;
    }
    else if (FSCheckInstanceExists_ERROR_IMPL.equals(objectExistsImpl))
    {
      FSCheckInstanceExists = true;
      FSCheckInstanceExists_ERROR = true;
    }
    else if (FSCheckInstanceExists_SUCCESS_IMPL.equals(objectExistsImpl))
    {
      FSCheckInstanceExists = true;
      FSCheckInstanceExists_SUCCESS = true;
    }
    else if (FSCheckInstanceExists_SUCCESS_DB_UPDATE_IMPL.equals(objectExistsImpl))
    {
      FSCheckInstanceExists = true;
      FSCheckInstanceExists_SUCCESS_DB_UPDATE = true;
    }    
    else 
    {
      // UsedObjectExistsImpl already holds the rejected trimmed text when this throws.
      throw new Exception("setObjectExistsImpl unknown >" + objectExistsImpl);
    }
  }


  /**
   * @param cfgE
   * @throws Exception 
   */
  public void setStoreSettings(ConfigEntry cfgE) throws Exception
  {
    // Each step may throw. Settings applied before the failing step keep their new values, and
    // later ones keep their old values or defaults. For example, a bad UsedCStoreImpl leaves the
    // crypt mode, cryptKey and the last four booleans unchanged.
    setStoreConfigName(cfgE.getStringValue("StoreConfigName"));
    setUsedCachedDcmToDtoReader(cfgE.getBooleanValue("UsedCachedDcmToDtoReader"));
    setObjectExistsImpl(cfgE.getStringValue("ObjectExistsImpl"));
    setUsedFlushToDBImpl(cfgE.getStringValue("UsedFlushToDBImpl"));
    setUsedCStoreImpl(cfgE.getStringValue("UsedCStoreImpl"));  
    setCryptImpl(cfgE.getStringValue("CryptData"));
    // CryptKey is copied without validation, unlike CryptData on the line above.
    cryptKey = cfgE.getStringValue("CryptKey");
    setAddCalledToContainerFind(cfgE.getBooleanValue("AddCalledToContainerFind"));
    setMd5CheckOfWrittenFile(cfgE.getBooleanValue("Md5CheckOfWrittenFile"));
    setInverseAllowedCallingAets(cfgE.getBooleanValue("InverseAllowedCallingAets"));
    setStoreDcmHeaderInDb(cfgE.getBooleanValue("StoreDcmHeaderInDb"));
    setCheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed(cfgE.getBooleanValue("CheckIfIdsEqualIfSUCCESS_DB_UPDATEIsUsed"));
    
    
  }


  /**
   * @return the usedCryptImpl
   */
  public int getUsedCryptImpl()
  {
    // Returns 0, 1 or 2, matching the *_IMPL crypt constants.
    return usedCryptImpl;
  }


 
  
  /**
   * @return the usedCryptImpl
   */
  public String getUsedCryptCfgStr()
  {
    // Returns the raw CryptData string, which may hold a rejected value if setCryptImpl threw.
    return UsedCryptImpl;
  }


  /**
   * @return the CryptKey, null if not set
   */
  public String getCryptKey()
  {
    return cryptKey;
  }


  /**
   * @return the dBCheckInstanceExists
   */
  public boolean isDBCheckInstanceExists()
  {
    return DBCheckInstanceExists;
  }


  /**
   * @return the dBCheckInstanceExists_ERROR
   */
  public boolean isDBCheckInstanceExists_ERROR()
  {
    return DBCheckInstanceExists_ERROR;
  }


  /**
   * @return the dBCheckInstanceExists_SUCCESS
   */
  public boolean isDBCheckInstanceExists_SUCCESS()
  {
    return DBCheckInstanceExists_SUCCESS;
  }


  /**
   * @return the fSCheckInstanceExists
   */
  public boolean isFSCheckInstanceExists()
  {
    return FSCheckInstanceExists;
  }


  /**
   * @return the fSCheckInstanceExists_ERROR
   */
  public boolean isFSCheckInstanceExists_ERROR()
  {
    return FSCheckInstanceExists_ERROR;
  }


  /**
   * @return the fSCheckInstanceExists_SUCCESS
   */
  public boolean isFSCheckInstanceExists_SUCCESS()
  {
    return FSCheckInstanceExists_SUCCESS;
  }


  /**
   * @return the usedObjectExistsImpl
   */
  public String getUsedObjectExistsImpl()
  {
    return UsedObjectExistsImpl;
  }


  /**
   * @return the fSCheckInstanceExists_SUCCESS_DB_UPDATE
   */
  public boolean isFSCheckInstanceExists_SUCCESS_DB_UPDATE()
  {
    return FSCheckInstanceExists_SUCCESS_DB_UPDATE;
  }


  /**
   * @return the addCalledToContainerFind
   */
  public boolean isAddCalledToContainerFind()
  {
    return AddCalledToContainerFind;
  }


  /**
   * @param addCalledToContainerFind the addCalledToContainerFind to set
   */
  public void setAddCalledToContainerFind(boolean addCalledToContainerFind)
  {
    AddCalledToContainerFind = addCalledToContainerFind;
  }


  /**
   * @return the md5CheckOfWrittenFile
   */
  public boolean isMd5CheckOfWrittenFile()
  {
    return Md5CheckOfWrittenFile;
  }


  /**
   * @param md5CheckOfWrittenFile the md5CheckOfWrittenFile to set
   */
  public void setMd5CheckOfWrittenFile(boolean md5CheckOfWrittenFile)
  {
    Md5CheckOfWrittenFile = md5CheckOfWrittenFile;
  }


  /**
   * @return the inverseAllowedCallingAets
   */
  public boolean isInverseAllowedCallingAets()
  {
    return inverseAllowedCallingAets;
  }


  /**
   * @param inverseAllowedCallingAets the inverseAllowedCallingAets to set
   */
  public void setInverseAllowedCallingAets(boolean inverseAllowedCallingAets)
  {
    this.inverseAllowedCallingAets = inverseAllowedCallingAets;
  }


  /**
   * @return the storeDcmHeaderInDb
   */
  public boolean isStoreDcmHeaderInDb()
  {
    return storeDcmHeaderInDb;
  }


  /**
   * @param storeDcmHeaderInDb the storeDcmHeaderInDb to set
   */
  public void setStoreDcmHeaderInDb(boolean storeDcmHeaderInDb)
  {
    this.storeDcmHeaderInDb = storeDcmHeaderInDb;
  }

}
