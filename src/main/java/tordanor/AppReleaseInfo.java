/*
 * Serves fixed build and release metadata through getters that override the ReleaseInfo base, each
 * returning a static literal, so every instance reports the same values. The main entry hands this
 * class to a JReleaseInfoViewer and picks its text view or its info view from the first argument.
 */
package tordanor;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Created once at class load from an epoch-millisecond constant; the getter hands out this same
   * mutable Date, so a caller changing it changes what later calls see.
   */
  private static java.util.Date buildDate = new java.util.Date(1469397464106L);
  public java.util.Date getBuildDate()
  {
    return AppReleaseInfo.buildDate;
  }
  private static String project = "TordaNor";
  public String getProject()
  {
    return AppReleaseInfo.project;
  }
  private static String buildTimeStamp = "20160724-2357";
  public String getBuildTimeStamp()
  {
    return AppReleaseInfo.buildTimeStamp;
  }
  private static String copyright = "Example Vendor GmbH.";
  public String getCopyright()
  {
    return AppReleaseInfo.copyright;
  }
  private static String mail = "office@vendor.example";
  public String getMail()
  {
    return AppReleaseInfo.mail;
  }
  private static String version = "TS-3.2.0";
  public String getVersion()
  {
    return AppReleaseInfo.version;
  }
  private static String buildRevision = "0";
  public String getBuildRevision()
  {
    return AppReleaseInfo.buildRevision;
  }
  private static String company = "Example Vendor GmbH.";
  public String getCompany()
  {
    return AppReleaseInfo.company;
  }
  private static String buildHost = "jenkins 10.10.8.68";
  public String getBuildHost()
  {
    return AppReleaseInfo.buildHost;
  }
  private static String buildNumber = "111";
  public String getBuildNumber()
  {
    return AppReleaseInfo.buildNumber;
  }
  private static String home = "http://www.vendor.example";
  public String getHome()
  {
    return AppReleaseInfo.home;
  }
  
  public static void main(String[] args) throws Exception 
  { 
    // The length check runs first, so an empty argument array never reaches args[0]; only an exact
    // "-t" selects text output, and later arguments are ignored.
    if ((args.length != 0) && (args[0].equals("-t")))
    {
      JReleaseInfoViewer view =
          new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText(); 
    } 
    else 
    {
      // Reached with no arguments or any other first argument.
      JReleaseInfoViewer view =
        new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo(); 
    } 
  }
  
}
