/*
 * Supplies fixed release metadata by overriding the getters of the ReleaseInfo base class, each
 * returning a private static field set at class load. The main method passes this class to
 * JReleaseInfoViewer, which shows those values as plain text or in its viewer, depending on the
 * first command-line argument.
 */
package cylator;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Built from a fixed millisecond count, so the reported build date never depends on when the
     * program runs.
     */
    private static Date buildDate = new Date(1469397418856L);

    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * Being static, these values are shared by every instance rather than held per object.
     */
    private static String project = "CylaTor";

    @Override
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20160724-2356";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Software Ltd.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@software.example";

    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.2.0";

    @Override
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Software Ltd.";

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

    private static String home = "http://www.software.example";

    @Override
    public String getHome() {
        return home;
    }

    // "-t" prints the release info as text, otherwise the viewer is shown
    public static void main(String[] args) throws Exception {
        // The length check keeps args[0] from throwing when no arguments are given; the match is
        // case-sensitive, so any other value opens the viewer.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }

    }

}
