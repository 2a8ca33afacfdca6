/*
 * Gives each service class one shared instance, built the first time it is asked for and reused
 * after that.
 */
package com.valrera.android.xsbusi;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance per service class, created on first use.
 */
public class ServiceManager {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * Synchronized, so callers racing on the same class share one instance; a failed build stores
     * nothing and is rethrown as IllegalStateException.
     */
    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("service " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return clazz.cast(service);
    }
}
