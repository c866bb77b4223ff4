package com.melvitro.archive.config.runningmode;

import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.cfg.reload.define.ReloadStatus;
import com.lanbelor.service.control.dicom.DicomService;
import com.lanbelor.service.exception.StartAnalyzeException;
import com.lanbelor.service.exception.StartServiceException;
import com.lanbelor.service.exception.StopAnalyzeException;
import com.lanbelor.service.exception.StopServiceException;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.dicom.server.TMEDDicomService;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import org.w3c.dom.Element;

/**
 * Start/stop and configuration reload entry point of the SpiritDcmServices.
 * 
 *  Which of the arguments are set decides what is started or stopped:
 *  only device set: the device
 *  device and connection set: this connection
 *  device, connection and network_ae set: this called network_ae
 *  device, connection, network_ae and calling_ae set: this calling_ae
 *  device, connection, network_ae and service set: this service of the called network_ae
 *  device and service set: this device service
 */
public class DcmSrvRunningMode  extends DicomService implements CfgReloader
{
	/**
	 * call the implementation start service call and return from private call method the Element Prozess xml
	 * 
	 * @return Element
	 * @throws StartServiceException
	 */
  public Element start(String device, String connection, String network_ae, String calling_ae, String service) 
  throws StartServiceException {
    // Any failure inside call is rethrown as StartServiceException with only its message. The full
    // details are in the archive log written by call.
    try {
      return call(true,device,connection,network_ae,calling_ae,service);
    }catch (Exception e) {
      e.printStackTrace();
      throw new StartServiceException(e.getMessage());
    }
  }

  /**
   * call the implementation stop service call and return from private call method the Element Prozess xml
   * 
   * @return Element Prozess xml
   * @throws StopServiceException
   */
  public Element stop(String device, String connection, String network_ae, String calling_ae, String service) 
  throws StopServiceException 
  {
    // Same handling as start, but the failure is rethrown as StopServiceException.
    try {
      return call(false,device,connection,network_ae,calling_ae,service);
    }catch (Exception e) {
      e.printStackTrace();
      throw new StopServiceException(e.getMessage());
    }
  }

  /**
   * analyze mode start is not supported here; all real service running is in TMEDDicomService.
   * 
   * @return null
   */
  public Element startAnalyzeMode(String device, String connection, String network_ae, String calling_ae, String service) 
  throws StartAnalyzeException 
  {
    // Callers must accept null here.
    return null;    
  }
  /**
   * analyze mode stop is not supported here; all real service running is in TMEDDicomService.
   * 
   * @return null
   */
  public Element stopAnalyzeMode(String device, String connection, String network_ae, String calling_ae, String service)
  throws StopAnalyzeException 
  { return null;
   
  }


  /**
   * reload the configuration by the TMEDDicomService
   * @see CfgReloader#cfgReload
   */
  public ReloadStatus cfgReload() {
    try {
      // Any exception is turned into FAILED instead of being thrown, so callers see only the
      // status.
      TMEDDicomService.getInstance().reloadConfiguration(true);
      return ReloadStatus.SUCCESS;
    }catch (Exception e) {    
      e.printStackTrace();
      return ReloadStatus.FAILED;  
    }
  }

  /**
   * call the TMEDDicomService and return the Prozess xml element 
   * @return Element Prozess xml
   * @throws Exception
   */
  public Element getProzessXML() throws Exception {
    return  TMEDDicomService.getInstance().getProzessXml();
  }
  

  /**
   * call the TMEDDicomService to start or stop the requested part
   * return the TMEDDicomService Prozess xml after the service call
   * 
   * @param isStart true for start, false for stop
   * @return Element Prozess xml
   * @throws Exception
   */
  
  private Element call(boolean isStart,String device, String connection, String network_ae, String calling_ae, String service) 
  throws Exception 
  {
    // One log message covers the whole call. Each branch replaces its action and subject, and the
    // finally block writes it whether the call succeeds or fails.
    ArchiveLogMessage log = new ArchiveLogMessage(Action.ARCHIVE_SERVICE_START_STOP,
        "Tiani-Spirit-Archive start stop service "+DcmDeviceCfg.getInstance().getDeviceName());
    try {
      // Also used as the exception text when no argument combination matches.
      String msg="\r\ndevice >"+device+",connection >"+connection+",\r\nnetwork_ae >"+network_ae+",calling_ae >"+calling_ae+",service >"+service;
      log.addFinest("DcmSrvRunningMode call start stop :");
      log.addFinest(msg);
      
      // Every branch needs device to be non-null, and each branch needs an exact null pattern. Any
      // other combination ends in the final else, for example calling_ae together with service, or
      // network_ae without connection.
      if (device != null &&  connection == null && network_ae == null && calling_ae == null && service == null ) {                   
        DcmSrvCfgCreator.getSysLog().info("DcmSrvRunningMode.call device !!!!");

        if (isStart) { // start

          log.setAction(Action.START_DEVICE);
          log.setSubject("Tiani-Spirit-Archive startDevice .. "+DcmDeviceCfg.getInstance().getDeviceName());
          TMEDDicomService.getInstance().startDevice(log);                  
        } else {  // stop

          log.setAction(Action.STOP_DEVICE);
          log.setSubject("Tiani-Spirit-Archive stopDevice .. "+DcmDeviceCfg.getInstance().getDeviceName());
          TMEDDicomService.getInstance().stopDevice(log);
        }

      } else if (device != null && connection != null && network_ae == null && calling_ae == null && service == null ) {
        DcmSrvCfgCreator.getSysLog().info("DcmSrvRunningMode.call Connection !!!!");

        if (isStart) { // start

          log.setAction(Action.START_CONNECTION);
          log.setSubject("Tiani-Spirit-Archive startConnection .. "+connection);
          TMEDDicomService.getInstance().startConnection(connection,log);                  
        } else {  // stop

          log.setAction(Action.STOP_CONNECTION);
          log.setSubject("Tiani-Spirit-Archive stopConnection .. "+connection);
          TMEDDicomService.getInstance().stopConnection(connection,log);
        }

      } else if (device != null && connection != null && network_ae != null && calling_ae == null && service == null ) {
        DcmSrvCfgCreator.getSysLog().info("DcmSrvRunningMode.call Called !!!!");

        if (isStart) { // start

          log.setAction(Action.START_CALLED);
          log.setSubject("Tiani-Spirit-Archive startCalled .. "+connection+" / "+network_ae);
          TMEDDicomService.getInstance().startCalled(connection,network_ae,log);                  
        } else {  // stop

          log.setAction(Action.STOP_CALLED);
          log.setSubject("Tiani-Spirit-Archive stopCalled .. "+connection+" / "+network_ae);
          TMEDDicomService.getInstance().stopCalled(connection,network_ae,log);
        }

      } else if (device != null && connection != null && network_ae != null && calling_ae != null && service == null ) {
        if (isStart) { // start
          log.setAction(Action.START_CALLING);
          log.setSubject("Tiani-Spirit-Archive startCalling .. "+connection+" / "+network_ae+" / "+calling_ae);
          TMEDDicomService.getInstance().startCalling(connection,network_ae,calling_ae,log);                  
        } else {  // stop
          log.setAction(Action.STOP_CALLING);
          log.setSubject("Tiani-Spirit-Archive stopCalling .. "+connection+" / "+network_ae+" / "+calling_ae);
          TMEDDicomService.getInstance().stopCalling(connection,network_ae,calling_ae,log);
        }

      } else if (device != null && connection != null && network_ae != null && calling_ae == null && service != null ) {
        DcmSrvCfgCreator.getSysLog().info("DcmSrvRunningMode.call Service !!!!");

        if (isStart) { // start

          log.setAction(Action.START_SERVICE);
          log.setSubject("Tiani-Spirit-Archive startService .. "+connection+" / "+network_ae+" / "+service);
          TMEDDicomService.getInstance().startService(connection,network_ae,service,log);                  
        } else {  // stop
          log.setAction(Action.STOP_SERVICE);
          log.setSubject("Tiani-Spirit-Archive stopService .. "+connection+" / "+network_ae+" / "+service);
          TMEDDicomService.getInstance().stopService(connection,network_ae,service,log);
        }

      } else if (device != null && connection == null && network_ae == null && calling_ae == null && service != null ) {
        if (isStart) { // start
          log.setAction(Action.START_DEVICE_SERVICE);
          log.setSubject("Tiani-Spirit-Archive startDeviceService .. "+service);
          TMEDDicomService.getInstance().startDeviceService(service,log);                  
        } else { // stop
          log.setAction(Action.STOP_DEVICE_SERVICE);
          log.setSubject("Tiani-Spirit-Archive stopDeviceService .. "+service);
          TMEDDicomService.getInstance().stopDeviceService(service,log);
        }
      } else {
        // Thrown inside the try, so it is logged and rethrown by the catch like any other failure.
        throw new Exception("DcmSrvRunningMode.Error. no start stop call found for "+msg);
      }

      // Fetched only after the start or stop call has returned without an exception.
      return TMEDDicomService.getInstance().getProzessXml();
    } catch (Exception e) {
      log.addError("DcmSrvRunningMode error..  start stop service ..",e);
      // The original exception is recorded only in the log. The exception thrown here has no
      // message and no cause.
      throw new Exception();
    } finally {
      log.log();
    }
  }

  /**
   * return the name constant for identification
   * @return name
   */
  public String getName()  {  
    // Fixed name used to identify this service.
    return "SpiritDcmServices";
  }
  
}
