package com.lorlebex.sdk.data;

/**
 * Legitimacy state of an app; only UNKNOWN is known, stored as 999.
 */
public enum LegitState {
    UNKNOWN(999);

    private final int value;

    LegitState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LegitState getLegitStateFromValue(int value) {
        for (LegitState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
