/*
 * Named progress event posted by GenAppInfoTask while it builds app records.
 */
package com.lorlebex.antiviruslite.appinfo;

import com.lorlebex.antiviruslite.task.NamedEvent;

public class AppInfoKey extends NamedEvent {
    public AppInfoKey(String name) {
        super(name);
    }
}
