/*
 * Supplies fixed release metadata for the project by overriding the inherited release-info
 * getters, each returning a static field set when the class loads. The main method passes this
 * class to a viewer and picks one of two display calls based on the command-line arguments.
 */
package veldavan;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Every getter reads a static field, so all instances report the same values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The Date constructor reads the argument as milliseconds since the epoch.
     */
    private static Date buildDate = new Date(1469397395445l);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "VeldaVan";

    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20160724-2356";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@vendor.example";

    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.2.0";

    @Override
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Vendor GmbH.";

    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "111";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";

    @Override
    public String getHome() {
        return home;
    }

    public static void main(String[] args) throws Exception {
        // The length check runs first, so an empty argument array never touches args[0] and goes
        // to showInfo. The match is exact and case-sensitive, so "-T" also goes to showInfo.
        if (args.length != 0 && args[0].equals("-t")) {
            // The viewer receives the class object, not an instance of it.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
