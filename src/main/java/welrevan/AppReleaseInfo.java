/*
 * Supplies fixed release metadata by overriding each getter of the library's ReleaseInfo base
 * class with a private static field, and offers a main entry that hands this class to the
 * library's viewer. Each getter returns its field unchanged, so all instances report the same
 * values.
 */
package welrevan;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Held as epoch milliseconds; callers share this one mutable Date, so mutating it changes what
	 * later calls return.
	 */
	private static Date buildDate = new Date(1469397476426L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

	private static String project = "WelreVan";
	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2357";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Health GmbH.";
	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@examplehealth.example";
	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.2.0";
	@Override
	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Health GmbH.";
	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "111";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.examplehealth.example";
	@Override
	public String getHome() {
		return home;
	}
	
	public static void main(String[] args) throws Exception{
		com.lanbelor.releaseinfo.app.JReleaseInfoViewer view;
		
        // Only a first argument exactly equal to "-t" (case-sensitive) selects text output; no
        // arguments or anything else shows the info view, and later arguments are ignored.
        if (args.length == 0 || !args[0].equals("-t")) {
            view = new com.lanbelor.releaseinfo.app.JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else{
            view = new com.lanbelor.releaseinfo.app.JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
        
    }
}
