/*
 * Supplies fixed release metadata (project, version, build number, build host, timestamps and
 * contact details) through getter methods, each returning a static constant set at class load. A
 * command-line entry passes this class to a viewer that shows the values as text or in its info
 * display.
 */
package raltavan;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{

	/**
	 * The build instant is held as epoch milliseconds in one shared mutable Date, so a caller that
	 * changes the returned object changes what later calls see.
	 */
	static private Date buildDate = new Date(1469397441771l);
	public Date getBuildDate()
	{
		return (buildDate);
	}

	static private String project = "RaltaVan";
	public String getProject()
	{
		return (project);
	}

	static private String buildTimeStamp = "20160724-2357";
	public String getBuildTimeStamp()
	{
		return (buildTimeStamp);
	}

	static private String copyright = "Acme Imaging Inc.";
	public String getCopyright()
	{
		return (copyright);
	}

	static private String mail = "office@acme-imaging.example";
	public String getMail()
	{
		return (mail);
	}

	static private String version = "TS-3.2.0";
	public String getVersion()
	{
		return (version);
	}

	static private String buildRevision = "0";
	public String getBuildRevision()
	{
		return (buildRevision);
	}

	static private String company = "Acme Imaging Inc.";
	public String getCompany()
	{
		return (company);
	}

	static private String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost()
	{
		return (buildHost);
	}

	static private String buildNumber = "111";
	public String getBuildNumber()
	{
		return (buildNumber);
	}

	static private String home = "http://www.acme-imaging.example";
	public String getHome()
	{
		return (home);
	}

	public static void main(String args[]) throws Exception
	{
		// The length check runs first so args[0] is never read on an empty array; only an exact
		// "-t" selects text output, and any further arguments are ignored.
		if ((args.length != 0) && (args[0].equals("-t")))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			// No arguments, or any other first argument, falls through to the info display; both
			// branches build the viewer from the class object the same way.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
