/*
 * Serves fixed build metadata from static fields through ReleaseInfo getters, so every instance
 * reports the same values; main passes the class to JReleaseInfoViewer and picks text or
 * interactive output from the first argument.
 */
package valnelio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Fixed build metadata served through getters.
 */
public class AppReleaseInfo extends ReleaseInfo {
  /**
   * Milliseconds since the epoch.
   */
  private static Date buildDate = new Date(1469397445080L);
  /**
   * Hands out the one static Date, so a caller that changes it changes what every instance
   * reports.
   */
  public Date getBuildDate() { return buildDate; }
  
  private static String project = "ValneLio";
  public String getProject() { return project; }
  
  /**
   * Stored apart from buildDate; nothing here keeps the two in step.
   */
  private static String buildTimeStamp = "20160724-2357";
  public String getBuildTimeStamp() { return buildTimeStamp; }
  
  private static String copyright = "Example Health GmbH.";
  public String getCopyright() { return copyright; }
  
  private static String mail = "office@examplehealth.example";
  public String getMail() { return mail; }
  
  private static String version = "TS-3.2.0";
  public String getVersion() { return version; }
  
  private static String buildRevision = "0";
  public String getBuildRevision() { return buildRevision; }
  
  private static String company = "Example Health GmbH.";
  public String getCompany() { return company; }
  
  private static String buildHost = "jenkins 10.10.8.68";
  public String getBuildHost() { return buildHost; }
  
  private static String buildNumber = "111";
  public String getBuildNumber() { return buildNumber; }
  
  private static String home = "http://www.examplehealth.example";
  public String getHome() { return home; }
  
  
  /**
   * The || short-circuits, so args[0] is read only when the array is non-empty; later arguments
   * are ignored.
   */
  public static void main(String[] args) throws Exception {
    // "-t" as the first argument prints the text form. No arguments or any other first argument
    // opens the viewer.
    if (args.length == 0 || !args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      // Both branches pass the class, not an instance, so either view shows the same static
      // values.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
