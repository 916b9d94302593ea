/*
 * Keeps the services in the order they were added and finds one by a linear scan whose name match
 * ignores case, so "Printer" and "printer" name the same service.
 */
package ru.fenlalio.cordovaplugin.service_locator;

import java.util.ArrayList;
import java.util.List;

/**
 * The services that ServiceLocator has made so far, found by name.
 */
public class Cache {
    private final List<Service> services = new ArrayList<>();

    public Service getService(String serviceName) {
        for (Service service : services) {
            if (service.getServiceName().equalsIgnoreCase(serviceName)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Null is skipped, and so is any service whose name, ignoring case, is already held, so the
     * first one added under a name stays.
     */
    public void addService(Service newService) {
        if (newService != null && getService(newService.getServiceName()) == null) {
            services.add(newService);
        }
    }
}
