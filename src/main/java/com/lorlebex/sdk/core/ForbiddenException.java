package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 403.
 */
public class ForbiddenException extends Exception {
}
