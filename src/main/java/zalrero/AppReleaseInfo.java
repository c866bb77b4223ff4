/*
 * Supplies fixed build and release details to a release-info viewer and starts that viewer from
 * the command line. Private static fields hold the values, and one getter per field reads them
 * out. main hands the class itself to the viewer; "-t" as the first argument selects text output,
 * and anything else opens the info display.
 */
package zalrero;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {


  public AppReleaseInfo()
  {
  }

  /**
   * Returns the shared Date object itself, so a caller that changes it changes what every later
   * call returns.
   */
  public Date getBuildDate()
  {
    return buildDate;
  }

  public String getProject()
  {
    return project;
  }

  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  public String getCopyright()
  {
    return copyright;
  }

  public String getMail()
  {
    return mail;
  }

  public String getVersion()
  {
    return version;
  }

  public String getBuildRevision()
  {
    return buildRevision;
  }

  public String getCompany()
  {
    return company;
  }

  public String getBuildHost()
  {
    return buildHost;
  }

  public String getBuildNumber()
  {
    return buildNumber;
  }

  public String getHome()
  {
    return home;
  }

  /**
   * Shows the release info, as text with "-t", otherwise in the viewer.
   * @param aArgs String[]
   */
  public static void main(String[] aArgs) throws Exception {
    // The length check runs first, so starting with no arguments never indexes an empty array and
    // falls through to the info display.
    if (aArgs.length != 0 && aArgs[0].equals("-t"))
    {
      /** Create JReleaseInfo Viewer with class to display */
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText(); /** display release info as text */
    }
    else {
      /** Create JReleaseInfo Viewer with class to display */
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }


  /**
   * These are static and set when the class loads, so every instance and getter reports the same
   * values.
   */
  private static Date buildDate = new Date(1469397378941L);
  private static String project = "ZalreRo";
  private static String buildTimeStamp = "20160724-2356";
  private static String copyright = "Acme Medical GmbH.";
  private static String mail = "office@acme-medical.example";
  private static String version = "TS-3.2.0";
  private static String buildRevision = "0";
  private static String company = "Acme Medical GmbH.";
  private static String buildHost = "jenkins 10.10.8.68";
  private static String buildNumber = "111";
  private static String home = "http://www.acme-medical.example";
}
