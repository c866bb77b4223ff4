/*
 * Supplies fixed release metadata by overriding each getter of the ReleaseInfo base class to
 * return a matching static field. A command-line entry point passes this class to
 * JReleaseInfoViewer, which shows the metadata through one of two viewer calls chosen by the first
 * argument.
 */
package cybetix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * The build date is stored as epoch milliseconds, so it stays constant rather than reflecting
     * when the class is loaded.
     */
    private static Date  buildDate      = new Date(1469397488439L);
    @Override
    public Date getBuildDate() { return buildDate; }

    private static String project  = "CybeTix";
    @Override
    public String getProject() { return project; }

    private static String buildTimeStamp = "20160724-2358";
    @Override
    public String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright   = "Example Software GmbH.";
    @Override
    public String getCopyright() { return copyright ; }

    private static String mail   = "office@example-software.example";
    @Override
    public String getMail() { return mail; }

    private static String  version      = "TS-3.2.0";
    @Override
    public String getVersion() { return version; }

    private static String buildRevision = "0";
    @Override
    public String getBuildRevision()      { return buildRevision; }

    private static String company = "Example Software GmbH.";
    @Override
    public String getCompany() { return company; }

    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() { return buildHost; }

    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() { return buildNumber; }

    private static String home = "http://www.example-software.example";
    @Override
    public String getHome() { return home; }

    public static void main(String[] args) throws Exception {
        // Only a first argument exactly equal to "-t" (case-sensitive) takes the else branch; no
        // arguments, or any other first argument such as "-x", reach showInfo, and later arguments
        // are ignored.
        if ((args.length == 0) || (args.length > 0 && !args[0].equals("-t"))) {
            // The viewer receives the class object, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
