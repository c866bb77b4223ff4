/*
 * Supplies fixed release metadata (project, version, build number and revision, build host and
 * timestamp, company and contact details) through getters that each return a private static value
 * set in this class. The main method lets the class be run directly: it passes the class object to
 * a viewer that shows the information either in a window or as text.
 */
package evmenex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Given as milliseconds since the epoch; being static, every instance's getter returns this
     * same Date object.
     */
    private static Date buildDate = new Date(1456001334950L);
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "EvmeNex";
    public String getProject() {
        return project;
    }

    /**
     * Kept as its own string and not derived from buildDate.
     */
    private static String buildTimeStamp = "20160220-2148";
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Software Company.";
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@software.example";
    public String getMail() {
        return mail;
    }

    private static String version = "TS-1.0.u";
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "3974";
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Software Company.";
    public String getCompany() {
        return company;
    }
    
    private static String buildHost = "build.software.example 127.0.0.1";
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "491";
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.software.example";
    public String getHome() {
        return home;
    }

    // -----------------------------------------------------------------
    // -- Main ---------------------------------------------------------
    // -----------------------------------------------------------------

    /**
     * Shows the release information as text when called with "-t", otherwise in a viewer window.
     */
    public static void main( String[] args ) throws Exception {

        // The length check comes first, so an empty argument list opens the viewer instead of
        // failing on args[0]. Only the first argument is checked, and the match is exact and
        // case-sensitive, so "-T" also opens the window.
        if (args.length == 0 || !args[0].equals("-t")) {
            // Both branches pass the class object, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }

    }

}
