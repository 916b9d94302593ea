/*
 * Static registry that hands out services by name, creating each through InitialContext on first
 * request and keeping it in a cache.
 */
package ru.fenlalio.cordovaplugin.service_locator;

import android.content.Context;

public class ServiceLocator {

    private static Cache cache = null;
    private static Context context = null;
    private static boolean initialized = false;

    public static Service getService( String serviceName ) {
        Service service = cache.getService(serviceName);

        if (service == null) {
            InitialContext ctx = new InitialContext();

            service = ctx.Lookup(serviceName, context);
            cache.addService(service);
        }

        return service;
    }

    /**
     * Only the first call takes effect and returns true. getService needs this call first, because
     * the cache is null until then.
     */
    public static boolean Initialize( Context appContext ) {
        if ( initialized ) {
            return false;
        } else {
            cache = new Cache();
            context = appContext;
            initialized = true;

            return true;
        }
    }
}
