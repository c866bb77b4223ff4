/*
 * Supplies fixed build and release metadata through the getters of the release-info base class,
 * and offers a main that shows it as text or in a window. Each value sits in a static field that
 * its overriding getter returns unchanged, so every instance reports the same data.
 */
package beldenia;

import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo{
    /**
     * The long literal is handed to java.util.Date as milliseconds since the epoch.
     */
    private static java.util.Date buildDate =  new java.util.Date(1469397427180L);
    @Override
    public java.util.Date getBuildDate() { return buildDate; }

    private static java.lang.String project =  "SpiritHL7Client";
    @Override
    public java.lang.String getProject() { return project; }

    private static java.lang.String buildTimeStamp =  "20160724-2357";
    @Override
    public java.lang.String getBuildTimeStamp() { return buildTimeStamp; }

    private static java.lang.String copyright =  "Acme Health Software";
    @Override
    public java.lang.String getCopyright() { return copyright; }

    private static java.lang.String mail =  "info@acmehealth.example";
    @Override
    public java.lang.String getMail() { return mail; }

    private static java.lang.String version =  "TS-3.2.0";
    @Override
    public java.lang.String getVersion() { return version; }

    private static java.lang.String buildRevision =  "0";
    @Override
    public java.lang.String getBuildRevision() { return buildRevision; }

    private static java.lang.String company =  "Acme Health Software";
    @Override
    public java.lang.String getCompany() { return company; }

    private static java.lang.String buildHost =  "jenkins 203.0.113.68";
    @Override
    public java.lang.String getBuildHost() { return buildHost; }

    private static java.lang.String buildNumber =  "111";
    @Override
    public java.lang.String getBuildNumber() { return buildNumber; }

    private static java.lang.String home =  "http://www.acmehealth.example";
    @Override
    public java.lang.String getHome() { return home; }


  // just a simple main to print the ReleaseInfo
  public static void main(String args[]) throws Exception {
    // The length test runs first so args[0] is never read from an empty array; no arguments, or
    // any first argument other than exactly "-t", leads to the window.
    if ((args.length != 0) && (args[0].equals("-t"))) {
      // text
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      // gui
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
