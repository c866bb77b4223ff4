/*
 * Holds fixed release metadata in static fields, returned through instance getters on a
 * ReleaseInfo subclass. A main entry passes this class to JReleaseInfoViewer, which displays the
 * values either as info or as text.
 */
package obdavik;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build date is stored as a millisecond epoch value. Because the field is static, every
     * instance returns the same Date object.
     */
    private static Date buildDate=new Date(1469397423114L);
    public Date getBuildDate(){
         return buildDate;
    } 

    private static String project="ObdaVik";
    public String getProject(){
         return project;
    } 

    private static String buildTimeStamp="20160724-2357";
    public String getBuildTimeStamp(){
         return buildTimeStamp;
    } 

    private static String copyright="Example Vendor GmbH.";
    public String getCopyright(){
         return copyright;
    } 

    private static String mail="office@vendor.example";
    public String getMail(){
         return mail;
    } 

    private static String version="TS-3.2.0";
    public String getVersion(){
         return version;
    } 

    private static String buildRevision="0";
    public String getBuildRevision(){
         return buildRevision;
    } 

    private static String company="Example Vendor GmbH.";
    public String getCompany(){
         return company;
    } 

    private static String buildHost="jenkins 10.10.8.68";
    public String getBuildHost(){
         return buildHost;
    } 

    private static String buildNumber="111";
    public String getBuildNumber(){
         return buildNumber;
    } 

    private static String home="http://www.vendor.example";
    public String getHome(){
         return home;
    } 

    /**
     * The check is case-sensitive and reads only the first argument. So "-t" selects showText,
     * while no arguments, "-T" or "--t" all fall through to showInfo, and any later arguments are
     * ignored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
