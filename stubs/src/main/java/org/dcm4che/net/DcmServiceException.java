package org.dcm4che.net;

import org.dcm4che.data.Command;
import org.dcm4che.dict.Tags;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DcmServiceException (dcm4che is served by no
 * registry): a failed DIMSE operation with the status (and error comment) for its response.
 */
public class DcmServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    public DcmServiceException(int status) {
        this.status = status;
    }

    public DcmServiceException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public DcmServiceException(int status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public DcmServiceException(int status, String msg, Throwable cause) {
        super(msg, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** Puts status and error comment (at most 64 characters) into a response command. */
    public void writeTo(Command rspCmd) {
        rspCmd.putUS(Tags.Status, status);
        String msg = getMessage();
        if (msg != null && msg.length() > 0)
            rspCmd.putLO(Tags.ErrorComment, msg.length() > 64 ? msg.substring(0, 64) : msg);
    }
}
