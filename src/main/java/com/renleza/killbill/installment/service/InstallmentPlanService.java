package com.renleza.killbill.installment.service;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.renleza.killbill.installment.dao.EnrichedInvoiceItemDAO;
import com.renleza.killbill.installment.dao.InstallmentPlanDao;
import com.renleza.killbill.installment.model.InstallmentPlan;
import com.renleza.killbill.installment.model.InstallmentPlanItem;
import com.renleza.killbill.installment.utils.InstallmentConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.killbill.billing.account.api.Account;
import org.killbill.billing.entitlement.api.Entitlement;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.plugin.api.invoice.PluginInvoiceItem;
import org.killbill.billing.plugin.util.KillBillMoney;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.clock.Clock;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

/**
 * Stores installment plans and their monthly items through the DAOs on cartWheelDBI, and bills
 * them as Kill Bill external charges. After an item's charge comes back from Kill Bill, the item
 * is marked billed and its charged invoice item gets an enriched row.
 */
public class InstallmentPlanService {

    private final OSGIKillbillAPI killbillAPI;
    private final Clock clock;
    private final DBI cartWheelDBI;
    private final LogService logService;

    public InstallmentPlanService(final OSGIKillbillAPI killbillAPI,
                                  final Clock clock,
                                  final DBI cartWheelDBI,
                                  final LogService logService) {
        Objects.requireNonNull(killbillAPI, "Supplied killbillAPI is null");
        Objects.requireNonNull(clock, "Supplied clock is null");
        Objects.requireNonNull(cartWheelDBI, "Supplied cartWheelDBI is null");
        Objects.requireNonNull(logService, "Supplied logService is null");
        this.killbillAPI = killbillAPI;
        this.clock = clock;
        this.cartWheelDBI = cartWheelDBI;
        this.logService = logService;
    }

    /**
     * Create a new InstallmentPlan, as well as the installment plan items.
     *
     * @param subscriptionId the subscription ID
     * @param totalAmount    the total amount of the installment plan
     * @param months         number of months
     * @param startDate      the start date
     * @param callContext    the callContext
     * @return the created ID of the newly created plan
     */
    public UUID createNewInstallmentPlan(UUID subscriptionId, BigDecimal totalAmount, Integer months, LocalDate startDate, CallContext callContext) throws Exception {
        Objects.requireNonNull(subscriptionId, "Supplied subscriptionId is null");
        Objects.requireNonNull(totalAmount, "Supplied totalAmount is null");
        Objects.requireNonNull(months, "Supplied months is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        // Zero and negative totals are both rejected.
        if (totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Supplied total amount is less than 1");
        }
        if (months.compareTo(0) <= 0) {
            throw new IllegalArgumentException("Supplied total installment months is less than 1");
        }

        // Check for subscription
        final Subscription subscription = killbillAPI.getSubscriptionApi().getSubscriptionForEntitlementId(subscriptionId, callContext);
        Objects.requireNonNull(subscription, "No subscription object could be found for supplied subscription ID " + subscriptionId);

        // Only the CANCELLED state is refused. Other states may receive a plan.
        if (subscription.getState().equals(Entitlement.EntitlementState.CANCELLED)) {
            throw new Exception("Installment plans can't be added to a canceled subscription " + subscriptionId);
        }

        // Check for the account
        final Account account = killbillAPI.getAccountUserApi().getAccountById(subscription.getAccountId(), callContext);

        // Create the installment plan object
        final InstallmentPlanDao installmentPlanDao = getDAO();
        final InstallmentPlan installmentPlan = new InstallmentPlan();
        installmentPlan.setRecordId(null);
        installmentPlan.setId(UUID.randomUUID());
        installmentPlan.setSubscriptionId(subscriptionId);
        installmentPlan.setAccountId(subscription.getAccountId());
        // The total is rounded to the account currency's precision before it is stored.
        installmentPlan.setTotalAmount(KillBillMoney.of(totalAmount, account.getCurrency()));
        installmentPlan.setMonths(months);
        // A null startDate falls back to the subscription's effective start date. The items below
        // count from the plan's start date.
        installmentPlan.setStartDate(startDate != null ? startDate : subscription.getEffectiveStartDate());

        installmentPlan.setCreatedDate(clock.getUTCNow());
        installmentPlan.setTenantId(callContext.getTenantId());

        logService.log(LogService.LOG_INFO, "Creating a new installment plan for subscription " + subscriptionId + ": " + installmentPlan);

        // Exactly one inserted row is accepted. Any other count stops the method before any items
        // are built.
        final int newRows = installmentPlanDao.insertInstallmentPlan(installmentPlan);
        if (newRows != 1) {
            throw new Exception("A problem occurred while trying to create a new installment plan object, the query returned number of affected rows as " + newRows);
        }

        final List<InstallmentPlanItem> installmentPlanItemsToInsert = new ArrayList<>();
        for (int i = 0; i < installmentPlan.getMonths(); i++) {
            final InstallmentPlanItem installmentPlanItem = new InstallmentPlanItem();
            installmentPlanItem.setId(UUID.randomUUID());
            installmentPlanItem.setInstallmentPlanId(installmentPlan.getId());
            // divide keeps the dividend's scale and rounds half up. A total of 100.00 over 3
            // months gives 33.33 per item; the last item takes what is left (33.34), so the items
            // sum to the total.
            final BigDecimal installmentAmount = KillBillMoney.of(installmentPlan.getTotalAmount(), account.getCurrency()).divide(BigDecimal.valueOf(installmentPlan.getMonths()), BigDecimal.ROUND_HALF_UP);
            installmentPlanItem.setAmount(i < installmentPlan.getMonths() - 1 ? installmentAmount
                    : installmentPlan.getTotalAmount().subtract(installmentAmount.multiply(BigDecimal.valueOf(i))));
            // Due dates count from the plan's start date, one month apart. Joda clamps to month
            // end, so a Jan 31 start gives Feb 28 or 29 for the second item.
            installmentPlanItem.setDueDate(installmentPlan.getStartDate().plusMonths(i));
            installmentPlanItem.setCreatedDate(clock.getUTCNow());
            installmentPlanItem.setTenantId(callContext.getTenantId());
            installmentPlanItemsToInsert.add(installmentPlanItem);
        }

        logService.log(LogService.LOG_INFO, "Creating related installment plan items for installment plan " + installmentPlan.getId() + ": " + installmentPlanItemsToInsert);

        final int[] newRowsPerBatch = installmentPlanDao.insertInstallmentPlanItems(installmentPlanItemsToInsert);
        // Any batch entry reporting zero rows aborts. The plan row inserted above is not touched
        // here.
        for (int rowsPerBatch : newRowsPerBatch) {
            if (rowsPerBatch == 0) {
                throw new Exception("A problem occurred while trying to create new installment plan items, the batch query returned number of affected rows per batch as " + Arrays.toString(newRowsPerBatch));
            }
        }

        logService.log(LogService.LOG_INFO, "Done creating a new installment plan and its related items for subscription " + subscriptionId);

        // A fresh single-thread executor per call runs one invoicing pass in the background.
        // shutdown in the task's finally lets that task finish and then frees the thread.
        final ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("adhoc-due-installment-trigger-executor-%d").build();
        final ExecutorService adhocDueInstallmentTriggerExecutor = Executors.newFixedThreadPool(1, namedThreadFactory);

        final Callable<Boolean> computeCallable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    logService.log(LogService.LOG_INFO, "Triggering adhoc due installment invoicing after creating a new installment plan " + installmentPlan.getId() + " for subscription " + subscriptionId);
                    // The pass covers all due items of the tenant, not just this plan. It blocks
                    // while another invoicing or settlement call holds the monitor.
                    invoiceAllDueInstallments(callContext);
                } finally {
                    adhocDueInstallmentTriggerExecutor.shutdown();
                }
                return true;
            }
        };
        // The Future is dropped, so an exception from the background pass never reaches this
        // caller. The plan ID is returned without waiting for invoicing.
        adhocDueInstallmentTriggerExecutor.submit(computeCallable);

        return installmentPlan.getId();
    }

    /**
     * Get an installment plan by ID
     *
     * @param installmentPlanId the installmentPlanId
     */
    public InstallmentPlan getInstallmentPlanById(UUID installmentPlanId, CallContext callContext) {
        Objects.requireNonNull(installmentPlanId, "Supplied installmentPlanId is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        logService.log(LogService.LOG_INFO, "Getting InstallmentPlan by ID" + installmentPlanId);

        final InstallmentPlanDao installmentPlanDao = getDAO();
        return installmentPlanDao.findInstallmentPlanById(installmentPlanId, callContext.getTenantId());
    }

    /**
     * Get all account installment plans by Account ID
     *
     * @param accountId   the accountId
     * @param callContext the callContext
     * @return all account installment plans by Account ID
     */
    public List<InstallmentPlan> getInstallmentPlansForAccount(UUID accountId, CallContext callContext) {
        Objects.requireNonNull(accountId, "Supplied accountId is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        logService.log(LogService.LOG_INFO, "Getting InstallmentPlan by Account ID" + accountId);

        final InstallmentPlanDao installmentPlanDao = getDAO();
        return installmentPlanDao.findAllInstallmentPlansForAccount(accountId, callContext.getTenantId());
    }

    /**
     * Find all the installment plans made for a subscription
     *
     * @param subscriptionId the subscriptionId
     * @param callContext    the callContext
     * @return all installment plans made for a subscription
     */
    public List<InstallmentPlan> getInstallmentPlansForSubscription(UUID subscriptionId, CallContext callContext) {
        Objects.requireNonNull(subscriptionId, "Supplied subscriptionId is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        logService.log(LogService.LOG_INFO, "Getting InstallmentPlan by Subscription ID" + subscriptionId);

        final InstallmentPlanDao installmentPlanDao = getDAO();
        return installmentPlanDao.findAllInstallmentPlansForSubscription(subscriptionId, callContext.getTenantId());
    }

    public List<InstallmentPlanItem> getItemsOfInstallmentPlan(UUID installmentPlanId, CallContext callContext) {
        Objects.requireNonNull(installmentPlanId, "Supplied installmentPlanId is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        final InstallmentPlanDao installmentPlanDao = getDAO();
        return installmentPlanDao.findItemsOfInstallmentPlan(installmentPlanId, callContext.getTenantId());
    }

    /**
     * Invoices all due installment items; if the method is already running, then it will wait till it finishes.
     *
     * @return per account invoice ID report
     */
    public synchronized Map<UUID, UUID> invoiceAllDueInstallments(CallContext callContext) throws Exception {

        logService.log(LogService.LOG_INFO, "Invoicing all due installments...");

        final InstallmentPlanDao dao = getDAO();

        // 1- Get all due installment items
        // 2- Group them by account id/installment plan
        final Map<UUID, List<Map.Entry<InstallmentPlan, List<InstallmentPlanItem>>>> plansByAccount = getDueInstallmentItemsWithTheirPlansPerAccount(dao, callContext);

        // 3- Create the associated invoice items
        final Map<Account, Map<InstallmentPlanItem, InvoiceItem>> perAccountItemsToInvoice = new HashMap<>();
        for (final Map.Entry<UUID, List<Map.Entry<InstallmentPlan, List<InstallmentPlanItem>>>> accountDueItemsEntry : plansByAccount.entrySet()) {
            final Account account = killbillAPI.getAccountUserApi().getAccountById(accountDueItemsEntry.getKey(), callContext);

            final List<Map.Entry<InstallmentPlan, List<InstallmentPlanItem>>> accountDueItems = accountDueItemsEntry.getValue();
            for (final Map.Entry<InstallmentPlan, List<InstallmentPlanItem>> installmentPlanListEntry : accountDueItems) {
                final InstallmentPlan installmentPlan = installmentPlanListEntry.getKey();
                // The grouping in getDueInstallmentItemsWithTheirPlansPerAccount should make this
                // unreachable.
                if (!installmentPlan.getAccountId().equals(account.getId())) {
                    throw new RuntimeException("Error, currently iterated InstallmentPlan " + installmentPlan.getId() + "'s account " + installmentPlan.getAccountId() + " isn't supposedly related to groupedBy account " + account.getId() + " as it should be, this is a programming error.");
                }

                final List<InstallmentPlanItem> dueItems = installmentPlanListEntry.getValue();

                final Subscription subscription = killbillAPI.getSubscriptionApi().getSubscriptionForEntitlementId(installmentPlan.getSubscriptionId(), callContext);

                // 4- Iterate over all the items and build an invoice item based on it
                for (final InstallmentPlanItem dueItem : dueItems) {
                    // Due date, subscription external key and plan record ID go into the
                    // description so that items differ in their matching key.
                    final StringBuffer description = new StringBuffer();
                    description.append("Installment due ").append(dueItem.getDueDate()).append(" for subscription ").append(subscription.getExternalKey());
                    description.append(" (plan ").append(installmentPlan.getRecordId()).append(")");
                    final PluginInvoiceItem installmentInvoiceItem = createInstallmentPluginInvoiceItem(dueItem, subscription, account, null, description.toString());

                    if (!perAccountItemsToInvoice.containsKey(account)) {
                        perAccountItemsToInvoice.put(account, new HashMap<>());
                    }
                    perAccountItemsToInvoice.get(account).put(dueItem, installmentInvoiceItem);
                }
            }
        }

        // 5- Insert the external charges
        final Map<UUID, UUID> perAccountInvoiceIdReport = new HashMap<>();
        for (final Map.Entry<Account, Map<InstallmentPlanItem, InvoiceItem>> accountItemsToInvoiceMapEntry : perAccountItemsToInvoice.entrySet()) {
            final Account account = accountItemsToInvoiceMapEntry.getKey();
            final Map<InstallmentPlanItem, InvoiceItem> toChargeInvoiceItems = accountItemsToInvoiceMapEntry.getValue();
            // The effective date is today in the account's time zone. The boolean argument is the
            // auto-commit flag of the Kill Bill invoice API.
            final List<InvoiceItem> chargedInvoiceItems = killbillAPI.getInvoiceUserApi().insertExternalCharges(account.getId(), clock.getToday(account.getTimeZone()), toChargeInvoiceItems.values(), true, callContext);

            // Only one invoice ID per account is reported, taken from whichever returned item has
            // one. If none has an ID, the run stops after the charge was already inserted.
            final Optional<InvoiceItem> anyInvoiceItemWithNonNullInvoiceId = chargedInvoiceItems.stream().filter(invoiceItem -> invoiceItem.getInvoiceId() != null).findAny();
            if (!anyInvoiceItemWithNonNullInvoiceId.isPresent()) {
                throw new Exception("Tried to insertExternalCharges however no single invoice item having an invoice ID have been returned");
            }
            final UUID invoiceId = anyInvoiceItemWithNonNullInvoiceId.get().getInvoiceId();
            perAccountInvoiceIdReport.put(account.getId(), invoiceId);

            // 6- Flag all InstallmentPlanItems as billed after confirming that their invoice item was indeed charged
            final Map<String, InvoiceItem> idsOfChargedItem = chargedInvoiceItems.stream().collect(Collectors.toMap(chargedItem -> buildInvoiceItemVirtualId(chargedItem), chargedItem -> chargedItem));
            // The charge is already committed: a failure on one item is rethrown only once every
            // other item is marked, so that no later run charges them a second time.
            Exception failure = null;
            for (Map.Entry<InstallmentPlanItem, InvoiceItem> installmentPlanItemInvoiceItemEntry : toChargeInvoiceItems.entrySet()) {
                final InstallmentPlanItem installmentPlanItem = installmentPlanItemInvoiceItemEntry.getKey();
                final InvoiceItem toChargeInvoiceItem = installmentPlanItemInvoiceItemEntry.getValue();
                final String toChargeInvoiceItemVirtualId = buildInvoiceItemVirtualId(toChargeInvoiceItem);

                final InvoiceItem chargedInvoiceItem = idsOfChargedItem.get(toChargeInvoiceItemVirtualId);

                try {
                    // The item to charge could not be matched with any of the charged invoice items
                    if (chargedInvoiceItem == null) {
                        throw new Exception("An Installment Invoice Item should have been charged however it could not be identified. InstallmentPlanItem: " + installmentPlanItem + ", toChargeInvoiceItemVirtualId: " + toChargeInvoiceItemVirtualId + ", chargedItemsMappedToVirtualIds: " + idsOfChargedItem);
                    }
                    // Marking happens only after the match, so an item is flagged billed only with a
                    // real invoice ID and invoice item ID.
                    markInstallmentItemAsBilled(installmentPlanItem.getId(), chargedInvoiceItem, callContext);
                    bindInstallmentInvoiceItemWithRequiredCategories(Arrays.asList(chargedInvoiceItem));
                } catch (Exception e) {
                    if (failure == null) {
                        failure = e;
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }

        logService.log(LogService.LOG_INFO, "Done invoicing all due installments, this resulted in the following (accountId/invoiceId): " + perAccountInvoiceIdReport);
        return perAccountInvoiceIdReport;
    }

    /**
     * Settle all unbilled installment plan items for supplied subscriptionId.
     * Same as {@link #invoiceAllDueInstallments(CallContext)} this is synchronized.
     *
     * @param subscriptionId the subscriptionId
     * @param callContext    the callContext
     * @return the settlement Invoice ID or null if no invoicing was needed
     * (if there are no installment plans or all items were already billed)
     * @throws Exception
     */
    public synchronized UUID settleAllUnbilledInstallmentsForSubscription(UUID subscriptionId, CallContext callContext) throws Exception {
        Objects.requireNonNull(subscriptionId, "Supplied subscriptionId is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        final Subscription subscription;
        // A failed lookup is rethrown with the subscription ID and the original cause.
        try {
            subscription = killbillAPI.getSubscriptionApi().getSubscriptionForEntitlementId(subscriptionId, callContext);
        } catch (Exception e) {
            throw new Exception("Couldn't retrieve a subscription with supplied ID " + subscriptionId, e);
        }

        final Account account = killbillAPI.getAccountUserApi().getAccountById(subscription.getAccountId(), callContext);
        // Being canceled only changes the description wording. Settlement goes ahead in either
        // state.
        final boolean isSubscriptionCanceled = subscription.getState().equals(Entitlement.EntitlementState.CANCELLED);

        logService.log(LogService.LOG_INFO, "Settle all unbilled InstallmentPlanItem's for subscription " + subscriptionId);

        // 1) Get all installment plans associated with that subscription
        final InstallmentPlanDao dao = getDAO();
        final List<InstallmentPlan> allInstallmentPlansForSubscription = dao.findAllInstallmentPlansForSubscription(subscription.getId(), callContext.getTenantId());
        final Map<InstallmentPlanItem, InvoiceItem> itemsToCharge = new HashMap<>();

        // Items of every plan of the subscription, billed or not yet due, are collected into a
        // single charge.
        for (InstallmentPlan installmentPlan : allInstallmentPlansForSubscription) {
            // 2) Iterate over installment plan items and keep the unbilled ones only. Together they're all the items that we're going to charge all at once
            final List<InstallmentPlanItem> allInstallmentPlanItems = dao.findItemsOfInstallmentPlan(installmentPlan.getId(), callContext.getTenantId());
            final List<InstallmentPlanItem> unbilledInstallmentItems = filterUnbilledInstallmentItemsOnly(allInstallmentPlanItems);
            for (final InstallmentPlanItem unbilledInstallmentItem : unbilledInstallmentItems) {
                final StringBuffer description = new StringBuffer();
                description.append("Settlement of an installment due ").append(unbilledInstallmentItem.getDueDate()).append(" for ").append((isSubscriptionCanceled) ? "canceled" : "").append(" subscription ").append(subscription.getExternalKey());
                description.append(" (plan ").append(installmentPlan.getRecordId()).append(")");
                final PluginInvoiceItem installmentInvoiceItemToBeInserted = createInstallmentPluginInvoiceItem(unbilledInstallmentItem, subscription, account, null, description.toString());
                itemsToCharge.put(unbilledInstallmentItem, installmentInvoiceItemToBeInserted);
            }
        }
        // All installment items are already billed and/or there aren't any installment plans at all
        if (itemsToCharge.isEmpty()) {
            logService.log(LogService.LOG_INFO, "No settlement was needed for subscription " + subscriptionId);
            return null;
        }

        // 3) Insert the external charge
        final List<InvoiceItem> chargedInvoiceItems = killbillAPI.getInvoiceUserApi().insertExternalCharges(account.getId(), clock.getToday(account.getTimeZone()), itemsToCharge.values(), true, callContext);
        // Duplicate matching keys make toMap throw before any item is marked billed.
        final Map<String, InvoiceItem> idsOfChargedItem = chargedInvoiceItems.stream().collect(Collectors.toMap(chargedItem -> buildInvoiceItemVirtualId(chargedItem), chargedItem -> chargedItem));

        // 4) Iterate over all charged items and bill the relevant installment items, also extract the invoice ID at the same time
        final Optional<InvoiceItem> anyInvoiceItemWithNonNullInvoiceId = chargedInvoiceItems.stream().filter(invoiceItem -> invoiceItem.getInvoiceId() != null).findAny();
        if (!anyInvoiceItemWithNonNullInvoiceId.isPresent()) {
            throw new Exception("Tried to insertExternalCharges however no single invoice item having an invoice ID have been returned");
        }
        final UUID settlementInvoiceId = anyInvoiceItemWithNonNullInvoiceId.get().getInvoiceId();
        // As for due items, a failure on one item is rethrown only once every other item is marked.
        Exception failure = null;
        for (Map.Entry<InstallmentPlanItem, InvoiceItem> installmentPlanItemInvoiceItemEntry : itemsToCharge.entrySet()) {
            final InstallmentPlanItem installmentPlanItem = installmentPlanItemInvoiceItemEntry.getKey();
            final InvoiceItem toChargeInvoiceItem = installmentPlanItemInvoiceItemEntry.getValue();

            final InvoiceItem actualChargedInvoiceItem = idsOfChargedItem.get(buildInvoiceItemVirtualId(toChargeInvoiceItem));
            try {
                if (actualChargedInvoiceItem == null) {
                    throw new Exception("An Installment Invoice Item should have been charged however it could not be identified. InstallmentPlanItem: " + installmentPlanItem + ", toChargeInvoiceItemVirtualId: " + toChargeInvoiceItem + ", chargedItemsMappedToVirtualIds: " + idsOfChargedItem);
                }
                markInstallmentItemAsBilled(installmentPlanItem.getId(), actualChargedInvoiceItem, callContext);
                bindInstallmentInvoiceItemWithRequiredCategories(Arrays.asList(actualChargedInvoiceItem));
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }

        // settlementAmount sums what was sent and totalInvoiceAmount sums what Kill Bill returned.
        // Both are only logged.
        final BigDecimal settlementAmount = itemsToCharge.values().stream().map(item -> item.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
        final BigDecimal totalInvoiceAmount = chargedInvoiceItems.stream().map(item -> item.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
        logService.log(LogService.LOG_INFO, "Finished settling all unbilled InstallmentPlanItem's for subscription " + subscriptionId + " with invoice ID " + settlementInvoiceId + " with total settlement amount of " + settlementAmount + ", total invoice amount: " + totalInvoiceAmount);
        return settlementInvoiceId;
    }

    /**
     * Marks a single {@link InstallmentPlanItem} as settled providing a billed invoice item
     *
     * @param installmentPlanItemId  the installmentPlanItemId.id
     * @param installmentInvoiceItem the installmentInvoiceItem object
     * @param callContext            the callContext
     * @throws Exception
     */
    private void markInstallmentItemAsBilled(final UUID installmentPlanItemId, final InvoiceItem installmentInvoiceItem, final CallContext callContext) throws Exception {
        Objects.requireNonNull(installmentPlanItemId, "Supplied installmentPlanItemId is null");
        Objects.requireNonNull(installmentInvoiceItem, "Supplied installmentInvoiceItem is null");
        // The invoice ID and item ID are stored on the plan item, so both must be present.
        Objects.requireNonNull(installmentInvoiceItem.getInvoiceId(), "Supplied installmentInvoiceItem:invoiceId is null");
        Objects.requireNonNull(installmentInvoiceItem.getId(), "Supplied installmentInvoiceItem:id is null");
        Objects.requireNonNull(callContext, "Supplied callContext is null");

        // The charged item's creation time is used as the billed date, or now if Kill Bill
        // returned none.
        final DateTime billedDate = (installmentInvoiceItem.getCreatedDate() == null) ? clock.getUTCNow() : installmentInvoiceItem.getCreatedDate();
        final UUID billedInvoiceId = installmentInvoiceItem.getInvoiceId();
        final UUID billedInvoiceItemId = installmentInvoiceItem.getId();

        final InstallmentPlanDao installmentPlanDao = getDAO();

        logService.log(LogService.LOG_INFO, "Marking InstallmentPlanItem " + installmentPlanItemId + " as billed by InvoiceItemID " + billedInvoiceItemId);
        final int modifiedRows = installmentPlanDao.markInstallmentItemAsBilled(installmentPlanItemId, billedDate, billedInvoiceId, billedInvoiceItemId, callContext.getTenantId());
        // Zero updated rows counts as failure. The charge already exists in Kill Bill at this
        // point.
        if (modifiedRows == 0) {
            throw new Exception("A problem occurred while trying to flag an installment plan item " + installmentPlanItemId + " as paid by invoice item id " + installmentInvoiceItem.getId() + "(invoice id " + installmentInvoiceItem.getInvoiceId() + "), the query returned number of affected rows as " + modifiedRows);
        }
    }

    /**
     * Each invoice item gets the same fixed category and chart-of-accounts code. The four lists
     * are parallel, so index i of each describes the same item.
     */
    private void bindInstallmentInvoiceItemWithRequiredCategories(List<InvoiceItem> invoiceItems) throws Exception {
        final EnrichedInvoiceItemDAO enrichedInvoiceItemDAO = cartWheelDBI.onDemand(EnrichedInvoiceItemDAO.class);
        final List<String> invoiceItemIds = new ArrayList<>();
        final List<String> invoiceIds = new ArrayList<>();
        final List<String> categories = new ArrayList<>();
        final List<String> stcsChartOfAccountsCategories = new ArrayList<>();
        invoiceItems.forEach(item -> {
            invoiceItemIds.add(item.getId().toString());
            invoiceIds.add(item.getInvoiceId().toString());
            categories.add(InstallmentConstants.STC_CATEGORY);
            stcsChartOfAccountsCategories.add(InstallmentConstants.CHART_OF_ACCOUNTS_CATEGORY);
        });

        final int[] newRowsPerBatch = enrichedInvoiceItemDAO.insertEnrichedInvoiceItems(invoiceItemIds, invoiceIds, categories, stcsChartOfAccountsCategories);
        // Any batch entry with zero rows aborts, after the plan item has already been marked
        // billed.
        for (final int rowsPerBatch : newRowsPerBatch) {
            if (rowsPerBatch == 0) {
                throw new Exception("A problem occurred while trying to create new binding/enriched invoice item for installment plan invoice items" + invoiceItems + ", the batch update query returned number of affected rows per batch as " + Arrays.toString(newRowsPerBatch));
            }
        }
    }

    /**
     * Iterate over all due unbilled InstallmentPlanItems and map them back to the InstallmentPlan's
     * Then the result is grouped per account/installment plans of that account
     *
     * @param dao         the DAO
     * @param callContext the callContext
     * @return the map described above
     */
    private Map<UUID, List<Map.Entry<InstallmentPlan, List<InstallmentPlanItem>>>> getDueInstallmentItemsWithTheirPlansPerAccount(final InstallmentPlanDao dao, final CallContext callContext) {
        // Due items are chosen by today's date in Asia/Riyadh, not in the account's zone. At 22:00
        // UTC on the 14th it is already the 15th in Riyadh (UTC+3), so items due on the 15th are
        // picked up. The charge itself is dated with the account's own zone.
        final DateTimeZone ksaZone = DateTimeZone.forID("Asia/Riyadh");
        final LocalDate now = clock.getToday(ksaZone);
        logService.log(LogService.LOG_INFO, "Retrieving all due installment items of now in " + ksaZone + " zone (" + now + ")");
        List<InstallmentPlanItem> allDueInstallmentPlanItems = dao.findAllDueInstallmentPlanItems(now, callContext.getTenantId());
        allDueInstallmentPlanItems = filterUnbilledInstallmentItemsOnly(allDueInstallmentPlanItems);
        final Map<UUID, List<InstallmentPlanItem>> dueItemsByPlanId = allDueInstallmentPlanItems.stream().collect(Collectors.groupingBy(InstallmentPlanItem::getInstallmentPlanId));
        // Each plan is looked up once per plan ID. Its items stay in the order the DAO returned
        // them.
        final Map<InstallmentPlan, List<InstallmentPlanItem>> dueInstallmentPlanItemsByPlan = dueItemsByPlanId.entrySet().stream().collect(Collectors.toMap(item -> dao.findInstallmentPlanById(item.getKey(), callContext.getTenantId()), item -> item.getValue()));
        // Grouping by the plan's account lets one insertExternalCharges call cover every due item
        // of an account.
        return dueInstallmentPlanItemsByPlan.entrySet().stream().collect(Collectors.groupingBy(item -> item.getKey().getAccountId()));
    }

    /**
     * Helper method for creating the {@link PluginInvoiceItem} external charge objects out of installment plan items.
     *
     * @param unbilledInstallmentItem the db recorded installment plan item
     * @param subscription            the subscription object
     * @param account                 the account object
     * @param invoiceId               the related invoice ID
     * @param description             the invoice item description
     */
    private PluginInvoiceItem createInstallmentPluginInvoiceItem(final InstallmentPlanItem unbilledInstallmentItem,
                                                                 final Entitlement subscription,
                                                                 final Account account,
                                                                 final UUID invoiceId,
                                                                 final String description) {
        // The due date and the currency-rounded amount go onto the external charge. The ID and any
        // other field passed as null are left unset here.
        return new PluginInvoiceItem(null,
                InvoiceItemType.EXTERNAL_CHARGE,
                invoiceId,
                subscription.getAccountId(),
                null,
                unbilledInstallmentItem.getDueDate(),
                null,
                KillBillMoney.of(unbilledInstallmentItem.getAmount(), account.getCurrency()),
                account.getCurrency(),
                description,
                subscription.getId(),
                subscription.getBundleId(),
                null,
                null,
                null,
                null,
                null,
                clock.getUTCNow(),
                null);
    }

    // Matches an invoice item to charge with the charged one by account, type, integer amount and description
    private String buildInvoiceItemVirtualId(final InvoiceItem invoiceItem) {
        // Charged items are matched back to the items sent by this key, since the sent items carry
        // no ID. The amount is cut to its integer part, so 33.33 and 33.99 both give "33", and a
        // null amount gives "null". Descriptions must tell items apart wherever account, type and
        // integer amount agree.
        final StringBuffer id = new StringBuffer();
        id.append(invoiceItem.getAccountId());
        id.append(":");
        id.append(invoiceItem.getInvoiceItemType().toString());
        id.append(":");
        id.append((invoiceItem.getAmount() == null) ? null : invoiceItem.getAmount().intValue());
        id.append(":");
        id.append(invoiceItem.getDescription());
        return id.toString();
    }

    /**
     * Filter only unbilled installment plan items
     *
     * @param allInstallmentPlanItems the list of allInstallmentPlanItems
     * @return the remaining items which are unbilled only
     */
    private List<InstallmentPlanItem> filterUnbilledInstallmentItemsOnly(final List<InstallmentPlanItem> allInstallmentPlanItems) {
        // Keeps only items whose isBilled is false. An empty input gives an empty list.
        return allInstallmentPlanItems.stream().filter(installmentPlanItem -> !installmentPlanItem.isBilled()).collect(Collectors.toList());
    }

    private InstallmentPlanDao getDAO() {
        // JDBI v2 onDemand takes a connection per DAO call and releases it after. Successive calls
        // here do not share one transaction.
        return cartWheelDBI.onDemand(InstallmentPlanDao.class);
    }
}
