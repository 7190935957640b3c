package com.lorlebex.antiviruslite.scan.event;

import com.lorlebex.antiviruslite.task.TaskEvent;

/**
 * The cloud verdict on one added package. Invalid when the scan gave no verdict.
 */
public class ScanResultEvent extends TaskEvent {

    private final boolean valid;
    private final int riskLevel;

    public ScanResultEvent(boolean valid, int riskLevel) {
        this.valid = valid;
        this.riskLevel = riskLevel;
        setDone(true);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isVirus() {
        return riskLevel >= 8;
    }

    public boolean isAdware() {
        return riskLevel == 7;
    }

    public boolean isGraywareNa() {
        return riskLevel == 6;
    }
}
