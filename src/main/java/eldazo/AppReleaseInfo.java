/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters, each returning a private
 * static field set when the class loads. main passes this class to JReleaseInfoViewer, which shows
 * the data either as text or through showInfo, depending on the first argument.
 */
package eldazo;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Information about the current release of the application.
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Fixed instant in milliseconds since the epoch; getBuildDate hands out this same mutable Date
	 * each call, so a caller that changes it changes later results.
	 */
	private static Date buildDate = new Date(1522825509772L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "EldaZo";

	@Override
	public String getProject() {
		return project;
	}

	/**
	 * Kept as a separate string; nothing here keeps it in step with buildDate.
	 */
	private static String buildTimeStamp = "20180404-0905";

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

	private static String buildHost = "build.example 203.0.113.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "909";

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
	 * Shows the release information.
	 *
	 * @param args Command line arguments; "-t" as the first argument shows the information as text.
	 * @throws Exception Any uncaught exception.
	 */
	public static void main(String[] args) throws Exception {
		// The length check comes first, so an empty array reaches showInfo instead of throwing;
		// the "-t" match is case-sensitive and only checks the first argument.
		if (args.length != 0 && args[0].equals("-t")) {
			// The viewer gets the Class object, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
