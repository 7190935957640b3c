/*
 * Base addresses of two remote services, kept as public non-final statics.
 */
package com.lorlebex.antiviruslite.util;

public class ApiUrls {

    public static String apiBaseUrl = "https://api.vendor.example";
    public static String slaBaseUrl = "https://sla-intl.vendor.example";
}
