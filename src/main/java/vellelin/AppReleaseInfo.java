package vellelin;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Build values are held in static fields, so every instance reports the same release info.
 */
public class AppReleaseInfo extends ReleaseInfo {
	
	/**
	 * The same mutable Date object is returned on every call, so a caller that changes it alters
	 * the build date that all later callers see.
	 */
	private static Date buildDate = new Date(1469397456335l);
	/**
	 * Date of the build
	 * 
	 * @return the build date expressed as a Date.
	 */
	@Override
	public Date  getBuildDate()
	{
		return buildDate;
	};
	
	private static String project = "VelleLin";
	/**
	 * The name of the project 
	 * 
	 * @return The name of the project
	 */	
	@Override
	public String  getProject()
	{	
		return project;
	}

	private static String buildTimeStamp = "20160724-2357";
	/**
	 * Timestamp of the build
	 * 
	 * @return Timestamp of the build
	 */
	@Override
	public String getBuildTimeStamp()
	{;
		return buildTimeStamp;
	};
	
	private static String copyright = "Example Software GmbH.";
	/**
	 * The copyright holder
	 * 
	 * @return The copyright holder
	 */
	@Override
	public String  getCopyright()
	{
		return copyright;
	}
	
	private static String mail = "office@vendor.example";
	/**
	 * The mail address
	 * 
	 * @return the mail address
	 */
	@Override
	public String  getMail()
	{
		return mail;
	};
	
	private static String version = "TS-3.2.0";
	/**
	 * The version of the project
	 * 
	 * @return the version of the project
	 */
	@Override
	public String  getVersion()
	{
		return version;
	}
	
	private static String 	buildRevision = "0";
	/**
	 * Revision of the build
	 * 
	 * @return revision number of the build
	 */
	@Override
	public String  getBuildRevision()
	{
		return buildRevision;
	}
	
	private static String	company = "Example Software GmbH.";

	/**
	 * The name of the company
	 * 
	 * @return The name of the company
	 */
	@Override
	public String  getCompany()
	{
		return company;
	}
	
	private static String 	buildHost = "jenkins.example 10.10.8.68";
	/**
	 * Hostname on which the build was made
	 * 
	 * @return Hostname on which the build was made 
	 */
	@Override
	public String getBuildHost()
	{;
		return buildHost;
	};
	
	private static String 	buildNumber = "111";
	/**
	 * build number
	 * 
	 * @return build number
	 */
	@Override
	public String getBuildNumber()
	{;
		return buildNumber;
	};
	
	private static String 	home = "http://www.vendor.example";
	/**
	 * The address of the site
	 * 
	 * @return the address of the site 
	 */
	@Override
	public String getHome()
	{
		return home;
	}
	


	/**
	 * Shows the release info; "-t" as first argument shows it as text.
	 */
	public static void main(String[] args) throws Exception 
	{	
		// The length check comes first so that running with no arguments shows the info instead of
		// throwing. Only an exact "-t" selects text; any other first argument falls through to
		// showInfo.
		if (args.length != 0 && args[0].equals("-t"))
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
