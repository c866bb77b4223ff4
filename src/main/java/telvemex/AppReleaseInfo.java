/*
 * Holds fixed release metadata for one build as static values and returns them through instance
 * getters. Running the class opens a release-info viewer over it, choosing text output or the info
 * display from the first command-line argument.
 */
package telvemex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The build moment is stored as epoch milliseconds, and getBuildDate returns this one shared
	 * mutable Date rather than a copy.
	 */
	private static Date buildDate = new Date(1469397488240L);
	public Date getBuildDate() { return buildDate; }

	private static String project = "TelveMex";
	public String getProject() { return project; }

	private static String buildTimeStamp = "20160724-2358";
	public String getBuildTimeStamp() { return buildTimeStamp; }

	private static String copyright = "Example Vendor Ltd.";
	public String getCopyright() { return copyright; }

	private static String mail = "office@vendor.example";
	public String getMail() { return mail; }

	private static String version = "TS-3.2.0";
	public String getVersion() { return version; }

	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision; }

	private static String company = "Example Vendor Ltd.";
	public String getCompany() { return company; }

	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() { return buildHost; }

	private static String buildNumber = "111";
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.vendor.example";
	public String getHome() { return home; }

	public static void main( String[] args ) throws Exception { 
		// The length check comes first so that running with no arguments falls to the else branch
		// instead of throwing; only an exact "-t" selects text output, and any other first
		// argument shows the info view.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}	
}
