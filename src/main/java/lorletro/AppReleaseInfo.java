/*
 * Supplies fixed build and release metadata by overriding the ReleaseInfo getters, each of which
 * returns a private static constant. A main method shows that metadata through JReleaseInfoViewer.
 * The only computed value is the build date, which the static initializer parses once from a
 * string.
 */
package lorletro;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    
    private static Date buildDate;
    /**
     * The Date(long) constructor reads this value as milliseconds since the epoch. A non-numeric
     * value would make Long.parseLong throw and the class would fail to initialize.
     */
    private static String buildDateStr = "1469397493453";
    static {
        buildDate = new Date(Long.parseLong(buildDateStr));
    }
    
    @Override
    public Date getBuildDate() { return buildDate; }
    

    private static String project = "SpiritHL7Validator";
    
    @Override
    public String getProject() { return project; }
    

    private static String buildTimeStamp = "20160724-2358";
    
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }
    

    private static String copyright = "Example Vendor GmbH.";
    
    @Override
    public String getCopyright() { return copyright; }
    

    private static String mail = "office@vendor.example";
    
    @Override
    public String getMail() { return mail; }
    

    private static String version = "TS-3.2.0";
    
    @Override
    public String getVersion() { return version; }
    

    private static String buildRevision = "0";
    
    @Override
    public String getBuildRevision() { return buildRevision; }
    

    private static String company = "Example Vendor GmbH.";
    
    @Override
    public String getCompany() { return company; }
    

    private static String buildHost = "buildserver.example 203.0.113.68";
    
    @Override
    public String getBuildHost() { return buildHost; }
    

    private static String buildNumber = "111";
    
    @Override
    public String getBuildNumber() { return buildNumber; }
    

    private static String home = "http://www.vendor.example";
    
    @Override
    public String getHome() { return home; }
    
    
    public static void main(String[] args) 
            throws Exception 
    {
        // Checking the length first keeps an empty argument array from throwing. With -t as the
        // first argument the metadata is printed as text; with any other first argument, or none,
        // the viewer's showInfo is used instead.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer   view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showText ();
        }
        else {
            JReleaseInfoViewer   view = new JReleaseInfoViewer (AppReleaseInfo.class);
            view.showInfo ();
        }
    }
    

}
