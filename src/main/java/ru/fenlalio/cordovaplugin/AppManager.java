package ru.fenlalio.cordovaplugin;

import android.content.Context;

import ru.fenlalio.cordovaplugin.service_locator.Service;

/**
 * The application itself as a service of ServiceLocator: its name and its context.
 */
public class AppManager implements Service {
    private final Context context;

    public AppManager(Context context) {
        this.context = context;
    }

    public String getServiceName() {
        return "app_manager";
    }

    public Context getContext() {
        return context;
    }
}
