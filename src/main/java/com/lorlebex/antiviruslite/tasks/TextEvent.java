/*
 * An event identified only by the name handed to NamedEvent.
 */
package com.lorlebex.antiviruslite.tasks;

import com.lorlebex.antiviruslite.task.NamedEvent;

public class TextEvent extends NamedEvent {

    public TextEvent(String name) {
        super(name);

    }

}
