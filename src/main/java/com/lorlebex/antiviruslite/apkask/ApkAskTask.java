/*
 * Sends one ask request for app data and posts its state event when done. run renames the event,
 * sends the request through scanApk, then marks the event done and posts it on the event bus.
 * scanApk catches every exception, so the done event is posted whether or not the request
 * succeeded.
 */
package com.lorlebex.antiviruslite.apkask;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.task.AppTask;
import com.lorlebex.antiviruslite.util.AnalyticsEvents;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class ApkAskTask extends AppTask {
    public ApkAskTask(ApkAskState result) {
        this.result = result;
        taskName = "ApkAskTask";
    }

    @Override
    public void run() {

        result.setName("ApkAskTask Start");
        scanApk(((ApkAskState) result).getApp());
        result.setName("ApkAskTask Finish");
        result.setDone(true);
        dispatchEvent(result);

        AnalyticsEvents.logDivider("Apk ask finish");
    }

    private void scanApk(AppInfo appInfo) {
        try {
            List<AppInfo> appInfoList = new ArrayList<AppInfo>();
            if (appInfo != null) {
                appInfoList.add(appInfo);
            } else {
                // No single app was given, so the request covers every user app held in the local
                // store.
                appInfoList = AppDataStore.loadUserAppInfos();
            }

            PackageUtils.saveInterestList(PackageUtils.parseAskResult(
                    PackageUtils.sendAskRequest(AntivirusApp.getContext().getPackageName(), appInfoList)).getApps());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
