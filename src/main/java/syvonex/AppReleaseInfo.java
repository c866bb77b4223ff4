/*
 * Supplies fixed release metadata to the ReleaseInfo base type by overriding each getter to return
 * a private static constant, so every instance reports the same values. The main method passes
 * this class to a JReleaseInfoViewer, which either prints the data or shows it, depending on the
 * first command-line argument.
 */
package syvonex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Holds the application's release information.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Built from a millisecond count since the Unix epoch, and created once when the class loads.
     */
    private static Date buildDate = new Date(1469397426378L);
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project = "SyvoNex";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2357";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() { return copyright; }

    private static String mail = "office@vendor.example";
    @Override
    public String getMail() { return mail; }

    private static String version = "TS-3.2.0";
    @Override
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() { return home; }

    /**
     * The length check keeps args[0] from failing on an empty array. The match is exact and
     * case-sensitive, so any other first argument, or none, takes the showInfo branch.
     */
    public static void main(String[] args) throws Exception {
        // "-t" prints the release info as text instead of showing the viewer
        if ((args.length != 0) && args[0].equals("-t")) {
            // The viewer receives the Class object rather than an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }

    }
}
