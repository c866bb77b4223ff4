/*
 * Creates handler instances from the 'executionClass' in their configuration, runs their init, and
 * caches them by configuration name in a static map shared by the singleton. Later calls for the
 * same configuration reuse the same handler object. clear drops every cached handler, so the next
 * getClass builds and initialises them again.
 */
package com.lanbelor.proxy.hl7v2;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Hl7V2ClassLoader {

    /**
     * Keyed by the configuration's name, not by executionClass, so two configurations naming the
     * same class get separate instances.
     */
    private static HashMap<String, Object> loadedClasses = new HashMap<String, Object>();

    private static Hl7V2ClassLoader instance = new Hl7V2ClassLoader();

    public static Hl7V2ClassLoader instance() {
        return instance;
    }


    public void clear() {
        synchronized (loadedClasses) {
            loadedClasses.clear();
        }
    }

    public Hl7V2BaseHandler getClass(CodeMap handlerCfg, DtoOutputListner l) throws Exception {

        String executionClass = handlerCfg.getNotNull("executionClass");

        Object cached = loadedClasses.get(handlerCfg.getName());

        if (cached != null) {
            if (l.shouldLogFine()) {
                l.fine("ProxyHl7V2ClassLoader - loadClass, return class '" + executionClass + "' from cache");
            }
            return (Hl7V2BaseHandler) cached;
        }

        try {
            l.info("ProxyHl7V2ClassLoader - loadClass,  BaseClass is '" + Hl7V2BaseHandler.class.getName() + "' - loading class :" + executionClass);
            // The class needs a public no-argument constructor and must be a Hl7V2BaseHandler.
            // Otherwise the failure is wrapped in the Exception thrown below.
            Hl7V2BaseHandler handler = (Hl7V2BaseHandler) Class.forName(executionClass).newInstance();

            // invoke init as declared on the base class via reflection
            Class superClass = searchSuperClass(handler.getClass(), Hl7V2BaseHandler.class, l);
            Method initMethod = superClass.getDeclaredMethod("init", CodeMap.class, DtoOutputListner.class);
            initMethod.setAccessible(true);
            // Method.invoke dispatches virtually, so an override such as Hl7V2MappingHandler.init
            // runs. A failure in init arrives wrapped, and the handler is not cached, so the next
            // call tries again.
            initMethod.invoke(handler, handlerCfg, l);

            synchronized (loadedClasses) {
                loadedClasses.put(handlerCfg.getName(), handler);
            }
            return handler;
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    /**
     * Walks up the superclass chain comparing class names. Going past Object gives null, which
     * ends the search with the exception.
     */
    private Class searchSuperClass(Class c, Class baseClass, DtoOutputListner log) throws Exception {

        if (c == null) {
            throw new Exception("superClass ProxyBaseInjectionHandler NOT found !!!!");
        }
        if (c.getName().equals(baseClass.getName())) {
            return c;
        }
        return searchSuperClass(c.getSuperclass(), baseClass, log);
    }
}
