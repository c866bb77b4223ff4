/*
 * Fixed release metadata lives in private static fields, and each overridden ReleaseInfo getter
 * returns its field unchanged, so every instance reports the same values. The main method passes
 * this class to a JReleaseInfoViewer, which either prints the details as text or shows the info
 * view.
 */
package mivitix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
  /**
   * Built from milliseconds since the epoch; getBuildDate returns this same Date instance on every
   * call.
   */
  private static Date buildDate = new Date(1469397393075L);
  @Override
  public Date getBuildDate()
    { return buildDate; }

  private static String project = "MiviTix";
  @Override
  public String getProject()
    { return project; }

  private static String buildTimeStamp = "20160724-2356";
  @Override
  public String getBuildTimeStamp()
    { return buildTimeStamp; }

  private static String copyright = "Example Vendor Ltd.";
  @Override
  public String getCopyright()
    { return copyright; }

  private static String mail = "office@vendor.example";
  @Override
  public String getMail()
    { return mail; }

  private static String version = "TS-3.2.0";
  @Override
  public String getVersion()
    { return version; }

  private static String buildRevision = "0";
  @Override
  public String getBuildRevision()
    { return buildRevision; }

  private static String company = "Example Vendor Ltd.";
  @Override
  public String getCompany()
    { return company; }

  private static String buildHost = "jenkins 10.10.8.68";
  @Override
  public String getBuildHost()
    { return buildHost; }

  private static String buildNumber = "111";
  @Override
  public String getBuildNumber()
    { return buildNumber; }

  private static String home = "http://www.vendor.example";
  @Override
  public String getHome()
    { return home; }

  // "-t" prints the release info as text, otherwise the info view is shown
  public static void main(String[] args) throws Exception
    { if ((args.length!=0) && (args[0].equals("-t")))
      { JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        // The length check keeps args[0] from throwing on an empty array; only the first argument
        // is examined and any further ones are ignored.
        view.showText(); }
      else
      { JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        // Reached with no arguments or any first argument not exactly "-t", since equals is
        // case-sensitive.
        view.showInfo(); }
    }
}
