/*
 * Event that carries the app ApkAskTask should query; when it is left null, the task queries all
 * stored user apps.
 */
package com.lorlebex.antiviruslite.apkask;

import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.task.NamedEvent;

public class ApkAskState extends NamedEvent {
    AppInfo app;

    public ApkAskState(String name) {
        super(name);
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    public AppInfo getApp() {
        return app;
    }
}
