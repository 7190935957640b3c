package com.lorlebex.sdk.data;

/**
 * Outcome of an SDK call: success, or the status that made it fail.
 */
public class BaseResult {

    private boolean success;
    private StatusResult status;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStatus(StatusResult status) {
        this.status = status;
    }
}
