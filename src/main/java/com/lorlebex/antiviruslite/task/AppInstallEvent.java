/*
 * Event tagged with the app_install type as soon as it is created.
 */
package com.lorlebex.antiviruslite.task;

public class AppInstallEvent extends TaskEvent {
    public AppInstallEvent() {
        setEventType(EventType.app_install);
    }
}
