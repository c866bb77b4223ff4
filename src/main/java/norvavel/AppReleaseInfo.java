/*
 * Supplies fixed release metadata, such as project, version, build details and vendor contact, by
 * overriding the ReleaseInfo getters, each of which returns a static field set when the class
 * loads. The main method hands this class to JReleaseInfoViewer and picks text or info display
 * from the first argument.
 */
package norvavel;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Date(long) takes milliseconds since the epoch, and this value is constant, so every instance
     * reports the same build moment.
     */
    private static Date buildDate = new Date( 1469397412946L );
    @Override public Date getBuildDate() { return buildDate; };

    private static String project = "NorvaVel";
    @Override public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2356";
    @Override public String getBuildTimeStamp() { return buildTimeStamp; };

    private static String copyright = "Example Vendor GmbH.";
    @Override public String getCopyright() { return copyright; };

    private static String mail = "office@vendor.example";
    @Override public String getMail() { return mail; };

    private static String version = "TS-3.2.0";
    @Override public String getVersion() { return version; };

    private static String buildRevision = "0";
    @Override public String getBuildRevision() { return buildRevision; };

    private static String company = "Example Vendor GmbH.";
    @Override public String getCompany() { return company; };

    private static String buildHost = "jenkins 10.10.8.68";
    @Override public String getBuildHost() { return buildHost; };

    private static String buildNumber = "111";
    @Override public String getBuildNumber() { return buildNumber; };

    private static String home = "http://www.vendor.example";
    @Override public String getHome() { return home; };

    public static void main( String[] args ) throws Exception
    {
        // The length check runs first, so args[0] is never read from an empty array. Only an exact
        // "-t" selects text output; no arguments or any other first argument falls through to
        // showInfo.
        if( args.length != 0 && args[ 0 ].equals( "-t" ) )
        {
            final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        }
        else
        {
            final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        }
    }

}
