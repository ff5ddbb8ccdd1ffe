/*
 * Maps one premium support record to and from JSON and the database row: CreateJson parses a
 * request body with the caller's mapper, and PremiumSupportMapper fills it from a query row. The
 * integer fields are primitives, so a JSON body or row that leaves one out gives 0, while the
 * dates and the status stay null.
 */
package com.renleza.killbill.premium_support.plugin.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.joda.time.LocalDate;

/**
 * Holds one row of premium_support: a customer's subscription registered for premium support from
 * its start date to its end date (open when there is none).
 */
public class PremiumSupport {
    private int id;
    private LocalDate startDate;
    /**
     * Null means the support has no end; PremiumSupportCacluator then covers every date from
     * startDate on.
     */
    private LocalDate endDate;
    private String status;
    private int customerId;
    private int subscriptionId;

    /**
     * Whether unknown JSON properties fail or are ignored depends on the settings of the mapper
     * passed in.
     */
    public static PremiumSupport CreateJson(final String json, final ObjectMapper mapper) throws IOException {
        return mapper.readValue(json, PremiumSupport.class);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
