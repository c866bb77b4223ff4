/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field set when the class loads. The main method passes this class to JReleaseInfoViewer and
 * picks text output or the info view from the first argument.
 */
package milezo;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Epoch milliseconds; getBuildDate hands every caller this same mutable Date instance, so a
   * caller that changes it changes what later calls return.
   */
  private static Date buildDate = new Date(1469397433965L);
  @Override
  public Date getBuildDate() { 
    return buildDate; 
  }

  private static String project = "SpiritHL7Mapping";
  @Override
  public String getProject() {
    return project;
  }

  /**
   * Kept apart from buildDate; nothing in this class keeps the two values consistent.
   */
  private static String buildTimeStamp = "20160724-2357";
  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Vendor GmbH.";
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

  private static String company = "Example Vendor GmbH.";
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

  public static void main(final String[] args) throws Exception {
    // The length check keeps args[0] from throwing on an empty array. Only an exact "-t" selects
    // text output; any other first argument, or none, shows the info view, and later arguments are
    // ignored.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
