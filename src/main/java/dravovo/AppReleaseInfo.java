/*
 * Supplies fixed build and release details through instance getters, each returning a static
 * constant. The main method passes the class itself to JReleaseInfoViewer and has it show those
 * details either with showInfo or as text with showText, depending on the first argument.
 */
package dravovo;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

  public class AppReleaseInfo extends ReleaseInfo
  {
    /**
     * The Date is built once from a millisecond epoch constant, and its getter returns that same
     * mutable object, so changes made by one caller are seen by all.
     */
    private static Date buildDate = new Date(1469397415702L);
    public Date getBuildDate() { return buildDate; }

    private static String project = "DravoVo";
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2356";
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Acme Imaging GmbH.";
    public String getCopyright() { return copyright; }

    private static String mail = "office@acme-imaging.example";
    public String getMail() { return mail; }

    private static String version = "TS-3.2.0";
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Acme Imaging GmbH.";
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.acme-imaging.example";
    public String getHome() { return home; }

    /**
    * Main
    */
    public static void main(String[] args) throws Exception
    {
      // Only an exact, case-sensitive "-t" selects text output. No arguments, "-T" or any other
      // value falls through to showInfo, and extra arguments are ignored.
      if (args.length == 0 || !args[0].equals("-t"))
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
      }
      else
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
      }
    }
  }
