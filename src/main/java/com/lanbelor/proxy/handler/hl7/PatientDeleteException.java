/*
 * Exception thrown by the patient-delete check, where each enum constant carries a code, a fixed
 * message and a level that are passed to ProxyException.
 */
package com.lanbelor.proxy.handler.hl7;

import com.lanbelor.proxy.util.ExceptionLevel;
import com.lanbelor.proxy.util.ProxyException;

public class PatientDeleteException extends ProxyException
{
    private static final long serialVersionUID = -7812530143993939602L;

    /**
     * All six constants use level_ERROR; the code strings share the "PDE_" prefix.
     */
    public enum Code 
    {
        NoSrcPidFound("PDE_NoSrcPidFound",
                "no or multiple srcPids found, can not perfom pixQ!",
                level_ERROR),
        DocFound("PDE_DocFound",
                "found document(s) related to the patient, can not allow delete of patient!",
                level_ERROR),
        NoPatFound("PDE_NoPatFound",
                "no Patient found in incoming HL7-Message",
                level_ERROR),
        NoPidsFound("PDE_NoPidsFound",
                "no Pids found in incoming HL7-Message",
                level_ERROR),
        MissingCfg("PDE_MissingCfg",
                "Missing cfg: ",
                level_ERROR),
        NoPidsFoundAfterPixQ("PDE_NoPidsFoundAfterPixQ",
                "no Pids found after pixQ",
                level_ERROR);

        private String  code;
        private String  msg;
        private ExceptionLevel level;               

        Code(String code,
         String msg,
         ExceptionLevel level) {
            this.code = code;
            this.msg = msg;
            this.level = level;
        }
    }
    
    public PatientDeleteException(Code code)
    {
        super(code.code, code.msg, code.level);
    }
    
    /**
     * The suffix is appended with no separator, so MissingCfg with "srcDomain" gives "Missing cfg:
     * srcDomain"; a null suffix appends nothing.
     */
    public PatientDeleteException(Code code, String msgAppend)
    {
        super(code.code, code.msg + (msgAppend != null ? msgAppend : ""), code.level);
    }
}
