/*
 * Stand-in for the Kill Bill host (Kill Bill 0.18 needs Java 8, which no registry here serves).
 * Not Kill Bill's code: it does Kill Bill's part for this plug-in and no more. It starts an OSGi
 * framework, registers the services the plug-in looks up, starts the plug-in's activator as Kill
 * Bill does, and serves the plug-in's servlets and the few Kill Bill calls its jobs need over HTTP.
 */
package org.killbill.billing.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.io.ByteStreams;
import com.renleza.killbill.premium_support.plugin.PremiumSupportPluginActivator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcDataSource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.killbill.billing.ErrorCode;
import org.killbill.billing.account.api.Account;
import org.killbill.billing.account.api.AccountApiException;
import org.killbill.billing.entitlement.api.Subscription;
import org.killbill.billing.entitlement.api.SubscriptionApiException;
import org.killbill.billing.entitlement.api.SubscriptionBundle;
import org.killbill.billing.invoice.api.Invoice;
import org.killbill.billing.invoice.api.InvoiceItem;
import org.killbill.billing.invoice.api.InvoiceItemType;
import org.killbill.billing.invoice.api.InvoiceStatus;
import org.killbill.billing.invoice.plugin.api.InvoicePluginApi;
import org.killbill.billing.notification.plugin.api.ExtBusEvent;
import org.killbill.billing.notification.plugin.api.ExtBusEventType;
import org.killbill.billing.osgi.api.OSGIConfigProperties;
import org.killbill.billing.osgi.api.OSGIKillbill;
import org.killbill.billing.osgi.api.config.PluginConfigServiceApi;
import org.killbill.billing.osgi.api.config.PluginJavaConfig;
import org.killbill.billing.payment.api.PaymentApi;
import org.killbill.billing.payment.api.PaymentMethod;
import org.killbill.billing.plugin.api.PluginCallContext;
import org.killbill.billing.plugin.api.invoice.PluginInvoiceItem;
import org.killbill.billing.security.Logical;
import org.killbill.billing.security.Permission;
import org.killbill.billing.security.SecurityApiException;
import org.killbill.billing.security.api.SecurityApi;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.billing.tenant.api.TenantUserApi;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.billing.util.callcontext.TenantContext;
import org.killbill.clock.Clock;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class KillbillHost {
    static final String TENANT_ATTRIBUTE = "killbill_tenant";
    private static final ThreadLocal<Map<String, Object>> CURRENT_USER = new ThreadLocal<>();

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule()).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final Map<String, Object> config = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> tenants;
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<UUID, Account> accounts = new HashMap<>();
    private final Map<UUID, List<PaymentMethod>> paymentMethods = new HashMap<>();
    private final Map<UUID, SubscriptionBundle> bundles = new HashMap<>();
    private final Map<UUID, Subscription> subscriptions = new HashMap<>();
    private final Map<UUID, List<Invoice>> invoices = new ConcurrentHashMap<>();
    private final Map<String, String> tenantKeyValues = new ConcurrentHashMap<>();
    private final HostClock clock = new HostClock();
    private final Events events = new Events();
    private final Felix felix;
    private final BundleContext context;
    private final Server server;
    private final Set<Servlet> initialisedServlets = ConcurrentHashMap.newKeySet();

    /**
     * Arguments: --state FILE (the JSON state, see example.json), --db JDBC_URL (H2), --port N,
     * --today YYYY-MM-DD, and --sql FILE any number of times (run after the schemas).
     */
    public static void main(final String[] args) throws Exception {
        final Map<String, String> options = new HashMap<>();
        final List<String> sqlFiles = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--sql".equals(args[i])) {
                sqlFiles.add(args[i + 1]);
            } else {
                options.put(args[i], args[i + 1]);
            }
        }
        final String today = options.get("--today");
        final KillbillHost host = new KillbillHost(options.getOrDefault("--state", "stubs/killbill/example.json"),
                                                   options.getOrDefault("--db", "jdbc:h2:file:./target/killbill-host"),
                                                   Integer.parseInt(options.getOrDefault("--port", "8080")),
                                                   sqlFiles, today == null ? null : new LocalDate(today));
        System.out.println("Kill Bill host stand-in listening on http://127.0.0.1:" + host.getPort());
        host.server.join();
    }

    @SuppressWarnings("unchecked")
    public KillbillHost(final String stateFile, final String jdbcUrl, final int port, final List<String> sqlFiles, final LocalDate today) throws Exception {
        final Map<String, Object> state = mapper.readValue(new File(stateFile), Map.class);
        tenants = (List<Map<String, Object>>) state.getOrDefault("tenants", Collections.emptyList());
        for (final Map<String, Object> user : (List<Map<String, Object>>) state.getOrDefault("users", Collections.emptyList())) {
            users.put((String) user.get("name"), user);
        }
        for (final Map<String, Object> values : (List<Map<String, Object>>) state.getOrDefault("accounts", Collections.emptyList())) {
            final Account account = Stand.of(Account.class, values, null);
            accounts.put(account.getId(), account);
            paymentMethods.put(account.getId(), ((List<Map<String, Object>>) values.getOrDefault("paymentMethods", Collections.emptyList()))
                    .stream().map(method -> Stand.of(PaymentMethod.class, method, null)).collect(Collectors.toList()));
        }
        for (final Map<String, Object> values : (List<Map<String, Object>>) state.getOrDefault("bundles", Collections.emptyList())) {
            final SubscriptionBundle bundle = Stand.of(SubscriptionBundle.class, values, null);
            bundles.put(bundle.getId(), bundle);
        }
        for (final Map<String, Object> values : (List<Map<String, Object>>) state.getOrDefault("subscriptions", Collections.emptyList())) {
            final Subscription subscription = Stand.of(Subscription.class, values, null);
            subscriptions.put(subscription.getId(), subscription);
        }
        final Properties properties = new Properties();
        properties.putAll((Map<String, Object>) state.getOrDefault("properties", Collections.emptyMap()));
        if (today != null) {
            clock.setToday(today);
        }

        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(jdbcUrl);
        runSql(dataSource, read(KillbillHost.class.getResourceAsStream("/ddl.sql")));
        runSql(dataSource, read(KillbillHost.class.getResourceAsStream("/easytax.sql")));
        for (final String sqlFile : sqlFiles) {
            runSql(dataSource, new String(Files.readAllBytes(Paths.get(sqlFile)), StandardCharsets.UTF_8));
        }

        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.service.urlhandlers", "false");
        felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
        context.registerService(OSGIKillbill.class, Stand.of(OSGIKillbill.class, null, new Apis()), null);
        context.registerService(Clock.class, clock, null);
        context.registerService(OSGIConfigProperties.class, Stand.of(OSGIConfigProperties.class, null, new ConfigProperties(properties)), null);
        context.registerService(LogService.class, Stand.of(LogService.class, null, new Log()), null);
        context.registerService(DataSource.class, dataSource, null);
        context.registerService(Observable.class, events, null);
        new PremiumSupportPluginActivator().start(context);

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        final ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HostServlet()), "/*");
        server.setHandler(handler);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public BundleContext getContext() {
        return context;
    }

    public void stop() throws Exception {
        server.stop();
        felix.stop();
        felix.waitForStop(10000);
    }

    private static String read(final InputStream in) throws IOException {
        try (final InputStream stream = in) {
            return new String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8);
        }
    }

    /** Runs each statement; one that fails (a table that exists already, say) is reported and skipped. */
    private static void runSql(final DataSource dataSource, final String sql) throws SQLException {
        try (final Connection connection = dataSource.getConnection(); final Statement statement = connection.createStatement()) {
            for (final String each : sql.split(";")) {
                if (each.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                    continue;
                }
                try {
                    statement.execute(each);
                } catch (final SQLException e) {
                    System.out.println("SQL skipped: " + e.getMessage());
                }
            }
        }
    }

    private Tenant tenantOf(final HttpServletRequest req) {
        for (final Map<String, Object> tenant : tenants) {
            if (tenant.get("apiKey").equals(req.getHeader("X-Killbill-ApiKey")) && tenant.get("apiSecret").equals(req.getHeader("X-Killbill-ApiSecret"))) {
                return Stand.of(Tenant.class, tenant, null);
            }
        }
        return null;
    }

    private Map<String, Object> userOf(final HttpServletRequest req) {
        final String authorization = req.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        final Map<String, Object> user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && credentials[1].equals(user.get("password")) ? user : null;
    }

    private Invoice newInvoice(final UUID invoiceId, final Account account, final LocalDate targetDate, final List<InvoiceItem> items) {
        final Map<String, Object> values = new HashMap<>();
        values.put("id", invoiceId);
        values.put("accountId", account.getId());
        values.put("invoiceDate", clock.getToday(account.getTimeZone()));
        values.put("targetDate", targetDate);
        values.put("currency", account.getCurrency());
        values.put("status", InvoiceStatus.COMMITTED);
        values.put("invoiceItems", items);
        return Stand.of(Invoice.class, values, null);
    }

    private Map<String, Object> asJson(final Invoice invoice) {
        final Map<String, Object> json = new HashMap<>();
        json.put("invoiceId", invoice.getId());
        json.put("accountId", invoice.getAccountId());
        json.put("invoiceDate", invoice.getInvoiceDate());
        json.put("targetDate", invoice.getTargetDate());
        json.put("items", invoice.getInvoiceItems());
        return json;
    }

    /** Generates an invoice from the items that billing produced, adding what every invoice plug-in returns. */
    @SuppressWarnings("unchecked")
    private Invoice generateInvoice(final HttpServletRequest req, final Account account, final Tenant tenant) throws IOException {
        final boolean dryRun = Boolean.parseBoolean(req.getParameter("dryRun"));
        final String targetDate = req.getParameter("targetDate");
        final UUID invoiceId = UUID.randomUUID();
        final List<InvoiceItem> items = new ArrayList<>();
        for (final Map<String, Object> item : (List<Map<String, Object>>) mapper.readValue(req.getInputStream(), List.class)) {
            items.add(new PluginInvoiceItem(UUID.randomUUID(), InvoiceItemType.valueOf((String) item.get("type")), invoiceId, account.getId(), null,
                                            get(item, "startDate", LocalDate.class), get(item, "endDate", LocalDate.class), get(item, "amount", BigDecimal.class),
                                            account.getCurrency(), (String) item.get("description"), get(item, "subscriptionId", UUID.class), get(item, "bundleId", UUID.class),
                                            (String) item.get("planName"), (String) item.get("phaseName"), null, null, (String) item.get("usageName"), clock.getUTCNow(), clock.getUTCNow()));
        }
        final Invoice invoice = newInvoice(invoiceId, account, targetDate == null ? clock.getToday(account.getTimeZone()) : new LocalDate(targetDate), items);
        final CallContext callContext = new PluginCallContext("killbill-host", clock.getUTCNow(), tenant.getId());
        try {
            for (final ServiceReference<InvoicePluginApi> reference : context.getServiceReferences(InvoicePluginApi.class, null)) {
                items.addAll(context.getService(reference).getAdditionalInvoiceItems(invoice, dryRun, Collections.emptyList(), callContext));
            }
        } catch (final org.osgi.framework.InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (!dryRun) {
            invoices.computeIfAbsent(account.getId(), id -> new CopyOnWriteArrayList<>()).add(invoice);
        }
        return invoice;
    }

    private static <T> T get(final Map<String, Object> values, final String key, final Class<T> type) {
        return type.cast(Stand.convert(values.get(key), type));
    }

    /** The HTTP side: /plugins/{killbill.pluginName}/... goes to the plug-in's servlet, /1.0/kb/... to the host. */
    private class HostServlet extends HttpServlet {
        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            final Map<String, Object> user = userOf(req);
            // A request with no Authorization header is let through with no user, who then holds
            // no permissions; Kill Bill itself answers calls to its API made without credentials
            // with 401.
            if (req.getHeader("Authorization") != null && user == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user or password");
                return;
            }
            CURRENT_USER.set(user);
            try {
                final Tenant tenant = tenantOf(req);
                final String path = String.valueOf(req.getPathInfo());
                if (path.startsWith("/plugins/")) {
                    toPlugin(req, resp, tenant, path);
                } else {
                    toHost(req, resp, tenant, path.split("/"));
                }
            } catch (final IOException | RuntimeException e) {
                throw e;
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            } finally {
                CURRENT_USER.remove();
            }
        }

        private void toPlugin(final HttpServletRequest req, final HttpServletResponse resp, final Tenant tenant, final String path) throws Exception {
            final int end = path.indexOf('/', "/plugins/".length());
            final String pluginName = path.substring("/plugins/".length(), end < 0 ? path.length() : end);
            final Collection<ServiceReference<Servlet>> references = context.getServiceReferences(Servlet.class, "(killbill.pluginName=" + pluginName + ")");
            if (references.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No plug-in " + pluginName);
                return;
            }
            final Servlet servlet = context.getService(references.iterator().next());
            if (initialisedServlets.add(servlet)) {
                servlet.init(getServletConfig());
            }
            if (tenant != null) {
                req.setAttribute(TENANT_ATTRIBUTE, tenant);
            }
            final String pathInfo = end < 0 ? "/" : path.substring(end);
            servlet.service(new HttpServletRequestWrapper(req) {
                @Override
                public String getServletPath() {
                    return "/plugins/" + pluginName;
                }

                @Override
                public String getPathInfo() {
                    return pathInfo;
                }
            }, resp);
        }

        /** POST /1.0/kb/invoices?accountId=&targetDate=&dryRun=, GET /1.0/kb/accounts/{id}/invoices,
         * POST /1.0/kb/tenants/uploadPluginConfig/{pluginName}, PUT /1.0/kb/test/clock?requestedDate= */
        private void toHost(final HttpServletRequest req, final HttpServletResponse resp, final Tenant tenant, final String[] path) throws IOException {
            final String route = req.getMethod() + " " + (path.length > 4 ? path[3] + "/" + path[path.length - 1] : path.length > 3 ? path[3] : "");
            if (tenant == null || path.length < 4 || !"kb".equals(path[2])) {
                resp.sendError(tenant == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setContentType("application/json");
            // Unlike Kill Bill, which works out an invoice's items from the account's
            // subscriptions and catalog, this route takes the items to bill as a JSON list in the
            // request body, each with a type, dates, an amount and optional subscription and plan
            // fields.
            if ("POST invoices".equals(route)) {
                final Account account = accounts.get(UUID.fromString(req.getParameter("accountId")));
                resp.setStatus(HttpServletResponse.SC_CREATED);
                mapper.writeValue(resp.getOutputStream(), asJson(generateInvoice(req, account, tenant)));
            } else if ("GET accounts/invoices".equals(route)) {
                // Items are always included and only the five fields of asJson are written; Kill
                // Bill adds the items only when asked with withItems and also writes amounts,
                // balance and the invoice number.
                mapper.writeValue(resp.getOutputStream(), invoices.getOrDefault(UUID.fromString(path[4]), Collections.emptyList()).stream().map(KillbillHost.this::asJson).collect(Collectors.toList()));
            } else if (route.startsWith("POST tenants/") && "uploadPluginConfig".equals(path[4])) {
                final String key = "PLUGIN_CONFIG_" + path[5];
                tenantKeyValues.put(tenant.getId() + "/" + key, read(req.getInputStream()));
                final Map<String, Object> event = new HashMap<>();
                event.put("eventType", ExtBusEventType.TENANT_CONFIG_CHANGE);
                event.put("metaData", key);
                event.put("tenantId", tenant.getId());
                // The event reaches the plug-in's observers synchronously on this request thread,
                // so the new configuration is in place before 201 is sent; Kill Bill delivers bus
                // events asynchronously.
                events.post(Stand.of(ExtBusEvent.class, event, null));
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } else if ("PUT test/clock".equals(route)) {
                clock.setToday(new LocalDate(req.getParameter("requestedDate")));
                mapper.writeValue(resp.getOutputStream(), Collections.singletonMap("currentUtcTime", clock.getUTCNow().toString()));
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /** Kill Bill's APIs, as the plug-in gets them from the OSGIKillbill service. */
    public class Apis {
        public org.killbill.billing.account.api.AccountUserApi getAccountUserApi() {
            return Stand.of(org.killbill.billing.account.api.AccountUserApi.class, null, this);
        }

        public org.killbill.billing.entitlement.api.SubscriptionApi getSubscriptionApi() {
            return Stand.of(org.killbill.billing.entitlement.api.SubscriptionApi.class, null, this);
        }

        public org.killbill.billing.invoice.api.InvoiceUserApi getInvoiceUserApi() {
            return Stand.of(org.killbill.billing.invoice.api.InvoiceUserApi.class, null, this);
        }

        public PaymentApi getPaymentApi() {
            return Stand.of(PaymentApi.class, null, this);
        }

        public SecurityApi getSecurityApi() {
            return Stand.of(SecurityApi.class, null, this);
        }

        public TenantUserApi getTenantUserApi() {
            return Stand.of(TenantUserApi.class, null, this);
        }

        public PluginConfigServiceApi getPluginConfigServiceApi() {
            return Stand.of(PluginConfigServiceApi.class, null, this);
        }

        public Account getAccountById(final UUID accountId, final TenantContext context) throws AccountApiException {
            final Account account = accounts.get(accountId);
            if (account == null) {
                throw new AccountApiException(ErrorCode.ACCOUNT_DOES_NOT_EXIST_FOR_ID, accountId);
            }
            return account;
        }

        public SubscriptionBundle getSubscriptionBundle(final UUID bundleId, final TenantContext context) throws SubscriptionApiException {
            final SubscriptionBundle bundle = bundles.get(bundleId);
            if (bundle == null) {
                throw new SubscriptionApiException(ErrorCode.SUB_GET_INVALID_BUNDLE_ID, bundleId);
            }
            return bundle;
        }

        public Subscription getSubscriptionForEntitlementId(final UUID subscriptionId, final TenantContext context) throws SubscriptionApiException {
            final Subscription subscription = subscriptions.get(subscriptionId);
            if (subscription == null) {
                throw new SubscriptionApiException(ErrorCode.SUB_INVALID_SUBSCRIPTION_ID, subscriptionId);
            }
            return subscription;
        }

        public List<PaymentMethod> getAccountPaymentMethods(final UUID accountId, final boolean withPluginInfo, final Iterable<?> properties, final TenantContext context) {
            // withPluginInfo is ignored and the methods are the ones read from the state file,
            // whereas Kill Bill asks each method's payment plug-in for its details when
            // withPluginInfo is true.
            return paymentMethods.getOrDefault(accountId, Collections.emptyList());
        }

        public List<Invoice> getInvoicesByAccount(final UUID accountId, final boolean includeMigrated, final TenantContext context) {
            return new ArrayList<>(invoices.getOrDefault(accountId, Collections.emptyList()));
        }

        /** Creates a committed invoice holding the charges, with new ids, and keeps it. */
        public List<InvoiceItem> insertExternalCharges(final UUID accountId, final LocalDate effectiveDate, final Iterable<InvoiceItem> charges, final boolean autoCommit, final CallContext context) throws AccountApiException {
            final Account account = getAccountById(accountId, context);
            final UUID invoiceId = UUID.randomUUID();
            final List<InvoiceItem> items = new ArrayList<>();
            for (final InvoiceItem charge : charges) {
                items.add(new PluginInvoiceItem(UUID.randomUUID(), charge.getInvoiceItemType(), invoiceId, accountId, null,
                                                charge.getStartDate() == null ? effectiveDate : charge.getStartDate(), charge.getEndDate(), charge.getAmount(), account.getCurrency(),
                                                charge.getDescription(), charge.getSubscriptionId(), charge.getBundleId(), charge.getPlanName(), charge.getPhaseName(),
                                                charge.getRate(), charge.getLinkedItemId(), charge.getUsageName(), clock.getUTCNow(), clock.getUTCNow()));
            }
            // autoCommit is ignored, so the charges always land on a new committed invoice,
            // whereas Kill Bill leaves the invoice as a draft when autoCommit is false.
            invoices.computeIfAbsent(accountId, id -> new CopyOnWriteArrayList<>()).add(newInvoice(invoiceId, account, effectiveDate, new ArrayList<>(items)));
            return items;
        }

        @SuppressWarnings("unchecked")
        public Set<Permission> getCurrentUserPermissions(final TenantContext context) {
            final Map<String, Object> user = CURRENT_USER.get();
            final List<String> granted = user == null ? Collections.emptyList() : (List<String>) user.getOrDefault("permissions", Collections.emptyList());
            final Set<Permission> permissions = java.util.EnumSet.noneOf(Permission.class);
            for (final Permission permission : Permission.values()) {
                if (granted.contains("*") || granted.contains(permission.name())) {
                    permissions.add(permission);
                }
            }
            return permissions;
        }

        public void checkCurrentUserPermissions(final List<Permission> permissions, final Logical logical, final TenantContext context) throws SecurityApiException {
            final Set<Permission> granted = getCurrentUserPermissions(context);
            final boolean allowed = logical == Logical.OR ? permissions.stream().anyMatch(granted::contains) : granted.containsAll(permissions);
            if (!allowed) {
                throw new SecurityApiException(ErrorCode.SECURITY_NOT_ENOUGH_PERMISSIONS);
            }
        }

        public List<String> getTenantValuesForKey(final String key, final TenantContext context) {
            final String value = tenantKeyValues.get(context.getTenantId() + "/" + key);
            return value == null ? Collections.emptyList() : Collections.singletonList(value);
        }

        /**
         * bundleId is ignored: any bundle gets the premium-support plug-in's name and a new empty
         * temporary directory on each call, whereas Kill Bill returns the asking bundle's own
         * plug-in configuration and install directory.
         */
        public PluginJavaConfig getPluginJavaConfig(final long bundleId) throws IOException {
            final Map<String, Object> values = new HashMap<>();
            values.put("pluginName", PremiumSupportPluginActivator.PLUGIN_NAME);
            values.put("pluginVersionRoot", Files.createTempDirectory("plugin").toFile());
            return Stand.of(PluginJavaConfig.class, values, null);
        }
    }

    public static class ConfigProperties {
        private final Properties properties;

        ConfigProperties(final Properties properties) {
            this.properties = properties;
        }

        public String getString(final String key) {
            return properties.getProperty(key);
        }

        public Properties getProperties() {
            return properties;
        }
    }

    /**
     * The service reference and level are dropped and every message goes to standard output
     * whatever its level, whereas Kill Bill passes OSGi log entries on to its own logging with
     * their level.
     */
    public static class Log {
        public void log(final Object first, final Object second) {
            System.out.println("[log] " + second);
        }

        public void log(final Object first, final Object second, final Object third) {
            System.out.println("[log] " + (third instanceof Throwable ? second + " " + third : third));
        }

        public void log(final Object reference, final Object level, final Object message, final Object exception) {
            System.out.println("[log] " + message + " " + exception);
        }
    }

    /** The clock of Kill Bill's test mode: it can be moved to a day, then runs on from there. */
    static class HostClock implements Clock {
        private volatile long offsetMillis;

        void setToday(final LocalDate today) {
            offsetMillis = today.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusHours(12).getMillis() - System.currentTimeMillis();
        }

        @Override
        public DateTime getUTCNow() {
            return new DateTime(System.currentTimeMillis() + offsetMillis, DateTimeZone.UTC);
        }

        @Override
        public DateTime getNow(final DateTimeZone zone) {
            return getUTCNow().toDateTime(zone);
        }

        @Override
        public LocalDate getUTCToday() {
            return getUTCNow().toLocalDate();
        }

        @Override
        public LocalDate getToday(final DateTimeZone zone) {
            return getNow(zone).toLocalDate();
        }
    }

    /** The Observable that Kill Bill's events reach the plug-in through. */
    static class Events extends Observable {
        void post(final Object event) {
            setChanged();
            notifyObservers(event);
        }
    }
}
