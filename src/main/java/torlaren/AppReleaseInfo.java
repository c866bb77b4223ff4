/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * constant, and offers a main entry that passes this class to JReleaseInfoViewer for display.
 * Nothing in this class reassigns the fields, so every instance reports the same values.
 */
package torlaren;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Built from a fixed millisecond count, so the reported build time does not depend on when the
     * class loads. The getter returns this same mutable Date object on each call.
     */
    private static Date buildDate = new Date(1469397453284L);

    @Override
    public Date getBuildDate()
    {
        return buildDate;
    }

    private static String project = "TorlaRen";

    @Override
    public String getProject()
    {
        return project;
    }

    private static String buildTimeStamp = "20160724-2357";

    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    private static String copyright = "Example Company Ltd.";

    @Override
    public String getCopyright()
    {
        return copyright;
    }

    private static String mail = "office@example-company.example";

    @Override
    public String getMail()
    {
        return mail;
    }

    private static String version = "TS-3.2.0";

    @Override
    public String getVersion()
    {
        return version;
    }

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision()
    {
        return buildRevision;
    }

    private static String company = "Example Company Ltd.";

    @Override
    public String getCompany()
    {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost()
    {
        return buildHost;
    }

    private static String buildNumber = "111";

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    private static String home = "http://www.example-company.example";

    @Override
    public String getHome()
    {
        return home;
    }


    /**
     * Shows the release info; "-t" prints it as text instead of the viewer window.
     */
    public static void main(String args[]) throws Exception
    {
        // The length check must come first, because && skips args[0] when there are no arguments,
        // which would otherwise throw ArrayIndexOutOfBoundsException. The match is exact, so "-T"
        // falls to the else branch.
        if (args.length != 0 && args[0].equals("-t"))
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
