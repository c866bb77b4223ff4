/*
 * Supplies fixed release metadata through the getters that ReleaseInfo expects, and runs a viewer
 * over that metadata from main. Each getter returns a private static field set at class load, so
 * every instance reports the same values. main passes this class to JReleaseInfoViewer and uses
 * the first argument to choose the display mode.
 */
package calvotor;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo	
{
	/**
	 * Built from a fixed count of milliseconds since the Unix epoch, so the reported instant never
	 * changes between runs.
	 */
	private static Date buildDate = new Date(1469397427971L);
	public Date getBuildDate() {return AppReleaseInfo.buildDate;}
	private static String project = "SpiritHL7V3Client";
	public String getProject() {return AppReleaseInfo.project;}
	private static String buildTimeStamp = "20160724-2357";
	public String getBuildTimeStamp() {return AppReleaseInfo.buildTimeStamp;}
	private static String copyright = "Example Vendor Ltd.";
	public String getCopyright() {return AppReleaseInfo.copyright;}
	private static String mail = "office@vendor.example";
	public String getMail() {return AppReleaseInfo.mail;}
	private static String version = "TS-3.2.0";
	public String getVersion() {return AppReleaseInfo.version;}
	private static String buildRevision = "0";
	public String getBuildRevision()  {return AppReleaseInfo.buildRevision;}
	private static String company = "Example Vendor Ltd.";
	public String getCompany() {return AppReleaseInfo.company;}
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() { return AppReleaseInfo.buildHost;}
	private static String buildNumber = "111";
	public String getBuildNumber()    {return AppReleaseInfo.buildNumber;}
	private static String home = "http://www.vendor.example";
	public String getHome() { return AppReleaseInfo.home; }
	
	public static void main(String[] args) throws Exception
	{
		JReleaseInfoViewer view;
		// The length test runs first, so args[0] is never read on an empty array; any other first
		// argument, even "-T", takes this branch because equals is exact and case-sensitive.
		if (args.length == 0 || !args[0].equals("-t"))
		{
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else
		{
			// Reached only when the first argument is exactly "-t", which selects showText.
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
