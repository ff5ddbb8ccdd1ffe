/*
 * Mutable bean for one scheduled installment of a plan: an amount due on a date, plus the invoice
 * and invoice item that billed it once billing has happened. InstallmentPlanItemMapper fills it on
 * reads, and InstallmentPlanDao binds it by property name on inserts. Equality uses only the
 * identity fields, so two copies of the same item stay equal after one is marked billed.
 */
package com.renleza.killbill.installment.model;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class InstallmentPlanItem {
    /**
     * Row key read back by the mapper. It is null on a newly built item because the insert does
     * not write it.
     */
    private Long recordId;
    private UUID id;
    private UUID installmentPlanId;
    private BigDecimal amount;
    /**
     * Calendar date without a time zone. The due-items query selects items whose date is on or
     * before a given day.
     */
    private LocalDate dueDate;
    private UUID billedInvoiceId;
    private UUID billedInvoiceItemId;
    /**
     * Set together with the two billed ids when the item is marked billed.
     */
    private DateTime billedDate;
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

    public UUID getInstallmentPlanId() {
        return installmentPlanId;
    }

    public void setInstallmentPlanId(UUID installmentPlanId) {
        this.installmentPlanId = installmentPlanId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public LocalDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate = dueDate;
    }

    public UUID getBilledInvoiceId() {
        return billedInvoiceId;
    }

    public void setBilledInvoiceId(UUID billedInvoiceId) {
        this.billedInvoiceId = billedInvoiceId;
    }

    public UUID getBilledInvoiceItemId() {
        return billedInvoiceItemId;
    }

    public void setBilledInvoiceItemId(UUID billedInvoiceItemId) {
        this.billedInvoiceItemId = billedInvoiceItemId;
    }

    public DateTime getBilledDate() {
        return billedDate;
    }

    public void setBilledDate(DateTime billedDate) {
        this.billedDate = billedDate;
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

    /**
     * Billing state is judged from billedInvoiceId alone; billedDate and billedInvoiceItemId are
     * not checked.
     */
    public boolean isBilled() {
        return this.getBilledInvoiceId() != null;
    }

    /**
     * Compares recordId, id, installmentPlanId and tenantId only, ignoring amount, dates and
     * billing fields. A new item with a null recordId does not equal the same item read back with
     * its record id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstallmentPlanItem that = (InstallmentPlanItem) o;
        return Objects.equals(recordId, that.recordId)
                && Objects.equals(id, that.id)
                && Objects.equals(installmentPlanId, that.installmentPlanId)
                && Objects.equals(tenantId, that.tenantId);
    }

    /**
     * Hashes the same four fields that equals compares, so equal items share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(recordId, id, installmentPlanId, tenantId);
    }

    /**
     * recordId is left out of the printed form.
     */
    @Override
    public String toString() {
        return "InstallmentPlanItem{"
                + "id=" + id
                + ", installmentPlanId=" + installmentPlanId
                + ", amount=" + amount
                + ", dueDate=" + dueDate
                + ", billedInvoiceId=" + billedInvoiceId
                + ", billedInvoiceItemId=" + billedInvoiceItemId
                + ", billedDate=" + billedDate
                + ", createdDate=" + createdDate
                + ", tenantId=" + tenantId
                + '}';
    }
}
