/*
 * Holds fixed release metadata for the project as static constants, each returned by an instance
 * getter on this ReleaseInfo subclass; main passes the class itself to a viewer, which prints the
 * data as text or shows it in a window depending on the first argument.
 */
package aldeza;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * This class contains different release information.
 *
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build moment is stored as epoch milliseconds in one shared Date, so every getBuildDate
     * call returns that same mutable object.
     */
    private static Date buildDate = new Date(1469397408987L);
    public Date getBuildDate()
    {
        return buildDate;
    }
    private static String project = "AldeZa";
    public String getProject()
    {
        return project;
    }
    /**
     * This timestamp string is kept separately from buildDate, and nothing here checks that the
     * two agree.
     */
    private static String buildTimeStamp = "20160724-2356";
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }
    private static String copyright = "Example Vendor Ltd.";
    public String getCopyright()
    {
        return copyright;
    }
    private static String mail = "office@vendor.example";
    public String getMail()
    {
        return mail;
    }
    private static String version = "TS-3.2.0";
    public String getVersion()
    {
        return version;
    }
    private static String buildRevision = "0";
    public String getBuildRevision()
    {
        return buildRevision;
    }
    private static String company = "Example Vendor Ltd.";
    public String getCompany()
    {
        return company;
    }
    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost()
    {
        return buildHost;
    }
    private static String buildNumber = "111";
    public String getBuildNumber()
    {
        return buildNumber;
    }
    private static String home = "http://www.vendor.example";
    public String getHome()
    {
        return home;
    }

    /**
     * The length check runs first, so starting with no arguments reaches the window branch instead
     * of indexing an empty array.
     */
    public static void main(String args[]) throws Exception
    {
        // "-t" prints the release info as text, otherwise it is shown in a window
        if(args.length != 0 && args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            // Both branches build the viewer the same way; only the final display call differs.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }

    }
}
