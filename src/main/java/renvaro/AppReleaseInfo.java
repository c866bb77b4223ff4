/*
 * Supplies fixed release metadata (project, version, build number, revision, host, timestamp,
 * company and contact details) to a release-info viewer. Static initializers set each value once
 * when the class loads, and every overridden getter returns its stored static value. main chooses
 * text or info display from its first argument.
 */
package renvaro;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo {
	private static java.util.Date m_dBuildDate;
	
	static {
		// The build date is stored as milliseconds since the Unix epoch, so getBuildDate returns
		// this same Date object on every call and from every instance.
		m_dBuildDate = new java.util.Date(1469397400049L);
	}
	
	@Override
    public java.util.Date   getBuildDate()           { return m_dBuildDate;    }
	
	private static String m_sProject;
	
	static {
		m_sProject = "RenvaRo";
	}

	@Override
    public String   getProject()           { return m_sProject;    }
	
	private static String m_sBuildTimeStamp;
	
	static {
		m_sBuildTimeStamp = "20160724-2356";
	}

	@Override
    public String   getBuildTimeStamp()           { return m_sBuildTimeStamp;    }
	
	private static String m_sCopyright;
	
	static {
		m_sCopyright = "Example Vendor Inc.";
	}

	@Override
    public String   getCopyright()           { return m_sCopyright;    }
	
	private static String m_sMail;
	
	static {
		m_sMail = "office@vendor.example";
	}

	@Override
    public String   getMail()           { return m_sMail;    }
	
	private static String m_sVersion;
	
	static {
		m_sVersion = "TS-3.2.0";
	}

	@Override
    public String   getVersion()           { return m_sVersion;    }
	
	private static String m_sBuildRevision;
	
	static {
		m_sBuildRevision = "0";
	}

	@Override
    public String   getBuildRevision()           { return m_sBuildRevision;    }
	
	private static String m_sCompany;
	
	static {
		m_sCompany = "Example Vendor Inc.";
	}

	@Override
    public String   getCompany()           { return m_sCompany;    }
	
	private static String m_sBuildHost;
	
	static {
		m_sBuildHost = "jenkins 10.10.8.68";
	}

	@Override
    public String   getBuildHost()           { return m_sBuildHost;    }
	
	private static String m_sBuildNumber;
	
	static {
		m_sBuildNumber = "111";
	}

	@Override
    public String   getBuildNumber()           { return m_sBuildNumber;    }
	
	private static String m_sHome;
	
	static {
		m_sHome = "http://www.vendor.example";
	}

	@Override
    public String   getHome()           { return m_sHome;    }
	
	/**
	 * Only an exact first argument of "-t" selects text output, and any later arguments are
	 * ignored. With no arguments, the length check short-circuits before args[0] is read, avoiding
	 * an ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception{
        if(args.length != 0 && args[0].equals("-t")){
            // The viewer receives the class object, not an instance of it.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            // Any other first argument, or none at all, falls through to the info display.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
