/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a static field
 * that is set when the class loads, so every call returns the same value. main hands this class to
 * a JReleaseInfoViewer, which shows text output when the first argument is exactly "-t" and the
 * info view otherwise.
 */
package ixrerio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * Held as a millisecond count from the epoch, so the build date is the same instant on every
     * run, whatever the local clock says.
     */
    private static Date buildDate =  new Date(1456001223245L);

    @Override
    public Date getBuildDate() {return buildDate;}

    private static String project = "IxreRio";

    @Override
    public String getProject() {return project;}

    private static String buildTimeStamp = "20160220-2147";

    @Override
    public String getBuildTimeStamp() {return buildTimeStamp;}

    private static String copyright = "Example Vendor Ltd.";

    @Override
    public String getCopyright() {return copyright;}

    private static String mail = "office@vendor.example";

    @Override
    public String getMail() {return mail;}

    private static String version = "TS-1.0.u";

    @Override
    public String getVersion() {return version;}

    private static String buildRevision = "3974";

    @Override
    public String getBuildRevision() {return buildRevision;}

    private static String company = "Example Vendor Ltd.";

    @Override
    public String getCompany() {return company;}

    private static String buildHost = "ci.vendor.example 127.0.0.1";

    @Override
    public String getBuildHost() {return buildHost;}

    private static String buildNumber = "491";

    @Override
    public String getBuildNumber() {return buildNumber;}

    private static String home = "http://www.vendor.example";

    @Override
    public String getHome() {return home;}












    public static void main(String[] args) throws Exception {
    // The length test runs first, so an empty argument list never reaches args[0]; no arguments,
    // or any other first argument, fall through to showInfo.
    if(args.length != 0 &&args[0].equals("-t")) {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
