package org.dcm4che.net;

import java.io.IOException;
import java.net.Socket;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.AssociationFactory (dcm4che is served by no
 * registry): creates associations over sockets, their PDUs, presentation contexts, role
 * selections, DIMSE messages, service registries and acceptor policies.
 */
public class AssociationFactory {

    private static final AssociationFactory INSTANCE = new AssociationFactory();

    private AssociationFactory() {
    }

    public static AssociationFactory getInstance() {
        return INSTANCE;
    }

    /** An association that requests over the (connected) socket: call connect next. */
    public Association newRequestor(Socket s) throws IOException {
        return new Association(s, true);
    }

    /** An association that answers on the (accepted) socket: call accept next. */
    public Association newAcceptor(Socket s) throws IOException {
        return new Association(s, false);
    }

    public AAssociateRQ newAAssociateRQ() {
        return new AAssociateRQ();
    }

    public PresContext newPresContext(int pcid, String asuid, String[] tsuids) {
        return new PresContext(pcid, asuid, tsuids);
    }

    public PresContext newPresContext(int pcid, String asuid, String tsuid) {
        return new PresContext(pcid, asuid, new String[] { tsuid });
    }

    public RoleSelection newRoleSelection(String cuid, boolean scu, boolean scp) {
        return new RoleSelection(cuid, scu, scp);
    }

    public Dimse newDimse(int pcid, Command cmd) {
        return new Dimse(pcid, cmd, null, null);
    }

    public Dimse newDimse(int pcid, Command cmd, Dataset ds) {
        return new Dimse(pcid, cmd, ds, null);
    }

    public Dimse newDimse(int pcid, Command cmd, DataSource src) {
        return new Dimse(pcid, cmd, null, src);
    }

    public ActiveAssociation newActiveAssociation(Association assoc, DcmServiceRegistry services) {
        return new ActiveAssociation(assoc, services);
    }

    public DcmServiceRegistry newDcmServiceRegistry() {
        return new DcmServiceRegistry();
    }

    public AcceptorPolicy newAcceptorPolicy() {
        return new AcceptorPolicy();
    }
}
