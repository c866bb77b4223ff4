/*
 * Supplies fixed release metadata for the project by overriding the ReleaseInfo getters, each
 * returning a private static field set when the class loads. main passes this class to a
 * JReleaseInfoViewer, then calls showText or showInfo depending on the first argument.
 */
package ixlanix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Every getter reads a static field, so all instances report identical values.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The Date is built from a millisecond count since the epoch.
     */
    private static java.util.Date buildDate = new java.util.Date(1469397466963L);
    @Override
    public java.util.Date getBuildDate() { return buildDate; }

    private static String project = "IxlaNix";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2357";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Example Medical Systems Ltd.";
    @Override
    public String getCopyright() { return copyright; }

    private static String mail = "office@medsys.example";
    @Override
    public String getMail() { return mail; }

    private static String version = "TS-3.2.0";
    @Override
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() { return buildRevision; }

    private static String company = "Example Medical Systems Ltd.";
    @Override
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.medsys.example";
    @Override
    public String getHome() { return home; }

    /**
     * With no arguments the length check short-circuits before args[0] is read; any first argument
     * except exactly "-t", such as "-T", also takes the first branch.
     */
    public static void main(String[] args) throws Exception {
        // "-t" shows the release info as text, otherwise the viewer window is used
        if (args.length == 0 || !args[0].equals("-t")) {
            // Both branches pass the class object, not an instance, and differ only in the show
            // call.
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
