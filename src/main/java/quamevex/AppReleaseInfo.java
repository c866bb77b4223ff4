/*
 * Holds fixed build metadata in static fields and returns each through an instance getter; main
 * passes this class to JReleaseInfoViewer, which shows the data in one of two forms chosen by the
 * first argument.
 */
package quamevex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends ReleaseInfo
{
   /**
    * Build time in epoch milliseconds; getBuildDate returns this one shared mutable Date, so a
    * caller that changes it changes it for every later caller.
    */
   private static  java.util.Date buildDate =
		new java.util.Date(1469397450785l);

   public java.util.Date getBuildDate()
   {
      return buildDate;
   }


   private static  String project = "QuameVex";

   public String getProject()
   {
      return project;
   }

   private static String buildTimeStamp = "20160724-2357";

   public String getBuildTimeStamp()
   {
      return buildTimeStamp;
   }

   private static  String copyright = "Example Vendor GmbH.";

   public String getCopyright()
   {
      return copyright;
   }

   private static  String mail = "office@example-vendor.example";

   public String getMail()
   {
      return mail;
   }

   private static  String version = "TS-3.2.0";

   public String getVersion()
   {
      return version;
   }

   private static  String buildRevision = "0";

   public String getBuildRevision()
   {
      return buildRevision;
   }

   private static  String company = "Example Vendor GmbH.";

   public String getCompany()
   {
      return company;
   }

   private static  String buildHost = "jenkins 10.10.8.68";

   public String getBuildHost()
   {
      return buildHost;
   }

   private static  String buildNumber = "111";

   public String getBuildNumber()
   {
      return buildNumber;
   }

   private static  String home = "http://www.example-vendor.example";

   public String getHome()
   {
      return home;
   }



   public static void main(String[] args) throws Exception
   {
      // Only an exact first argument "-t" selects showText; no arguments, or something like "-T"
      // (equals is case-sensitive), falls through to showInfo.
      if ( (args.length == 0) || (!args[0].equals("-t")) )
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
