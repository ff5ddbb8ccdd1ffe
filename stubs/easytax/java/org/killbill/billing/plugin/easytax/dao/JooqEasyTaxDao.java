/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.dao;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.joda.time.LocalDate;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.killbill.billing.plugin.easytax.api.EasyTaxDao;

/**
 * Keeps the tax codes in the table easytax_tax_codes (easytax.sql).
 */
public class JooqEasyTaxDao implements EasyTaxDao {
    private static final Table<?> TAX_CODES = table("easytax_tax_codes");
    private static final Field<String> TENANT_ID = field("kb_tenant_id", String.class);
    private static final Field<String> TAX_ZONE = field("tax_zone", String.class);
    private static final Field<String> TAX_CODE = field("tax_code", String.class);
    private static final Field<BigDecimal> TAX_RATE = field("tax_rate", BigDecimal.class);
    private static final Field<Date> VALID_FROM = field("valid_from_date", Date.class);
    private static final Field<Date> VALID_TO = field("valid_to_date", Date.class);
    private static final Field<Timestamp> CREATED_DATE = field("created_date", Timestamp.class);

    private final DSLContext dsl;

    public JooqEasyTaxDao(final DataSource dataSource, final SQLDialect dialect) {
        this.dsl = DSL.using(dataSource, dialect);
    }

    @Override
    public void saveTaxCode(final UUID tenantId, final String taxZone, final String taxCode, final BigDecimal taxRate, final LocalDate validFrom, final LocalDate validTo) {
        dsl.insertInto(TAX_CODES, TENANT_ID, TAX_ZONE, TAX_CODE, TAX_RATE, VALID_FROM, VALID_TO, CREATED_DATE)
           .values(tenantId.toString(), taxZone, taxCode, taxRate, toSqlDate(validFrom), toSqlDate(validTo), new Timestamp(System.currentTimeMillis()))
           .execute();
    }

    @Override
    public List<Map<String, Object>> getTaxCodes(final UUID tenantId, final String taxZone, final LocalDate date) {
        return dsl.select(TAX_ZONE.as("taxZone"), TAX_CODE.as("taxCode"), TAX_RATE.as("taxRate"), VALID_FROM.as("validFrom"), VALID_TO.as("validTo"))
                  .from(TAX_CODES)
                  .where(TENANT_ID.eq(tenantId.toString()))
                  .and(TAX_ZONE.eq(taxZone))
                  .and(date == null ? DSL.trueCondition() : VALID_FROM.le(toSqlDate(date)).and(VALID_TO.isNull().or(VALID_TO.gt(toSqlDate(date)))))
                  .fetchMaps();
    }

    private static Date toSqlDate(final LocalDate date) {
        return date == null ? null : Date.valueOf(date.toString());
    }
}
