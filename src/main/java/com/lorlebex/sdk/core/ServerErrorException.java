package com.lorlebex.sdk.core;

/**
 * Thrown by ApiClient.postJson on HTTP 500, 503 and 405.
 */
public class ServerErrorException extends Exception {
}
