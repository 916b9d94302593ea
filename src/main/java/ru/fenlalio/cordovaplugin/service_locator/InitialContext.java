/*
 * Creates a new service for a case-insensitive name, app_manager or update_manager, with the given
 * context. Any other name yields null, and ServiceLocator caches whatever is returned.
 */
package ru.fenlalio.cordovaplugin.service_locator;

import android.content.Context;

import ru.fenlalio.cordovaplugin.AppManager;
import ru.fenlalio.cordovaplugin.update_manager.UpdateManager;

public class InitialContext {

    public Service Lookup(String serviceName, Context context) {
        Service service = null;

        if ( serviceName.equalsIgnoreCase("app_manager") ) {
            service = new AppManager(context);
        }

        if ( serviceName.equalsIgnoreCase("update_manager") ) {
            service = new UpdateManager(context);
        }

        return service;
    }
}
