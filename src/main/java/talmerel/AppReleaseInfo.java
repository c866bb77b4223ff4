package talmerel;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * ReleaseInfo.
 * 
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * get building time
	 * 
	 * @return building time
	 */
	public Date getBuildDate() {
		// Every getter returns a static field, so all instances report the same values.
		return buildDate;
	}

	/**
	 * The Date is built from a fixed count of milliseconds since the epoch, so it is the same on
	 * every run.
	 */
	private static Date buildDate = new Date(1469397474678L);

	/**
	 * get project identifier
	 * 
	 * @return project identifier
	 */
	public String getProject() {
		return project;
	}

	private static String project = "TalmeRel";

	/**
	 * get build time stamp
	 * 
	 * @return build time stamp
	 */
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String buildTimeStamp = "20160724-2357";

	/**
	 * get copyright string
	 * 
	 * @return copyright
	 */
	public String getCopyright() {
		return copyright;
	}

	private static String copyright = "Example Vendor GmbH.";

	/**
	 * get mail adress
	 * 
	 * @return mail adress
	 */
	public String getMail() {
		return mail;
	}

	private static String mail = "office@vendor.example";

	/**
	 * get version
	 * 
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	private static String version = "TS-3.2.0";

	/**
	 * get build revision
	 * 
	 * @return build revision
	 */
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String buildRevision = "0";

	/**
	 * get company
	 * 
	 * @return company
	 */
	public String getCompany() {
		return company;
	}

	private static String company = "Example Vendor GmbH.";

	/**
	 * get build host
	 * 
	 * @return build host
	 */
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	/**
	 * get build number
	 * 
	 * @return build number
	 */
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String buildNumber = "111";

	/**
	 * get http link to homepage
	 * 
	 * @return http link
	 */
	public String getHome() {
		return home;
	}

	private static String home = "http://www.vendor.example";

	/**
	 * Main method to create and view release info object.
	 * -t displays pure text on the console
	 * 
	 * @param args -t text only
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// The length check keeps a call with no arguments from throwing. Only the first argument
		// is looked at, and any other value falls through to showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
