/*
 * Builds an InstallmentPlan from one installment_plan row for the plan lookups in
 * InstallmentPlanDao. UUID and date columns are read through ResultSetUtils and the rest through
 * plain JDBC getters.
 */
package com.renleza.killbill.installment.dao;

import com.renleza.killbill.installment.model.InstallmentPlan;
import com.renleza.killbill.installment.utils.ResultSetUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class InstallmentPlanMapper implements ResultSetMapper<InstallmentPlan> {
    @Override
    public InstallmentPlan map(int index, ResultSet rs, StatementContext ctx)
            throws SQLException {
        final InstallmentPlan installmentPlan = new InstallmentPlan();
        // Because getLong returns a primitive, a NULL record_id reads as 0.
        installmentPlan.setRecordId(rs.getLong("record_id"));
        installmentPlan.setId(ResultSetUtils.getUUID(rs, "id"));
        installmentPlan.setSubscriptionId(ResultSetUtils.getUUID(rs, "subscription_id"));
        installmentPlan.setAccountId(ResultSetUtils.getUUID(rs, "account_id"));
        installmentPlan.setDescription(rs.getString("description"));
        installmentPlan.setTotalAmount(rs.getBigDecimal("total_amount"));
        // A NULL months column also becomes 0, so an absent count cannot be told apart from zero
        // months.
        installmentPlan.setMonths(rs.getInt("months"));
        installmentPlan.setStartDate(ResultSetUtils.getLocalDate(rs, "start_date"));
        installmentPlan.setCreatedDate(ResultSetUtils.getDateTime(rs, "created_date"));
        installmentPlan.setTenantId(ResultSetUtils.getUUID(rs, "tenant_id"));
        return installmentPlan;
    }
}
