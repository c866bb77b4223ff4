/*
 * Exposes fixed build and project metadata through getters on a release-info subclass, each
 * returning a static field. A main method opens a viewer on this class, choosing text or info
 * output from the first argument.
 */
package cyralin;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

    /**
     * The long literal is milliseconds since the epoch, as Date(long) expects; the l suffix is
     * needed because the value exceeds int range.
     */
    private static Date buildDate = new Date(1456001320814l);
    public Date getBuildDate()
    {
        return buildDate;
    }

    private static String project = "CyraLin";
    public String getProject()
    {
        return project;
    }

    private static String buildTimeStamp = "20160220-2148";
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor GmbH.";
    public String getCopyright()
    {
        return copyright;
    }

    private static String mail = "office@vendor.example";
    public String getMail()
    {
        return mail;
    }

    private static String version = "TS-1.0.u";
    public String getVersion()
    {
        return version;
    }

    private static String buildRevision = "3974";
    public String getBuildRevision()
    {
        return buildRevision;
    }

    private static String company = "Example Vendor GmbH.";
    public String getCompany()
    {
        return company;
    }

    private static String buildHost = "jenkins.vendor.example 127.0.0.1";
    public String getBuildHost()
    {
        return buildHost;
    }

    private static String buildNumber = "491";
    public String getBuildNumber()
    {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    public String getHome()
    {
        return home;
    }

    public static void main(String[] args) throws Exception
    {
        // The length check runs first so args[0] is never read from an empty array. Only an exact
        // "-t" selects text output; no arguments or any other first argument fall through to the
        // info view.
        if(args.length!=0 && args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
