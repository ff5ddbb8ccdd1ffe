/*
 * Carries one installment plan between the database, the installment servlet's JSON and its
 * callers: a subscription's total amount spread over a number of months from a start date, tagged
 * with account and tenant. It is a plain mutable bean, and every field has a boxed or object type.
 * A field left out of a JSON body, or not yet assigned, therefore stays null instead of taking a
 * default.
 */
package com.renleza.killbill.installment.model;

import java.math.BigDecimal;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Holds one row of installment_plan. It is also the JSON body of a new plan and the JSON answer of
 * the installment servlet.
 */
public class InstallmentPlan {
    /**
     * Database record number, kept apart from the UUID id; toString leaves it out.
     */
    private Long recordId;
    private UUID id;
    private UUID subscriptionId;
    private UUID accountId;
    private String description;
    private BigDecimal totalAmount;
    /**
     * Number of monthly parts; because it is boxed, a request without months gives null here
     * rather than 0.
     */
    private Integer months;
    /**
     * A day without time or time zone, unlike createdDate, which is a full instant.
     */
    private LocalDate startDate;
    private DateTime createdDate;
    private UUID tenantId;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(UUID subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Integer getMonths() {
        return months;
    }

    public void setMonths(Integer months) {
        this.months = months;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(DateTime createdDate) {
        this.createdDate = createdDate;
    }

    public UUID getTenantId() {
        return tenantId;
    }

    public void setTenantId(UUID tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        // Prints every field except recordId, in declaration order.
        return "InstallmentPlan{"
                + "id=" + id
                + ", subscriptionId=" + subscriptionId
                + ", accountId=" + accountId
                + ", description=" + description
                + ", totalAmount=" + totalAmount
                + ", months=" + months
                + ", startDate=" + startDate
                + ", createdDate=" + createdDate
                + ", tenantId=" + tenantId
                + '}';
    }
}
