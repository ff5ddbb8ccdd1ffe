/*
 * Routes HTTP calls for installment plans to InstallmentPlanService and writes JSON or status
 * responses through the helpers inherited from BasePluginServlet. Every handler except DELETE
 * resolves the tenant first and answers not-found without one. POST and PUT also pass
 * modifyNotAllowed before matching the path. GET serves one plan by path id, or a list by
 * subscriptionId and then accountId, and gives each plan an added "items" entry. POST creates a
 * plan from a JSON body, PUT settles a subscription or invoices due installments, and DELETE
 * always answers with an error.
 */
package com.renleza.killbill.installment.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renleza.killbill.installment.model.InstallmentPlan;
import com.renleza.killbill.installment.service.InstallmentPlanService;
import com.renleza.killbill.premium_support.plugin.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jooq.tools.StringUtils;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillAPI;
import org.killbill.billing.osgi.libs.killbill.OSGIKillbillLogService;
import org.killbill.billing.security.Permission;
import org.killbill.billing.tenant.api.Tenant;
import org.killbill.billing.util.callcontext.CallContext;
import org.killbill.clock.Clock;
import org.osgi.service.log.LogService;

public class InstallmentServlet extends BasePluginServlet {
    private final InstallmentPlanService installmentPlanService;

    public InstallmentServlet(InstallmentPlanService installmentPlanService, Clock clock, OSGIKillbillAPI killbillAPI, OSGIKillbillLogService logService) {
        // Only the security API is taken from killbillAPI here; the plan service is kept and
        // shared by all handlers.
        super(clock, killbillAPI.getSecurityApi(), logService);
        this.installmentPlanService = installmentPlanService;
    }

    /**
     * Matches "/installment-plan" with any number of trailing slashes, optionally followed by one
     * segment of five hyphen-joined word runs captured as GroupForUUID, e.g.
     * "/installment-plan/123e4567-e89b-12d3-a456-426614174000/" yields that id, while
     * "/installment-plan" leaves the group null.
     */
    private static final Pattern GET_INSTALLMENT_PLAN_URL_PATTERN = Pattern.compile("/installment-plan(/)*(/(?<GroupForUUID>\\w+-\\w+-\\w+-\\w+-\\w+)(/)*)?");
    private static final String INSTALLMENT_PLAN_ACCOUNT_QUERY_PARAM = "accountId";
    private static final String INSTALLMENT_PLAN_SUBSCRIPTION_QUERY_PARAM = "subscriptionId";
    /**
     * Accepts only the bare collection path plus trailing slashes; a path carrying an id does not
     * match and gets the not-found response.
     */
    private static final Pattern POST_INSTALLMENT_PLAN_URL_PATTERN = Pattern.compile("/installment-plan(/)*");
    /**
     * Both PUT patterns test getPathInfo, which excludes the query string, so
     * "/settlement?subscriptionId=..." still matches.
     */
    private final Pattern PUT_INVOICE_DUE_ITEMS = Pattern.compile("/invoice-due-items(/)*");
    private final Pattern PUT_SETTLEMENT_FOR_SUBSCRIPTION = Pattern.compile("/settlement(/)*");

    /**
     * Installment Plan servlet endpoint. Supported URL formats:
     * GET '/installment-plan/installmentPlanId'
     * GET '/installment-plan?subscriptionId=[UUID]' or '/installment-plan?accountId=[UUID]'
     * POST '/installment-plan'
     * PUT
     *    '/invoice-due-items'
     *    '/settlement?subscriptionId=[UUID]'
     * DELETE is not supported
     *
     * @param req  the http request
     * @param resp the http response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The tenant check runs before path matching, so a request without a tenant gets "No
        // tenant specified" even for an unknown path.
        final Tenant tenant = getTenant(req);
        if (tenant == null) {
            buildNotFoundResponse("No tenant specified", resp);
            return;
        }
        final String pathInfo = req.getPathInfo();
        final Matcher matcher = GET_INSTALLMENT_PLAN_URL_PATTERN.matcher(pathInfo);
        // matches() needs the whole path to fit, so extra segments such as "/installment-plan/x/y"
        // fall through to the not-found response below.
        if (matcher.matches()) {
            final CallContext callContext = createCallContext(req, resp);
            final String installmentPlanId = matcher.group("GroupForUUID");
            // An id in the path takes precedence; query parameters are then ignored.
            if (installmentPlanId != null) {
                // UUID.fromString is outside any try here, so an id that fits the pattern but is
                // not a valid UUID throws IllegalArgumentException out of doGet.
                final InstallmentPlan installmentPlan = installmentPlanService.getInstallmentPlanById(UUID.fromString(installmentPlanId), callContext);
                ObjectMapper mapper = defaultObjectMapper();
                final Map<String, Object> map = injectChildrenInstallmentPlanItemsAsMap(installmentPlan, mapper, callContext);
                buildOKResponse(mapper.writeValueAsBytes(map), resp);
                return;
            } else {
                final String subscriptionIdParam = req.getParameter(INSTALLMENT_PLAN_SUBSCRIPTION_QUERY_PARAM);
                // subscriptionId is checked before accountId, so when both are given only the
                // subscription's plans are returned.
                if (!StringUtils.isBlank(subscriptionIdParam)) {
                    final List<InstallmentPlan> installmentPlansForSubscription = installmentPlanService.getInstallmentPlansForSubscription(UUID.fromString(subscriptionIdParam), callContext);
                    ObjectMapper mapper = defaultObjectMapper();
                    final List<Map<String, Object>> mapList = injectChildrenInstallmentPlanItemsAsMap(installmentPlansForSubscription, mapper, callContext);
                    buildOKResponse(mapper.writeValueAsBytes(mapList), resp);
                    return;
                } else {
                    final String accountIdParam = req.getParameter(INSTALLMENT_PLAN_ACCOUNT_QUERY_PARAM);
                    if (!StringUtils.isBlank(accountIdParam)) {
                        final List<InstallmentPlan> installmentPlansForAccount = installmentPlanService.getInstallmentPlansForAccount(UUID.fromString(accountIdParam), callContext);
                        ObjectMapper mapper = defaultObjectMapper();
                        final List<Map<String, Object>> mapList = injectChildrenInstallmentPlanItemsAsMap(installmentPlansForAccount, mapper, callContext);
                        buildOKResponse(mapper.writeValueAsBytes(mapList), resp);
                        return;
                    }
                }
            }
        }
        // Reached when the path does not match, or when the list path has neither query parameter
        // set.
        buildNotFoundResponse("Resource " + pathInfo + " not found", resp);
    }

    /**
     * Jackson turns the plan into a generic map, then the service's items for that plan are stored
     * under "items", replacing any "items" property the plan itself serialized. A null mapper
     * falls back to the default one.
     */
    private Map<String, Object> injectChildrenInstallmentPlanItemsAsMap(InstallmentPlan installmentPlan, ObjectMapper mapper, CallContext callContext) throws JsonProcessingException {
        if (mapper==null){
            mapper = defaultObjectMapper();
        }
        Map<String, Object> planMap = mapper.convertValue(installmentPlan, new TypeReference<Map<String, Object>>(){});
        planMap.put("items", installmentPlanService.getItemsOfInstallmentPlan(installmentPlan.getId(), callContext));
        return planMap;
    }

    /**
     * Keeps input order and makes one item lookup per plan; an empty list gives an empty JSON
     * array.
     */
    private List<Map<String, Object>> injectChildrenInstallmentPlanItemsAsMap(List<InstallmentPlan> installmentPlans, ObjectMapper mapper, CallContext callContext) throws JsonProcessingException {
        List<Map<String, Object>> listOfMap = new ArrayList<>();
        for (InstallmentPlan installmentPlan : installmentPlans) {
            Map<String, Object> planMap = injectChildrenInstallmentPlanItemsAsMap(installmentPlan, mapper, callContext);
            listOfMap.add(planMap);
        }
        return listOfMap;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final Tenant tenant = getTenant(req);
        if (tenant == null) {
            buildNotFoundResponse("No tenant specified", resp);
            return;
        }
        // When modifyNotAllowed reports true the handler returns at once without reading the body.
        if (modifyNotAllowed(tenant, req, resp)) return;
        final String pathInfo = req.getPathInfo();
        final Matcher matcher = POST_INSTALLMENT_PLAN_URL_PATTERN.matcher(pathInfo);
        if (matcher.matches()) {
            final String postBody = Utils.getBody(req);
            // Parsing happens before the try, so a malformed body throws out of doPost instead of
            // going through buildErrorResponse. Only subscriptionId, totalAmount, months and
            // startDate of the parsed plan are passed on.
            final InstallmentPlan installmentPlan = defaultObjectMapper().readValue(postBody, InstallmentPlan.class);
            final CallContext callContext = createCallContext(req, resp);
            try {
                final UUID newInstallmentPlanId = installmentPlanService.createNewInstallmentPlan(installmentPlan.getSubscriptionId(), installmentPlan.getTotalAmount(), installmentPlan.getMonths(), installmentPlan.getStartDate(), callContext);
                // The created response carries the new plan id as its string form.
                buildCreatedResponse(newInstallmentPlanId.toString(), resp);
                return;
            } catch (Exception e) {
                buildErrorResponse(e, resp);
                return;
            }
        }
        buildNotFoundResponse("Resource " + pathInfo + " not found", resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final Tenant tenant = getTenant(req);
        if (tenant == null) {
            buildNotFoundResponse("No tenant specified", resp);
            return;
        }
        if (modifyNotAllowed(tenant, req, resp)) return;
        final String pathInfo = req.getPathInfo();

        if (PUT_SETTLEMENT_FOR_SUBSCRIPTION.matcher(pathInfo).matches()) {
            logService.log(LogService.LOG_INFO,"PUT request rerouted to settle subscription operation");
            final String subscriptionIdParam = req.getParameter(INSTALLMENT_PLAN_SUBSCRIPTION_QUERY_PARAM);
            // A missing or blank subscriptionId is answered through buildErrorResponse before any
            // call context is created.
            if (StringUtils.isBlank(subscriptionIdParam)) {
                buildErrorResponse(new UnsupportedOperationException("Query parameter subscriptionId is mandatory for this settlement API"), resp);
                return;
            }
            final CallContext callContext = createCallContext(req, resp);
            try {
                // UUID parsing sits inside the try, so a malformed subscriptionId becomes an error
                // response here, unlike in doGet.
                final UUID settlementInvoiceId = installmentPlanService.settleAllUnbilledInstallmentsForSubscription(UUID.fromString(subscriptionIdParam), callContext);
                // The body is a single-key JSON object, e.g. {"settlementInvoiceId": "<uuid>"}.
                final Map<String, UUID> respObj = Collections.singletonMap("settlementInvoiceId", settlementInvoiceId);
                buildOKResponse(defaultObjectMapper().writeValueAsBytes(respObj), resp);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                buildErrorResponse(e, resp);
                return;
            }
        }

        if (PUT_INVOICE_DUE_ITEMS.matcher(pathInfo).matches()) {
            logService.log(LogService.LOG_INFO,"PUT request rerouted to invoice due installment items operation");
            final CallContext callContext = createCallContext(req, resp);
            try {
                // Jackson writes the map as a JSON object whose keys are the UUID keys in string
                // form; an empty map gives {}.
                Map<UUID, UUID> newInvoicesPerAccount = installmentPlanService.invoiceAllDueInstallments(callContext);
                buildOKResponse(defaultObjectMapper().writeValueAsBytes(newInvoicesPerAccount), resp);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                buildErrorResponse(e, resp);
                return;
            }
        }
        buildNotFoundResponse("Resource " + pathInfo + " not found", resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Throwing and catching here routes the exception through buildErrorResponse, so every
            // DELETE gets that same error response regardless of tenant or path.
            throw new UnsupportedOperationException("This operation is not supported yet");
        } catch (Exception ex) {
            buildErrorResponse(ex, resp);
            return;
        }
    }

    @Override
    public Set<Permission> getRequiredModifyPermissions() {
        // The permission set reported for modifying requests holds only CATALOG_CAN_UPLOAD.
        return Collections.singleton(Permission.CATALOG_CAN_UPLOAD);
    }


}
