/*
 * Supplies fixed release metadata to the ReleaseInfo base type through overriding getters, each
 * returning a private static field set at class load, and offers a command-line entry point that
 * hands this class object to JReleaseInfoViewer.
 */
package quaretec;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	@Override
	public Date getBuildDate() { return buildDate; }
	/**
	 * The getter returns this shared static Date itself, not a copy, built from a fixed
	 * millisecond count.
	 */
	private static Date buildDate = new Date(1456001233618L);
	
	@Override
	public String getProject() { return project; }
	private static String project = "QUARETEC";
	
	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }
	private static String buildTimeStamp = "20160220-2147";
	
	@Override
	public String getCopyright() { return copyright; }
	private static String copyright = "Example Company GmbH.";
	
	@Override
	public String getMail() { return mail; }
	private static String mail = "office@company.example";
	
	@Override
	public String getVersion() { return version; }
	private static String version = "TS-1.0.u";
	
	@Override
	public String getBuildRevision() { return buildRevision; }
	private static String buildRevision = "3974";
	
	@Override
	public String getCompany() { return company; }
	private static String company = "Example Company GmbH.";

	@Override
	public String getBuildHost() { return buildHost; }
	private static String buildHost = "build.company.example 127.0.0.1";

	@Override
	public String getBuildNumber() { return buildNumber; }
	private static String buildNumber = "491";

	@Override
	public String getHome() { return home; }
	private static String home = "http://www.company.example";

	public static void main(String args[]) throws Exception {
		// The length check runs first, so an empty argument array takes the else branch instead of
		// failing on args[0]; only an exact "-t" selects showText.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			// Any other first argument, or none, reaches showInfo.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
