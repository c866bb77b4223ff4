/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * value, and offers a command-line entry that hands this class to JReleaseInfoViewer for display.
 * A first argument of "-t" selects the text view; any other argument, or none, selects the info
 * view.
 */
package velrovio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Each getBuildDate call returns this same Date instance rather than a copy.
	 */
	private static Date buildDate = new Date(1469397407590L);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "VelroVio";

	@Override
	public String getProject() {
		return project;
	}

	/**
	 * This timestamp is not derived from buildDate, so the two must be kept in step by hand.
	 */
	private static String buildTimeStamp = "20160724-2356";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Acme Corp.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@acme.example";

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

	private static String company = "Acme Corp.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "111";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.acme.example";

	@Override
	public String getHome() {
		return home;
	}

	public static void main(String[] args) throws Exception {
		// The length check runs first, so an empty argument array never reaches args[0] and falls
		// to the else branch.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
