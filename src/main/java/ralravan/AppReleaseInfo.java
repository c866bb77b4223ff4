/*
 * Overrides each ReleaseInfo getter to return one of the fixed static values declared below, and
 * main passes this class to JReleaseInfoViewer, choosing its info or text display from the first
 * command-line argument. Nothing reassigns the fields, so the reported data changes only when this
 * file is edited.
 */
package ralravan;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Every getter returns a fixed static value, so all instances report the same release data.
 */
public class AppReleaseInfo extends ReleaseInfo {

    // BUILD/RELEASE PARAMETERS ///////////////////////////////
    private static Date buildDate = new Date(1469397435811L);
    private static String project = "SpiritHL7Consumer";
    /**
     * Kept as its own string rather than derived from buildDate, so updating one leaves the other
     * unchanged.
     */
    private static String buildTimeStamp = "20160724-2357";
    private static String copyright = "Example Vendor";
    private static String mail = "office@vendor.example";
    private static String version = "TS-3.2.0";
    private static String buildRevision = "0";
    private static String company = "Example Vendor";
    private static String buildHost = "buildserver 203.0.113.68";
    private static String buildNumber = "111";
    private static String home = "http://www.vendor.example";

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    /**
     * Returns the shared Date object itself, not a copy, so a caller that modifies it changes the
     * build date seen by every later caller.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    @Override
    public String getCompany() {
        return company;
    }

    @Override
    public String getMail() {
        return mail;
    }

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // With no arguments, or any first argument other than exactly "-t", the viewer's showInfo
        // runs; arguments after the first are never read.
        if (args.length == 0 || !args[0].equals("-t")) {
            // The viewer is given the class object rather than an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else { // "-t" selects the text-only variant
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
