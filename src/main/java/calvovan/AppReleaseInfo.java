package calvovan;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Provide all Information about this Application.
 */
public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Value is milliseconds since the epoch. The field is static, so every instance reports the
     * same date.
     */
    private static Date buildDate = new Date(1469397482384L);
    /**
     * Return the build date.
     */
    @Override
    public Date getBuildDate()
    {
        // Returns the shared Date itself, so a caller that mutates it changes what every later
        // call returns.
        return buildDate;
    }

    private static String project = "calvoVan";
    /**
     * Return the Project name
     */
    @Override
    public String getProject()
    {
        return project;
    }

    /**
     * Kept apart from buildDate; nothing here keeps the two consistent.
     */
    private static String buildTimeStamp = "20160724-2358";
    /**
     * Return the build time.
     */
    @Override
    public String getBuildTimeStamp()
    {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";
    /**
     * Return the copyright string.
     */
    @Override
    public String getCopyright() 
    {
        return copyright;
    }

    private static String mail = "office@vendor.example";
    /**
     * Return the mail address of the authors.
     */
    @Override
    public String getMail() 
    {
        return mail;
    }

    private static String version = "TS-3.2.0";
    /**
     * Return the version of the product.
     */
    @Override
    public String getVersion() 
    {
        return version;
    }

    private static String buildRevision = "0";
    /**
     * Return the revision.
     */
    @Override
    public String getBuildRevision() 
    {
        return buildRevision;
    }

    private static String company = "Example Vendor Ltd.";
    /**
     * Return the company name.
     */
    @Override
    public String getCompany() 
    {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    /**
     *  Return the name of the host the project was build.
     */
    @Override
    public String getBuildHost() 
    {
        return buildHost;
    }

    private static String buildNumber = "111";
    /**
     * Return a build number.
     */
    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    /**
     * Return the project home page.
     */
    @Override
    public String getHome()
    {
        return home;
    }

    /**
     * Show the Releaseinfo; "-t" as first argument shows it as text.
     */
    public static void main (final String[] args) throws Exception
    {
        // The length test comes first, so an empty argument list takes the else branch instead of
        // throwing ArrayIndexOutOfBoundsException. Only the first argument is read, and it must
        // equal "-t" exactly, case included.
        if ( (args.length != 0) && (args[0].equals("-t")) ) {
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        else {
            // Any other first argument, or none at all, shows the info view.
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
