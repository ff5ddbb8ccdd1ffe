/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.core;

import java.util.Properties;

import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.killbill.billing.plugin.api.notification.PluginTenantConfigurableConfigurationHandler;

/**
 * Keeps the default configuration and the one each tenant uploads for the plug-in.
 */
public class EasyTaxConfigurationHandler extends PluginTenantConfigurableConfigurationHandler<EasyTaxConfig> {

    public EasyTaxConfigurationHandler(final String pluginName, final OSGIKillbillAPI osgiKillbillAPI, final OSGIKillbillLogService osgiKillbillLogService) {
        super(pluginName, osgiKillbillAPI, osgiKillbillLogService);
    }

    @Override
    public EasyTaxConfig createConfigurable(final Properties properties) {
        return new EasyTaxConfig(properties);
    }
}
