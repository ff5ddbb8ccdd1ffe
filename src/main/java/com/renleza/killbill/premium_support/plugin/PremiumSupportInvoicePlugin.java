package com.renleza.killbill.premium_support.plugin;

import com.renleza.killbill.premium_support.plugin.dao.PremiumSupportDao;
import com.renleza.killbill.premium_support.plugin.model.PremiumSupport;
import com.renleza.killbill.premium_support.plugin.util.PremiumSupportCacluator;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.killbill.billing.account.api.Account;
import org.killbill.billing.account.api.AccountApiException;
import org.killbill.billing.entitlement.api.SubscriptionApiException;
import org.killbill.billing.entitlement.api.SubscriptionBundle;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.osgi.libs.killbill.OSGIConfigPropertiesService;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.killbill.billing.payment.api.PaymentApiException;
import org.killbill.billing.payment.api.PaymentMethod;
import org.killbill.billing.payment.api.PluginProperty;
import org.killbill.billing.plugin.api.invoice.PluginInvoicePluginApi;
import org.killbill.billing.plugin.easytax.api.EasyTaxDao;
import org.killbill.billing.plugin.easytax.api.EasyTaxInvoicePluginApi;
import org.killbill.billing.plugin.easytax.api.EasyTaxTaxDateResolver;
import org.killbill.billing.plugin.easytax.api.EasyTaxTaxZoneResolver;
import org.killbill.billing.plugin.easytax.api.OptionalService;
import org.killbill.billing.plugin.easytax.core.EasyTaxConfigurationHandler;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.billing.util.entity.Entity;
import org.killbill.clock.Clock;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

/**
 * Invoice plugin that adds premium support items to a generated invoice. For accounts identified
 * by their payment plugin, it also adds VAT items computed by EasyTax.
 */
public class PremiumSupportInvoicePlugin extends PluginInvoicePluginApi {

    DBI cartWheelDBI;
    /**
     * Category codes stored next to every persisted premium support item. They are passed through
     * unchanged.
     */
    public static String TYPE_PARTNERS_AND_MANAGED_CLOUD_SERVICE_CATEGORY = "CLOU4";
    public static String STCS_CHART_OF_ACCOUNTS_CLOUD_INTEGRATION_PARTNER_CATEGORY = "3005002";

    /**
     * Stays null until initEasyTaxInvoicePluginApi is called, and the VAT branch below requires
     * it.
     */
    private EasyTaxInvoicePluginApi easyTaxInvoicePluginApi;


    public PremiumSupportInvoicePlugin(final OSGIKillbillAPI killbillAPI,
                                       final OSGIConfigPropertiesService configProperties,
                                       final OSGIKillbillLogService logService,
                                       final Clock clock, DBI cartWheelDBI) {
        super(killbillAPI, configProperties, logService, clock);
        this.cartWheelDBI = cartWheelDBI;
    }

    /**
     * process and add 'premiumSupport' invoice items to the current generating invoice
     *
     * @param invoice    - Generation invoice object
     * @param dryRun     - Whether we are generating a Dry Run or not
     * @param properties - All properties passed on the call on EntityPlugin
     * @param context    - tenant context value
     * @return the premium support items plus, for Bluvalt accounts, the VAT items
     */
    @Override
    public List<InvoiceItem> getAdditionalInvoiceItems(final Invoice invoice, final boolean dryRun, final Iterable<PluginProperty> properties, final CallContext context) {
        // Fetch account attached to invoice
        Account account = null;
        // Account lookup failures become unchecked exceptions, so they propagate out of the plugin
        // call.
        try {
            account = killbillAPI.getAccountUserApi().getAccountById(invoice.getAccountId(), context);
        } catch (AccountApiException e) {
            throw new RuntimeException("Couldn't retrieve the account " + invoice.getAccountId(), e);
        }

        // Run premium support logic
        final List<InvoiceItem> premiumSupportInvoiceItems = handleAdditionalPremiumSupportInvoiceItems(invoice, dryRun, properties, context);

        final List<InvoiceItem> allAdditionalInvoiceItems = new ArrayList<>();
        if (premiumSupportInvoiceItems != null) {
            allAdditionalInvoiceItems.addAll(premiumSupportInvoiceItems);
        }

        // Handle VAT based on whether STS or Bluvalt is selling to the Customer, judged by the customer's "credit card" information.
        boolean isBluvaltAccount = false;
        // A payment API failure propagates instead of defaulting to the non-VAT path.
        try {
            isBluvaltAccount = isBluvaltAccount(account, context);
        } catch (PaymentApiException e) {
            throw new RuntimeException("Couldn't determine whether the account " + account.getId() + " is a Bluvalt or STC account.", e);
        }
        if (isBluvaltAccount) {
            // Compute the VAT via EasyTax for the items of the invoice
            List<InvoiceItem> additionalVATInvoiceItemsWithoutPremiumSupport = null;
            List<InvoiceItem> premiumSupportInvoiceItemsVAT = null;
            // Fails fast with a NullPointerException when EasyTax was never initialised, before
            // any tax work starts.
            Objects.requireNonNull(easyTaxInvoicePluginApi, "The VAT PluginAPI to delegate to isn't initialized, can't add VAT items to the Bluvalt customer " + account.getId());
            // EasyTax works on the invoice as given, which does not yet contain the premium
            // support items. Those items are taxed separately below.
            additionalVATInvoiceItemsWithoutPremiumSupport = easyTaxInvoicePluginApi.getAdditionalInvoiceItems(invoice, dryRun, properties, context);

            // Add VAT for the new items resulting from our PremiumSupport logic, using the EasyTax calculator on them strictly.
            // The taxable items and the adjustment items referring to them are passed together to the calculator.
            if (premiumSupportInvoiceItems != null && ! premiumSupportInvoiceItems.isEmpty()) {
                // Prepare the VAT tax item inputs by splitting the premium support invoice
                final Map<UUID, InvoiceItem> taxableItems = premiumSupportInvoiceItems.stream().filter((invoiceItem) -> isTaxableItem(invoiceItem)).collect(Collectors.toMap(Entity::getId, (invoiceItem) -> invoiceItem));
                final Map<UUID, Collection<InvoiceItem>> adjustmentItems = premiumSupportInvoiceItems.stream().filter((invoiceItem) -> isAdjustmentItem(invoiceItem)).filter((invoiceItem) -> invoiceItem.getLinkedItemId() != null).collect(Collectors.groupingBy(InvoiceItem::getLinkedItemId, Collectors.toCollection(ArrayList::new)));

                // Just a reminder that we calculate VAT for the premium supports items
                final Set<InvoiceItem> consideredPremiumSupportInvoiceItems = adjustmentItems.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                consideredPremiumSupportInvoiceItems.addAll(taxableItems.values());
                premiumSupportInvoiceItems.forEach((invoiceItem) -> {
                    if (!consideredPremiumSupportInvoiceItems.contains(invoiceItem)) {
                        logService.log(LogService.LOG_WARNING, "The following premium support related invoice item is skipped from VAT calculations: " + invoiceItem.toString());
                    }

                });
                // Reached only when premium support produced at least one item.
                premiumSupportInvoiceItemsVAT = easyTaxInvoicePluginApi.getCalculator().compute(account, invoice, invoice, taxableItems, adjustmentItems, dryRun, properties, context.getTenantId());
            }


            // These are the ones generated by the VAT calculations (excluding those for VAT calculated in the previous step)
            if (additionalVATInvoiceItemsWithoutPremiumSupport != null) {
                allAdditionalInvoiceItems.addAll(additionalVATInvoiceItemsWithoutPremiumSupport);
            }
            // Now that we isolated the delta, add the relevant items to our invoice items list
            if (premiumSupportInvoiceItemsVAT != null) {
                allAdditionalInvoiceItems.addAll(premiumSupportInvoiceItemsVAT);
            }
        }

        // Never null; it is empty when there are no premium items and the VAT branch is not taken.
        return allAdditionalInvoiceItems;

    }

    /**
     * Initialize Easytax plugin to delegate to for calculating VAT on our generated items of a given invoice
     *
     * @param configurationHandler
     * @param dao
     * @param taxZoneResolver
     * @param taxDateResolver
     */
    public void initEasyTaxInvoicePluginApi(final EasyTaxConfigurationHandler configurationHandler,
                                               final EasyTaxDao dao,
                                               final OptionalService<EasyTaxTaxZoneResolver> taxZoneResolver,
                                               final OptionalService<EasyTaxTaxDateResolver> taxDateResolver) {
        // Must run before any invoice reaches the VAT branch. It reuses this plugin's API,
        // configuration, log service and clock.
        easyTaxInvoicePluginApi = new EasyTaxInvoicePluginApi(configurationHandler, dao, taxZoneResolver, taxDateResolver, this.killbillAPI, this.configProperties, this.logService, this.clock);
    }

    /*
     * Very very crude: the detection is based on the existence of saved credit card registered for the account in question
     * (Note: a more comprehensive approach would involve analyzing the invoice data, e.g. VAT amount and TIN...)
     * (NB: ensure plugin name matches the payment plugin's name!)
     *
     * @param account
     * @param context
     * @return boolean true when we're dealing with a Bluvalt customer
     * @throws PaymentApiException
     */
    protected boolean isBluvaltAccount(final Account account, final CallContext context) throws PaymentApiException {
        // Null arguments fail here with a NullPointerException rather than inside the payment API.
        Objects.requireNonNull(account, "Supplied account is null");
        Objects.requireNonNull(context, "Supplied CallContext is null");

        // Account payment methods
        final List<PaymentMethod> accountPaymentMethods = this.killbillAPI.getPaymentApi().getAccountPaymentMethods(account.getId(), false, PLUGIN_PROPERTIES, context);
        if (accountPaymentMethods != null) {
            for (final PaymentMethod accountPaymentMethod : accountPaymentMethods) {
                String creditCardPluginName = "kb-sts-payment-plugin";
                // The first payment method with this exact, case-sensitive plugin name makes the
                // account VAT-applicable.
                if (accountPaymentMethod.getPluginName().equals(creditCardPluginName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the account is not registered for premium support; otherwise returns a
     * list, possibly empty.
     */
    private List<InvoiceItem> handleAdditionalPremiumSupportInvoiceItems(final Invoice invoice, final boolean dryRun, final Iterable<PluginProperty> properties, final CallContext context) {
        List<InvoiceItem> premiumSupportInvoiceItems = new ArrayList<>();
        logService.log(LogService.LOG_INFO, "checking if there is usage need to be charge for support premium.");
        // With jDBI v2, an on-demand DAO opens and closes a handle for each call.
        final PremiumSupportDao premiumSupportDao = cartWheelDBI.onDemand(PremiumSupportDao.class);
        List<UUID> excludeSubscriptionIds = new ArrayList<>();
        try {
            Account account = killbillAPI.getAccountUserApi().getAccountById(invoice.getAccountId(), context);
            // The account external key must be an integer string. Otherwise Integer.valueOf throws
            // NumberFormatException, which is not wrapped like the API exceptions.
            String cartwheelAccountId = account.getExternalKey();
            logService.log(LogService.LOG_INFO, "checking if account: " + cartwheelAccountId + " have support premium");
            if (premiumSupportDao.findByCustomerId(Integer.valueOf(cartwheelAccountId)) == null) { // return if account is not registered for premium support
                logService.log(LogService.LOG_INFO, "Account: " + cartwheelAccountId + " is not found");
                return null;
            }
            for (InvoiceItem invoiceItem : invoice.getInvoiceItems()) {
                // Once a subscription has produced premium items, its remaining items are skipped,
                // so each subscription is calculated at most once per invoice.
                if (excludeSubscriptionIds.contains(invoiceItem.getSubscriptionId())) {
                    continue;
                }
                try {
                    // Items without a bundle cannot be matched to a subscription record and are
                    // skipped.
                    if (invoiceItem.getBundleId() == null){
                        continue;
                    }
                    SubscriptionBundle bundle = killbillAPI.getSubscriptionApi().getSubscriptionBundle(invoiceItem.getBundleId(), context);
                    logService.log(LogService.LOG_INFO, "checking if subscription : " + bundle.getExternalKey() + " have support premium");

                    // The bundle external key must also be an integer string.
                    if (premiumSupportDao.findBySubscriptionId(Integer.valueOf(bundle.getExternalKey())) == null) { // skip if subscription is not registered for premium support
                        logService.log(LogService.LOG_INFO, "Subscription : " + bundle.getExternalKey() + " is not found");
                        continue;
                    }

                    logService.log(LogService.LOG_INFO, "checking if invoice : " + invoiceItem.getUsageName() + " have support premium");

                    // The subscription is added to the exclusion list only when premium support
                    // applies to this usage name.
                    if (invoiceItem.getUsageName() != null && PremiumSupportCacluator.hasPremiumSupport(invoiceItem.getUsageName(), premiumSupportDao)) {

                        excludeSubscriptionIds.add(invoiceItem.getSubscriptionId());


                        // Date.valueOf accepts only yyyy-MM-dd, which the invoice dates' toString
                        // yields. The range runs from target date to invoice date.
                        List<PremiumSupport> premiumSupports = premiumSupportDao.findByDate(
                                Date.valueOf(invoice.getTargetDate().toString()),
                                Date.valueOf(invoice.getInvoiceDate().toString()),
                                Integer.valueOf(bundle.getExternalKey()));
                        if (premiumSupports.size() > 0) {
                            logService.log(LogService.LOG_INFO, "there is support premium");
                        }
                        // The calculator receives all invoice items, together with this item's
                        // subscription id.
                        premiumSupportInvoiceItems.addAll(PremiumSupportCacluator.calculateInvoiceItems(invoice.getInvoiceItems(), invoice, premiumSupports, invoiceItem.getSubscriptionId(), premiumSupportDao, bundle.getExternalKey()));

                    } else {
                        logService.log(LogService.LOG_INFO, "Invoice : " + invoiceItem.getUsageName() + " not found");
                    }

                } catch (SubscriptionApiException e) {
                    logService.log(LogService.LOG_ERROR, e.getMessage(), e);
                    throw new RuntimeException(e);
                }

            }

        } catch (AccountApiException e) {
            logService.log(LogService.LOG_ERROR, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Items are recorded only on real runs; dry runs return the same items without storing
        // them. Storing happens here, before getAdditionalInvoiceItems computes VAT.
        for (InvoiceItem invoiceItem : premiumSupportInvoiceItems) {
            if (!dryRun) {
                premiumSupportDao.insertInvoiceItem(invoiceItem.getId().toString(), invoiceItem.getInvoiceId().toString(), TYPE_PARTNERS_AND_MANAGED_CLOUD_SERVICE_CATEGORY, STCS_CHART_OF_ACCOUNTS_CLOUD_INTEGRATION_PARTNER_CATEGORY);
            }
        }

        return premiumSupportInvoiceItems;
    }

}
