/*
 * Boots the OSGi bundle: on start it builds one shared JDBI handle, registers an invoice plugin
 * API and a premium support servlet, then attaches the EasyTax and installment features. The
 * invoice plugin object is created first because the EasyTax setup injects its configuration
 * handler, DAO and tax resolvers into that same instance. Every servlet is published as an OSGi
 * Servlet service tagged with a killbill.pluginName property. Three different names are used, so
 * each servlet is addressed separately. EasyTax configuration updates reach their handler through
 * an event handler registered with the dispatcher.
 */
package com.renleza.killbill.premium_support.plugin;

import com.renleza.killbill.installment.model.InstallmentPlan;
import com.renleza.killbill.installment.model.InstallmentPlanItem;
import com.renleza.killbill.installment.service.InstallmentPlanService;
import com.renleza.killbill.installment.web.InstallmentServlet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.jooq.SQLDialect;
import org.killbill.billing.invoice.plugin.api.InvoicePluginApi;
import org.killbill.billing.osgi.libs.killbill.KillbillActivatorBase;
import org.killbill.billing.plugin.api.notification.PluginConfigurationEventHandler;
import org.killbill.billing.plugin.api.notification.PluginConfigurationHandler;
import org.killbill.billing.plugin.easytax.api.EasyTaxTaxDateResolver;
import org.killbill.billing.plugin.easytax.api.EasyTaxTaxZoneResolver;
import org.killbill.billing.plugin.easytax.core.EasyTaxConfig;
import org.killbill.billing.plugin.easytax.core.EasyTaxConfigurationHandler;
import org.killbill.billing.plugin.easytax.core.EasyTaxServlet;
import org.killbill.billing.plugin.easytax.core.ServiceResolver;
import org.killbill.billing.plugin.easytax.dao.JooqEasyTaxDao;
import org.killbill.clock.Clock;
import org.killbill.commons.jdbi.argument.DateTimeArgumentFactory;
import org.killbill.commons.jdbi.argument.DateTimeZoneArgumentFactory;
import org.killbill.commons.jdbi.argument.LocalDateArgumentFactory;
import org.killbill.commons.jdbi.argument.UUIDArgumentFactory;
import org.killbill.commons.jdbi.mapper.LowerToCamelBeanMapperFactory;
import org.killbill.commons.jdbi.mapper.UUIDMapper;
import org.killbill.notificationq.api.NotificationQueueService;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.logging.PrintStreamLog;

public class PremiumSupportPluginActivator extends KillbillActivatorBase {

	/**
	 * Used as killbill.pluginName for the invoice plugin API and the premium support servlet, and
	 * passed to the EasyTax configuration handler.
	 */
	public static final String PLUGIN_NAME = "kb-premium-support-plugin";
	/**
	 * The installment servlet is published under this name rather than PLUGIN_NAME, so its routes
	 * sit under a plugin name of their own.
	 */
	public static final String INSTALLMENT_TO_BE_SEPARATE_PLUGIN_NAME = "kb-installment-plugin";

	@Override
	public void start(BundleContext context) throws Exception {

		// The base start runs first so the inherited members used below (killbillAPI, logService,
		// dataSource, clock, registrar, dispatcher, configProperties) are available.
		super.start(context);

		// This single DBI is shared by the invoice plugin, the premium support servlet and the
		// installment service.
		final DBI dbi = buildDbi();
		final Clock clockImpl = clock.getClock();

		logService.log(LogService.LOG_INFO, "Alex Activator");
		final PremiumSupportInvoicePlugin invoicePluginApi = new PremiumSupportInvoicePlugin(killbillAPI, configProperties, logService, clockImpl, dbi);
        // Registered before doStartEasyTax runs, which later adds the EasyTax collaborators to
        // this already published instance.
        registerInvoicePluginApi(context, invoicePluginApi);
		logService.log(LogService.LOG_INFO, "Alex Activator After");
		// Expose a servlet to create or update premium support records
		final PremiumSupportServlet cartWheelServlet = new PremiumSupportServlet(logService, dbi);
		registerServlet(context, cartWheelServlet);

		// Both feature setups receive the same invoice plugin instance. A SQLException or an
		// unknown database here makes start throw.
		doStartEasyTax(context, clockImpl, invoicePluginApi);
		doStartInstallment(context, clockImpl, dbi, invoicePluginApi);

	}

	/**
	 * Wraps the Kill Bill data source and logs SQL to a print stream. The argument factories let
	 * UUID, DateTimeZone, DateTime and LocalDate values be bound as parameters. The mappers read
	 * UUID columns and map lower_underscore columns onto camelCase properties of the installment
	 * beans.
	 */
	private DBI buildDbi() {
		final DBI dbi = new DBI(dataSource.getDataSource());
		dbi.setSQLLog(new PrintStreamLog());

        dbi.registerArgumentFactory(new UUIDArgumentFactory());
        dbi.registerArgumentFactory(new DateTimeZoneArgumentFactory());
        dbi.registerArgumentFactory(new DateTimeArgumentFactory());
        dbi.registerArgumentFactory(new LocalDateArgumentFactory());
        dbi.registerMapper(new UUIDMapper());
        dbi.registerMapper(new LowerToCamelBeanMapperFactory(InstallmentPlan.class));
        dbi.registerMapper(new LowerToCamelBeanMapperFactory(InstallmentPlanItem.class));
		return dbi;
	}



	public void doStartEasyTax(final BundleContext context, final Clock clock, final PremiumSupportInvoicePlugin invoicePluginApi) throws SQLException {
		final DataSource ds = dataSource.getDataSource();

		// The dialect detection opens and closes its own connection before the jOOQ DAO is built.
		final SQLDialect dialect = detectEasyTaxSqlDialect(ds);
		final JooqEasyTaxDao easyTaxDao = new JooqEasyTaxDao(ds, dialect);
		final EasyTaxConfigurationHandler easyTaxConfigurationHandler = new EasyTaxConfigurationHandler(PLUGIN_NAME, killbillAPI, logService);
		// The global configuration comes from the bundle's config properties and becomes the
		// default used when a tenant has no configuration of its own.
		final EasyTaxConfig easyTaxGlobalConfig = easyTaxConfigurationHandler.createConfigurable(configProperties.getProperties());
		easyTaxConfigurationHandler.setDefaultConfigurable(easyTaxGlobalConfig);
		final ServiceResolver<EasyTaxTaxZoneResolver> taxZoneResolverService = new ServiceResolver<EasyTaxTaxZoneResolver>(context, EasyTaxTaxZoneResolver.class, null);
		final ServiceResolver<EasyTaxTaxDateResolver> taxDateResolverService = new ServiceResolver<EasyTaxTaxDateResolver>(context, EasyTaxTaxDateResolver.class, null);
		invoicePluginApi.initEasyTaxInvoicePluginApi(easyTaxConfigurationHandler, easyTaxDao, taxZoneResolverService, taxDateResolverService);

		// Unlike the other servlets, this one is published under "killbill-easytax", so its
		// endpoints are reached under that plugin name.
		final HttpServlet servlet = new EasyTaxServlet(easyTaxDao, clock, killbillAPI.getSecurityApi());
        final Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("killbill.pluginName", "killbill-easytax");
        registrar.registerService(context, Servlet.class, servlet, props);

		// Register an event listener for plugin configuration
		registerEventHandler(easyTaxConfigurationHandler);
    }

	/**
	 * Builds the installment service on the shared DBI and the given clock, then exposes it
	 * through an InstallmentServlet.
	 */
	public void doStartInstallment(final BundleContext context, final Clock clock, DBI dbi, final PremiumSupportInvoicePlugin invoicePluginApi) throws SQLException, NotificationQueueService.NotificationQueueAlreadyExists {
		final InstallmentPlanService installmentPlanService = new InstallmentPlanService(killbillAPI, clock, dbi, logService);
        final HttpServlet servlet = new InstallmentServlet(installmentPlanService, clock, killbillAPI, logService);
        final Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("killbill.pluginName", INSTALLMENT_TO_BE_SEPARATE_PLUGIN_NAME);
        registrar.registerService(context, Servlet.class, servlet, props);
    }

	/**
	 * Reads the product name from connection metadata; the connection is closed by
	 * try-with-resources before the comparison. Matching ignores case, so "MySQL" or "mysql" both
	 * give MARIADB. Any other name, such as "Oracle", throws IllegalArgumentException, which
	 * aborts start.
	 */
	private static SQLDialect detectEasyTaxSqlDialect(final DataSource dataSource) throws SQLException {
		final String databaseProductName;
		try (final Connection conn = dataSource.getConnection()) {
			databaseProductName = conn.getMetaData().getDatabaseProductName();
		}

		if ("H2".equalsIgnoreCase(databaseProductName)) {
			return SQLDialect.H2;
		} else if ("MySQL".equalsIgnoreCase(databaseProductName)) {
			return SQLDialect.MARIADB;
		} else if ("PostgreSQL".equalsIgnoreCase(databaseProductName)) {
			return SQLDialect.POSTGRES;
		} else {
			throw new IllegalArgumentException("Unknown DB dialect: " + databaseProductName);
		}
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Publishes a servlet under PLUGIN_NAME.
	 */
	private void registerServlet(final BundleContext context, final HttpServlet servlet) {
		final Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("killbill.pluginName", PLUGIN_NAME);
		registrar.registerService(context, Servlet.class, servlet, props);
	}

	/**
	 * Publishes the invoice API under PLUGIN_NAME.
	 */
	private void registerInvoicePluginApi(final BundleContext context, final InvoicePluginApi api) {
        final Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("killbill.pluginName", PLUGIN_NAME);
        registrar.registerService(context, InvoicePluginApi.class, api, props);
    }

	/**
	 * Wraps the configuration handler so the dispatcher can forward configuration events to it.
	 */
	private void registerEventHandler(final PluginConfigurationHandler configurationHandler) {
		final PluginConfigurationEventHandler handler = new PluginConfigurationEventHandler(configurationHandler);
		dispatcher.registerEventHandlers(handler);
	}

}
