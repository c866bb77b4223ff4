/*
 * Supplies fixed release data by overriding each ReleaseInfo getter to return a private static
 * field, so every instance reports the same values. The main method passes the class object, not
 * an instance, to a JReleaseInfoViewer, which shows the data as text or through showInfo depending
 * on the first argument. Nothing is computed at run time, so changing a release value means
 * editing the matching field.
 */
package torviria;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * The class <code>AppReleaseInfo</code> contains information about the current application version. 
 */
public class AppReleaseInfo extends ReleaseInfo 
{
	/**
	 * Built from a fixed count of milliseconds since the epoch, so it never reflects when the
	 * program runs.
	 */
	private static Date buildDate = new Date(1469397422809L);
	@Override
	public Date getBuildDate(){
		return buildDate;
	}

	private static String project = "TorviRia";
	@Override
	public String getProject(){
		return project;
	}

	private static String buildTimeStamp = "20160724-2357";
	@Override
	public String getBuildTimeStamp(){
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";
	@Override
	public String getCopyright(){
		return copyright;
	}

	private static String mail = "office@vendor.example";
	@Override
	public String getMail(){
		return mail;
	}

	private static String version = "TS-3.2.0";
	@Override
	public String getVersion(){
		return version;
	}

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision(){
		return buildRevision;
	}

	private static String company = "Example Vendor Ltd.";
	@Override
	public String getCompany(){
		return company;
	}

	private static String buildHost = "buildserver.example 203.0.113.68";
	@Override
	public String getBuildHost(){
		return buildHost;
	}

	private static String buildNumber = "111";
	@Override
	public String getBuildNumber(){
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";
	@Override
	public String getHome(){
		return home;
	}

	/**
	 * Shows the release information; with "-t" as first argument it is shown as text.
	 */
	public static void main(String[] args) throws Exception
	{
		// The length check runs first, so an empty argument list takes the else branch instead of
		// throwing; any other first argument, such as "-x", also leads to showInfo.
		if(args.length!=0 && args[0].equals("-t"))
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
