/*
 * Supplies fixed release and build metadata by overriding each ReleaseInfo getter to return a
 * private static field, and offers a main entry point that hands this class to JReleaseInfoViewer.
 * The first command-line argument chooses whether the viewer calls showText or showInfo.
 */
package alvilio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * You can use this class in two ways,
 * - to show information on commandline
 * - to show information inside an InfoDialog
 * It depends on your arguments at runtime.
 */
public class AppReleaseInfo extends ReleaseInfo{
	/**
	 * Every getter reads a static field, so all instances report the same values.
	 */
	@Override
	public Date getBuildDate() {
		return buildDate;
	}
	@Override
	public String getProject() {
	    return project;
	}
	@Override
	public String getBuildTimeStamp() {
      return buildTimeStamp;
    }

    @Override
    public String getCopyright() {
	    return copyright;
	}
	@Override
	public String getMail() {
        return mail;
    }
	@Override
	public String getVersion() {
	    return version;
	}
	@Override
    public String getBuildRevision() {
        return buildRevision;
    }
	@Override
	public String getCompany() {
	    return company;
	}
	@Override
    public String getBuildHost() {
        return buildHost;
    }
	@Override
    public String getBuildNumber() {
        return buildNumber;
    }
	@Override
    public String getHome() {
        return home;
    }
	/**
	 * Epoch milliseconds; nothing here derives it from buildTimeStamp or the reverse, so the two
	 * are kept in step by hand.
	 */
	private static Date      buildDate       = new Date(1469397380579L);
	private static String    project         = "AlviLio";
	private static String    buildTimeStamp  = "20160724-2356";
	private static String    copyright       = "Vendor Corp.";
    private static String    mail            = "office@vendor.example";
	private static String    version         = "TS-3.2.0";
	private static String    buildRevision   = "0";
	private static String    company         = "Vendor Corp.";
	private static String    buildHost       = "jenkins 10.10.8.68";
	private static String    buildNumber     = "111";
	private static String    home            = "http://www.vendor.example";
	
	/**
	 * @param args of type commandline: java AppReleaseInfo -t
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception 
	{
        // The length check runs first, so args[0] is never read when there are no arguments; the
        // match is exact, so "-T" or "--t" go to showInfo.
        if( (args.length == 0) || (!args[0].equals("-t")) )
        {
        	// The viewer gets the class, not an instance; both branches build it the same way and
        	// differ only in the show call.
        	JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
        else
        {
        	JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }       
    }
}
