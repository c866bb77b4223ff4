/*
 * Holds fixed release metadata (project, version, build number, revision, host, timestamp, vendor
 * contact) and serves it through overrides of the ReleaseInfo getters, each returning a private
 * static constant set at class load. The main method hands this class to a JReleaseInfoViewer,
 * which shows the data either as text or through its info view.
 */
package miveno;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }
    /**
     * Kept as epoch milliseconds; getBuildDate hands out this one shared mutable Date, so a caller
     * changing it alters later results.
     */
    private static Date buildDate = new Date(1469397411225L);

    @Override
    public String getProject()
    {
        return project;
    }
    private static String project = "MiveNo";

    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }
    private static String buildTimeStamp = "20160724-2356";

    @Override
    public String getCopyright()
    {
        return copyright;
    }
    private static String copyright = "Example Vendor GmbH.";

    @Override
    public String getMail()
    {
        return mail;
    }
    private static String mail = "office@vendor.example";

    @Override
    public String getVersion()
    {
        return version;
    }
    private static String version = "TS-3.2.0";

    @Override
    public String getBuildRevision()
    {
        return buildRevision;
    }
    private static String buildRevision = "0";

    @Override
    public String getCompany()
    {
        return company;
    }
    private static String company = "Example Vendor GmbH.";

    @Override
    public String getBuildHost()
    {
        return buildHost;
    }
    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }
    private static String buildNumber = "111";

    @Override
    public String getHome()
    {
        return home;
    }
    private static String home = "http://www.vendor.example";

    public static void main(String args[]) throws Exception
    {
        // The length test runs first, so an empty argument array never reaches args[0]; only an
        // exact "-t" picks showText, while anything else falls to showInfo.
        if(args.length != 0 && args[0].equals("-t"))
        {
            // The viewer gets the class itself, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
