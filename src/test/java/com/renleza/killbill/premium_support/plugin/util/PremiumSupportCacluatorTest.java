/*
 * Unit tests of PremiumSupportCacluator.calculateInvoiceItems, run against two dynamic proxies
 * rather than a database and a real invoice. Each test builds usage items and premium support
 * records from date strings. It then checks which items get a charge, what the charge copies from
 * its usage item and how its amount is rounded for each currency.
 */
package com.renleza.killbill.premium_support.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renleza.killbill.premium_support.plugin.dao.PremiumSupportDao;
import com.renleza.killbill.premium_support.plugin.model.PremiumSupport;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.killbill.billing.catalog.api.Currency;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.plugin.api.invoice.PluginInvoiceItem;

public class PremiumSupportCacluatorTest {
    private static final UUID INVOICE_ID = UUID.randomUUID();
    private static final UUID SUBSCRIPTION_ID = UUID.randomUUID();

    /**
     * Every DAO method answers compute-instance when its first argument is m1-small and null
     * otherwise, so only m1-small has premium support, with compute-instance as its slug.
     */
    private final PremiumSupportDao dao = (PremiumSupportDao) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PremiumSupportDao.class},
            (proxy, method, args) -> "m1-small".equals(args[0]) ? "compute-instance" : null);
    /**
     * Every Invoice method, getId included, returns INVOICE_ID.
     */
    private final Invoice invoice = (Invoice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Invoice.class}, (proxy, method, args) -> INVOICE_ID);

    /**
     * Builds an item with a random id, account and bundle, no end date and no description.
     */
    private static InvoiceItem item(final InvoiceItemType type, final UUID subscriptionId, final String usageName, final String startDate, final String amount, final Currency currency) {
        return new PluginInvoiceItem(UUID.randomUUID(), type, INVOICE_ID, UUID.randomUUID(), null, new LocalDate(startDate), null, new BigDecimal(amount), currency,
                                     null, subscriptionId, UUID.randomUUID(), null, null, null, null, usageName, null, null);
    }

    /**
     * A covered usage: m1-small on SUBSCRIPTION_ID, 100 SAR.
     */
    private static InvoiceItem usage(final String startDate) {
        return item(InvoiceItemType.USAGE, SUBSCRIPTION_ID, "m1-small", startDate, "100", Currency.SAR);
    }

    private static PremiumSupport record(final String startDate, final String endDate) {
        final PremiumSupport premiumSupport = new PremiumSupport();
        premiumSupport.setStartDate(new LocalDate(startDate));
        premiumSupport.setEndDate(endDate == null ? null : new LocalDate(endDate));
        return premiumSupport;
    }

    private List<InvoiceItem> calculate(final List<PremiumSupport> records, final InvoiceItem... items) {
        // 2001 is passed as the bundle external key, which the charge description must then
        // contain.
        return PremiumSupportCacluator.calculateInvoiceItems(Arrays.asList(items), invoice, records, SUBSCRIPTION_ID, dao, "2001");
    }

    @Test
    public void coveredUsageGetsATenPercentChargeOnTheSameInvoice() {
        final InvoiceItem usage = usage("2026-02-01");
        final List<InvoiceItem> charges = calculate(Collections.singletonList(record("2026-01-01", null)), usage);

        assertEquals(1, charges.size());
        final InvoiceItem charge = charges.get(0);
        assertNotNull(charge.getId());
        assertEquals(InvoiceItemType.EXTERNAL_CHARGE, charge.getInvoiceItemType());
        assertEquals(INVOICE_ID, charge.getInvoiceId());
        assertEquals(usage.getAccountId(), charge.getAccountId());
        assertEquals(usage.getBundleId(), charge.getBundleId());
        assertEquals(SUBSCRIPTION_ID, charge.getSubscriptionId());
        assertEquals(usage.getStartDate(), charge.getStartDate());
        // 100 times 0.10, rounded to SAR's two decimals, gives 10.00; assertEquals compares with
        // BigDecimal.equals, so the scale must match too.
        assertEquals(new BigDecimal("10.00"), charge.getAmount());
        assertTrue(charge.getDescription().contains("compute-instance") && charge.getDescription().contains("2001"));
    }

    @Test
    public void onlyUsageWithinARecordPeriodIsCharged() {
        final InvoiceItem lastDay = usage("2026-01-31");
        // Record from 2026-01-01 to 2026-01-31: 2025-12-31 falls before it, 2026-01-31 is its last
        // day and 2026-02-01 falls after it, so only the last-day item is charged.
        final List<InvoiceItem> charges = calculate(Collections.singletonList(record("2026-01-01", "2026-01-31")), usage("2025-12-31"), lastDay, usage("2026-02-01"));

        assertEquals(1, charges.size());
        assertEquals(lastDay.getStartDate(), charges.get(0).getStartDate());
        // With no records, nothing is covered.
        assertEquals(0, calculate(Collections.emptyList(), usage("2026-01-15")).size());
    }

    @Test
    public void otherSubscriptionsAndUsagesWithoutPremiumSupportAreSkipped() {
        // Skipped: m1-small of another subscription, storage (for which the DAO returns null) and
        // a recurring item without a usage name.
        assertEquals(0, calculate(Collections.singletonList(record("2026-01-01", null)),
                                  item(InvoiceItemType.USAGE, UUID.randomUUID(), "m1-small", "2026-02-01", "100", Currency.SAR),
                                  item(InvoiceItemType.USAGE, SUBSCRIPTION_ID, "storage", "2026-02-01", "100", Currency.SAR),
                                  item(InvoiceItemType.RECURRING, SUBSCRIPTION_ID, null, "2026-02-01", "100", Currency.SAR)).size());
        assertTrue(PremiumSupportCacluator.hasPremiumSupport("m1-small", dao));
    }

    @Test
    public void chargeIsRoundedToTheCurrency() {
        final List<InvoiceItem> charges = calculate(Collections.singletonList(record("2026-01-01", null)),
                                                    item(InvoiceItemType.USAGE, SUBSCRIPTION_ID, "m1-small", "2026-02-01", "33.35", Currency.SAR),
                                                    item(InvoiceItemType.USAGE, SUBSCRIPTION_ID, "m1-small", "2026-02-01", "1235", Currency.JPY));

        // 33.35 times 0.10 is 3.3350, which rounds to 3.34 at two decimals; 1235 times 0.10 is
        // 123.50, which rounds to 124 at JPY's zero decimals.
        assertEquals(new BigDecimal("3.34"), charges.get(0).getAmount());
        assertEquals(new BigDecimal("124"), charges.get(1).getAmount());
    }
}
