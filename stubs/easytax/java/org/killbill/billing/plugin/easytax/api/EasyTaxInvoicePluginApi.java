/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.killbill.billing.account.api.Account;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.osgi.libs.killbill.OSGIConfigPropertiesService;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.killbill.billing.payment.api.PluginProperty;
import org.killbill.billing.plugin.api.invoice.PluginInvoicePluginApi;
import org.killbill.billing.plugin.api.invoice.PluginTaxCalculator;
import org.killbill.billing.plugin.easytax.core.EasyTaxConfigurationHandler;
import org.killbill.billing.plugin.util.KillBillMoney;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.clock.Clock;

/**
 * Adds the tax items of an invoice: for each taxable item not taxed yet, one item per tax code of
 * the tenant's tax zone valid on the item's start date.
 */
public class EasyTaxInvoicePluginApi extends PluginInvoicePluginApi {
    private final EasyTaxConfigurationHandler configurationHandler;
    private final EasyTaxDao dao;
    private final PluginTaxCalculator calculator = new EasyTaxCalculator();

    /**
     * The two resolver services are accepted but never stored or asked, so the tax zone always
     * comes from the tenant's configuration and the tax date is always the item's start date,
     * whereas the EasyTax plug-in asks a registered resolver first.
     */
    public EasyTaxInvoicePluginApi(final EasyTaxConfigurationHandler configurationHandler,
                                   final EasyTaxDao dao,
                                   final OptionalService<EasyTaxTaxZoneResolver> taxZoneResolver,
                                   final OptionalService<EasyTaxTaxDateResolver> taxDateResolver,
                                   final OSGIKillbillAPI killbillAPI,
                                   final OSGIConfigPropertiesService configProperties,
                                   final OSGIKillbillLogService logService,
                                   final Clock clock) {
        super(killbillAPI, configProperties, logService, clock);
        this.configurationHandler = configurationHandler;
        this.dao = dao;
    }

    @Override
    public List<InvoiceItem> getAdditionalInvoiceItems(final Invoice invoice, final boolean dryRun, final Iterable<PluginProperty> properties, final CallContext context) {
        return getAdditionalTaxInvoiceItems(calculator, invoice, dryRun, properties, context);
    }

    public PluginTaxCalculator getCalculator() {
        return calculator;
    }

    private class EasyTaxCalculator extends PluginTaxCalculator {
        @Override
        public List<InvoiceItem> compute(final Account account, final Invoice newInvoice, final Invoice invoice, final Map<UUID, InvoiceItem> taxableItems,
                                         final Map<UUID, Collection<InvoiceItem>> adjustmentItems, final boolean dryRun, final Iterable<PluginProperty> pluginProperties, final UUID tenantId) {
            final List<InvoiceItem> taxItems = new ArrayList<>();
            final String taxZone = configurationHandler.getConfigurable(tenantId).getTaxZone();
            if (taxZone == null) {
                return taxItems;
            }
            final Set<UUID> alreadyTaxed = new HashSet<>();
            for (final InvoiceItem item : invoice.getInvoiceItems()) {
                if (isTaxItem(item)) {
                    alreadyTaxed.add(item.getLinkedItemId());
                }
            }
            for (final InvoiceItem taxableItem : taxableItems.values()) {
                if (alreadyTaxed.contains(taxableItem.getId())) {
                    continue;
                }
                final Collection<InvoiceItem> adjustments = adjustmentItems.getOrDefault(taxableItem.getId(), Collections.emptyList());
                final BigDecimal netAmount = netAmount(taxableItem, adjustments);
                for (final Map<String, Object> taxCode : dao.getTaxCodes(tenantId, taxZone, taxableItem.getStartDate())) {
                    final BigDecimal taxAmount = KillBillMoney.of(netAmount.multiply((BigDecimal) taxCode.get("taxRate")), taxableItem.getCurrency());
                    final InvoiceItem taxItem = buildTaxItem(taxableItem, newInvoice.getId(), taxableItem.getStartDate(), taxAmount, (String) taxCode.get("taxCode"));
                    if (taxItem != null) {
                        taxItems.add(taxItem);
                    }
                }
            }
            return taxItems;
        }
    }
}
