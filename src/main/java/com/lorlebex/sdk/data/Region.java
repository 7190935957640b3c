package com.lorlebex.sdk.data;

/**
 * The region whose scan server is used.
 */
public enum Region {
    INTL,
    CHN
}
