/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field, so every instance reports the same values. Its main method passes this class to a
 * JReleaseInfoViewer and picks one of two display calls from the arguments.
 */
package galvivio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Milliseconds since the epoch, as the Date constructor takes them; getBuildDate returns this
     * one shared object.
     */
    private static Date buildDate = new Date( 1469397465194L);

    @Override
    public Date getBuildDate() 
	{
        return buildDate;
    }

   
    // Project name: GalviVio

    private static String project = "GalviVio";

    @Override
    public String getProject() 
	{
        return project;
    }

   
    // Build time stamp: 20160724-2357

    private static String buildTimeStamp = "20160724-2357";

    @Override
    public String getBuildTimeStamp() 
	{
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";

    @Override
    public String getCopyright() 
	{
        return copyright;
    }

    private static String mail = "info@vendor.example";

    @Override
    public String getMail() 
	{
        return mail;
    }

   
    // Version: TS-3.2.0

    private static String version = "TS-3.2.0";

    @Override
    public String getVersion() 
	{
        return version;
    }

   
    // Build revision: 0

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() 
	{
        // Revision and build number are kept as strings and returned without parsing.
        return buildRevision;
    }

    private static String company = "Example Vendor Ltd.";

    @Override
    public String getCompany() 
	{
        return company;
    }

   
    // Build host: jenkins 10.10.8.68

    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() 
	{
        return buildHost;
    }

   
    // Build number: 111

    private static String buildNumber = "111";

    @Override
    public String getBuildNumber() 
	{
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";

    @Override
    public String getHome() 
	{
        return home;
    }
    
     // main method allows us to run as a standalone demo
    public static void main( String[] args ) throws Exception 
	{
        // simple command detection
        if( args.length == 0 || !args[0].equals( "-t" )) 
		{
            // The length test runs first, so an empty array never reaches args[0]; no arguments,
            // or a first argument such as "-x", lead here.
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        } 
		else 
		{
            // Only a first argument exactly equal to "-t" reaches this branch; any further
            // arguments are ignored.
            JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        }
    }
    
}
