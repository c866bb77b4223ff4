/*
 * Provides fixed release metadata (project, version, build number and timestamp, revision, company
 * and contact details) through getters on a release-info subclass, and a main entry point that
 * displays it. Each instance getter returns a shared static value, so every instance reports the
 * same data. main picks between the viewer's text and info output from the first argument.
 */
package dramezo;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Epoch milliseconds; the getter hands out this one shared Date object.
	 */
	private static java.util.Date buildDate = new java.util.Date(1469397439857L);
	public java.util.Date getBuildDate() { return buildDate;}
	private static String project = "DrameZo";
	public String getProject() { return project;}
	private static String buildTimeStamp = "20160724-2357";
	public String getBuildTimeStamp() { return buildTimeStamp;}
	private static String copyright = "Example Medical GmbH.";
	public String getCopyright() { return copyright;}
	private static String mail = "office@examplemedical.example";
	public String getMail() { return mail;}
	private static String version = "TS-3.2.0";
	public String getVersion() { return version;}
	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision;}
	private static String company = "Example Medical GmbH.";
	public String getCompany() { return company;}
	private static String buildHost = "jenkins 203.0.113.68";
	public String getBuildHost() { return buildHost;}
	private static String buildNumber = "111";
	public String getBuildNumber() { return buildNumber;}
	private static String home = "http://www.examplemedical.example";
	public String getHome() { return home;}
	
	
	public static void main(String [] args) throws Exception
	{
		boolean showInfo = true;
		// Without this length check, args[0] would throw ArrayIndexOutOfBoundsException when no
		// arguments are given.
		if(args.length != 0)
		{
			// Only an exact "-t" selects text output; any other first argument falls through to
			// showInfo.
			if( args[0].equals("-t"))
			{
				JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
				view.showText();
				showInfo = false;
			}
		}
		// Still true for no arguments or any first argument other than "-t", so exactly one view
		// is shown.
		if(showInfo)
		{
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
		}
	}
	

}
