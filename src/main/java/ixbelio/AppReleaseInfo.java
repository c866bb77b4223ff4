package ixbelio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Class containing information about the build (e.g. build-date)
 */
public class AppReleaseInfo extends ReleaseInfo {
        /**
     * Get the build date
     */
    private static Date buildDate = new Date(1469397374372L);
    /**
     * The build date literal is milliseconds since the Unix epoch, so it needs the L suffix; the
     * number is larger than an int can hold and would not compile without it.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    
        /**
     * Get the Project's name
     */
    private static String project = "IxbeLio";
    /**
     * Every getter returns a static field, so all instances report the same values.
     */
    @Override
    public String getProject() {
        return project;
    }
    
        /**
     * Get a string representing the build timestamp
     */
    private static String buildTimeStamp = "20160724-2356";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    
        /**
     * Get the copyright string for the build
     */
    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() {
        return copyright;
    }
    
        /**
     * Get the project's email address
     */
    private static String mail = "office@vendor.example";
    @Override
    public String getMail() {
        return mail;
    }
    
        /**
     * Get the version of the Project
     */
    private static String version = "TS-3.2.0";
    @Override
    public String getVersion() {
        return version;
    }
    
        /**
     * Get the SCM revision number which was used to build this version
     */
    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() {
        return buildRevision;
    }
    
        /**
     * Get the Company associated with this build
     */
    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() {
        return company;
    }
    
        /**
     * Get the host name of the build machine
     */
    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() {
        return buildHost;
    }
    
        /**
     * Get the build's number
     */
    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    
        /**
     * Get the project's URL
     */
    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() {
        return home;
    }
    

    public static void main(String[] args) throws Exception {
        // Only the first argument is checked, and it must equal "-t" exactly, case included; no
        // arguments or any other first argument goes to showInfo, and further arguments are
        // ignored.
        if (args.length == 0 || !args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // The "-t" switch selects showText instead of showInfo.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
