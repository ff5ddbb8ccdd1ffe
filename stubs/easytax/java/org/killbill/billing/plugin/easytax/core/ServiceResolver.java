/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.core;

import org.killbill.billing.plugin.easytax.api.OptionalService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the OSGi service of a class, optionally narrowed by a filter.
 */
public class ServiceResolver<T> implements OptionalService<T> {
    private final ServiceTracker<T, T> tracker;

    public ServiceResolver(final BundleContext context, final Class<T> serviceClass, final String filter) {
        if (filter == null) {
            tracker = new ServiceTracker<T, T>(context, serviceClass, null);
        } else {
            try {
                final Filter osgiFilter = context.createFilter("(&(objectClass=" + serviceClass.getName() + ")" + filter + ")");
                tracker = new ServiceTracker<T, T>(context, osgiFilter, null);
            } catch (final InvalidSyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        tracker.open();
    }

    @Override
    public T getService() {
        return tracker.getService();
    }
}
