/*
 * Base of all events posted by tasks: holds a type, a done flag that listeners check, and a name
 * that tasks overwrite to report progress.
 */
package com.lorlebex.antiviruslite.task;

public abstract class TaskEvent {
    private EventType eventType;
    private boolean done;
    protected String name;

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
