/*
 * Supplies fixed release metadata for the JalriRo project by overriding the ReleaseInfo getters,
 * each returning a static value set when the class loads. The main method passes this class to
 * JReleaseInfoViewer, which shows the values either as text or through its default info view.
 */
package jalriro;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
   /**
    * The value counts milliseconds since the epoch, which is what the java.util.Date constructor
    * takes.
    */
   private static Date buildDate 	= new Date( 1469397447650L);

  public Date getBuildDate() {
    return buildDate;
  }

   private static String project 	= "JalriRo";

  public String getProject() {
    return project;
  }

   private static String buildTimeStamp 	= "20160724-2357";

  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

   private static String copyright 	= "Acme Health Systems.";

  public String getCopyright() {
    return copyright;
  }

   private static String mail 	= "office@acme-health.example";

  public String getMail() {
    return mail;
  }

   private static String version 	= "TS-3.2.0";

  public String getVersion() {
    return version;
  }

   private static String buildRevision 	= "0";

  public String getBuildRevision() {
    return buildRevision;
  }

   private static String company 	= "Acme Health Systems.";

  public String getCompany() {
    return company;
  }

   private static String buildHost 	= "jenkins 10.10.8.68";

  public String getBuildHost() {
    return buildHost;
  }

   private static String buildNumber 	= "111";

  public String getBuildNumber() {
    return buildNumber;
  }

   private static String home 	= "http://www.acme-health.example";

  public String getHome() {
    return home;
  }




  /**
  Shows the release info; "-t" prints it as text
  */
  static public void main( String[] args)
  throws Exception
  {
    // Only the first argument is checked, and any other first argument, or none, falls through to
    // showInfo. The length test comes first so that an empty array never reaches args[0].
    if( args.length != 0 && args[0].equals( "-t"))
      {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
      view.showText();
      }
    else
      {
      JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class);
      view.showInfo();
      }
  }
}
