/*
 * Holds fixed build and release metadata in private static fields, each returned by an instance
 * getter of this ReleaseInfo subclass. The main method passes this class to JReleaseInfoViewer
 * and, depending on the first argument, calls showText or showInfo.
 */
package zenrira;

import com.lanbelor.releaseinfo.ReleaseInfo;
import com.lanbelor.releaseinfo.app.JReleaseInfoViewer;

import java.util.Date;

/**
 * Getters read static fields only, so every instance reports the same values, and nothing in this
 * class reassigns them.
 */
public class AppReleaseInfo extends ReleaseInfo {
  public Date getBuildDate()                            {return _BuildDate;                }
  /**
   * Stored as a fixed millisecond count since the epoch, not taken from the clock when the class
   * loads.
   */
  private static Date _BuildDate   = new Date(1469397442088L);
                                                          
  public String getProject()                            {return _Project;                }
  private static String _Project                        = "ZenriRa";
                                                          
  public String getBuildTimeStamp()                     {return _BuildTimeStamp;        }
  /**
   * Kept apart from _BuildDate; nothing here derives one from the other.
   */
  private static String _BuildTimeStamp                 = "20160724-2357";
                                                          
  public String getCopyright()                          {return _Copyright;                }
  private static String _Copyright                      = "Example Vendor GmbH.";
                                                          
  public String getMail()                               {return _Mail;                }
  private static String _Mail                           = "office@vendor.example";
                                                          
  public String getVersion()                            {return _Version;                }
  private static String _Version                        = "TS-3.2.0";
                                                          
  /**
   * Revision and build number are held as strings, so callers get text rather than numbers.
   */
  public String getBuildRevision( )                     {return _BuildRevision;        }
  private static String _BuildRevision                  = "0";
                                                          
  public String getCompany()                            {return _Company;                }
  private static String _Company                        = "Example Vendor GmbH.";
                                                          
  public String getBuildHost( )                         {return _BuildHost;                }
  private static String _BuildHost                      = "jenkins 10.10.8.68";
                                                          
  public String getBuildNumber( )                       {return _BuildNumber;        }
  private static String _BuildNumber                    = "111";
                                                          
  public String getHome( )                              {return _Home;                }
  private static String _Home                           = "http://www.vendor.example";
  public static void main(String[] args) throws Exception 
    { 
    // The length check runs first, so args[0] is read only when an argument exists; no arguments,
    // or a first argument such as "-T" or "text", fall through to the else branch.
    if(args.length != 0 && args[0].equals("-t") ) 
      { 
      // The viewer is given the Class object, not an instance of it.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
      }

    else 
      {     
      // Instantiate and show JReleaseInfoViewer
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      // Reached for every case other than an exact first argument of "-t".
      view.showInfo(); 
      }
    }
  }
