package talradex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * Milliseconds since the epoch; every call to getBuildDate returns this same shared, mutable
     * Date instance.
     */
    private static Date buildDate = new Date(1469397414032L);
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "TalraDex";
    public String getProject() {
        return project;
    }

    private static String buildTimeStamp = "20160724-2356";
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Acme Health Ltd.";
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@acme-health.example";
    public String getMail() {
        return mail;
    }

    private static String version = "TS-3.2.0";
    public String getVersion() {
        return version;
    }

    private static String buildRevision = "0";
    public String getBuildRevision() {
        return buildRevision;
    }

    private static String company = "Acme Health Ltd.";
        public String getCompany() {
        return company;
    }

    private static String buildHost = "jenkins 10.10.8.68";
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "111";
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.acme-health.example";
    public String getHome() {
        return home;
    }

    public static void main(String args[])
        throws Exception
    {
        // The length test runs first, so args[0] is read only when an argument exists; with no
        // arguments control falls to the info display.
        if(args.length != 0 && args[0].equals("-t"))
        {
            // The viewer is given the Class object, not an instance.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
