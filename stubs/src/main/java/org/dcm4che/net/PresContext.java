package org.dcm4che.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.PresContext (dcm4che is served by no registry): a
 * presentation context item, as proposed (abstract syntax and transfer syntaxes) or as answered
 * (result and the one accepted transfer syntax), PS3.8 sections 9.3.2.2 and 9.3.3.2.
 */
public class PresContext {

    public static final int ACCEPTANCE = 0;
    public static final int USER_REJECTION = 1;
    public static final int NO_REASON_GIVEN = 2;
    public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    public static final int TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;

    private final int pcid;
    private final int result;
    private final String asuid;
    private final List<String> tsuids;

    PresContext(int pcid, int result, String asuid, List<String> tsuids) {
        this.pcid = pcid;
        this.result = result;
        this.asuid = asuid;
        this.tsuids = Collections.unmodifiableList(new ArrayList<String>(tsuids));
    }

    PresContext(int pcid, String asuid, String[] tsuids) {
        this(pcid, 0, asuid, Arrays.asList(tsuids));
    }

    public int pcid() {
        return pcid;
    }

    public int result() {
        return result;
    }

    /** Abstract syntax (SOP class) UID; null in an answered context. */
    public String getAbstractSyntaxUID() {
        return asuid;
    }

    public List<String> getTransferSyntaxUIDs() {
        return tsuids;
    }

    /** The first (in an answer: the accepted) transfer syntax, or null. */
    public String getTransferSyntaxUID() {
        return tsuids.isEmpty() ? null : tsuids.get(0);
    }

    public String toString() {
        return "PresContext[pcid=" + pcid + (asuid != null ? ", as=" + asuid : ", result=" + result)
                + ", ts=" + tsuids + "]";
    }
}
