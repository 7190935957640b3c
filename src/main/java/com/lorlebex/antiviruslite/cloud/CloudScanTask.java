/*
 * Sends the stored app list to a cloud scanner and turns the answer into risk records. When the
 * state event is disabled, the task only reports itself done. Otherwise it saves the task row,
 * builds an uploader for the INTL region with the shared timeouts, and scans. The listener
 * callbacks finish the task, not run, so run can return before any result arrives. A results list
 * updates stored app data, then the grayware and virus counts each become a risk record.
 */
package com.lorlebex.antiviruslite.cloud;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.data.RiskRecord;
import com.lorlebex.antiviruslite.data.RiskType;
import com.lorlebex.antiviruslite.task.AppTask;
import com.lorlebex.antiviruslite.task.TaskStatus;
import com.lorlebex.antiviruslite.util.AnalyticsEvents;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.sdk.core.ApkUploader;
import com.lorlebex.sdk.core.ResultListener;
import com.lorlebex.sdk.data.Region;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatusResult;

import java.util.List;

public class CloudScanTask extends AppTask {

    public CloudScanTask(CloudScanState result) {
        this.result = result;
        taskName = "CloudScanTask";

    }

    @Override
    public void run() {

        // A disabled scan finishes at once with the event done, giving listeners the same
        // completion signal as a real scan.
        if (!((CloudScanState)result).isEnabled()) {
            result.setDone(true);
            dispatchEvent(result);
            status = TaskStatus.COMPLETE;
            AntivirusApp.getDbManager().updateTask(this);
            return;
        }

        try {
            AntivirusApp.getDbManager().insertTask(this);
            ApkUploader apkUploader = new ApkUploader.ApkUploaderBuilder()
                    .withContext(AntivirusApp.getContext())
                    .withRegion(Region.INTL)
                    .withConnectTimeout(AnalyticsEvents.connectTimeout)
                    .withSocketTimeout(AnalyticsEvents.socketTimeout).build();
            apkUploader.scan(PackageUtils.toSdkAppInfos(AppDataStore.loadSdkAppInfos()), new ResultListener() {
                @Override
                public void onAppResult(ScanResult2 scanResult) {
                }

                @Override
                public void onResultsList(List<ScanResult2> apps) {
                    // A null list ends the callback without marking the task done or posting the
                    // event.
                    if (apps != null) {
                        AppDataStore.saveSdkAppInfos(apps, false);

                        // Queried after saveSdkAppInfos so the counts reflect this scan's scores.
                        List<AppInfo> graywareApps = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7);
                        if (graywareApps.size() > 0) {
                            RiskRecord riskRecord = new RiskRecord(RiskType.Grayware, "" + graywareApps.size());
                            AntivirusApp.getDbManager().insertRisk(riskRecord);
                        } else if (graywareApps.size() == 0) {
                            RiskRecord riskRecord = new RiskRecord(RiskType.Grayware, "" + graywareApps.size());
                            AntivirusApp.getDbManager().insertRisk(riskRecord);
                            AntivirusApp.getDbManager().resolveRisk(RiskType.Grayware);
                        }

                        List<AppInfo> virusApps = AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8);
                        ((CloudScanState) result).setThreatCount(virusApps.size());
                        // As with grayware, a zero count is still inserted and then resolved,
                        // while a positive count is left open.
                        if (virusApps.size() > 0) {
                            RiskRecord riskRecord = new RiskRecord(RiskType.Virus, "" + virusApps.size());
                            AntivirusApp.getDbManager().insertRisk(riskRecord);
                        } else {
                            RiskRecord riskRecord = new RiskRecord(RiskType.Virus, "" + virusApps.size());
                            AntivirusApp.getDbManager().insertRisk(riskRecord);
                            AntivirusApp.getDbManager().resolveRisk(RiskType.Virus);
                        }
                        // Example: 2 virus apps and 1 grayware app give "Cloud found 2 virus 1
                        // grayware".
                        result.setName("Cloud found " + virusApps.size() + " virus " + graywareApps.size() + " grayware");
                        result.setDone(true);
                        dispatchEvent(result);
                        status = TaskStatus.COMPLETE;
                        AntivirusApp.getDbManager().updateTask(CloudScanTask.this);
                    }
                }

                @Override
                public void onStatusResult(StatusResult statusResult) {
                    // A status result ends the task as if nothing was found, reporting 0 viruses.
                    status = TaskStatus.COMPLETE;
                    AntivirusApp.getDbManager().updateTask(CloudScanTask.this);
                    result.setDone(true);
                    result.setName("Cloud found 0 virus");
                    dispatchEvent(result);
                }
            });
        } catch (Exception e) {
            // Any failure while building or starting the scan also completes the task and reports
            // 0 viruses, so waiting listeners still get a done event.
            status = TaskStatus.COMPLETE;

            AntivirusApp.getDbManager().updateTask(this);

            e.printStackTrace();
            result.setDone(true);
            result.setName("Cloud found 0 virus");
            dispatchEvent(result);
        }
    }
}
