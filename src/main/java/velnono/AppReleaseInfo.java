package velnono;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Metadata information about the release (see ReleaseInfo).
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**Date of the Build.	 */
	private static Date buildDate = new Date(1469397382444L);
	
	@Override
	public Date getBuildDate() {
		// Every call and every instance return the same static Date object, so a caller that
		// modifies it changes the value all later calls see.
		return buildDate;
	}

	/**Name of the project.	 */
	private static String project = "VelnoNo";
	
	@Override
	public String getProject() {
		return project;
	}

	/**Timestamp of the build time.	 */
	private static String buildTimeStamp = "20160724-2356";
	
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	/**Text holding the Copyright information.	 */
	private static String copyright = "Example Vendor GmbH.";
	
	@Override
	public String getCopyright() {
		return copyright;
	}

	/**Mail address.	 */
	private static String mail = "office@vendor.example";
	
	@Override
	public String getMail() {
		return mail;
	}

	/**Version number.	 */
	private static String version = "TS-3.2.0";
	
	@Override
	public String getVersion() {
		return version;
	}

	/**Revision number of the build.	 */
	private static String buildRevision = "0";
	
	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	/**Company name.	 */
	private static String company = "Example Vendor GmbH.";
	
	@Override
	public String getCompany() {
		return company;
	}

	/**Hostname executing the build.	 */
	private static String buildHost = "jenkins 10.10.8.68";
	
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	/**Number of the build.	 */
	private static String buildNumber = "111";
	
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	/**URL of company's website	 */
	private static String home = "http://www.vendor.example";
	
	@Override
	public String getHome() {
		return home;
	}

	/**Main program to show information about the product, either
	 * as text (option -t) or in the default view.
	 * @param args command line arguments
	 */
	public static void main( final String[] args ) throws Exception {
	    // The length check must come first, so that running with no arguments reaches the default
	    // view instead of failing on args[0]. Only an exact "-t" as the first argument selects
	    // text; later arguments are ignored.
	    if( (args.length != 0) && args[0].equals("-t") ) {
	      // build the viewer, to show the information as text
	      final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
	      // Shows the same release data as plain text rather than in the default view.
	      view.showText();
	    } else {
	      // build the viewer, to show all information
	      final JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
	      view.showInfo();
	    }
	}
}
