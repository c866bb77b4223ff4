package elrano;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

/**
 * Class responsible to carry about the release information of this application <br>
 * objects derived from {@link com.lanbelor.releaseinfo.ReleaseInfo ReleaseInfo}
 *
 */
public class AppReleaseInfo
    extends com.lanbelor.releaseinfo.ReleaseInfo
{

    /**
     * Every call returns this same mutable Date, so a caller that changes it changes what all
     * later calls see.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397374692L);

    public java.util.Date getBuildDate()
    {
        return buildDate;
    }

    private static String project = "ElraNo";

    public String getProject()
    {
        return project;
    }

    /**
     * This string is kept separately from buildDate, and nothing here keeps the two in step.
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
     * Shows this ReleaseInfo with JReleaseInfoViewer, as text when the<br>
     * first argument is "-t".
     *
     * @param args
     *            optional "-t" to show the information as text
     * @throws Exception
     *             anything that goes wrong
     */
    public static void main(String[] args)
        throws Exception
    {
        // Only an exact, case-sensitive "-t" as the first argument selects text output. No
        // argument, or any other value, opens the viewer, and arguments after the first are
        // ignored.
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
