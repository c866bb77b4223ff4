/*
 * Supplies fixed build and release metadata to the releaseinfo library by overriding each
 * ReleaseInfo getter with a constant from a private static field, and offers a main entry point
 * that hands this class to a JReleaseInfoViewer. No shown code reassigns these fields, so every
 * instance reports the same values.
 */
package ixmerio;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Milliseconds since the epoch, as java.util.Date takes. getBuildDate returns this shared
	 * object itself, so a caller that mutates it changes what all later calls see.
	 */
	private static Date buildDate = new Date(1469397376917L);

	@Override
	public Date getBuildDate() {
		return AppReleaseInfo.buildDate;
	}

	private static String project = "IxmeRio";

	@Override
	public String getProject() {
		return AppReleaseInfo.project;
	}

	private static String buildTimeStamp = "20160724-2356";

	@Override
	public String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return AppReleaseInfo.copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return AppReleaseInfo.mail;
	}

	private static String version = "TS-3.2.0";

	@Override
	public String getVersion() {
		return AppReleaseInfo.version;
	}

	private static String buildRevision = "0";

	@Override
	public String getBuildRevision() {
		return AppReleaseInfo.buildRevision;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return AppReleaseInfo.company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost() {
		return AppReleaseInfo.buildHost;
	}

	private static String buildNumber = "111";

	@Override
	public String getBuildNumber() {
		return AppReleaseInfo.buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	// "-t" prints the release info as text, otherwise it is shown in the viewer
	public static void main(String[] args) throws Exception {
		// Testing the length first keeps args[0] from throwing on an empty array. Only the first
		// argument is inspected, and any others are ignored.
		if (args.length == 0 || ! args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}

}
