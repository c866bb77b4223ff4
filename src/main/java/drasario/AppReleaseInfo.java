/*
 * Supplies fixed release metadata through getters on a ReleaseInfo subclass. Each getter returns a
 * private static field, so every instance reports the same values. main passes this class to
 * JReleaseInfoViewer, which prints the data as text when the first argument is -t and otherwise
 * calls showInfo.
 */
package drasario;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  public Date getBuildDate() {
    return buildDate;
  }
  /**
   * The constructor argument counts milliseconds since the epoch, as java.util.Date expects.
   */
  private static Date buildDate = new Date(1469397470929L);

  public String getProject() {
    return project;
  }
  private static String project = "DrasaRio";

  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }
  private static String buildTimeStamp = "20160724-2357";

  public String getCopyright() {
    return copyright;
  }
  private static String copyright = "Example Vendor Inc.";

  public String getMail() {
    return mail;
  }
  private static String mail = "office@vendor.example";

  public String getVersion() {
    return version;
  }
  private static String version = "TS-3.2.0";

  public String getBuildRevision() {
    return buildRevision;
  }
  private static String buildRevision = "0";

  public String getCompany() {
    return company;
  }
  private static String company = "Example Vendor Inc.";

  public String getBuildHost() {
    return buildHost;
  }
  private static String buildHost = "jenkins 10.10.8.68";

  public String getBuildNumber() {
    return buildNumber;
  }
  private static String buildNumber = "111";

  public String getHome() {
    return home;
  }
  private static String home = "http://www.vendor.example";

  public static void main(String[] args) throws Exception {
    // Checking the length first keeps args[0] from throwing on an empty array. Any first argument
    // other than -t, or no argument at all, goes to showInfo.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
