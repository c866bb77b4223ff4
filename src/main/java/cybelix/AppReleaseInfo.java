/*
 * Holds fixed release metadata for the application as static fields, each read through an instance
 * getter. The metadata covers project, version, build number and revision, timestamp, build host,
 * company, contact mail and home page. The main method passes this class to JReleaseInfoViewer,
 * which shows the values either as text or in its info view.
 */
package cybelix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Build moment given as milliseconds since the epoch.
	 */
	private static Date buildDate = new Date(1469397399682L);
	public Date getBuildDate() { return buildDate; }

	private static String	project = "CybeLix";
	public String getProject() { return project; }

	/**
	 * Kept as a separate string from buildDate; nothing here keeps the two in step.
	 */
	private static String buildTimeStamp = "20160724-2356";
	public String getBuildTimeStamp() {return buildTimeStamp; }

	private static String copyright = "Acme Medical GmbH.";
	public String getCopyright() { return copyright; }

	private static String mail = "office@acme-medical.example";
	public String getMail() { return mail; }

	private static String version = "TS-3.2.0";
	public String getVersion() { return version; }

	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision; }

	private static String company = "Acme Medical GmbH.";
	public String getCompany() { return company; }

	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() { return buildHost; }

	private static String buildNumber = "111";
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.acme-medical.example";
	public String getHome() { return home; }
	
	public static void main( String[] args ) throws Exception
	{
		// Only a first argument of exactly "-t" selects text output; no arguments or any other
		// first argument show the info view.
		if ((args.length != 0) &&
		    ((args[0].equals("-t")))) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
