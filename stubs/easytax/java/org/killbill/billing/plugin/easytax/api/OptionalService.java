/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.api;

/**
 * A service that may or may not be there.
 */
public interface OptionalService<T> {

    /** The service, or null when none is registered. */
    T getService();
}
