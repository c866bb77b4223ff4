/*
 * Holds fixed build and release metadata in static fields, each assigned once by its own static
 * initializer when the class loads, and exposes the values through instance getters. Running main
 * passes this class to a viewer, which shows the data either as text or through its info display.
 */
package dorvetro;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * The fields are static, so every instance shares them and every getter returns the same value
	 * whichever object is asked.
	 */
	private static Date buildDate;
	public Date getBuildDate() { return buildDate; }
	static { buildDate = new Date(1469397483311L); }
	private static String project;
	public String getProject() { return project; }
	static { project = "DorveTro"; }
	private static String buildTimeStamp;
	public String getBuildTimeStamp() { return buildTimeStamp; }
	static	{ buildTimeStamp = "20160724-2358"; }
	private static String copyright;
	public String getCopyright() { return copyright; }
	static { copyright = "Example Vendor Inc."; }
	private static String mail;
	public String getMail() { return mail; }
	static { mail = "office@vendor.example"; }
	private static String version;
	public String getVersion() { return version; }
	static { version = "TS-3.2.0"; }
	private static String buildRevision;
	public String getBuildRevision() { return buildRevision; }
	static { buildRevision = "0"; }
	private static String company;
	public String getCompany() { return company; }
	static { company = "Example Vendor Inc."; }
	private static String buildHost;
	public String getBuildHost() { return buildHost; }
	static { buildHost = "jenkins 10.10.8.68"; }
	private static String buildNumber;
	public String getBuildNumber() { return buildNumber; }
	static { buildNumber = "111"; }
	private static String home;
	public String getHome() { return home; }
	static { home = "http://www.vendor.example"; }

	
	public static void main( String[] args) throws Exception
	{
		// Only an exact first argument of -t selects text output. No arguments, or any other first
		// argument, falls through to the info display. The length test runs first, so an empty
		// array never reaches args[0].
		if( args.length != 0 && args[0].equals( "-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}	
	}

}
