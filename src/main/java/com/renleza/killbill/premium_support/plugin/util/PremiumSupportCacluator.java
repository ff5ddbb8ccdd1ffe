/*
 * Adds premium support charges to an invoice. An item qualifies when it is a usage item of the
 * given subscription, the DAO maps its usage name to an original product slug, and its start date
 * lies within a premium support record. Each qualifying item gets an external charge of 10% of its
 * amount on the same invoice. The DAO lookup decides whether a usage qualifies and supplies the
 * slug for the description; the records decide when it applies.
 */
package com.renleza.killbill.premium_support.plugin.util;

import com.renleza.killbill.premium_support.plugin.dao.PremiumSupportDao;
import com.renleza.killbill.premium_support.plugin.model.PremiumSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.plugin.api.invoice.PluginInvoiceItem;
import org.killbill.billing.plugin.util.KillBillMoney;

/**
 * The premium support rule: a usage of a product flavor known to cartwheel_flavor, within the
 * period of a premium support record, is charged 10% more.
 */
public class PremiumSupportCacluator {

    /**
     * Fraction of the usage amount that is charged: 100 gives 10.00 before rounding to the
     * currency.
     */
    public static final BigDecimal PREMIUM_SUPPORT_RATE = new BigDecimal("0.10");

    public static boolean hasPremiumSupport(final String usageName, final PremiumSupportDao dao) {
        // Uses the same lookup as calculateInvoiceItems; a null slug means no premium support.
        return dao.findProductOriginalSlug(usageName) != null;
    }

    /**
     * One premium support item for each usage item of the subscription whose usage has premium
     * support and whose start date falls within one of the premium support records.
     */
    public static List<InvoiceItem> calculateInvoiceItems(final List<InvoiceItem> invoiceItems,
                                                          final Invoice invoice,
                                                          final List<PremiumSupport> premiumSupports,
                                                          final UUID subscriptionId,
                                                          final PremiumSupportDao dao,
                                                          final String bundleExternalKey) {
        final List<InvoiceItem> premiumSupportItems = new ArrayList<>();
        for (final InvoiceItem item : invoiceItems) {
            // Non-usage items, items of another subscription and items without a usage name get
            // nothing; checking the usage name here keeps null out of the DAO lookup.
            if (item.getInvoiceItemType() != InvoiceItemType.USAGE || !subscriptionId.equals(item.getSubscriptionId()) || item.getUsageName() == null) {
                continue;
            }
            final String originalProductSlug = dao.findProductOriginalSlug(item.getUsageName());
            if (originalProductSlug == null || !isCovered(item.getStartDate(), premiumSupports)) {
                continue;
            }
            // The charge copies account, period, currency, subscription and bundle from the usage
            // item and takes a fresh random id and the invoice's id. Its amount is rounded to the
            // currency: 33.35 SAR times 0.10 is 3.3350, stored as 3.34.
            premiumSupportItems.add(new PluginInvoiceItem(UUID.randomUUID(),
                    InvoiceItemType.EXTERNAL_CHARGE,
                    invoice.getId(),
                    item.getAccountId(),
                    null,
                    item.getStartDate(),
                    item.getEndDate(),
                    KillBillMoney.of(item.getAmount().multiply(PREMIUM_SUPPORT_RATE), item.getCurrency()),
                    item.getCurrency(),
                    "Premium support for " + originalProductSlug + " of subscription " + bundleExternalKey,
                    item.getSubscriptionId(),
                    item.getBundleId(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null));
        }
        return premiumSupportItems;
    }

    private static boolean isCovered(final LocalDate date, final List<PremiumSupport> premiumSupports) {
        for (final PremiumSupport premiumSupport : premiumSupports) {
            // Both ends are inclusive: with a record from 2026-01-01 to 2026-01-31, usage starting
            // 2026-01-31 is covered and 2026-02-01 is not. A null end date covers every day from
            // the start on, and an empty list covers nothing.
            if (!date.isBefore(premiumSupport.getStartDate()) && (premiumSupport.getEndDate() == null || !date.isAfter(premiumSupport.getEndDate()))) {
                return true;
            }
        }
        return false;
    }
}
