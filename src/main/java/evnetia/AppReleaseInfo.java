/*
 * Supplies fixed release metadata (build date, project, version, build number and host, vendor
 * details) by overriding ReleaseInfo getters, each returning a private static constant. The main
 * method passes this class to JReleaseInfoViewer, which shows the values through showInfo or
 * showText, chosen by the first command-line argument.
 */
package evnetia;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
   /**
    * Milliseconds since the Unix epoch, as the Date(long) constructor takes them; getBuildDate
    * hands out this one shared instance each time.
    */
   private static Date buildDate = new Date(1469397380041L);

   @Override public Date getBuildDate()
   {
      return buildDate;
   }

   private static String project = "EvneTia";

   @Override public String getProject()
   {
      return project;
   }

   private static String buildTimeStamp = "20160724-2356";

   @Override public String getBuildTimeStamp()
   {
      return buildTimeStamp;
   }

   private static String copyright = "Example Vendor GmbH.";

   @Override public String getCopyright()
   {
      return copyright;
   }

   private static String mail = "office@vendor.example";

   @Override public String getMail()
   {
      return mail;
   }

   private static String version = "TS-3.2.0";

   @Override public String getVersion()
   {
      return version;
   }

   private static String buildRevision = "0";

   @Override public String getBuildRevision()
   {
      return buildRevision;
   }

   private static String company = "Example Vendor GmbH.";

   @Override public String getCompany()
   {
      return company;
   }

   private static String buildHost = "jenkins 10.10.8.68";

   @Override public String getBuildHost()
   {
      return buildHost;
   }

   private static String buildNumber = "111";

   @Override public String getBuildNumber()
   {
      return buildNumber;
   }

   private static String home = "http://www.vendor.example";

   @Override public String getHome()
   {
      return home;
   }

   
   /**
    * The viewer receives the Class object, not an instance, so it reads the metadata itself.
    */
   public static void main(String[] args) throws Exception
   {
      // Short-circuit order keeps args[0] from being read on an empty array; equals is
      // case-sensitive, so "-T" still picks showInfo.
      if (args.length == 0 || !args[0].equals("-t"))
      {
         JReleaseInfoViewer view = new JReleaseInfoViewer(
          AppReleaseInfo.class);
         view.showInfo();
      }
      else
      {
         JReleaseInfoViewer view = new JReleaseInfoViewer(
          AppReleaseInfo.class);
         view.showText();
      }
   }
}
