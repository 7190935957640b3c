package com.lorlebex.sdk.data;

/**
 * Legitimacy state of an app; only UNKNOWN is known, stored as 999.
 */
public enum d {
    UNKNOWN(999);

    private final int value;

    d(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static d getLegitStateFromValue(int value) {
        for (d state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
