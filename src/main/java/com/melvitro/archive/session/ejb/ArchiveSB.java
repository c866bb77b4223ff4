/*
 * Stateless session bean with bean-managed transactions, reachable through both its local and
 * remote interface. startServers and stopServers print their argument and always throw, and
 * reloadCfg does nothing. showMonitorMemFrame creates a frame on its own thread and keeps it in a
 * static field, and closeMonitorMemFrame hides that frame and then calls srvSystemGC, which runs
 * garbage collection four times while printing memory use. getArchiveVersionInfo builds a
 * ReleaseInfo by loading a class by name.
 */
package com.melvitro.archive.session.ejb;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.melvitro.archive.session.interfaces.ArchiveSBLocal;
import com.melvitro.archive.session.interfaces.ArchiveSBRemote;
import com.melvitro.dto.base.Utilities;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.swing.JFrame;

@EJB(name = "java:app/archive/manager", beanInterface = ArchiveSBLocal.class)
@TransactionManagement(TransactionManagementType.BEAN)
@Stateless

public class ArchiveSB implements ArchiveSBLocal , ArchiveSBRemote
{
	private static final long serialVersionUID = 3541600178941003403L;

	public void startServers(String srvs) throws Exception
  {
    System.out.println("ArchiveSB.startServers >"+srvs);
    // Every call ends in this exception, so callers always see a failure.
    throw new Exception("not implemented startServers");
  }
  
	public void stopServers(String srvs) throws Exception 
 	{
    System.out.println("ArchiveSB.stopServers >"+srvs);
    throw new Exception("not implemented stopServers");
 	}

	public void reloadCfg() throws Exception
  {
  }

  public void showMonitorMemFrame() throws Exception
  {
    System.out.println("ArchiveSB.showMonitorMemFrame >");
    // The frame is made on a separate thread, so the call returns at once and the field may still
    // be null right after it.
    Thread td = new Thread()
    {
      public void run()
      {
        frame = new JFrame();
        frame.setBounds(400,10,0,0);
        frame.setVisible(true);
        // The frame is first shown on screen and then moved off screen with zero size, so it
        // exists while staying out of view.
        frame.setBounds(-100,-100,0,0);
      }
    };
    td.start();
  }

  public void closeMonitorMemFrame() throws Exception
  {
    System.out.println("ArchiveSB.closeMonitorMemFrame >");
		// Without an earlier showMonitorMemFrame the static frame is still null and nothing is hidden.
		JFrame f = frame;
		// The volatile field is read once into f, so the test and setVisible act on the same frame
		// even if another show call replaces it in between.
		if (f != null)
			f.setVisible(false);
    System.out.println("ArchiveSB.srvSystemGC ..... ");
		// Collection runs after the frame is hidden, whether or not a frame existed.
		srvSystemGC();
  }

	public void srvSystemGC() throws Exception
  {
    System.out.println("ArchiveSB.srvSystemGC usedMemory befor ... "+Utilities.usedMemoryToString());
    // Memory is printed once before and after each of the four collections, five lines in all.
    for(int i = 0; i < 4; i++)
    {
      System.gc (); 
      System.out.println("ArchiveSB.srvSystemGC "+i+" ... "+Utilities.usedMemoryToString());
    }
  }

  /**
   * loads the release info of the archive application by reflection
   */
	public ReleaseInfo getArchiveVersionInfo() throws Exception
  {
    // Throws ClassNotFoundException if the class is not on the classpath; newInstance needs an
    // accessible no-argument constructor, and the cast throws ClassCastException if the class is
    // not a ReleaseInfo.
    Class clazz = Class.forName("melvorio.AppReleaseInfo");
    return (ReleaseInfo) clazz.newInstance();
  }
  
  
	/**
	 * Static so every bean instance shares one frame; volatile so the reference set on the show
	 * thread is seen by closeMonitorMemFrame.
	 */
	private static volatile JFrame frame = null;
  
}
