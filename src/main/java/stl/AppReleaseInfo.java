/*
 * Holds fixed build and release metadata as static constants, each exposed through an instance
 * getter on this subclass of the release-info base class. The main method passes this class to
 * JReleaseInfoViewer and picks between its text display and its info display from the first
 * command-line argument.
 */
package stl;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

/**
 <BR>This class stores the release informations.
 */
public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{
    /**
     * The build moment is stored as epoch milliseconds, and the getter returns this one shared
     * static Date rather than a new one.
     */
    private static java.util.Date buildDate = new java.util.Date(1456001211556L);
	public java.util.Date getBuildDate()
	{ return buildDate; }
    private static java.lang.String project = "STL";
	public java.lang.String getProject()
	{ return project; }
    private static java.lang.String buildTimeStamp = "20160220-2146";
	public java.lang.String getBuildTimeStamp()
	{ return buildTimeStamp; }
    private static java.lang.String copyright = "Example Vendor Ltd.";
	public java.lang.String getCopyright()
	{ return copyright; }
    private static java.lang.String mail = "office@vendor.example";
	public java.lang.String getMail()
	{ return mail; }
    private static java.lang.String version = "TS-1.0.u";
	public java.lang.String getVersion()
	{ return version; }
    private static java.lang.String buildRevision = "3974";
	public java.lang.String getBuildRevision()
	{ return buildRevision; }
    private static java.lang.String company = "Example Vendor Ltd.";
	public java.lang.String getCompany()
	{ return company; }
    private static java.lang.String buildHost = "build.vendor.example 127.0.0.1";
	public java.lang.String getBuildHost()
	{ return buildHost; }
    private static java.lang.String buildNumber = "491";
	public java.lang.String getBuildNumber()
	{ return buildNumber; }
    private static java.lang.String home = "http://www.vendor.example";
	public java.lang.String getHome()
	{ return home; }
	public static void main(String[] args) throws Exception
	{
		// The length check runs first so args[0] is never read on an empty array; only an exact
		// "-t" selects text, and anything else falls to showInfo.
		if (args.length != 0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			// Built the same way as the text branch; only the show call differs.
			JReleaseInfoViewer view= new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
