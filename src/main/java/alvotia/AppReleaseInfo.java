/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static
 * constant of this class, and offers a command-line entry that passes this class to
 * JReleaseInfoViewer for display. No code here changes the values, so each getter returns the
 * value its field is given here.
 */
package alvotia;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo{
    /**
     * The Date is built from milliseconds since the epoch, so getBuildDate returns one fixed
     * instant, not the time of the run.
     */
    private static Date buildDate = new Date(1469397444231l);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    
    private static String project = "AlvoTia";
     @Override
    public String getProject(){return project;}
            
    /**
     * Kept as its own string; nothing here derives it from buildDate or checks that the two agree.
     */
    private static String buildTimeStamp = "20160724-2357";
     @Override
    public String getBuildTimeStamp(){return buildTimeStamp;}
            
    private static String copyright = "Example Vendor Inc.";
     @Override
    public String getCopyright(){return copyright;}
            
    private static String mail = "office@vendor.example";
     @Override
    public String getMail(){return mail;}
            
    private static String version = "TS-3.2.0";
     @Override
    public String getVersion(){return version;}
            
    private static String buildRevision = "0";
     @Override
    public String getBuildRevision(){return buildRevision;}
            
    private static String company = "Example Vendor Inc.";
     @Override
    public String getCompany(){return company;}
            
    private static String buildHost = "jenkins 203.0.113.68";
     @Override
    public String getBuildHost(){return buildHost;}
            
    private static String buildNumber = "111";
     @Override
    public String getBuildNumber(){return buildNumber;}
            
    private static String home = "http://www.vendor.example";
     @Override
    public String getHome(){return home;}   

                 
    public static void main (String[] args) throws Exception
    {
        // The length test runs first so that running with no arguments never reads args[0]; only
        // an exact "-t" selects showText, and any other first argument falls to showInfo.
        if (args.length != 0 && args[0].equals("-t") ) {
            // The viewer receives the class object, not an instance of it.
            JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showText ();
        }
        else {
            JReleaseInfoViewer view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showInfo ();
        }
    }
    
    
}
