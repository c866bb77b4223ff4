/*
 * Supplies fixed release metadata to the ReleaseInfo base class by overriding each getter to
 * return a private static value. Its main method shows that metadata through JReleaseInfoViewer.
 */
package selnerio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
 
  /**
   * Stored as epoch milliseconds. The getter returns this one shared Date object on every call
   * instead of a new one.
   */
  private  static Date buildDate = new Date(1469397449086L);
  @Override
  public Date getBuildDate()
  {
    return buildDate;
  }
  
  private  static String project = "SelneRio";
  @Override
  public String getProject()
  {
    return project;
  }
  
  /**
   * Kept apart from buildDate; nothing here derives one from the other.
   */
  private  static String buildTimeStamp = "20160724-2357";
  @Override
  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }
  
  private  static String copyright = "Example Vendor GmbH.";
  @Override
  public String getCopyright()
  {
    return copyright;
  }
  
  private  static String mail = "office@vendor.example";
  @Override
  public String getMail()
  {
    return mail;
  }
  
  private  static String version = "TS-3.2.0";
  @Override
  public String getVersion()
  {
    return version;
  }
  
  private  static String buildRevision = "0";
  @Override
  public String getBuildRevision()
  {
    return buildRevision;
  }
  
  private  static String company = "Example Vendor GmbH.";
  @Override
  public String getCompany()
  {
    return company;
  }
  
  private  static String buildHost = "jenkins 10.10.8.68";
  @Override
  public String getBuildHost()
  {
    return buildHost;
  }
  
  private  static String buildNumber = "111";
  @Override
  public String getBuildNumber()
  {
    return buildNumber;
  }
  
  private  static String home = "http://www.vendor.example";
  @Override
  public String getHome()
  {
    return home;
  }
  
  public static void main(final String[] args) throws Exception
  { 
    // Only an exact first argument "-t" selects text output. No arguments, or any other first
    // argument such as "-T", opens the info view, and later arguments are ignored.
    if (args.length == 0 || !args[0].equals("-t"))
    {
      // Both branches pass the class object rather than an instance and differ only in which
      // display call follows.
      final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();      
    }
    else
    {
      final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();      
    }
  } 
}
