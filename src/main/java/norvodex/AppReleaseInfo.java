/*
 * Supplies fixed build metadata for the component by overriding each ReleaseInfo getter to return
 * a private static field set when the class loads. The main method passes this class to
 * JReleaseInfoViewer, which shows either the info summary or the release text.
 */
package norvodex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
  * Information about the build of this component.
  */
public class AppReleaseInfo
extends ReleaseInfo {

  /**
   * Built once from a millisecond epoch value at class load, so every getBuildDate call returns
   * this same shared Date object.
   */
  private static  Date      buildDate = new Date(1469397412344L);

  @Override
  public Date getBuildDate() {
    return buildDate;
  }

  private static  String    project = "NorvoDex";

  @Override
  public String getProject() {
    return project;
  }

  /**
   * Kept separately from buildDate; nothing in this class keeps the two consistent.
   */
  private static  String    buildTimeStamp = "20160724-2356";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static  String    copyright = "Sample Vendor Co.";

  @Override
  public String getCopyright() {
    return copyright;
  }

  private static  String    mail = "office@vendor.example";

  @Override
  public String getMail() {
    return mail;
  }

  private static  String    version = "TS-3.2.0";

  @Override
  public String getVersion() {
    return version;
  }

  private static  String    buildRevision = "0";

  @Override
  public String getBuildRevision() {
    return buildRevision;
  }

  private static  String    company = "Sample Vendor Co.";

  @Override
  public String getCompany() {
    return company;
  }

  private static  String    buildHost = "jenkins 10.10.8.68";

  @Override
  public String getBuildHost() {
    return buildHost;
  }

  private static  String    buildNumber = "111";

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  private static  String    home = "http://www.vendor.example";

  @Override
  public String getHome() {
    return home;
  }


  /**
    * main. Shows basic release info, or the release text if specified.
    * @param args no args: Info, "-t": release text.
    */
  public static void
  main(final String[] args)
  throws Exception {
    // The length check runs first, so a run with no arguments shows info without indexing args.
    // Only an exact first argument of "-t" selects the text view, and any further arguments are
    // ignored.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
