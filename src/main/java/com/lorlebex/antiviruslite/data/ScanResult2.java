/*
 * Holds one scan outcome (a success flag, a message and the list of apps) filled in through
 * setters; only the app list can be read back.
 */
package com.lorlebex.antiviruslite.data;

import java.util.List;

public class ScanResult2 {

    boolean success;
    String message;

    List<AppInfo> apps;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public void setApps(List<AppInfo> result) {
        this.apps = result;
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
