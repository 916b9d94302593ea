/*
 * The common type the lookup returns; each service reports its name and context.
 */
package ru.fenlalio.cordovaplugin.service_locator;

import android.content.Context;

public interface Service {

    public String getServiceName();
    public Context getContext();

}
