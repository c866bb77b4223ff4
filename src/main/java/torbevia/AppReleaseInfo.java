/*
 * Supplies fixed release metadata by overriding the ReleaseInfo getters, each returning a static
 * value set in this class. Its main method passes this class to JReleaseInfoViewer and calls
 * showText when the first argument is "-t", or showInfo otherwise.
 */
package torbevia;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Application integration for Release Info.
 */
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Built from a fixed millisecond count, so every call returns the same shared Date object
	 * rather than a new one.
	 */
	private static Date buildDate      	= new Date( 1469397425354L );
	@Override
	public Date getBuildDate(){ return buildDate; }	

	private static String project       = "TorbeVia";
	@Override
	public String getProject(){ return project; }

	/**
	 * Kept separately from buildDate, so changing one does not update the other.
	 */
	private static String buildTimeStamp = "20160724-2357";
	@Override
	public String getBuildTimeStamp(){ return buildTimeStamp; }	

	private static String copyright     = "Example Vendor GmbH.";
	@Override
	public String getCopyright(){ return copyright; }

	private static String mail          = "office@vendor.example";
	@Override
	public String getMail(){ return mail; }

	private static String version       = "TS-3.2.0";
	@Override
	public String getVersion(){ return version; }

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision(){ return buildRevision; }

	private static String company       = "Example Vendor GmbH.";
	@Override
	public String getCompany(){ return company; } 

	private static String buildHost     = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost(){ return buildHost; }

	private static String buildNumber   = "111";
	@Override
	public String getBuildNumber(){ return buildNumber; }

	private static String home          = "http://www.vendor.example";
	@Override
	public String getHome() { return home; }

	public static void main(String[] args ) throws Exception {
		
		// The length check runs first, so an empty argument array never reaches args[0]. No
		// argument, or any other first argument, falls to the else branch.
		if (( args.length != 0 ) && ( args[0].equals( "-t" )))
		{
			// Both branches pass the class object rather than an instance; only the show method
			// that follows differs.
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}

}
