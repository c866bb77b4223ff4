package org.dcm4che.net;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for dcm4che 1.4 org.dcm4che.net.DcmServiceRegistry (dcm4che is served by no
 * registry): which service answers the requests of which SOP class.
 */
public class DcmServiceRegistry {

    private final ConcurrentHashMap<String, DcmService> services = new ConcurrentHashMap<String, DcmService>();

    DcmServiceRegistry() {
    }

    public void bind(String cuid, DcmService service) {
        services.put(cuid, service);
    }

    public void unbind(String cuid) {
        services.remove(cuid);
    }

    public DcmService lookup(String cuid) {
        return cuid == null ? null : services.get(cuid);
    }

    public boolean isBound(String cuid) {
        return lookup(cuid) != null;
    }
}
