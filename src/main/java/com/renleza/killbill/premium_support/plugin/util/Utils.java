/*
 * Reads the whole body of a servlet request into one string.
 */
package com.renleza.killbill.premium_support.plugin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class Utils {

    /**
     * The request body as text.
     */
    public static String getBody(final HttpServletRequest request) throws IOException {
        try (final BufferedReader reader = request.getReader()) {
            // Lines are rejoined with \n, so CRLF endings become LF and a final line break is
            // dropped; the try block closes the reader afterwards.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

}
