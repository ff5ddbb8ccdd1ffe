/*
 * Handles POST requests that create or update one premium support record. The tenant is resolved
 * from the request, the JSON body is parsed into a PremiumSupport, and a JDBI on-demand DAO either
 * inserts the row or overwrites it, keyed by id. No response body is written.
 */
package com.renleza.killbill.premium_support.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.renleza.killbill.premium_support.plugin.dao.PremiumSupportDao;
import com.renleza.killbill.premium_support.plugin.model.PremiumSupport;
import com.renleza.killbill.premium_support.plugin.util.Utils;

import java.io.IOException;
import java.sql.Date;

import javax.security.sasl.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.killbill.billing.plugin.core.PluginServlet;
import org.killbill.billing.tenant.api.Tenant;
import org.osgi.service.log.LogService;
import org.skife.jdbi.v2.DBI;

public class PremiumSupportServlet extends PluginServlet {

	private final LogService logService;
	private DBI cartWheelDBI;
    /**
     * Gets a JodaModule in the constructor so Joda date types in the JSON body can be
     * deserialized.
     */
    private ObjectMapper premiumSupportmapper = new ObjectMapper();

	public PremiumSupportServlet(final LogService logService,
                              final DBI cartWheelDBI) {
		this.logService = logService;
		this.cartWheelDBI = cartWheelDBI;
        this.premiumSupportmapper.registerModule(new JodaModule());
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

		final Tenant tenant = getTenant(req);
		if (tenant == null) {
			logService.log(LogService.LOG_INFO, "is not authorize");
			// The SASL AuthenticationException is an IOException subclass, which is why doPost can
			// throw it.
			throw new AuthenticationException();
		}

		String premiumSupportJson = Utils.getBody(req);
		final PremiumSupport premiumSupport = PremiumSupport.CreateJson(premiumSupportJson,premiumSupportmapper);
		// An on-demand DAO takes and releases a handle per call, so the lookup and the following
		// write are not one transaction.
		PremiumSupportDao premiumSupportDao = cartWheelDBI.onDemand(PremiumSupportDao.class);
        logService.log(LogService.LOG_INFO, "Checking if id: " + premiumSupport.getId() + " is already there.");
        // The end date is optional and stays null when absent. Date.valueOf needs the toString
        // form yyyy-mm-dd.
        Date endDate=null;
        if(premiumSupport.getEndDate()!=null){
           endDate = Date.valueOf(premiumSupport.getEndDate().toString());
        }
        // A null id from findById means no row exists. The start date is converted unconditionally
        // in both branches.
        if (premiumSupportDao.findById(premiumSupport.getId()) == null) {
			logService.log(LogService.LOG_INFO, "Id is not found creating new one");
			premiumSupportDao.insert(premiumSupport.getId(),
                    Date.valueOf(premiumSupport.getStartDate().toString()),
                    endDate,
                    premiumSupport.getStatus(),
                    premiumSupport.getCustomerId(),
                    premiumSupport.getSubscriptionId());
        }else{
            // The update overwrites every column, so a request without an end date sets end_date
            // to null on an existing row.
            logService.log(LogService.LOG_INFO, "Id is  found updating row");
            premiumSupportDao.updateStatus(premiumSupport.getStatus(),
                    premiumSupport.getId(),
                    Date.valueOf(premiumSupport.getStartDate().toString()),
                    endDate,
                    premiumSupport.getCustomerId(),
                    premiumSupport.getSubscriptionId());
        }
    }
}
