package com.lorlebex.sdk.wifi;

import java.io.Serializable;

/**
 * Whether the connected Wi-Fi network is safe: a network whose only capability is "[ESS]" is open.
 */
public class SafeWifiResult implements Serializable {

    private String ssid;
    private boolean safe;
    private String capabilities;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }
}
