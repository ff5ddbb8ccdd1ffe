/*
 * JDBI v2 SQL object interface in which each annotated method runs one statement whose named
 * parameters come from its @Bind values. Instances are obtained from the DBI, for example through
 * onDemand. Extending Closeable lets handle-attached instances be released. It covers the
 * premium_support table plus a lookup in cartwheel_flavor and inserts into
 * cartwheel_invoice_items.
 */
package com.renleza.killbill.premium_support.plugin.dao;

import com.renleza.killbill.premium_support.plugin.model.PremiumSupport;
import com.renleza.killbill.premium_support.plugin.model.PremiumSupportMapper;

import java.io.Closeable;
import java.sql.Date;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

public interface PremiumSupportDao extends Closeable {

    /**
     * Returns the first matching original slug, or null when no flavor has that product slug.
     */
    @SqlQuery("select original_product_slug from cartwheel_flavor where product_slug = :product_slug limit 1")
    String findProductOriginalSlug(@Bind("product_slug") String productSlug);

    /**
     * Ids and foreign keys are bound as ints; end_date may be bound as null.
     */
    @SqlUpdate("insert into premium_support (id, start_date, end_date, status, customer_id, subscription_id) values (:id, :start_date, :end_date, :status, :customer_id, :subscription_id)")
    void insert(@Bind("id") int id,
                @Bind("start_date") Date startDate,
                @Bind("end_date") Date endDate,
                @Bind("status") String status,
                @Bind("customer_id") int customerId,
                @Bind("subscription_id") int subscriptionId);

    /**
     * Despite its name, this updates every column of the row with the given id. Parameters bind by
     * name, so their order differs from insert without effect.
     */
    @SqlUpdate("update premium_support set start_date = :start_date, end_date = :end_date, status = :status,customer_id = :customer_id, subscription_id = :subscription_id  where id = :id")
    void updateStatus(@Bind("status") String status,
                      @Bind("id") int id,
                      @Bind("start_date") Date startDate,
                      @Bind("end_date") Date endDate,
                      @Bind("customer_id") int customerId,
                      @Bind("subscription_id") int subscriptionId);

    /**
     * Returns the id as a String, or null when no row matches. The servlet uses this null to
     * choose between insert and update.
     */
    @SqlQuery("select id from premium_support where id = :id")
    String findById(@Bind("id") int id);

    /**
     * Looks up by customer_id. With a single-value return type, only the first matching row's id
     * comes back.
     */
    @SqlQuery("select id from premium_support where customer_id = :id")
    String findByCustomerId(@Bind("id") int id);

    /**
     * Same as above, matched on subscription_id.
     */
    @SqlQuery("select id from premium_support where subscription_id = :id")
    String findBySubscriptionId(@Bind("id") int id);

    /**
     * Both period bounds are exclusive: an end_date equal to the invoice end or start is not
     * returned. Open-ended rows with a null end_date always match. start_date is not checked, and
     * rows are built by PremiumSupportMapper.
     */
    @SqlQuery("select * from premium_support where ((end_date < :invoice_end_date and end_date > :invoice_start_date) or end_date is null) and subscription_id=:id")
    @Mapper(PremiumSupportMapper.class)
    List<PremiumSupport> findByDate(@Bind("invoice_end_date") Date invoiceEndDate,@Bind("invoice_start_date") Date invoiceStartDate, @Bind("id") int id);

    /**
     * Stores one row per invoice item, with item and invoice ids passed as strings.
     */
    @SqlUpdate("insert into cartwheel_invoice_items (item_id, invoice_id, category, stcs_chart_of_accounts_category) values (:item_id, :invoice_id, :category, :stcs_chart_of_accounts_category)")
    void insertInvoiceItem(@Bind("item_id") String itemId,
                           @Bind("invoice_id") String invoiceId,
                           @Bind("category") String category,
                           @Bind("stcs_chart_of_accounts_category") String stcsChartOfAccountsCategory);
}
