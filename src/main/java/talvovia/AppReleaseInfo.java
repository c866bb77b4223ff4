package talvovia;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * AppReleaseInfo is a utility class that contains build and release-relevant information of your application:<br>
 * <ol>
 * <li><code>version</code> may store release information like 1.3.1 or 2015-02 and must follow your release strategy definition</li>
 * <li><code>buildTimeStamp</code> used to document build time</li>
 * <li><code>project</code> states for which application this version is meant</li>
 * <li><code>copyright</code> private, personal or company owns this code</li>
 * <li><code>mail</code> master mail account for this application</li>
 * <li><code>company</code> private, personal or company issues releases</li>
 * <li><code>buildHost</code> build host name and, optionally, IP address</li>
 * <li><code>buildRevision</code> revision of the build</li>
 * <li><code>buildDate</code> date and time of build</li>
 * <li><code>buildNumber</code> number of the build</li>
 * </ol>
 *
 * AppReleaseInfo works together with ReleaseInfo.
 *
 * Use JReleaseInfoViewer for user interface
 */

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class AppReleaseInfo extends ReleaseInfo
{
    // Holds no state of its own; instances only expose the static fields below.
    public AppReleaseInfo()
    {
    }

    //============================================================================================================================

    @Override
    public Date getBuildDate()
    {
        // Every getter returns a static field, so all instances report identical values, and a
        // change to a field shows up in each of them.
        return buildDate;
    }

    @Override
    public String getProject()
    {
        return project;
    }

    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    @Override
    public String getCopyright()
    {
        return copyright;
    }

    @Override
    public String getMail()
    {
        return mail;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public String getBuildRevision()
    {
        return buildRevision;
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getBuildHost()
    {
        return buildHost;
    }

    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    @Override
    public String getHome()
    {
        return home;
    }

    //============================================================================================================================
    // application specific release information
    //============================================================================================================================

    private static Date buildDate =                         //Date and time of the build
            new Date(1469397385612L);

    private static String project =                         //For which project does this releaseinfo class belong to?
            "TalvoVia";

    // Kept apart from buildDate; nothing here checks that both describe the same build moment.
    private static String buildTimeStamp =                  //Time stamp of the build
            "20160724-2356";

    private static String copyright  =                      //Copyright Owner Information
            "Sample Vendor GmbH.";

    private static String mail       =
            "office@vendor.example";                        //Mail address of release department

    // Returned as is; this class neither parses nor validates the version format.
    private static String version    =
            "TS-3.2.0";                                     //The Version-String of this release

    // Revision and build number are strings, so their text passes through unchanged.
    private static String buildRevision =                   //Revision of the build
            "0";

    private static String company    =                      //System Integrator
            "Sample Vendor GmbH.";

    private static String buildHost =                       //Build host name and IP address
            "jenkins 10.10.8.68";

    private static String buildNumber =                     //Number of the build
            "111";

    private static String home =                            //An URL for this product
            "http://www.vendor.example";

    //============================================================================================================================

    public static void main(String[] args) throws Exception
    {
        // Only an exact, case-sensitive "-t" as the first argument selects showText. No arguments,
        // or any other first argument, calls showInfo, and later arguments are ignored. The length
        // check must come first so args[0] is never read from an empty array.
        if (args.length == 0 || !args[0].equals("-t"))
        {
            // The viewer is given the class rather than an instance, so both branches show the
            // same static values.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
