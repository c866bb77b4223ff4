package bridetra;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Every getter overrides ReleaseInfo and returns a static field, so all instances report the same
 * values.
 */
public class AppReleaseInfo extends ReleaseInfo {
	
    // Build date.  
    private static Date buildDate = new Date(1469397439504L); 
	@Override
	public Date getBuildDate()   { return buildDate; }
	
	// Project.  
	private static String project = "BrideTra"; 
	@Override
	public String getProject()   { return project; }
	
	// Build time stamp.  
	private static String buildTimeStamp = "20160724-2357"; 
	@Override
	public String getBuildTimeStamp()   { return buildTimeStamp; }
	
	// Copyright.  
	private static String copyright = "Example Software Corp."; 
	@Override
	public String getCopyright()   { return copyright; }
	
	// Contact mail.  
	private static String mail = "office@software.example"; 
	@Override
	public String getMail()   { return mail; }
	
	// Version.  
	private static String version = "TS-3.2.0"; 
	@Override
	public String getVersion()   { return version; }
	
	// Build revision.  
	private static String buildRevision = "0"; 
	@Override
	public String getBuildRevision()   { return buildRevision; }
	
	// Company.  
	private static String company = "Example Software Corp."; 
	@Override
	public String getCompany()   { return company; }
	
	// Build host.  
	private static String buildHost = "jenkins 10.10.8.68"; 
	@Override
	public String getBuildHost()   { return buildHost; }
	
	// Build number.  
	private static String buildNumber = "111"; 
	@Override
	public String getBuildNumber()   { return buildNumber; }
	
	// Home-Page.  
	private static String home = "http://www.software.example"; 
	@Override
	public String getHome()   { return home; }

	/**
	 * Main method. Shows the release info as text if the first argument is "-t",
	 * otherwise shows the release info dialog.
	 * @param args arguments; "-t" as first argument selects text output.
	 * @throws Exception Error occurred.
	 */
	public static void main(String []args) throws Exception {
		// The length check must come first, since with no arguments reading args[0] would throw
		// ArrayIndexOutOfBoundsException. The match is exact and case-sensitive, so "-T" or " -t"
		// falls through to the dialog.
		if(args.length != 0 && args[0].equals("-t")) {
			// The viewer is handed the class itself, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}

}
