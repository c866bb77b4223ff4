/*
 * Supplies fixed build and release metadata by overriding ReleaseInfo getters, each returning a
 * private static constant, and offers an entry point that passes this class to JReleaseInfoViewer.
 * Running it with no arguments, or with any first argument other than "-t", calls showInfo; "-t"
 * calls showText instead.
 */
package raltebex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The long counts milliseconds since the epoch, as the java.util.Date constructor takes it,
	 * and getBuildDate hands out this one shared Date object.
	 */
	private static Date buildDate = new Date(1469397500962L);
	@Override
	public Date getBuildDate() { return buildDate; }

	private static String project = "SpiritHL7Editor";
	@Override
	public String getProject() { return project; }

	private static String buildTimeStamp = "20160724-2358";
	@Override
	public String getBuildTimeStamp(){ return buildTimeStamp; }

	private static String copyright = "Example Software GmbH.";
	@Override
	public String getCopyright() {return copyright; }

	private static String mail = "office@example-software.example";
	@Override
	public String getMail() { return mail; }

	private static String version = "TS-3.2.0";
	@Override
	public String getVersion() { return version; }

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision() { return buildRevision; }

	private static String company = "Example Software GmbH.";
	@Override
	public String getCompany() { return company; }

	private static String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() { return buildHost; }

	private static String buildNumber = "111";
	@Override
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.example-software.example";
	@Override
	public String getHome() { return home; }
		
	/**
	 * Main method to start viewer...
	 */
	public static void main(String[] args) throws Exception {
		// The length test runs first, so args[0] is read only when present.
		if(args.length==0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else  {
			// Only an exact, case-sensitive "-t" as the first argument reaches this branch; any
			// later arguments are ignored.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
