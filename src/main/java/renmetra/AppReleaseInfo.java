/*
 * Supplies fixed release metadata to the ReleaseInfo base by overriding each getter to return a
 * static constant, and offers a command-line entry point that hands this class to
 * JReleaseInfoViewer. A first argument of "-t" picks the viewer's text output; anything else picks
 * its info display.
 */
package renmetra;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Date(long) counts milliseconds since the epoch; every getBuildDate call returns this same
	 * mutable instance.
	 */
	private static Date buildDate = new Date(1469397377304L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "RenmeTra";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2356";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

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

	private static String company = "Example Vendor Ltd.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 203.0.113.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "111";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	public static void main(String []args) throws Exception {

		// Checking the length first keeps an empty argument list from reaching args[0]; arguments
		// after "-t" are ignored.
		if(args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} 
		
		else {
			// Also reached with no arguments or any first argument other than "-t".
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
