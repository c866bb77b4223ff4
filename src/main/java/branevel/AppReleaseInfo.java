/*
 * Supplies fixed release metadata for the BraneVel build through the overridden ReleaseInfo
 * getters, each of which returns a static constant of this class, so every instance reports the
 * same values. The main method passes this class to JReleaseInfoViewer, which either prints the
 * values or shows them in its info view.
 */
package branevel;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo
	extends com.lanbelor.releaseinfo.ReleaseInfo {
		
	/**
	 * The Date is built from milliseconds since the epoch, and getBuildDate hands out this one
	 * shared mutable object, so a caller that changes it changes what later calls return.
	 */
	static private java.util.Date buildDate = new Date(1469397409403L);
	@Override
	public java.util.Date getBuildDate() {
		return AppReleaseInfo.buildDate;

	}

	static private java.lang.String project = "BraneVel";
	@Override
	public java.lang.String getProject() {
		return AppReleaseInfo.project;

	}

	/**
	 * This timestamp string is kept apart from buildDate, and nothing here derives one from the
	 * other.
	 */
	static private java.lang.String buildTimeStamp = "20160724-2356";
	@Override
	public java.lang.String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;

	}

	static private java.lang.String copyright = "Example Vendor";
	@Override
	public java.lang.String getCopyright() {
		return AppReleaseInfo.copyright;

	}

	static private java.lang.String mail = "office@vendor.example";
	@Override
	public java.lang.String getMail() {
		return AppReleaseInfo.mail;

	}

	static private java.lang.String version = "TS-3.2.0";
	@Override
	public java.lang.String getVersion() {
		return AppReleaseInfo.version;

	}

	static private java.lang.String buildRevision = "0";
	@Override
	public java.lang.String getBuildRevision() {
		return AppReleaseInfo.buildRevision;

	}

	static private java.lang.String company = "Example Vendor";
	@Override
	public java.lang.String getCompany() {
		return AppReleaseInfo.company;

	}

	static private java.lang.String buildHost = "jenkins 203.0.113.68";
	@Override
	public java.lang.String getBuildHost() {
		return AppReleaseInfo.buildHost;

	}

	static private java.lang.String buildNumber = "111";
	@Override
	public java.lang.String getBuildNumber() {
		return AppReleaseInfo.buildNumber;

	}

	static private java.lang.String home = "http://www.vendor.example";
	@Override
	public java.lang.String getHome() {
		return AppReleaseInfo.home;

	}



	// "-t" prints the release info as text, otherwise it is shown in the viewer
	public static void main(String[] args) throws Exception {
		// Checking the length first keeps a run with no arguments from indexing an empty array;
		// the match is exact and case-sensitive, so any other first argument opens the viewer.
		if (args.length != 0 && args[0].equals("-t")){
			JReleaseInfoViewer view;
			view = new JReleaseInfoViewer( branevel.AppReleaseInfo.class);
			view.showText();
		}else{
			JReleaseInfoViewer view;
			view = new JReleaseInfoViewer( branevel.AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
