/*
 * Supplies fixed release metadata to a release-info library by overriding each of its getters to
 * return a value held in a static field. The main method opens a viewer on this class. It picks
 * text output when the first argument is exactly "-t" and the info display otherwise. Both
 * branches pass the class object rather than an instance.
 */
package garvonix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * getBuildDate returns this one shared, mutable Date, so a caller that changes it changes what
     * later calls return.
     */
    private static Date buildDate      = new Date( 1469397380903L );

    @Override
    public Date   getBuildDate(){
        return buildDate;
    }

    private static String project      = "GarvoNix";
    @Override
    public String getProject(){
        return project;
    }

    /**
     * Kept as text apart from buildDate; nothing here keeps the two consistent.
     */
    private static String buildTimeStamp      = "20160724-2356";
    @Override
    public String getBuildTimeStamp(){
        return buildTimeStamp;
    }

    private static String copyright      = "Example Vendor Corp.";
    @Override
    public String getCopyright(){
        return copyright;
    }

    private static String mail      = "office@vendor.example";
    @Override
    public String getMail(){
        return mail;
    }

    private static String version      = "TS-3.2.0";
    @Override
    public String getVersion(){
        return version;
    }

    /**
     * Numbers are held as strings and returned as they are, with no parsing.
     */
    private static String buildRevision      = "0";
    @Override
    public String getBuildRevision(){
        return buildRevision;
    }

    private static String company      = "Example Vendor Corp.";
    @Override
    public String getCompany(){
        return company;
    }

    private static String buildHost      = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost(){
        return buildHost;
    }

    private static String buildNumber      = "111";
    @Override
    public String getBuildNumber(){
        return buildNumber;
    }

    private static String home      = "http://www.vendor.example";
    @Override
    public String getHome(){
        return home;
    }


    /**
     * Ruft Version-Information auf.
     */
    public static void main( String[] args ) throws Exception  {
        JReleaseInfoViewer view;
        // The length check runs first so args[0] is never read on an empty array; the match is
        // case-sensitive.
        if(args.length != 0 && args[0].equals("-t")) {
            view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showText();
        } else{
            // No arguments, or any first argument other than "-t", ends here.
            view = new JReleaseInfoViewer( AppReleaseInfo.class );
            view.showInfo();
        }
    }

}
