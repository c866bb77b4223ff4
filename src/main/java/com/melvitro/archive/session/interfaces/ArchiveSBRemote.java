package com.melvitro.archive.session.interfaces;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.ejb.Remote;

/**
 * Remote view of ArchiveSB. It declares the same methods as ArchiveSBLocal, so any change has to
 * be made in both interfaces and in the bean.
 */
@Remote
public interface ArchiveSBRemote
{
  /**
   * start Servers 
   * @param servers
   * @throws Exception
   */
	public  void startServers(String servers) throws Exception;

  /**
   * stop Server 
   * @param servers
   * @throws Exception
   */
	public  void stopServers(String servers) throws Exception ;

  /**
   * reload configuration
   * @throws Exception
   */
	public void reloadCfg() throws Exception ;

  /**
   * show MonitorMemFrame     
   * @throws Exception
   */
  public void showMonitorMemFrame() throws Exception;

  /**
   * close MonitorMemFrame     
   * @throws Exception
   */
  public void closeMonitorMemFrame() throws Exception;

  /**
   * the System.gc() 4 times     
   * @throws Exception
   */
	public void srvSystemGC() throws Exception;

  /**
   * release info of the archive
   */
	public ReleaseInfo getArchiveVersionInfo() throws Exception;
  
  
}
