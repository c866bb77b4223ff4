package eldazo;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * This is an information class used to store information about a particular
 * release of this application.
 *
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Every getBuildDate call returns this same shared Date, so a caller that changes it changes
	 * it for all.
	 */
	private static Date buildDate = new Date(1469397502362L);

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildDate()
	 */
	@Override
	public Date getBuildDate() {return buildDate;}

	/**
	 * All values are static, so every instance reports the same release data.
	 */
	private static String project = "EldaZo";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getProject()
	 */
	@Override
	public String getProject() {return project;}

	private static String buildTimeStamp = "20160724-2358";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildTimeStamp()
	 */
	@Override
	public String getBuildTimeStamp() {return buildTimeStamp;}

	private static String copyright = "Example Vendor Ltd.";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getCopyright()
	 */
	@Override
	public String getCopyright() {return copyright;}

	private static String mail = "office@vendor.example";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getMail()
	 */
	@Override
	public String getMail() {return mail;}

	private static String version = "TS-3.2.0";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getVersion()
	 */
	@Override
	public String getVersion() {return version;}

	private static String buildRevision = "0";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildRevision()
	 */
	@Override
	public String getBuildRevision() {return buildRevision;}

	private static String company = "Example Vendor Ltd.";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getCompany()
	 */
	@Override
	public String getCompany() {return company;}

	private static String buildHost = "jenkins 10.10.8.68";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildHost()
	 */
	@Override
	public String getBuildHost() {return buildHost;}

	private static String buildNumber = "111";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getBuildNumber()
	 */
	@Override
	public String getBuildNumber() {return buildNumber;}

	private static String home = "http://www.vendor.example";

	/* (non-Javadoc)
	 * @see com.lanbelor.releaseinfo.ReleaseInfo#getHome()
	 */
	@Override
	public String getHome() {return home;}

	/**
	 * Main method used to display release information.
	 * @param args command line parameters.
	 * @throws Exception thrown if an error occurs.
	 */
	public static void main(String[] args) throws Exception {
		// Checking the length first keeps a run without arguments from failing on args[0]; only a
		// leading -t selects text output, anything else shows the info view.
		if(args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
