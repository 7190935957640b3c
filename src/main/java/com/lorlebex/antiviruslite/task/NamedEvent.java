/*
 * Task event whose name is set at creation and can be changed later to report progress.
 */
package com.lorlebex.antiviruslite.task;

public class NamedEvent extends TaskEvent {

    public NamedEvent(String name) {
        this.name = name;
    }
}
