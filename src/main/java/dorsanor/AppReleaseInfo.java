/*
 * Supplies fixed release metadata for the program by overriding the ReleaseInfo getters, each
 * returning a private static field set when the class loads. main passes this class to
 * JReleaseInfoViewer, which shows the values either as text or through its info view.
 */
package dorsanor;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * No setters exist and the fields are private, so every instance reports the same values.
 */
public class AppReleaseInfo extends ReleaseInfo  {

    private static String project = "DorsaNor";
    @Override
    public String getProject() {
        return project;
    }
    private static String version = "TS-3.2.0";
    @Override
    public String getVersion() {
        return version;
    }
    private static String buildNumber = "111";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    /**
     * The fixed millisecond count makes this date constant, not the time of loading; the getter
     * hands out this same Date instance to every caller.
     */
    private static Date buildDate = new Date(1469397420987L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    private static String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost() {
        return buildHost;
    }
    private static String buildRevision = "0";
    @Override
    public String getBuildRevision() {
        return buildRevision;
    }
    private static String buildTimeStamp = "20160724-2357";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Acme Software Ltd.";
    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String company = "Acme Software Ltd.";
    @Override
    public String getCompany() {
        return company;
    }
    private static String mail = "office@acme-software.example";
    @Override
    public String getMail() {
        return mail;
    }
    private static String home = "http://www.acme-software.example";
    @Override
    public String getHome() {
        return home;
    }


    /**
     * The length check keeps an empty argument list from reaching args[0]; only an exact "-t"
     * first argument selects text output, and any other arguments fall through to showInfo.
     */
    public static void main(String [] args) throws Exception {
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
