/*
 * Supplies fixed release metadata through the ReleaseInfo base type: each getter overrides a base
 * method and returns a private static field set at class load, so every instance reports the same
 * values. The main method hands this class to JReleaseInfoViewer, which shows the data in a window
 * or as text.
 */
package lanneno;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	
  /**
   * Milliseconds since the epoch, as the Date constructor takes; getBuildDate returns this one
   * shared Date instance.
   */
  private static Date buildDate = new Date(1469397487420L);

  @Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "SpiritXDSHL7Srv";

  @Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2358";

  @Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Medical GmbH.";

  @Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@medical-company.example";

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

	private static String company = "Example Medical GmbH.";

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

	private static String home = "http://www.medical-company.example";

  @Override
	public String getHome() {
		return home;
	}

// ---------- Test application ----------
  /**
   * Shows the release info
   * - arguments: -t = as text, otherwise GUI
   */
  public static void main(String[] args) throws Exception {
    // Only an exact first argument of -t selects text, and "-T" or no arguments open the GUI;
    // testing the length first keeps args[0] from throwing on an empty array.
    if (args.length==0 || !args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }

}
