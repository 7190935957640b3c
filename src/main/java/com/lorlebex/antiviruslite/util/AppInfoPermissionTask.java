/*
 * Fills in each AppInfo's permissions from JSON string arrays held in AntivirusApp.holders, looked
 * up by package name.
 */
package com.lorlebex.antiviruslite.util;

import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;

import java.util.List;

public class AppInfoPermissionTask implements Runnable{

    private List<AppInfo> infos;

    public AppInfoPermissionTask(List<AppInfo> infos) {
        this.infos = infos;
    }

    @Override
    public void run() {

        // Holding the list's own lock for the whole pass makes other code that synchronizes on
        // this list wait until every entry is handled.
        synchronized (infos) {
            for(AppInfo info: infos) {
                ValueHolder valueHolder = AntivirusApp.holders.get(info.getPackageName());
                // Entries with no holder are logged and keep their current permissions.
                if(valueHolder == null) {
                    Log.e("AV", "======> "+info.getVersionName() + " not found in holder");
                } else {
                    info.setPermissions(AppUtils.parseJsonStringArray(valueHolder.value));
                }
            }

            Log.d("AV", "===========> AppInfoDataSource All AppInfo permissions populated.");
        }


    }
}
