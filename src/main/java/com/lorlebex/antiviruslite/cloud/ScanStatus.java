/*
 * Event exposing ready, cached and failed flags through getters only; its protected constructor
 * gives it a null name.
 */
package com.lorlebex.antiviruslite.cloud;

import com.lorlebex.antiviruslite.task.NamedEvent;

public class ScanStatus extends NamedEvent {
    private boolean ready;
    private boolean cached;
    private boolean failed;

    public boolean isReady() {
        return ready;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isFailed() {
        return failed;
    }

    protected ScanStatus() {
        super(null);
    }
}
