/*
 * Maps each event type to a wire name and its event class; the SerializedName annotation makes
 * Gson read and write the constant as "APP_INSTALL".
 */
package com.lorlebex.antiviruslite.task;

import com.google.gson.annotations.SerializedName;

public enum EventType {
    @SerializedName("APP_INSTALL")
    app_install("APP_INSTALL", AppInstallEvent.class);

    private String eventName;
    private Class<? extends TaskEvent> event;

    public Class<? extends TaskEvent> getEvent() {
        return event;
    }

    /**
     * The setters change the shared enum constant, so a new value is seen everywhere it is used.
     */
    public void setEvent(Class<? extends TaskEvent> event) {
        this.event = event;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    EventType(String eventName, Class<? extends TaskEvent> event) {
        this.eventName = eventName;
        this.event = event;
    }

}
