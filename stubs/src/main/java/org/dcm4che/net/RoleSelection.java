package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.RoleSelection (dcm4che is served by no registry): the
 * SCP/SCU role selection sub-item of the user information (PS3.7 annex D.3.3.4).
 */
public class RoleSelection {

    private final String cuid;
    private final boolean scu;
    private final boolean scp;

    RoleSelection(String cuid, boolean scu, boolean scp) {
        this.cuid = cuid;
        this.scu = scu;
        this.scp = scp;
    }

    public String getSOPClassUID() {
        return cuid;
    }

    public boolean scu() {
        return scu;
    }

    public boolean scp() {
        return scp;
    }

    public String toString() {
        return "RoleSelection[" + cuid + ", scu=" + scu + ", scp=" + scp + "]";
    }
}
