/*
 * Maps an index to a level: getLevel(0) gives 8, getLevel(2) gives 6, and other indexes throw
 * ArrayIndexOutOfBoundsException.
 */
package com.lorlebex.antiviruslite.data;

public enum RiskLevel {
    NORMAL(8),
    SENSITIVE(7),
    EXTRA_SENSITIVE(6);
    int level;
    private RiskLevel(int level) {
        this.level = level;
    }
    public static RiskLevel getSensitive(int level) {
        return RiskLevel.values()[level];
    }

    public static int getLevel(int level) {
        return getSensitive(level).level;
    }
}
