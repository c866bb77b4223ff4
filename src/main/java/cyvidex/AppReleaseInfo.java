/*
 * Stores fixed release details as static fields, each returned by an instance getter. Its main
 * method passes this class to JReleaseInfoViewer: with "-t" as the first argument it calls
 * showText, otherwise showInfo.
 */
package cyvidex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Milliseconds since the epoch, as java.util.Date expects, set once at class load and shared
     * by every instance.
     */
    private static Date buildDate             = new java.util.Date(1469397473802L);
    public Date getBuildDate()                { return(buildDate); }

    private static String project             = "CyviDex";
    public String getProject()                { return(project); }

    /**
     * Nothing in the code derives this from buildDate, so the two must be edited together.
     */
    private static String buildTimeStamp      = "20160724-2357";
    public String getBuildTimeStamp()         { return(buildTimeStamp); }

    private static String copyright           = "Example Vendor Inc.";
    public String getCopyright()              { return(copyright); }

    private static String mail                = "office@vendor.example";
    public String getMail()                   { return(mail); }

    private static String version             = "TS-3.2.0";
    public String getVersion()                { return(version); }

    private static String buildRevision       = "0";
    public String getBuildRevision()          { return(buildRevision); }

    private static String company             = "Example Vendor Inc.";
    public String getCompany()                { return(company); }

    private static String buildHost           = "jenkins 10.10.8.68";
    public String getBuildHost()              { return(buildHost); }

    private static String buildNumber         = "111";
    public String getBuildNumber()            { return(buildNumber); }

    private static String home                = "http://www.vendor.example";
    public String getHome()                   { return(home); }

    public static void main(String[] args) throws Exception {
        // The length test runs first so an empty array never reaches args[0]. Only the first
        // argument counts: "-t x" shows text, while "-x" or no arguments shows info.
        if (args.length != 0 && args[0].equals("-t")) {
            // The viewer receives the class object, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
