/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDate;

/**
 * The tax codes of each tenant and tax zone, with their rate and validity.
 */
public interface EasyTaxDao {

    void saveTaxCode(UUID tenantId, String taxZone, String taxCode, BigDecimal taxRate, LocalDate validFrom, LocalDate validTo);

    /** The tax codes of the zone valid on the date, as column name to value. */
    List<Map<String, Object>> getTaxCodes(UUID tenantId, String taxZone, LocalDate date);
}
