/*
 * Holds two fixed category codes as string constants.
 */
package com.renleza.killbill.installment.utils;

public class InstallmentConstants {
	
	public static final String STC_CATEGORY = "CLOU4";
	public static final String CHART_OF_ACCOUNTS_CATEGORY = "3005001";

}
