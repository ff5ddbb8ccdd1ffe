/*
 * Reads one premium_support row into a PremiumSupport, column by column, for JDBI queries.
 */
package com.renleza.killbill.premium_support.plugin.model;

import com.renleza.killbill.installment.utils.ResultSetUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Builds one PremiumSupport from a row of premium_support.
 */
public class PremiumSupportMapper implements ResultSetMapper<PremiumSupport> {
    @Override
    public PremiumSupport map(int index, ResultSet rs, StatementContext ctx) throws SQLException {
        final PremiumSupport premiumSupport = new PremiumSupport();
        // getInt returns 0 for SQL NULL, so a missing id, customer_id or subscription_id reads as
        // 0.
        premiumSupport.setId(rs.getInt("id"));
        premiumSupport.setStartDate(ResultSetUtils.getLocalDate(rs, "start_date"));
        // A NULL end_date stays null, which marks a record without an end.
        premiumSupport.setEndDate(ResultSetUtils.getLocalDate(rs, "end_date"));
        premiumSupport.setStatus(rs.getString("status"));
        premiumSupport.setCustomerId(rs.getInt("customer_id"));
        premiumSupport.setSubscriptionId(rs.getInt("subscription_id"));
        return premiumSupport;
    }
}
