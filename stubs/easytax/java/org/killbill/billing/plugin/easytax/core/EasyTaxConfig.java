/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.core;

import java.util.Properties;

/**
 * The configuration of one tenant, or the default one.
 */
public class EasyTaxConfig {
    public static final String TAX_ZONE_PROPERTY = "org.killbill.billing.plugin.easytax.taxZone";

    private final String taxZone;

    public EasyTaxConfig(final Properties properties) {
        this.taxZone = properties.getProperty(TAX_ZONE_PROPERTY);
    }

    public String getTaxZone() {
        return taxZone;
    }
}
