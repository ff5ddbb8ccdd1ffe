/*
 * Turns nullable JDBC column values into UUID, Joda LocalDate and Joda DateTime. Each method
 * checks for SQL NULL before converting, so an absent value comes back as null instead of failing
 * in the conversion.
 */
package com.renleza.killbill.installment.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Reads typed values from a ResultSet column. Each returns null for SQL NULL.
 */
public class ResultSetUtils {

    public static UUID getUUID(final ResultSet rs, final String column) throws SQLException {
        final String value = rs.getString(column);
        return value == null ? null : UUID.fromString(value);
    }

    public static LocalDate getLocalDate(final ResultSet rs, final String column) throws SQLException {
        final java.sql.Date value = rs.getDate(column);
        // java.sql.Date.toString gives yyyy-mm-dd, which LocalDate parses as that same day without
        // passing through a time zone.
        return value == null ? null : new LocalDate(value.toString());
    }

    public static DateTime getDateTime(final ResultSet rs, final String column) throws SQLException {
        final Timestamp value = rs.getTimestamp(column);
        // Keeps the instant in milliseconds and presents it in UTC.
        return value == null ? null : new DateTime(value.getTime(), DateTimeZone.UTC);
    }

}
