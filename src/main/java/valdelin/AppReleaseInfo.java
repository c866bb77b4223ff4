/*
 * Supplies fixed release metadata for the project by overriding each getter of ReleaseInfo to
 * return a private static field set when the class loads. Because the getters read shared static
 * fields, every instance reports the same values. The main method passes this class to a
 * JReleaseInfoViewer, which prints the data as text when the first argument is -t and otherwise
 * shows it in its graphical view.
 */
package valdelin;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Date(long) takes milliseconds since the epoch, so the build moment is fixed here rather than
	 * taken when the class loads.
	 */
	private static Date buildDate                       = new Date(1469397389934L);
	@Override
	public Date getBuildDate() { return buildDate; }

	private static String project                       = "ValdeLin";
	@Override
	public String getProject() { return project; }

	/**
	 * This string is not derived from buildDate, so editing only one of them lets the two
	 * disagree.
	 */
	private static String buildTimeStamp                = "20160724-2356";
	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }

	private static String copyright                     = "Example Vendor Ltd.";
	@Override
	public String getCopyright() { return copyright; }

	private static String mail                          = "office@vendor.example";
	@Override
	public String getMail() { return mail; }

	private static String version                       = "TS-3.2.0";
	@Override
	public String getVersion() { return version; }

	private static String buildRevision                 = "0";
	@Override
	public String getBuildRevision() { return buildRevision; }

	private static String company                       = "Example Vendor Ltd.";
	@Override
	public String getCompany() { return company; }

	private static String buildHost                     = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() { return buildHost; }

	private static String buildNumber                   = "111";
	@Override
	public String getBuildNumber() { return buildNumber; }

	private static String home                          = "http://www.vendor.example";
	@Override
	public String getHome() { return home; }

	/**
	 * @param args - args[0] = -t, text, else GUI
	 */
	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer view = null;
		// The length check runs first so that an empty argument array is never indexed; any other
		// first argument, such as -x, falls through to the GUI branch.
		if ((args.length != 0) && (args[0].equals("-t"))) {
			// The viewer is given the class object rather than an instance.
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
