package com.renleza.killbill.installment.web;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.killbill.billing.plugin.api.PluginCallContext;
import org.killbill.billing.plugin.api.PluginTenantContext;
import org.killbill.billing.plugin.core.PluginServlet;
import org.killbill.billing.security.Logical;
import org.killbill.billing.security.Permission;
import org.killbill.billing.security.SecurityApiException;
import org.killbill.billing.security.api.SecurityApi;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.billing.util.callcontext.CallOrigin;
import org.killbill.billing.util.callcontext.UserType;
import org.killbill.clock.Clock;
import org.osgi.service.log.LogService;

/**
 * Base of the plug-in's servlets: call contexts built from the request, the JSON mapper, and the
 * permission check of modifying requests.
 */
public abstract class BasePluginServlet extends PluginServlet {
    protected final Clock clock;
    protected final SecurityApi securityApi;
    protected final OSGIKillbillLogService logService;

    public BasePluginServlet(final Clock clock, final SecurityApi securityApi, final OSGIKillbillLogService logService) {
        this.clock = clock;
        this.securityApi = securityApi;
        this.logService = logService;
    }

    /**
     * The permissions that the current user must all hold to modify anything through this servlet.
     */
    public abstract Set<Permission> getRequiredModifyPermissions();

    protected CallContext createCallContext(final HttpServletRequest req, final HttpServletResponse resp) {
        final Tenant tenant = getTenant(req);
        final DateTime now = clock.getUTCNow();
        return new PluginCallContext(null, getCreatedBy(req), CallOrigin.EXTERNAL, UserType.ADMIN, getReason(req), getComment(req), now, now, tenant.getId());
    }

    /**
     * Joda dates are written as ISO strings, and unknown JSON fields are ignored.
     */
    protected ObjectMapper defaultObjectMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JodaModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    /**
     * Answers the request with a refusal and returns true when the current user lacks one of the
     * required modify permissions.
     */
    protected boolean modifyNotAllowed(final Tenant tenant, final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        try {
            securityApi.checkCurrentUserPermissions(new ArrayList<>(getRequiredModifyPermissions()), Logical.AND, new PluginTenantContext(tenant.getId()));
            return false;
        } catch (final SecurityApiException e) {
            logService.log(LogService.LOG_WARNING, "Modification refused: " + e.getMessage());
            buildResponse(HttpServletResponse.SC_FORBIDDEN, ("Modification not allowed: " + e.getMessage()).getBytes(StandardCharsets.UTF_8), resp);
            return true;
        }
    }
}
