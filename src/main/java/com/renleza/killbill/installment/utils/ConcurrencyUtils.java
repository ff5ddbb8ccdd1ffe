/*
 * Builds one interned string per account id, so equal ids yield the same instance usable as a
 * lock.
 */
package com.renleza.killbill.installment.utils;

import java.util.UUID;

public class ConcurrencyUtils {

    public static String buildLockForAccountId(UUID accountId) {
        // accountId must not be null, because toString is called on it.
        String lock = ConcurrencyUtils.class.getCanonicalName() + ".InstallmentPlanConcurrencyLockForAccount" + accountId.toString();
        return lock.intern();
    }

}
