/*
 * Declares the JDBI SQL-object statements for installment plans and their items, and every
 * statement is limited to or writes a tenant id. Plans and items are read back through
 * InstallmentPlanMapper and InstallmentPlanItemMapper, and they are written from bean properties.
 * Once an item has been billed, a separate update stamps it with the invoice and invoice item that
 * billed it. Items due by a given day can be fetched across all plans of a tenant, ordered by
 * plan.
 */
package com.renleza.killbill.installment.dao;

import com.renleza.killbill.installment.model.InstallmentPlan;
import com.renleza.killbill.installment.model.InstallmentPlanItem;

import java.io.Closeable;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

public interface InstallmentPlanDao extends Closeable {

    /**
     * Returns the plan only when both the id and the tenant match. With a single-object return
     * type, JDBI yields null when no row matches.
     */
    @SqlQuery("SELECT plan.* FROM installment_plan plan WHERE plan.tenant_id = :tenant_id and plan.id = :id;")
    @Mapper(InstallmentPlanMapper.class)
    InstallmentPlan findInstallmentPlanById(@Bind("id") final UUID installmentPlanId, @Bind("tenant_id") final UUID tenantId);

    /**
     * Returns an empty list when the account has no plans for this tenant.
     */
    @SqlQuery("SELECT plan.* FROM installment_plan plan WHERE plan.tenant_id = :tenant_id and plan.account_id = :account_id;")
    @Mapper(InstallmentPlanMapper.class)
    List<InstallmentPlan> findAllInstallmentPlansForAccount(@Bind("account_id") final UUID accountId, @Bind("tenant_id") final UUID tenantId);

    @SqlQuery("SELECT plan.* FROM installment_plan plan WHERE plan.tenant_id = :tenant_id and plan.subscription_id = :subscriptionId;")
    @Mapper(InstallmentPlanMapper.class)
    List<InstallmentPlan> findAllInstallmentPlansForSubscription(@Bind("subscriptionId") final UUID subscriptionId, @Bind("tenant_id") final UUID tenantId);

    /**
     * The query has no ORDER BY, so the items come back in no guaranteed order.
     */
    @SqlQuery("SELECT item.* FROM installment_plan_item item WHERE item.tenant_id = :tenant_id and item.installment_plan_id = :installment_plan_id;")
    @Mapper(InstallmentPlanItemMapper.class)
    List<InstallmentPlanItem> findItemsOfInstallmentPlan(@Bind("installment_plan_id") final UUID installmentPlanId, @Bind("tenant_id") final UUID tenantId);

    /**
     * Values are bound by bean getter names such as subscriptionId and totalAmount, so
     * InstallmentPlan must expose matching getters. record_id is not supplied here, so the bean
     * carries no record id until it is read back.
     */
    @SqlUpdate("INSERT INTO installment_plan (id, subscription_id, account_id, description, total_amount, months, start_date, created_date, tenant_id) " +
            "VALUES (:id, :subscriptionId, :accountId, :description, :totalAmount, :months, :startDate, :createdDate, :tenantId);")
    int insertInstallmentPlan(@BindBean final InstallmentPlan installmentPlan);

    /**
     * Each element of the iterable is bound as a bean and inserted in chunks of 100. The result
     * holds one update count per item.
     */
    @SqlBatch("INSERT INTO installment_plan_item (id, installment_plan_id, amount, due_date, billed_invoice_id, billed_invoice_item_id, billed_date, " +
            "created_date, tenant_id) VALUES (:id, :installmentPlanId, :amount, :dueDate, :billedInvoiceId, :billedInvoiceItemId, :billedDate, :createdDate, :tenantId);")
    @BatchChunkSize(100)
    int[] insertInstallmentPlanItems(@BindBean final Iterable<InstallmentPlanItem> installmentPlanItems);

    /**
     * Returns the number of rows changed, which is 0 when no item has this id under this tenant.
     */
    @SqlUpdate("UPDATE installment_plan_item SET billed_date = :billedDate, billed_invoice_id = :billedInvoiceId, billed_invoice_item_id = :billedInvoiceItemId WHERE tenant_id = :tenantId AND id = :id")
    int markInstallmentItemAsBilled(@Bind("id") final UUID installmentItemId, @Bind("billedDate") final DateTime billedDate,
                                           @Bind("billedInvoiceId") UUID billedInvoiceId, @Bind("billedInvoiceItemId") UUID billedInvoiceItemId, @Bind("tenantId") UUID tenantId);

    /**
     * Only the due date is filtered, so items that are already billed are returned too. Callers
     * can tell them apart with InstallmentPlanItem.isBilled().
     */
    @SqlQuery("SELECT item.* FROM installment_plan_item item WHERE item.tenant_id = :tenantId and item.due_date <= :nowLocalDate order by item.installment_plan_id;")
    List<InstallmentPlanItem> findAllDueInstallmentPlanItems(@Bind("nowLocalDate") final LocalDate nowLocalDate, @Bind("tenantId") UUID tenantId);

}
