/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field set when the class loads. The main method passes this class to JReleaseInfoViewer, which
 * shows the metadata as text when the first argument is "-t" and through showInfo otherwise.
 */
package norberix;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Specialization of class ReleaseInfo containing information about the release.
 *
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Milliseconds since the epoch, fixed in the source rather than read from the clock.
	 */
	private static Date buildDate = new Date(1469397381343L); 
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "NorbeRix";
	@Override
	public String getProject() {
		return project;
	}

    /**
     * Held apart from buildDate, and nothing here keeps the two in step.
     */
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

	// The length check runs first, so an empty argument list never reaches args[0], which would
	// throw ArrayIndexOutOfBoundsException. Any other first argument, such as "-x", falls to the
	// else branch.
	if (args.length != 0  && args[0].equals("-t")) {
	    // The viewer is given the class object, not an instance of it.
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	    view.showText();
	} else {
	    JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	    view.showInfo();
	}
    }
}
