/*
 * Holds fixed release metadata in private static fields and returns it through overrides of the
 * base release-info getters, so every instance reports the same values. The main method opens a
 * viewer on this class, choosing text or info output from the first argument.
 */
package brineza;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Release information of the application.
 */
public class AppReleaseInfo extends
		com.lanbelor.releaseinfo.ReleaseInfo {
	/**
	 * Build date.
	 */
	private static Date buildDate = new Date(1469397405876L);

	/**
	 * Build date.
	 */
	@Override
	public Date getBuildDate() {
		// Returns the shared static Date itself, so every call and every instance gets the same
		// object.
		return buildDate;
	}

	/**
	 * The project.
	 */
      private static String project = "BrineZa";
	/**
	 * Like each getter below, this returns its static field unchanged; no code in this class
	 * reassigns these fields after class loading.
	 */
	@Override
	public String getProject() { return project; }

	/**
	 * Build date-time-stamp.
	 */
      private static String buildTimeStamp = "20160724-2356";
	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }

	/**
	 * Copyright string.
	 */
      private static String copyright = "Example Vendor Inc.";
	@Override
	public String getCopyright() { return copyright; }

	/**
	 * E-Mail.
	 */
      private static String mail = "office@example-vendor.example";
	@Override
	public String getMail() { return mail; }

	/**
	 * Version.
	 */
      private static String version = "TS-3.2.0";
	@Override
	public String getVersion() { return version; }

	/**
	 * Build revision.
	 */
      private static String buildRevision = "0";
	@Override
	public String getBuildRevision() { return buildRevision; }

	/**
	 * The Company.
	 */
      private static String company = "Example Vendor Inc.";
	@Override
	public String getCompany() { return company; }

	/**
	 * The build host.
	 */
      private static String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() { return buildHost; }

	/**
	 * Build number.
	 */
      private static String buildNumber = "111";
	@Override
	public String getBuildNumber() { return buildNumber; }

	/**
	 * The home page.
	 */
      private static String home = "http://www.example-vendor.example";

	@Override
	public String getHome() { return home; }

	/**
	 * Starts viewer.
	 * 
	 * @param args
	 *            The argument vector.
	 * @exception Exception
	 *                if an unrecoverable error occurs.
	 */
	public static void main(String[] args) throws Exception {
		// The length test runs first so an empty argument array never reaches args[0]; only an
		// exact "-t" selects text output.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(
					AppReleaseInfo.class);
			// Any other first argument, or none, ends here and shows the info view.
			view.showInfo();
		}
	}
}
