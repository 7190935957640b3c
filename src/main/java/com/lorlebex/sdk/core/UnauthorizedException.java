package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 401.
 */
public class UnauthorizedException extends Exception {
}
