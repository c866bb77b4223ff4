/*
 * Supplies the fixed build and release details of the ArchiveHL7V2Srv project to the ReleaseInfo
 * framework. Each getter returns a static field without computing anything, and main shows the
 * values either in a viewer or as text.
 */
package gartetec;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

/**
 * automatic generated class static void main is to display some infos
 *
 */

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Held as epoch milliseconds, so the stored instant does not depend on the time zone of the
     * machine that reads it.
     */
    static private java.util.Date buildDate = new java.util.Date(1469397452824L);
    @Override
    public java.util.Date getBuildDate()
    {
        return(buildDate);
    }

    static private String project = "ArchiveHL7V2Srv";
    @Override
    public String getProject()
    {
        return project;
    }

    static private String buildTimeStamp = "20160724-2357";
    @Override
    public String getBuildTimeStamp()
    {
        return(buildTimeStamp);
    }

    static private String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright()
    {
        return(copyright);
    }

    static private String mail = "office@vendor.example";
    @Override
    public String getMail()
    {
        return(mail);
    }

    static private String version = "TS-3.2.0";
    @Override
    public String getVersion()
    {
        return(version);
    }

    static private String buildRevision = "0";
    @Override
    public String getBuildRevision()
    {
        return(buildRevision);
    }

    static private String company = "Example Vendor GmbH.";
    @Override
    public String getCompany()
    {
        return(company);
    }

    static private String buildHost = "jenkins 10.10.8.68";
    @Override
    public String getBuildHost()
    {
        return(buildHost);
    }

    static private String buildNumber = "111";
    @Override
    public String getBuildNumber()
    {
        return(buildNumber);
    }

    static private String home = "http://www.vendor.example";
    @Override
    public String getHome()
    {
        return(home);
    }

    public static void main(String[] args)
            throws Exception
    {
        // A first argument of -t prints the information as text through showText. No arguments, or
        // any other first argument, open the viewer through showInfo.
        if (args.length == 0 || !args[0].equals("-t"))
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else
        {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
