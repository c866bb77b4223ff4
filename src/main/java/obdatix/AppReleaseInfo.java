/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field that is set once when the class loads. The main method passes this class to a
 * JReleaseInfoViewer, and its first argument decides whether the data is shown as text or as info.
 */
package obdatix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

/**
 * The shown code never reassigns these static fields, so every instance reports the same values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    // ---------------------------------------------
    // Getter Methods
    // ---------------------------------------------


    // -------------------------------------
    // Getter for buildDate

    private static java.util.Date buildDate = new java.util.Date(1469397390542L);

    /**
     * Each call returns the same shared Date object, so a caller that mutates it changes what
     * later calls see.
     */
    @Override
    public java.util.Date getBuildDate() {
        return buildDate;
    }

    // -------------------------------------
    // Getter for project

    private static java.lang.String project = "ObdaTix";

    @Override
    public java.lang.String getProject() {
        return project;
    }

    // -------------------------------------
    // Getter for buildTimeStamp

    private static java.lang.String buildTimeStamp = "20160724-2356";

    /**
     * This string is a separate literal, not derived from buildDate, so changing one does not
     * update the other.
     */
    @Override
    public java.lang.String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    // -------------------------------------
    // Getter for copyright

    private static java.lang.String copyright = "Example Company GmbH.";

    @Override
    public java.lang.String getCopyright() {
        return copyright;
    }

    // -------------------------------------
    // Getter for mail

    private static java.lang.String mail = "office@company.example";

    @Override
    public java.lang.String getMail() {
        return mail;
    }

    // -------------------------------------
    // Getter for version

    private static java.lang.String version = "TS-3.2.0";

    @Override
    public java.lang.String getVersion() {
        return version;
    }

    // -------------------------------------
    // Getter for buildRevision

    private static java.lang.String buildRevision = "0";

    /**
     * The revision is kept as a String, like the build number, so callers get it without numeric
     * parsing.
     */
    @Override
    public java.lang.String getBuildRevision() {
        return buildRevision;
    }

    // -------------------------------------
    // Getter for company

    private static java.lang.String company = "Example Company GmbH.";

    @Override
    public java.lang.String getCompany() {
        return company;
    }

    // -------------------------------------
    // Getter for buildHost

    private static java.lang.String buildHost = "jenkins 203.0.113.68";

    @Override
    public java.lang.String getBuildHost() {
        return buildHost;
    }

    // -------------------------------------
    // Getter for buildNumber

    private static java.lang.String buildNumber = "111";

    @Override
    public java.lang.String getBuildNumber() {
        return buildNumber;
    }

    // -------------------------------------
    // Getter for home

    private static java.lang.String home = "http://www.company.example";

    @Override
    public java.lang.String getHome() {
        return home;
    }


    // =========================================================================
    // Main method
    // =========================================================================

    /**
     * Prints the content of this ReleaseInfo to the user.
     *
     * @param args optional argument list.
     * @throws Exception for any error
     */
    public static void main(String[] args) throws Exception {
        // The length check runs first so that args[0] is never read from an empty array, which
        // would throw. The match is exact and case-sensitive, so "-T" takes the other branch.
        if ((args.length != 0) && args[0].equals("-t")) {
            // The viewer is given the Class object rather than an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            // This branch covers no arguments and any first argument other than "-t".
            view.showInfo();
        }
    }

}
