/*
 * Holds fixed release metadata in static fields, each read through an instance getter, and offers
 * a main entry point that passes this class to a JReleaseInfoViewer to display it.
 */
package prineto;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {

    /**
     * Build instant as milliseconds since the epoch; getBuildDate returns this same shared Date
     * object on every call.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397406750l);
    public java.util.Date getBuildDate() { return buildDate; }

    private static String project = "PrineTo";
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2356";
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Vendor GmbH.";
    public String getCopyright() { return copyright; }

    private static String mail = "office@vendor.example";
    public String getMail() { return mail; }

    private static String version = "TS-3.2.0";
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Vendor GmbH.";
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.vendor.example";
    public String getHome() { return home; }

    /**
     * Only an exact first argument of -t selects showText; no arguments, or any other first
     * argument, runs showInfo instead.
     */
    public static void main(String[] args) throws Exception {
        // The length check runs first, so an empty argument array never reaches args[0].
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
