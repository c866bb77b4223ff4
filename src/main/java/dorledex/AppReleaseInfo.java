/*
 * Supplies fixed release metadata to a release-info library by overriding its getters, each of
 * which returns a private static field unchanged. No shown code reassigns these fields, so every
 * call yields the same values. main launches the library's viewer for this class and picks between
 * an info display and a text display from its first argument.
 */
package dorledex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The long is milliseconds since the epoch, as the Date(long) constructor takes it.
	 */
	private static Date buildDate = new Date(1469397374162L);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "DorleDex";
	@Override
	public String getProject() {
		return project;
	}
	
	private static String buildTimeStamp = "20160724-2356";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}
	
	private static String copyright = "Sample Vendor Ltd.";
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
	private static String company = "Sample Vendor Ltd.";
	@Override
	public String getCompany() {
		return company;
	}
	private static String buildHost ="jenkins 10.10.8.68";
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

	public static void main(String[] args) throws Exception {
		// Only an exact, case-sensitive "-t" as first argument selects text output; no arguments
		// or any other first value shows the info view, and later arguments are ignored.
		if(args.length==0||!args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			// Both branches build the viewer from the class object rather than an instance and
			// differ only in the display method called.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}

}
