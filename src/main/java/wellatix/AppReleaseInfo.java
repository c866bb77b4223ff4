/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, and provides an entry point that displays it. No getter computes anything, and every
 * instance shares the same static values. main passes the class literal to JReleaseInfoViewer,
 * then calls showInfo or showText depending on the first argument.
 */
package wellatix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    
    /**
     * Built from fixed epoch milliseconds; getBuildDate hands this same Date instance to every
     * caller.
     */
    private static Date buildDate = new Date(1469397388741L);

    /**
     * @return the buildDate
     */
    
    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    private static String project = "WellaTix";

    /**
     * @return the project
     */
    @Override
    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "20160724-2356";

    /**
     * @return the buildTimeStamp
     */
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Vendor Corp.";

    /**
     * @return the copyright
     */
    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String mail = "office@vendor.example";

    /**
     * @return the mail
     */
    @Override
    public String getMail() {
        return mail;
    }
    private static String version = "TS-3.2.0";

    /**
     * @return the version
     */
    @Override
    public String getVersion() {
        return version;
    }
    private static String buildRevision = "0";

    /**
     * @return the buildRevision
     */
    @Override
    public String getBuildRevision() {
        return buildRevision;
    }
    private static String company = "Example Vendor Corp.";

    /**
     * @return the company
     */
    @Override
    public String getCompany() {
        return company;
    }
    private static String buildHost = "jenkins 10.10.8.68";

    /**
     * @return the buildHost
     */
    @Override
    public String getBuildHost() {
        return buildHost;
    }
    private static String buildNumber = "111";

    /**
     * @return the buildNumber
     */
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    private static String home = "http://www.vendor.example";

    /**
     * @return the home
     */
    @Override
    public String getHome() {
        return home;
    }

    /**
     * Shows the release info; with "-t" as first argument as text.
     */
    public static void main(String[] args) throws Exception {

        // The length test short-circuits, so args[0] is never read on an empty array. No arguments
        // or "-x" leads to showInfo, while "-t" leads to showText; only the first argument is
        // checked and any further ones are ignored.
        if (args.length == 0 || !args[0].equals("-t")) {
            // The viewer receives the class object rather than an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            // Reached only when the first argument equals "-t" exactly, case included.
            view.showText();
        }
    }
}
