/*
 * Supplies fixed build and vendor metadata to the release-info library by overriding its getters
 * with values from static fields. The main entry point hands this class to the library's viewer,
 * which shows plain text when the first argument is "-t" and its info display otherwise.
 */
package jalrenix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * The constant is milliseconds since the epoch, as Date's constructor takes, and is fixed when
	 * the class loads.
	 */
	private static Date buildDate = new Date(1469397378677L);

	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "JalreNix";

	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2356";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Inc.";

	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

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

	private static String company = "Example Vendor Inc.";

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

	private static String home = "http://www.vendor.example";

	public String getHome() {
		return home;
	}

    public static void main(String[] args) throws Exception
    {
    	// Checking length first keeps args[0] from throwing on an empty array; any other first
    	// argument falls to the else branch.
    	if ( args.length != 0  && args[0].equals("-t") ) {
    		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
    		view.showText();
    	} else {
    		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
    		view.showInfo();
    	}
    }
}
