/*
 * Supplies fixed release metadata, with each overridden ReleaseInfo getter returning one private
 * static constant. The main method hands this class to a JReleaseInfoViewer, which shows the data
 * as text or as the default info view.
 */
package jalrefen;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo 
{
    /**
     * Milliseconds since the Unix epoch, as java.util.Date takes them; getBuildDate returns this
     * one shared instance on every call.
     */
    private static Date buildDate = new Date(1469397397672L);
    
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "JalreFen";
    
    @Override
    public String getProject() {
        return project;
    }

    /**
     * Kept apart from buildDate; nothing here derives one from the other, so editing one leaves
     * the other unchanged.
     */
    private static String buildTimeStamp = "20160724-2356";
    
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Vendor Ltd.";
    
    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "info@vendor.example";
    
    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.2.0";
    
    @Override
    public String getVersion() {
        return version;
    }

    /**
     * Revision and build number are strings and are returned as is, never parsed.
     */
    private static String buildRevision = "0";
    
    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Vendor Ltd.";
    
    @Override
    public String getCompany() {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "111";
    
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";
    
    @Override
    public String getHome() {
        return home;
    }
    
    public static void main (String[] args) throws Exception
    {
    	// The length check runs first so an empty args never reaches args[0]; the match is exact
    	// and case-sensitive, so "-T" falls through to showInfo.
    	if( (args.length != 0) && (args[0].equals("-t")) )    		
    	{            
            // The viewer gets the class object, not an instance.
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
