/*
 * Supplies fixed release metadata (project, version, build number, revision, timestamp, host,
 * contact details) by overriding the ReleaseInfo getters, each returning a private static field
 * set at class load. Its main entry point hands this class to JReleaseInfoViewer: passing -t as
 * the first argument calls showText, and no argument or any other argument calls showInfo.
 */
package altavex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build date is stored as milliseconds since the epoch, and getBuildDate returns this one
     * shared Date instance on every call.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397407969L);
    
    @Override public java.util.Date getBuildDate() { 
        return buildDate; 
    }
    
    private static String project="AltaVex";
    
    @Override public String getProject() {
        return project;
    }
    
    private static String buildTimeStamp="20160724-2356";
    
    @Override public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    
    private static String copyright="Acme Imaging GmbH.";
    
    @Override public String getCopyright() {
        return copyright;
    }
    
    private static String mail="office@acme-imaging.example";
    
    @Override public String getMail() {
        return mail;
    }
    
    private static String version="TS-3.2.0";
    
    @Override public String getVersion() {
        return version;
    }
    
    private static String buildRevision="0";
    
    @Override public String getBuildRevision() {
        return buildRevision;
    }
    
    private static String company="Acme Imaging GmbH.";
    
    @Override public String getCompany() {
        return company;
    }
    
    private static String buildHost="jenkins 10.10.8.68";
    
    @Override public String getBuildHost() {
        return buildHost;
    }
    
    private static String buildNumber="111";
    
    @Override public String getBuildNumber() {
        return buildNumber;
    }
    
    private static String home="http://www.acme-imaging.example";
    
    @Override public String getHome() {
        return home;
    }

    
    //---------------------- main ---------------------
    /**
     * Show the AppReleaseinfo.<br>
     * -t &nbsp &nbsp  gives info/text in Console.
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main( String args[] )
    throws Exception 
    {
        // The length check runs first, so an empty argument array never reads args[0] and goes to
        // showInfo; only an exact, case-sensitive "-t" selects text.
        if (args.length != 0  &&  args[0].equals("-t")) {
           JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
           view.showText();
        } else {
           // Both branches build the same viewer; only the display call differs.
           JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
           view.showInfo();
        }
    }
}
