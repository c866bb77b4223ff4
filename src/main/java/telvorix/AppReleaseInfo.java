/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static
 * constant, and gives a command-line entry point that passes this class to JReleaseInfoViewer for
 * display.
 */
package telvorix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * The build date is held as epoch milliseconds in a static field shared by all instances, so
     * every getBuildDate call returns the same Date object.
     */
    private static Date buildDate = new Date(1469397436947L);
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project = "TMedHL7Module";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2357";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Vendor Ltd.";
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

    private static String company = "Example Vendor Ltd.";
    @Override
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 203.0.113.68";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() { return home; }

    /**
     * Chooses the display mode from the first argument only, and ignores any further arguments.
     */
    public static void main(String[] args) throws Exception {
        JReleaseInfoViewer view;

        // Checking the length first keeps args[0] from being read on an empty array, which would
        // throw ArrayIndexOutOfBoundsException; only an exact "-t" selects showText.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            // No arguments, or any first argument other than "-t", falls through to showInfo.
            view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
