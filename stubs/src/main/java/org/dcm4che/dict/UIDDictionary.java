package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.UIDDictionary (dcm4che is served by no registry):
 * looks up the name of a UID known to {@link UIDs}.
 */
public class UIDDictionary {

    UIDDictionary() {
    }

    /** "name" of a known UID, otherwise the UID itself. */
    public String lookup(String uid) {
        String n = UIDs.nameOf(uid);
        return n != null ? n : uid;
    }

    /** "uid - name" of a UID. */
    public String toString(String uid) {
        return uid + " - " + lookup(uid);
    }
}
