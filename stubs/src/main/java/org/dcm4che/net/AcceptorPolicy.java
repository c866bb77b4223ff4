package org.dcm4che.net;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AcceptorPolicy (dcm4che is served by no registry):
 * what an acceptor accepts. Per called AE title a sub policy lists the abstract syntaxes with the
 * transfer syntaxes accepted for them, in order of preference; an unknown called AE title is
 * rejected.
 */
public class AcceptorPolicy {

    private final Map<String, AcceptorPolicy> byCalled = new LinkedHashMap<String, AcceptorPolicy>();
    private final Map<String, List<String>> presCtxs = new LinkedHashMap<String, List<String>>();
    private int maxPDULength = AAssociateRQAC.DEF_MAX_PDU_LENGTH;

    AcceptorPolicy() {
    }

    public void putPolicyForCalledAET(String aet, AcceptorPolicy policy) {
        if (policy == null)
            byCalled.remove(aet);
        else
            byCalled.put(aet, policy);
    }

    public AcceptorPolicy getPolicyForCalledAET(String aet) {
        return byCalled.get(aet);
    }

    public Collection<String> listCalledAETs() {
        return byCalled.keySet();
    }

    /** Accepts the abstract syntax with these transfer syntaxes (first = preferred). */
    public void putPresContext(String asuid, String[] tsuids) {
        if (tsuids == null)
            presCtxs.remove(asuid);
        else
            presCtxs.put(asuid, Arrays.asList(tsuids));
    }

    public List<String> getTransferSyntaxes(String asuid) {
        return presCtxs.get(asuid);
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int len) {
        this.maxPDULength = len;
    }

    /** The answer to a request: AC with a result per context, or RJ for an unknown called AE title. */
    PDU negotiate(AAssociateRQ rq) {
        AcceptorPolicy p = byCalled.isEmpty() ? this : byCalled.get(rq.getCalledAET());
        if (p == null)
            return new AAssociateRJ(AAssociateRJ.REJECTED_PERMANENT, AAssociateRJ.SERVICE_USER,
                    AAssociateRJ.CALLED_AE_TITLE_NOT_RECOGNIZED);
        AAssociateAC ac = new AAssociateAC();
        ac.calledAET = rq.getCalledAET();
        ac.callingAET = rq.getCallingAET();
        ac.maxPDULength = maxPDULength;
        for (PresContext pc : rq.listPresContext()) {
            List<String> ours = p.presCtxs.get(pc.getAbstractSyntaxUID());
            if (ours == null) {
                ac.addPresContext(new PresContext(pc.pcid(), PresContext.ABSTRACT_SYNTAX_NOT_SUPPORTED, null,
                        Arrays.asList(pc.getTransferSyntaxUID() == null ? "1.2.840.10008.1.2" : pc.getTransferSyntaxUID())));
                continue;
            }
            String chosen = null;
            for (String ts : ours)
                if (pc.getTransferSyntaxUIDs().contains(ts)) {
                    chosen = ts;
                    break;
                }
            if (chosen == null)
                ac.addPresContext(new PresContext(pc.pcid(), PresContext.TRANSFER_SYNTAXES_NOT_SUPPORTED, null,
                        Arrays.asList(pc.getTransferSyntaxUID())));
            else
                ac.addPresContext(new PresContext(pc.pcid(), PresContext.ACCEPTANCE, null, Arrays.asList(chosen)));
        }
        for (RoleSelection rs : rq.listRoleSelections())
            ac.addRoleSelection(rs);
        return ac;
    }
}
