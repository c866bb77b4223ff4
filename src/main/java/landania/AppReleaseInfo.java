/*
 * Stores fixed build and project metadata in private static fields, each returned by a plain
 * instance getter. The main method passes this class to a viewer that either displays the info or
 * prints it as text.
 */
package landania;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

/**
 * Release info for project landania
 */
public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {
    /**
     * The long is milliseconds since the Unix epoch, as the Date(long) constructor expects. The
     * getter returns this shared instance directly.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397394653L);
    public java.util.Date getBuildDate() {
        return buildDate;
    }
    private static String project = "LandaNia";
    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "20160724-2356";
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Medical GmbH.";
    public String getCopyright() {
        return copyright;
    }
    private static String mail = "office@vendor.example";
    public String getMail() {
        return mail;
    }
    private static String version = "TS-3.2.0";
    public String getVersion() {
        return version;
    }
    private static String buildRevision = "0";
    public String getBuildRevision() {
        return buildRevision;
    }
    private static String company = "Example Medical GmbH.";
    public String getCompany() {
        return company;
    }
    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost() {
        return buildHost;
    }
    private static String buildNumber = "111";
    public String getBuildNumber() {
        return buildNumber;
    }
    private static String home = "http://www.vendor.example";
    public String getHome() {
        return home;
    }


    public static void main(String args[]) throws Exception {
        // Only an exact "-t" as the first argument selects text output; no arguments or any other
        // value opens the info display. The length test runs first, so args[0] is never read on an
        // empty array.
        if (args.length == 0 || (!args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
