package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 406.
 */
public class NotAcceptableException extends Exception {
}
