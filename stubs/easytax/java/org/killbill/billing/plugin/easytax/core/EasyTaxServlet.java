/*
 * Stand-in for the EasyTax plug-in, which no registry here serves: a small working replacement
 * written from this project's calls, with only the members it uses.
 */
package org.killbill.billing.plugin.easytax.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.LocalDate;
import org.killbill.billing.plugin.core.PluginServlet;
import org.killbill.billing.plugin.easytax.api.EasyTaxDao;
import org.killbill.billing.security.api.SecurityApi;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.clock.Clock;

/**
 * POST /taxCodes with {"taxZone", "taxCode", "taxRate", "validFrom", "validTo"} adds a tax code for
 * the request's tenant; GET /taxCodes/{taxZone} lists the zone's tax codes.
 */
public class EasyTaxServlet extends PluginServlet {
    private static final Pattern TAX_CODES_PATTERN = Pattern.compile("/taxCodes/?([^/]*)");

    private final EasyTaxDao dao;
    private final ObjectMapper mapper = new ObjectMapper();

    public EasyTaxServlet(final EasyTaxDao dao, final Clock clock, final SecurityApi securityApi) {
        this.dao = dao;
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Tenant tenant = getTenant(req);
        if (tenant == null) {
            buildNotFoundResponse("No tenant specified", resp);
            return;
        }
        final Map<?, ?> taxCode = mapper.readValue(getRequestData(req), Map.class);
        final Object validTo = taxCode.get("validTo");
        dao.saveTaxCode(tenant.getId(), (String) taxCode.get("taxZone"), (String) taxCode.get("taxCode"), new BigDecimal(String.valueOf(taxCode.get("taxRate"))),
                        new LocalDate(taxCode.get("validFrom")), validTo == null ? null : new LocalDate(validTo));
        buildCreatedResponse("/plugins/killbill-easytax/taxCodes/" + taxCode.get("taxZone"), resp);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Tenant tenant = getTenant(req);
        final Matcher matcher = TAX_CODES_PATTERN.matcher(String.valueOf(req.getPathInfo()));
        if (tenant == null || !matcher.matches()) {
            buildNotFoundResponse("Resource " + req.getPathInfo() + " not found", resp);
            return;
        }
        buildOKResponse(mapper.writeValueAsBytes(dao.getTaxCodes(tenant.getId(), matcher.group(1), null)), resp);
    }
}
