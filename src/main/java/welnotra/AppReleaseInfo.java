/*
 * Supplies fixed release details for the WelnoTra project by overriding ReleaseInfo getters, each
 * returning a static field set once when the class loads. A main method passes this class to
 * JReleaseInfoViewer, which shows the details either as text or in its info view.
 */
package welnotra;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * The project's specific ReleaseInfo.
 * <p>
 * It can be seen as a central place for a project's release information.
 * </p>
 *
 * @see ReleaseInfo
 * @see JReleaseInfoViewer
 */
public class AppReleaseInfo extends ReleaseInfo {
    /**
     *  Date of build
     */
    private static Date buildDate = new Date(1469397498071L);

    /**
     * Returns the shared static Date object itself, not a copy, so every caller gets the same
     * instance.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "WelnoTra";

    @Override
    public String getProject() {
        return project;
    }

    /**
     *  Build time stamp
     */
    private static String buildTimeStamp = "20160724-2358";

    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Example Software GmbH.";

    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@examplesoftware.example";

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
     *  SCM revision
     */
    private static String buildRevision = "0";

    @Override
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Example Software GmbH.";

    @Override
    public String getCompany() {
        return company;
    }

    /**
     *  Build host and its IP
     */
    private static String buildHost = "jenkins 10.10.8.68";

    @Override
    public String getBuildHost() {
        return buildHost;
    }

    /**
     * The build number is kept as text, as the overridden getter returns a String.
     */
    private static String buildNumber = "111";

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.examplesoftware.example";

    @Override
    public String getHome() {
        return home;
    }

    // Shows the release info; "-t" shows it as text
    public static void main(String[] args) throws Exception {
        // The length check runs first, so an empty argument array goes to the else branch instead
        // of reading a missing args[0]; any first argument other than exactly "-t" also goes
        // there.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            // Both branches build the viewer the same way and differ only in the show method they
            // call.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
