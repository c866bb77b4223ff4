/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters with constants held in
 * static fields. Its main method hands this class to JReleaseInfoViewer, which shows the data as
 * plain text or interactively.
 */
package telrilor;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * The getters are instance methods but read static fields, so every instance reports the same
 * values.
 */
public class AppReleaseInfo extends ReleaseInfo
{

  public Date getBuildDate()
  {
    return buildDate;
  }
  /**
   * The getter returns this one shared Date object, not a new copy per call.
   */
  static private Date buildDate = new java.util.Date(1469397383362L);

  public String getProject()
  {
    return project;
  }
  static private String project = "TelriLor";

  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }
  static private String buildTimeStamp = "20160724-2356";

  public String getCopyright()
  {
    return copyright;
  }
  static private String copyright = "Example Vendor GmbH.";

  public String getMail()
  {
    return mail;
  }
  static private String mail = "office@vendor.example";

  public String getVersion()
  {
    return version;
  }
  static private String version = "TS-3.2.0";

  public String getBuildRevision()
  {
    return buildRevision;
  }
  static private String buildRevision = "0";

  public String getCompany()
  {
    return company;
  }
  static private String company = "Example Vendor GmbH.";

  public String getBuildHost()
  {
    return buildHost;
  }
  static private String buildHost = "jenkins 10.10.8.68";

  public String getBuildNumber()
  {
    return buildNumber;
  }
  static private String buildNumber = "111";

  public String getHome()
  {
    return home;
  }
  static private String home = "http://www.vendor.example";


  /**
   * Shows the release info, as text with "-t", otherwise interactively.
   */
  public static void main (String[] args) throws Exception
  {
    // The length check comes first so that an empty argument list never reaches args[0]. The match
    // is exact and case-sensitive, so any other first argument falls through to the interactive
    // view.
    if (args.length != 0 && args[0].equals( "-t" )) {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
      view.showInfo();
    }
  }
  
}
