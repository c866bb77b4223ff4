/*
 * Keeps a process-wide map from string keys to the text true or false. It persists the map by Java
 * serialization to one file named RunningMode, in a directory resolved when the class loads. Each
 * setStart or setStop rewrites the whole file. read replaces the in-memory map with the file
 * contents, so entries set before read are lost.
 */
package com.melvitro.archive.config.runningmode;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class RunningMode implements Serializable {

  
  private static HashMap map=new HashMap();

  private static File fullFile;
  static{
    fullFile=null;
    
    
    File fileDir = ArchiveCodeMapper.instance().getPropFile("RunningModeDir","RunningMode","|RunningMode");
    
    // mkdirs creates any missing parent directories so that save can create the file inside them.
    fileDir.mkdirs();
    fullFile = new File(fileDir, "RunningMode");
  }
  
  
  
  public static void setStart(String key) {
    DcmSrvCfgCreator.getSysLog().info("RunningMode.setStart >"+key);
    map.put(key,"true");
    save();
  }
  
  public static void setStop(String key) {
    DcmSrvCfgCreator.getSysLog().info("RunningMode.setStop >"+key);
    map.put(key,"false");
    save();
  }
  
  /**
   * unknown keys are marked as started
   */
  public static boolean isStart(String key) {
    
    // A key seen for the first time is recorded as started and saved at once, so the first query
    // writes the file. Any stored value other than true answers false.
    if ( map.get(key) == null ) {
      setStart(key);
      return true;
    } else 
    if ( map.get(key).equals("true") ) {
      return true;
    } 
    
    return false;
    
  }
  
  
  /**
   * save the RunningMode file
   * 
   */
  public static void save() {
    try { // write the Hash map to the file
      // The whole map is written each time, replacing the file. If the write fails, the error is
      // only printed and the in-memory change stays.
      ObjectOutputStream objOut=new ObjectOutputStream(new FileOutputStream(fullFile));
      objOut.writeObject(map);
      objOut.close();      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
/**
 * read the RunningMode file for start set
 * set the internal HashMap
 * @param log 
 *
 */
public static void read(ArchiveLogMessage log) {

  try { // read the Hash map from the file
    
    log.addFine("RunningMode.read file >"+fullFile.getAbsolutePath());
    if ( !fullFile.exists() ) {
      log.addFinest("RunningMode file not exists .. create empty RunningMode map");
      
      // With no file, the map starts empty, and nothing is written until the next setStart,
      // setStop or first-time isStart.
      map=new HashMap();
      return;
    }
    ObjectInputStream objIn=new ObjectInputStream(new FileInputStream(fullFile));

    map=(HashMap)objIn.readObject();
    log.addFinest("RunningMode file exists RunningMode map >"+map);
    objIn.close();      
  } catch (Exception e) {
    log.addError("RunningMode.read error :",e);
  }
  
}


}
