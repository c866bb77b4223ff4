/*
 * Supplies fixed build metadata through getters that a release-info viewer reads, and a main entry
 * that opens that viewer for this class. Each value sits in a static field set by its own static
 * initializer, so every instance shares the same values once the class loads, and each getter just
 * returns its field. The main method picks graphical or text output from its first argument.
 */
package ixtabex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/* ###########################################################################
	 * Implementation of ReleaseInfo
	 * ###########################################################################
	 */

	private static Date buildDate;
	static {
		// The date comes from a millisecond count since the Unix epoch, so no clock is read and
		// the value stays the same on every run.
		buildDate = new Date(1469397375317L);	
	}
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project;
	static {
		project = "IxtaBex";
	}
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp;
	static {
		buildTimeStamp = "20160724-2356";
	}
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright;
	static {
		copyright = "Example Vendor GmbH.";
	}
	public String getCopyright() {
		return copyright;
	}

	private static String mail;
	static {
		mail = "office@vendor.example";
	}
	public String getMail() {
		return mail;
	}

	private static String version;
	static {
		version = "TS-3.2.0";
	}
	public String getVersion() {
		return version;
	}

	private static String buildRevision;
	static {
		buildRevision = "0";
	}
	public String getBuildRevision() {
		return buildRevision;
	}

  private static String company;
	static {
		company = "Example Vendor GmbH.";
	}
	public String getCompany() {
		return company;
	}

	private static String buildHost;
	static {
		buildHost = "jenkins 10.10.8.68";
	}
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber;
	static {
		buildNumber = "111";
	}
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home;
	static {
		home = "http://www.vendor.example";
	}
	public String getHome() {
		return home;
	}

	/* ###########################################################################
	 * Demonstration
	 * ###########################################################################
	 */
	public static void main(String args[])
	throws Exception {
		// No arguments, or a first argument other than exactly "-t" (case-sensitive), opens the
		// info view; "-t" selects text output, and any later arguments are ignored.
		if (args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();			
		}
	}

}
