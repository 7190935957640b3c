package com.lorlebex.antiviruslite.scan.event;

import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.task.TaskEvent;

/**
 * The cloud verdict on one added package, with that package's app info. Invalid when the scan
 * gave no verdict.
 */
public class ScanResultEvent extends TaskEvent {

    private final boolean valid;
    private final int riskLevel;
    private final AppInfo app;

    public ScanResultEvent(boolean valid, int riskLevel, AppInfo app) {
        this.valid = valid;
        this.riskLevel = riskLevel;
        this.app = app;
        setDone(true);
    }

    public AppInfo getApp() {
        return app;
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
