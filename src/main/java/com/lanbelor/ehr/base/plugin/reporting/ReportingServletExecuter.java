/*
 * Serves the "loadReport" servlet action that the reporting plugin registers on the session in its
 * constructor. A request is accepted only when its "Act" parameter equals ACTION. The
 * Base64-decoded report id and the store-for value from the parameters become a ReportRetrieveRq.
 * The reporting plugin, looked up on the session by name, then calls back an inline listener. That
 * listener sets the content type and file name on the LoaderData and streams the report bytes into
 * its output stream.
 */
package com.lanbelor.ehr.base.plugin.reporting;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportRetrieveRq;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportStoreFor;
import com.lanbelor.ehr.base.plugin.reporting.worker.ReportRetrieveListener;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.InputStream;

public class ReportingServletExecuter implements EhrBasePluginServletExecuter
{

  public static final String ACTION  = "loadReport";
  public static final String REPORTID = "reportId";
  public static final String STOREFOR = "storeFor";

  public ReportingServletExecuter()
  {
  }

  public void executeServletRequest(LoaderData ld, EhrSessionBase session,
                                    Transaction t)
  throws Exception
  {
    String action = ld.getParameter("Act");

    // On a mismatch the error goes into the transaction log and an EhrException with code
    // PLUGIN_SERVEXEC is thrown, so no report is loaded.
    if(!action.equals(ACTION))
    {
      t.addError("ReportingServletExecuter.executeServletRequest: " +
                 "found ACTION= " + action + "expected ACTION= " + ACTION);
      throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "ACTION_MISSMATCH");
    }
    
    _loadReport(ld, session, t);
  }

  private void _loadReport(LoaderData ld, EhrSessionBase session, Transaction t) 
  throws Exception
  {
    // The anonymous listener below logs through this reference, so its messages land in the same
    // transaction as the request.
    final Transaction myt = t;
    // The id arrives Base64-encoded in the "reportId" parameter and is decoded before use.
    String reportId = Base64Util.decodeB64(ld.getParameter(REPORTID));
    // Enum.valueOf needs the exact constant name and throws on any other text or on null.
    ReportStoreFor storeFor = ReportStoreFor.valueOf(ld.getParameter(STOREFOR));
    
    myt.addFine("ReportingServletExecuter._loadReport: found " +
                "in ParameterMap -> reportId: " + reportId);
    myt.addFine("ReportingServletExecuter._loadReport: found " +
                "in ParameterMap -> storeFor: " + storeFor);
    
    ReportRetrieveRq retrRq = new ReportRetrieveRq();
    retrRq.setReportId(reportId);
    retrRq.setStoreFor(storeFor);
    
    //________________________
    // stream the retrieved report to the servlet output
    ReportRetrieveListener repRetListener = new ReportRetrieveListener()
    {
      @Override
      public void retrieveReport(InputStream reportStream, 
                                 String fileName, 
                                 String mimeType)
      {
        myt.addFine("ReportingServletExecuter._loadReport: setting ContentType=" +
                    " " + mimeType);
        myt.addFine("ReportingServletExecuter._loadReport: setting FileName=" +
                    " " + fileName);
        // Content type and file name are set before any body bytes are copied, so they go with the
        // streamed output.
        ld.onSetContentType(mimeType);
        ld.onSetFileName(fileName);
        myt.addFine("ReportingServletExecuter._loadReport: " +
                    "ReportRetrieveListener.retrieveReport() is called -> copyInOut");
        // A copy failure is only logged here and not rethrown, so the retrieve call still returns
        // normally to the caller.
        try
        {
          FileSystemUtil.copyInOut(reportStream, ld.getOutStream());
        }
        catch(Exception e)
        {
          myt.addError("ReportingServletExecuter._loadReport: ERROR writing to" +
                       " OutputStream",
                       e);
        }
      }
    };
    // Retrieval goes through the plugin's public retrieveReport, which hands the listener to the
    // report handler's retrieve executor.
    ReportingPluginAccess plug = (ReportingPluginAccess) session.getPluginAccess(ReportingPluginCreator.PLUGIN_NAME);
    plug.retrieveReport(retrRq, repRetListener);
  }

}
