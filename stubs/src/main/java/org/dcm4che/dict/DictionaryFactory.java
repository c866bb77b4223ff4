/*
 * Shared factory handing out one UIDDictionary instance.
 */
package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.dict.DictionaryFactory (dcm4che is served by no registry):
 * gives the UID dictionary StoreSCP asks for.
 */
public class DictionaryFactory {

    private static final DictionaryFactory INSTANCE = new DictionaryFactory();
    private final UIDDictionary uidDict = new UIDDictionary();

    private DictionaryFactory() {
    }

    public static DictionaryFactory getInstance() {
        return INSTANCE;
    }

    public UIDDictionary getDefaultUIDDictionary() {
        return uidDict;
    }
}
