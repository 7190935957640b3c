package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 408.
 */
public class RequestTimeoutException extends Exception {
}
