/*
 * Turns one installment_plan_item row into an InstallmentPlanItem by copying each column into its
 * setter. JDBI calls it once per row for the DAO queries that name it.
 */
package com.renleza.killbill.installment.dao;

import com.renleza.killbill.installment.model.InstallmentPlanItem;
import com.renleza.killbill.installment.utils.ResultSetUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class InstallmentPlanItemMapper implements ResultSetMapper<InstallmentPlanItem> {
    @Override
    public InstallmentPlanItem map(int index, ResultSet rs, StatementContext ctx)
            throws SQLException {
        final InstallmentPlanItem installmentPlanItem = new InstallmentPlanItem();
        // getLong returns 0, not null, for a SQL NULL, so a missing record_id shows up as 0 and
        // takes part in equals and hashCode.
        installmentPlanItem.setRecordId(rs.getLong("record_id"));
        installmentPlanItem.setId(ResultSetUtils.getUUID(rs, "id"));
        installmentPlanItem.setInstallmentPlanId(ResultSetUtils.getUUID(rs, "installment_plan_id"));
        installmentPlanItem.setAmount(rs.getBigDecimal("amount"));
        installmentPlanItem.setDueDate(ResultSetUtils.getLocalDate(rs, "due_date"));
        // These billing columns are filled by markInstallmentItemAsBilled. isBilled() looks only
        // at billedInvoiceId.
        installmentPlanItem.setBilledInvoiceId(ResultSetUtils.getUUID(rs, "billed_invoice_id"));
        installmentPlanItem.setBilledInvoiceItemId(ResultSetUtils.getUUID(rs, "billed_invoice_item_id"));
        installmentPlanItem.setBilledDate(ResultSetUtils.getDateTime(rs, "billed_date"));
        installmentPlanItem.setCreatedDate(ResultSetUtils.getDateTime(rs, "created_date"));
        installmentPlanItem.setTenantId(ResultSetUtils.getUUID(rs, "tenant_id"));
        return installmentPlanItem;
    }
}
