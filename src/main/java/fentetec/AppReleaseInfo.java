/*
 * Supplies fixed release metadata through the ReleaseInfo getters, each of which returns a static
 * field set when the class loads. The main method passes the class object to JReleaseInfoViewer,
 * which either shows the information in its viewer or prints it as text.
 */
package fentetec;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Release information of this plugin.
 */
public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Stored as a millisecond epoch value, so getBuildDate hands back the same Date object on each
   * call, and a change one caller makes to it is seen by later callers.
   */
  private static java.util.Date buildDate = new Date(1469397496242L);

  @Override
  public java.util.Date getBuildDate() {
    return buildDate;
  }

  private static String project = "FenteTec";

  @Override
  public String getProject() {
    return project;
  }

  /**
   * This is a preformatted string kept apart from buildDate; neither getter derives one from the
   * other.
   */
  private static String buildTimeStamp = "20160724-2358";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Vendor.";

  @Override
  public String getCopyright() {
    return copyright;
  }

  private static String mail = "office@vendor.example";

  @Override
  public String getMail() {
    return mail;
  }

  private static String version = "TS-3.2.0";

  @Override
  public String getVersion() {
    return version;
  }

  private static String buildRevision = "0";

  @Override
  public String getBuildRevision() {
    return buildRevision;
  }

  private static String company = "Example Vendor.";

  @Override
  public String getCompany() {
    return company;
  }

  private static String buildHost = "jenkins 10.10.8.68";

  @Override
  public String getBuildHost() {
    return buildHost;
  }

  private static String buildNumber = "111";

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  private static String home = "http://www.vendor.example";

  @Override
  public String getHome() {
    return home;
  }

  // "-t" prints the release information as text, otherwise it is shown in the viewer
  public static void main(String[] args) throws Exception {
    // Only the first argument is checked, and the length test keeps args[0] from throwing on an
    // empty array. Anything other than exactly "-t" (for example "-T") opens the viewer, and extra
    // arguments are ignored.
    if (args.length == 0 || !args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      // Both branches build the viewer from the class object rather than an instance; only the
      // final call differs.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
