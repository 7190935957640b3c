package com.lorlebex.sdk.data;

/**
 * Why a scan or upload did not complete, as reported to ResultListener.onStatusResult.
 */
public enum StatusResult {
    HOST_NOT_DEFINED,
    INVALID_INPUT,
    SERVER_NOT_AVAILABLE,
    UNAUTHORIZED,
    NETWORK_ERROR,
    JSON_EXCEPTION,
    THROUGHPUT_EXCEEDED,
    PACKAGE_NAME_NOT_MATCH,
    REQUEST_TIME_OUT,
    REQUEST_FORBIDDEN,
    UNKNOWN_ERROR
}
