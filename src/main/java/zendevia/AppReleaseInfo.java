/*
 * Supplies fixed build and release details by overriding each getter of the ReleaseInfo base class
 * so that it returns a private static value, and offers a command-line entry point that passes
 * this class to a JReleaseInfoViewer. Every value is set when the class loads and never changes,
 * so all instances report the same details.
 */
package zendevia;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Held as epoch milliseconds. getBuildDate returns this one Date object rather than a copy, so
	 * a change made through it is seen by every later call.
	 */
	private static Date buildDate = new Date(1469397420252L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "ZendeVia";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2357";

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

	/**
	 * Shows the release information, as text when called with "-t".
	 */
	public static void main(String[] args) throws Exception {
		// The length check runs first so that an empty argument array falls to the else branch
		// instead of failing on args[0]. Any first argument other than "-t" is ignored, as are any
		// later arguments.
		if ((args.length != 0) && (args[0].equals("-t"))) {
			// The viewer is given the class itself, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
