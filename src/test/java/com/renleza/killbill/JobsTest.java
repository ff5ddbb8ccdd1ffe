/*
 * End-to-end tests that start a Kill Bill host with the plug-in and an in-memory H2 database,
 * drive each job over HTTP through call, and check the answers and the stored rows through query.
 * All tests share the one host and database started in startHost. Plans, records and tenant
 * settings left by one test are therefore seen by the next, and tests that change shared state,
 * such as the tax zone or the renamed table, put it back before ending. Installment tests set the
 * test clock first, because the clock date decides which items are due.
 */
package com.renleza.killbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.servlet.Servlet;

import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.killbill.billing.host.KillbillHost;
import org.killbill.billing.invoice.plugin.api.InvoicePluginApi;

/**
 * Each job of the plug-in, run as a user runs it: through the Kill Bill host stand-in, over HTTP (a
 * null user sends neither credentials nor tenant).
 */
public class JobsTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so query
     * and execute, which each open and close their own connection, see the same data as the host.
     */
    private static final String DB = "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1";
    private static final String ACCOUNT = "22222222-2222-2222-2222-222222222221";
    private static final String UNREGISTERED_ACCOUNT = "22222222-2222-2222-2222-222222222222";
    private static final String SUBSCRIPTION = "44444444-4444-4444-4444-444444444441";
    private static final String CANCELLED_SUBSCRIPTION = "44444444-4444-4444-4444-444444444442";
    /**
     * Invoice request body: one usage item of 100 on SUBSCRIPTION named m1-small, which the dry
     * run below turns into a premium support charge of 10.0.
     */
    private static final String USAGE = "[{\"type\": \"USAGE\", \"subscriptionId\": \"" + SUBSCRIPTION + "\", \"bundleId\": \"33333333-3333-3333-3333-333333333331\","
                                        + " \"usageName\": \"m1-small\", \"amount\": 100, \"startDate\": \"2026-02-01\", \"endDate\": \"2026-02-28\"}]";
    private static final String INSTALLMENTS = "/plugins/kb-installment-plugin";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static KillbillHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        // Starts the host from the example configuration, loading example.sql into DB.
        host = new KillbillHost("stubs/killbill/example.json", DB, 0, Collections.singletonList("stubs/killbill/example.sql"), new LocalDate("2026-02-20"));
        // An open-ended ACTIVE premium support record from 2026-01-01, posted once for all tests.
        call("POST", "/plugins/kb-premium-support-plugin/", "{\"id\": 1, \"startDate\": \"2026-01-01\", \"status\": \"ACTIVE\", \"customerId\": 1001, \"subscriptionId\": 2001}", "admin");
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void startRegistersEveryPartOfThePlugin() throws Exception {
        // Each of the three plugin names must have exactly one servlet registered, and the premium
        // support plug-in must also register exactly one invoice plugin API.
        for (final String pluginName : new String[]{"kb-premium-support-plugin", "killbill-easytax", "kb-installment-plugin"}) {
            assertEquals(pluginName, 1, host.getContext().getServiceReferences(Servlet.class, "(killbill.pluginName=" + pluginName + ")").size());
        }
        assertEquals(1, host.getContext().getServiceReferences(InvoicePluginApi.class, "(killbill.pluginName=kb-premium-support-plugin)").size());
    }

    @Test
    public void premiumSupportRecordIsCreatedThenUpdatedAndNeedsATenant() throws Exception {
        final String record = "{\"id\": 7, \"startDate\": \"2026-01-01\", \"endDate\": \"%s\", \"status\": \"%s\", \"customerId\": 1007, \"subscriptionId\": 2007}";
        assertEquals(200, call("POST", "/plugins/kb-premium-support-plugin/", String.format(record, "2026-06-30", "ACTIVE"), "admin").status);
        assertEquals("ACTIVE 2026-06-30", query("select status, end_date from premium_support where id = 7"));
        // Posting the same id again updates the row in place: the status and end date change from
        // ACTIVE 2026-06-30 to CANCELLED 2026-03-31.
        assertEquals(200, call("POST", "/plugins/kb-premium-support-plugin/", String.format(record, "2026-03-31", "CANCELLED"), "admin").status);
        assertEquals("CANCELLED 2026-03-31", query("select status, end_date from premium_support where id = 7"));

        // Without a user the request carries no tenant and ends in 500, and the empty query result
        // shows that nothing was written.
        assertEquals(500, call("POST", "/plugins/kb-premium-support-plugin/", "{\"id\": 8, \"startDate\": \"2026-01-01\", \"customerId\": 1008, \"subscriptionId\": 2008}", null).status);
        assertEquals("", query("select id from premium_support where id = 8"));
    }

    @Test
    public void invoiceGetsPremiumSupportAndVatItemsRecordedOnRealRunsOnly() throws Exception {
        final JsonNode dryRun = invoice(ACCOUNT, true);
        // Dry run: the usage of 100, a 10% premium support charge of 10.0, then tax of 15.0 on the
        // usage and 1.5 on the charge, 15% of each.
        assertEquals(Collections.singletonList("USAGE 100 | EXTERNAL_CHARGE 10.0 | TAX 15.0 | TAX 1.5"), Collections.singletonList(summary(dryRun)));
        final String premiumSupportItem = dryRun.get("items").get(1).get("id").asText();
        // The last tax item is linked to the premium support charge.
        assertEquals(premiumSupportItem, dryRun.get("items").get(3).get("linkedItemId").asText());
        // A dry run records no row for the charge in cartwheel_invoice_items.
        assertEquals("", query("select category from cartwheel_invoice_items where item_id = '" + premiumSupportItem + "'"));

        final JsonNode real = invoice(ACCOUNT, false);
        // A real run records the charge with its category, its chart of accounts category and the
        // invoice id.
        assertEquals("CLOU4 3005002 " + real.get("invoiceId").asText(), query("select category, stcs_chart_of_accounts_category, invoice_id from cartwheel_invoice_items where item_id = '"
                                                                                 + real.get("items").get(1).get("id").asText() + "'"));

        // An account without a premium support registration gets only its usage, with neither a
        // charge nor tax.
        assertEquals("USAGE 100", summary(invoice(UNREGISTERED_ACCOUNT, false)));
    }

    @Test
    public void tenantConfigurationChangesTheTaxZoneOfTheNextVatRun() throws Exception {
        // Uploading taxZone=EU for the tenant removes both tax items from the next dry run.
        assertEquals(201, call("POST", "/1.0/kb/tenants/uploadPluginConfig/kb-premium-support-plugin", "org.killbill.billing.plugin.easytax.taxZone=EU", "admin").status);
        assertEquals("USAGE 100 | EXTERNAL_CHARGE 10.0", summary(invoice(ACCOUNT, true)));
        // Setting the zone back to SA restores the tax and leaves the tenant as the other invoice
        // test expects it.
        call("POST", "/1.0/kb/tenants/uploadPluginConfig/kb-premium-support-plugin", "org.killbill.billing.plugin.easytax.taxZone=SA", "admin");
        assertEquals("USAGE 100 | EXTERNAL_CHARGE 10.0 | TAX 15.0 | TAX 1.5", summary(invoice(ACCOUNT, true)));
    }

    @Test
    public void installmentPlanIsStoredReadAndItsDueItemsInvoicedInTheBackground() throws Exception {
        // With the clock at 2026-02-20, items due 2026-01-15 and 2026-02-15 are due and the one
        // due 2026-03-15 is not.
        call("PUT", "/1.0/kb/test/clock?requestedDate=2026-02-20", null, "admin");
        final String planId = createPlan(SUBSCRIPTION, "300", 3);
        // Background invoicing bills the two items already due; the helper polls until exactly two
        // are billed.
        final JsonNode plan = waitForBilledItems(planId, 2);
        assertEquals(SUBSCRIPTION, plan.get("subscriptionId").asText());
        assertEquals(ACCOUNT, plan.get("accountId").asText());
        // No start date was sent, yet the stored plan starts on 2026-01-15.
        assertEquals("2026-01-15", plan.get("startDate").asText());
        final JsonNode items = plan.get("items");
        assertEquals(3, items.size());
        assertEquals("2026-01-15 2026-02-15 2026-03-15", items.get(0).get("dueDate").asText() + " " + items.get(1).get("dueDate").asText() + " " + items.get(2).get("dueDate").asText());
        // 300 split over 3 months makes each item 100.
        assertEquals(100, items.get(2).get("amount").asInt());
        assertFalse(items.get(2).get("billed").asBoolean());

        // With an explicit start date of 2026-03-01, the due dates fall on the first of each
        // following month.
        final String laterPlan = call("POST", INSTALLMENTS + "/installment-plan", "{\"subscriptionId\": \"" + SUBSCRIPTION + "\", \"totalAmount\": 300, \"months\": 3, \"startDate\": \"2026-03-01\"}", "admin").location;
        final JsonNode laterItems = plan(laterPlan).get("items");
        assertEquals("2026-03-01 2026-04-01 2026-05-01", laterItems.get(0).get("dueDate").asText() + " " + laterItems.get(1).get("dueDate").asText() + " " + laterItems.get(2).get("dueDate").asText());

        // Listing by subscription and listing by account both include the plan; with neither
        // parameter, or on an unknown path, the answer is 404.
        assertTrue(call("GET", INSTALLMENTS + "/installment-plan?subscriptionId=" + SUBSCRIPTION, null, "admin").body.contains(planId));
        assertTrue(call("GET", INSTALLMENTS + "/installment-plan?accountId=" + ACCOUNT, null, "admin").body.contains(planId));
        assertEquals(404, call("GET", INSTALLMENTS + "/installment-plan", null, "admin").status);
        assertEquals(404, call("GET", INSTALLMENTS + "/plans", null, "admin").status);
    }

    @Test
    public void dueInstallmentsAreInvoicedOnce() throws Exception {
        call("PUT", "/1.0/kb/test/clock?requestedDate=2026-02-20", null, "admin");
        // Recording the charged items fails: both charged items are still marked billed.
        execute("ALTER TABLE cartwheel_invoice_items RENAME TO cartwheel_invoice_items_away");
        final String planId;
        try {
            planId = createPlan(SUBSCRIPTION, "150", 3);
            waitForBilledItems(planId, 2);
        } finally {
            // Restoring the table in finally keeps later tests, and the recording of the third
            // item below, working even if the wait fails.
            execute("ALTER TABLE cartwheel_invoice_items_away RENAME TO cartwheel_invoice_items");
        }
        // Moving the clock to 2026-03-16 makes the third item, due 2026-03-15, due.
        call("PUT", "/1.0/kb/test/clock?requestedDate=2026-03-16", null, "admin");

        // The answer maps each invoiced account id to its invoice id.
        final JsonNode invoices = MAPPER.readTree(call("PUT", INSTALLMENTS + "/invoice-due-items", null, "admin").body);
        final String invoiceId = invoices.get(ACCOUNT).asText();
        final JsonNode thirdItem = plan(planId).get("items").get(2);
        assertEquals(invoiceId, thirdItem.get("billedInvoiceId").asText());
        assertEquals(invoiceId, query("select invoice_id from cartwheel_invoice_items where item_id = '" + thirdItem.get("billedInvoiceItemId").asText() + "'"));
        // 150 over 3 months means the third item is charged 50.0.
        assertTrue(invoiceOf(invoiceId).contains("EXTERNAL_CHARGE 50.0"));
        // A second run finds nothing due, so the items already billed are not invoiced again.
        assertEquals("{}", call("PUT", INSTALLMENTS + "/invoice-due-items", null, "admin").body);
    }

    @Test
    public void settlementChargesEveryUnbilledItemAtOnce() throws Exception {
        call("PUT", "/1.0/kb/test/clock?requestedDate=2026-02-20", null, "admin");
        // 400 over 4 months gives four items of 100.
        final String planId = createPlan(SUBSCRIPTION, "400", 4);
        // Settlement bills every unbilled item at once, including the last one, which falls due
        // well after the clock date, and answers with the settlement invoice id.
        final String invoiceId = MAPPER.readTree(call("PUT", INSTALLMENTS + "/settlement?subscriptionId=" + SUBSCRIPTION, null, "admin").body).get("settlementInvoiceId").asText();

        for (final JsonNode item : plan(planId).get("items")) {
            assertTrue(item.get("billed").asBoolean());
        }
        assertEquals(invoiceId, plan(planId).get("items").get(3).get("billedInvoiceId").asText());
        // The invoice holds a charge of 100.0, one item's share.
        assertTrue(invoiceOf(invoiceId).contains("EXTERNAL_CHARGE 100.0"));
        // Without subscriptionId the settlement request ends in 500.
        assertEquals(500, call("PUT", INSTALLMENTS + "/settlement", null, "admin").status);
    }

    @Test
    public void invalidInstallmentRequestsAreRefused() throws Exception {
        // Plan count before the refused requests; it is compared at the end to show that none of
        // them stored a plan.
        final int plans = plansOfSubscription();
        final String plan = "{\"subscriptionId\": \"%s\", \"totalAmount\": %s, \"months\": %s}";
        // A total of 0, 0 months and a cancelled subscription each give 500.
        assertEquals(500, call("POST", INSTALLMENTS + "/installment-plan", String.format(plan, SUBSCRIPTION, 0, 3), "admin").status);
        assertEquals(500, call("POST", INSTALLMENTS + "/installment-plan", String.format(plan, SUBSCRIPTION, 100, 0), "admin").status);
        assertEquals(500, call("POST", INSTALLMENTS + "/installment-plan", String.format(plan, CANCELLED_SUBSCRIPTION, 100, 3), "admin").status);
        // A viewer lacks the required modify permissions and gets 403; a request without a user
        // gets 404.
        assertEquals(403, call("POST", INSTALLMENTS + "/installment-plan", String.format(plan, SUBSCRIPTION, 100, 3), "viewer").status);
        assertEquals(404, call("POST", INSTALLMENTS + "/installment-plan", String.format(plan, SUBSCRIPTION, 100, 3), null).status);
        assertEquals(403, call("PUT", INSTALLMENTS + "/invoice-due-items", null, "viewer").status);
        assertEquals(plans, plansOfSubscription());
        // A DELETE on the plan path gets 500.
        assertEquals(500, call("DELETE", INSTALLMENTS + "/installment-plan", null, "admin").status);
    }

    private static int plansOfSubscription() throws IOException {
        return MAPPER.readTree(call("GET", INSTALLMENTS + "/installment-plan?subscriptionId=" + SUBSCRIPTION, null, "admin").body).size();
    }

    /**
     * Returns the Location header of the 201 answer, which the other helpers use as the plan id in
     * /installment-plan/{id}.
     */
    private static String createPlan(final String subscriptionId, final String amount, final int months) throws IOException {
        final Response created = call("POST", INSTALLMENTS + "/installment-plan", "{\"subscriptionId\": \"" + subscriptionId + "\", \"totalAmount\": " + amount + ", \"months\": " + months + "}", "admin");
        assertEquals(201, created.status);
        return created.location;
    }

    private static JsonNode plan(final String planId) throws IOException {
        return MAPPER.readTree(call("GET", INSTALLMENTS + "/installment-plan/" + planId, null, "admin").body);
    }

    /**
     * Polls the plan up to 100 times, 100 ms apart (about 10 seconds), until exactly the given
     * number of items is billed. A count above that number also keeps polling and ends in the
     * AssertionError.
     */
    private static JsonNode waitForBilledItems(final String planId, final int billed) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            final JsonNode plan = plan(planId);
            int count = 0;
            for (final JsonNode item : plan.get("items")) {
                count += item.get("billed").asBoolean() ? 1 : 0;
            }
            if (count == billed) {
                return plan;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The due items of plan " + planId + " were not invoiced");
    }

    private static JsonNode invoice(final String accountId, final boolean dryRun) throws IOException {
        // Posts the usage body to the invoice endpoint as a dry or real run and expects 201.
        final Response response = call("POST", "/1.0/kb/invoices?accountId=" + accountId + "&dryRun=" + dryRun, USAGE, "admin");
        assertEquals(201, response.status);
        return MAPPER.readTree(response.body);
    }

    /**
     * Finds the invoice among ACCOUNT's invoices and summarizes it, returning null when it is
     * absent.
     */
    private static String invoiceOf(final String invoiceId) throws IOException {
        for (final JsonNode invoice : MAPPER.readTree(call("GET", "/1.0/kb/accounts/" + ACCOUNT + "/invoices", null, "admin").body)) {
            if (invoice.get("invoiceId").asText().equals(invoiceId)) {
                return summary(invoice);
            }
        }
        return null;
    }

    /**
     * One "TYPE amount" entry per item, joined by " | ", for example "USAGE 100 | EXTERNAL_CHARGE
     * 10.0".
     */
    private static String summary(final JsonNode invoice) {
        final List<String> items = new ArrayList<>();
        for (final JsonNode item : invoice.get("items")) {
            items.add(item.get("invoiceItemType").asText() + " " + item.get("amount").asText());
        }
        return String.join(" | ", items);
    }

    /**
     * Joins every column of every row with single spaces: two one-column rows give "a b", no rows
     * give "", and an SQL NULL appears as "null".
     */
    private static String query(final String sql) throws SQLException {
        try (final Connection connection = DriverManager.getConnection(DB); final ResultSet rs = connection.createStatement().executeQuery(sql)) {
            final List<String> values = new ArrayList<>();
            while (rs.next()) {
                for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
                    values.add(rs.getString(column));
                }
            }
            return String.join(" ", values);
        }
    }

    /**
     * Runs one statement, such as the table renames, on a connection of its own.
     */
    private static void execute(final String sql) throws SQLException {
        try (final Connection connection = DriverManager.getConnection(DB)) {
            connection.createStatement().execute(sql);
        }
    }

    /**
     * Status code, body text and Location header of one HTTP answer.
     */
    private static final class Response {
        int status;
        String body;
        String location;
    }

    /**
     * Sends one request to the host. A null user sends no credentials and no tenant keys, and a
     * null body sends no body.
     */
    private static Response call(final String method, final String path, final String body, final String user) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty("X-Killbill-ApiKey", "bob");
            connection.setRequestProperty("X-Killbill-ApiSecret", "lazar");
            // Basic authentication: admin uses a fixed password, and any other user uses its own
            // name as password.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + ("admin".equals(user) ? "password" : user)).getBytes(StandardCharsets.UTF_8)));
        }
        // The JSON content type goes on every request, including the plain-text tenant config
        // uploads.
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (final OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        final Response response = new Response();
        response.status = connection.getResponseCode();
        response.location = connection.getHeaderField("Location");
        // Error answers, status 400 and above, are read from the error stream; when that stream is
        // null an empty one is used, so the body becomes "".
        final InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (final Scanner scanner = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so the body is read in one go,
            // and an empty stream gives "".
            response.body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        return response;
    }
}
