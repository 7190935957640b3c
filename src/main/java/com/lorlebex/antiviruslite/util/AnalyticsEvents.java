/*
 * Builds small task objects for three named events and hands each to the shared TaskExecutor
 * singleton: the app-info and APK-ask tasks go through runOnce, while the cloud-scan task goes
 * through submit. It also holds two public timeout values and a logging helper that frames a title
 * under the AV tag.
 */
package com.lorlebex.antiviruslite.util;

import android.util.Log;

import com.lorlebex.antiviruslite.apkask.ApkAskState;
import com.lorlebex.antiviruslite.apkask.ApkAskTask;
import com.lorlebex.antiviruslite.appinfo.AppInfoKey;
import com.lorlebex.antiviruslite.appinfo.GenAppInfoTask;
import com.lorlebex.antiviruslite.cloud.CloudScanState;
import com.lorlebex.antiviruslite.cloud.CloudScanTask;
import com.lorlebex.antiviruslite.task.TaskExecutor;

public class AnalyticsEvents {

    public static int connectTimeout = 5000;
    public static int socketTimeout = 7000;

    /**
     * Writes three error-level lines (a fixed rule, the title, then the rule again) so the title
     * stands out in the log.
     */
    public static void logDivider(String title){
        Log.e(TAG,"<=====================================>");
        Log.e(TAG,title);
        Log.e(TAG,"<=====================================>");
    }

	private static final String TAG = "AV";

	public static void sendAppInfoEvent(){
		AppInfoKey key = new AppInfoKey("GenAppInfoEvent");
		GenAppInfoTask task = new GenAppInfoTask(key);
		TaskExecutor.getInstance().runOnce(task);
	}
	
	/**
	 * enabled is passed through to the state unchanged.
	 */
	public static void sendCloudScanEvent(boolean enabled) {
		CloudScanState state = new CloudScanState("CloudScanEvent");
		state.setEnabled(enabled);
		CloudScanTask task = new CloudScanTask(state);
		TaskExecutor.getInstance().submit(task);
	}
	
	public static void sendApkAskEvent() {
		ApkAskState state = new ApkAskState("ApkAskEvent");
		// The ask state is given an explicit null app before the task is built from it.
		state.setApp(null);
		ApkAskTask task = new ApkAskTask(state);
		TaskExecutor.getInstance().runOnce(task);
	}

}
