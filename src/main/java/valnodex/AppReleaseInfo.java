/*
 * Supplies fixed release details (project, version, build number, timestamp, host, revision and
 * contact fields) through ReleaseInfo getter overrides, each returning a private static field set
 * when the class loads. The main method builds a JReleaseInfoViewer from this class and calls
 * showText when the first argument is exactly "-t", otherwise showInfo.
 */
package valnodex;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * The long literal is milliseconds since the epoch, as the java.util.Date constructor expects.
	 */
	private static Date buildDate = new Date(1469397461251l);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "ValnoDex";

	@Override
	public String getProject()
	{
		return project;
	}

	/**
	 * Kept as its own string beside buildDate; nothing in this class derives one from the other.
	 */
	private static String buildTimeStamp = "20160724-2357";

	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Health Systems Ltd.";

	@Override
	public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@examplehealth.example";

	@Override
	public String getMail()
	{
		return mail;
	}

	private static String version = "TS-3.2.0";

	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * Revision and build number are strings, so their getters return them unparsed.
	 */
	private static String buildRevision = "0";

	@Override
	public String getBuildRevision()
	{
		return buildRevision;
	}

	private static String company = "Example Health Systems Ltd.";

	@Override
	public String getCompany()
	{
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "111";

	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}

	private static String home = "http://www.examplehealth.example";

	@Override
	public String getHome()
	{
		return home;
	}

	public static void main(String[] args) throws Exception
	{
		// The length check runs first so an empty argument list never reaches args[0]; "-T" or "
		// -t" fall to showInfo because equals is exact.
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
