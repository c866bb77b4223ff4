/*
 * Supplies fixed release metadata to the ReleaseInfo base class, with each getter returning one
 * private static value, and offers a command-line entry point that displays it. The main method
 * builds a JReleaseInfoViewer for this class and picks a text or an info view from the first
 * argument. No code here reassigns the fields, so every instance reports the same values.
 */
package lorlevel;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The build moment is stored as milliseconds since the epoch, and each call to getBuildDate
	 * returns this one Date instance.
	 */
	private static Date buildDate = new java.util.Date(1469397480302L);
	public Date getBuildDate() {
		return AppReleaseInfo.buildDate;
	}
	private static String project = "LorleVel";
	public String getProject() {
    	return project;
    }
	private static String buildTimeStamp = "20160724-2358";
	public String getBuildTimeStamp() {
		return AppReleaseInfo.buildTimeStamp;
	}
	private static String copyright = "Example Vendor Ltd.";
	public String getCopyright() {
		return AppReleaseInfo.copyright;
	}
	private static String mail = "office@vendor.example";
	public String getMail() {
		return AppReleaseInfo.mail;
	}
	private static String version = "TS-3.2.0";
	public String getVersion() {
		return AppReleaseInfo.version;
	}
	private static String buildRevision = "0";
	public String getBuildRevision() {
		return AppReleaseInfo.buildRevision;
	}
	private static String company = "Example Vendor Ltd.";
	public String getCompany() {
		return AppReleaseInfo.company;
	}
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() {
		return AppReleaseInfo.buildHost;
	}
	private static String buildNumber = "111";
	public String getBuildNumber() {
		return AppReleaseInfo.buildNumber;
	}
	private static String home = "http://www.vendor.example";
	public String getHome() {
    	return AppReleaseInfo.home;
    }
	
	 /**
	  * The length check stops args[0] from being read on an empty array. Only an exact "-t"
	  * selects showText, so "-T", any other first argument or no argument at all selects showInfo.
	  */
	 public static void main(String[] args) throws Exception {
	    	if (args.length != 0 && args[0].equals("-t")) {
	    		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	            view.showText();
	    	} else {
	    		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
	            view.showInfo();
	    	}
	    }

}
