package com.lorlebex.sdk.core;

/**
 * A scan failure that ApkUploader.reportError reports as its own status.
 */
public class InvalidInputException extends Exception {
}
