/*
 * Supplies fixed release metadata by overriding each getter of ReleaseInfo to return a private
 * static constant. It also offers a command-line entry that opens the library's viewer on this
 * class. The main method chooses text output when the first argument is exactly "-t" and the full
 * info display otherwise.
 */
package norremex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Built once from a fixed millisecond count, so every call to getBuildDate returns this same
	 * Date object, and a change made through one caller is seen by all later callers.
	 */
	private static java.util.Date buildDate = new java.util.Date(1469397416727L);

	@Override
	public java.util.Date getBuildDate() {
		return buildDate;
	}

	private static java.lang.String project = "NorreMex";

	@Override
	public java.lang.String getProject() {
		return project;
	}

	private static java.lang.String buildTimeStamp = "20160724-2356";

	@Override
	public java.lang.String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static java.lang.String copyright = "Example Vendor GmbH.";

	@Override
	public java.lang.String getCopyright() {
		return copyright;
	}

	private static java.lang.String mail = "office@vendor.example";

	@Override
	public java.lang.String getMail() {
		return mail;
	}

	private static java.lang.String version = "TS-3.2.0";

	@Override
	public java.lang.String getVersion() {
		return version;
	}

	private static java.lang.String buildRevision = "0";

	@Override
	public java.lang.String getBuildRevision() {
		return buildRevision;
	}

	private static java.lang.String company = "Example Vendor GmbH.";

	@Override
	public java.lang.String getCompany() {
		return company;
	}

	private static java.lang.String buildHost = "jenkins 10.10.8.68";

	@Override
	public java.lang.String getBuildHost() {
		return buildHost;
	}

	private static java.lang.String buildNumber = "111";

	@Override
	public java.lang.String getBuildNumber() {
		return buildNumber;
	}

	private static java.lang.String home = "http://www.vendor.example";

	@Override
	public java.lang.String getHome() {
		return home;
	}

	/**
	 * This main method can be used to test the release information at a commandline.
	 * <p>
	 * Use the parameter -t to display the release information as text only.
	 */
	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer view;
		// The length check runs first, so starting with no arguments goes to the else branch
		// instead of reading an empty array. Any other first argument, such as "-x", also gives
		// the full display, and extra arguments are ignored.
		if(args.length != 0 && args[0].equals("-t")) {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
