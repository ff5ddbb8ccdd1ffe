/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.api;

/**
 * An OSGi service that may pick the date a tax applies on; the item's start date is used otherwise.
 */
public interface EasyTaxTaxDateResolver {
}
