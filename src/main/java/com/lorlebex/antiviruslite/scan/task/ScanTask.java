package com.lorlebex.antiviruslite.scan.task;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.apkask.ApkAskState;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.scan.event.ScanResultEvent;
import com.lorlebex.antiviruslite.task.AppTask;
import com.lorlebex.antiviruslite.task.TaskStatus;
import com.lorlebex.antiviruslite.util.AnalyticsEvents;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.sdk.core.ApkUploader;
import com.lorlebex.sdk.core.ResultListener;
import com.lorlebex.sdk.core.ScanResultHolder;
import com.lorlebex.sdk.data.Region;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatusResult;

import java.util.Collections;
import java.util.List;

/**
 * Scans one added package in the cloud, stores its verdict and posts it as a ScanResultEvent.
 */
public class ScanTask extends AppTask {

    public ScanTask(ApkAskState state) {
        this.result = state;
        taskName = "ScanTask";
    }

    @Override
    public void run() {
        AppInfo app = ((ApkAskState) result).getApp();
        ScanResultEvent event = new ScanResultEvent(false, -1, app);
        if (app != null) {
            ApkUploader apkUploader = new ApkUploader.ApkUploaderBuilder()
                    .withContext(AntivirusApp.getContext())
                    .withRegion(Region.INTL)
                    .withConnectTimeout(AnalyticsEvents.connectTimeout)
                    .withSocketTimeout(AnalyticsEvents.socketTimeout).build();
            com.lorlebex.sdk.data.AppInfo sdkInfo = new com.lorlebex.sdk.data.AppInfo(app.getPackageName());
            sdkInfo.setMd5(app.getMd5());
            sdkInfo.setApkPath(app.getApkPath());
            ScanResultHolder holder = apkUploader.scan(Collections.singletonList(sdkInfo),
                    new ResultListener() {
                        @Override
                        public void onAppResult(ScanResult2 result) {
                        }

                        @Override
                        public void onStatusResult(StatusResult statusResult) {
                        }

                        @Override
                        public void onResultsList(List<ScanResult2> resultList) {
                            AppDataStore.saveSdkAppInfos(resultList, false);
                        }
                    });
            if (holder.isSuccess()) {
                event = new ScanResultEvent(true, holder.getResults().get(0).getRiskLevel(), app);
            }
        }
        status = TaskStatus.COMPLETE;
        dispatchEvent(event);
    }
}
