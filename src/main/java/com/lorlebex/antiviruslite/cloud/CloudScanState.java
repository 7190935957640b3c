/*
 * State event for CloudScanTask: enabled decides whether the cloud scan runs at all, and the task
 * stores the virus count it finds in threatCount.
 */
package com.lorlebex.antiviruslite.cloud;

import com.lorlebex.antiviruslite.task.NamedEvent;

public class CloudScanState extends NamedEvent {
    private int threatCount;
    private boolean enabled;

    public CloudScanState(String name) {
        super(name);
    }

    public void setThreatCount(int threatCount) {
        this.threatCount = threatCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
