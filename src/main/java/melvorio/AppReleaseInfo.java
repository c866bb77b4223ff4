/*
 * Supplies fixed release and build metadata through the ReleaseInfo getters, each returning a
 * private static constant. main shows that metadata through JReleaseInfoViewer.
 */
package melvorio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public
class AppReleaseInfo extends ReleaseInfo
{
    /**
     * The build instant is held as epoch milliseconds. Every caller of getBuildDate receives this
     * same mutable Date instance.
     */
    private static Date buildDate = new Date(1469397488685L);
    public Date
    getBuildDate()
    {
        return buildDate;
    }

    private static String project = "MelvoRio";
    public String
    getProject()
    {
        return project;
    }

    private static String buildTimeStamp = "20160724-2358";
    public String
    getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    private static String copyright = "Example Corp.";
    public String
    getCopyright()
    {
        return copyright;
    }

    private static String mail = "office@vendor.example";
    public String
    getMail()
    {
        return mail;
    }

    private static String version = "TS-3.2.0";
    public String
    getVersion()
    {
        return version;
    }

    private static String buildRevision = "0";
    public String
    getBuildRevision()
    {
        return buildRevision;
    }

    private static String company = "Example Corp.";
    public String
    getCompany()
    {
        return company;
    }

    private static String buildHost = "jenkins 203.0.113.68";
    public String
    getBuildHost()
    {
        return buildHost;
    }

    private static String buildNumber = "111";
    public String
    getBuildNumber()
    {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    public String
    getHome()
    {
        return home;
    }


    /**
     * With no arguments, or with a first argument other than exactly "-t", main opens the viewer's
     * info display. "-t" selects its text output instead. Arguments after the first are ignored.
     */
    public static
    void main(String[] args)
        throws Exception
    {
        if (args.length == 0 || !args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
