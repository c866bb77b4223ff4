/*
 * Supplies fixed release metadata through the ReleaseInfo getters, each returning a private static
 * field set once at class load, and offers a main entry point that passes this class to
 * JReleaseInfoViewer to display it.
 */
package welvanex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Held as milliseconds since the epoch; getBuildDate returns this one shared instance rather
	 * than a new Date per call.
	 */
	private static Date buildDate = new Date(1469397379621L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}
	private static String project = "WelvaNex";

			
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
	private static String home = "http://www.vendor.example";

			
	@Override
	public String getHome() {
		return home;
	}
	public static void main(String[] args) throws Exception {
		// The length check runs first so args[0] is read only when present; a first argument of
		// exactly -t selects showText, while no arguments or any other argument fall through to
		// showInfo.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}	
}
