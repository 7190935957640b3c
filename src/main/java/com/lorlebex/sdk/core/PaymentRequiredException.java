package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 402.
 */
public class PaymentRequiredException extends Exception {
}
