/*
 * Handles the system broadcasts for added, removed and replaced packages, keeps the app database
 * in step with them, and shows risk dialogs for scan results. For an added package it builds an
 * AppInfo, saves it through AppDataStore, submits a ScanTask to TaskExecutor and broadcasts
 * COM.LORLEBEX.PACKAGE_ADDED. For a removed package it reads and deletes the stored row,
 * broadcasts COM.LORLEBEX.PACKAGE_REMOVED and updates the history. For a replaced package it only
 * rewrites the stored row. The service stays registered on EventBus from onCreate to onDestroy,
 * and onMessageEvent turns each valid ScanResultEvent into a system-alert dialog, filtered by the
 * scan-sensitivity setting.
 */
package com.lorlebex.antiviruslite.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.apkask.ApkAskState;
import com.lorlebex.antiviruslite.common.UniversalDialog;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.scan.event.ScanResultEvent;
import com.lorlebex.antiviruslite.scan.task.ScanTask;
import com.lorlebex.antiviruslite.task.TaskExecutor;
import com.lorlebex.antiviruslite.util.HistoryUtils;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.sdk.data.AppScanInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Used for receiving Intents from package add, remove or replace on system.
 */
public class ServicePkgChange extends Service {
    /**
     * A reused buffer that is cleared on each start with an action. It holds at most the one
     * AppInfo handed to saveAppInfos.
     */
    List<AppInfo> scanList = new ArrayList<AppInfo>();
    List<AppScanInfo> resultList = new ArrayList<AppScanInfo>();
    /**
     * Reset on every start command. The scan-result handlers read the package and app name from
     * the event, which carries the app info its scan was queued with.
     */
    AppInfo currentInfo;
    /**
     * The stored info of the most recently removed package and the time of that removal. Each
     * removal overwrites both.
     */
    AppInfo previousInfo = null;
    long removedTime = 0;
    private static final String TAG = "ServicePkgChange";
    
    private long scanTimeout = 1000 * 45;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is paired with the unregister in onDestroy, so scan results reach this
        // instance only while the service exists, and it is registered once per instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentInfo = null;
        if (intent != null) {
            String action = intent.getAction();

            // A start without an action returns here, before scanList is cleared.
            if (action == null)
                return -1;
            scanList.clear();

            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Without a data URI there is no package name, so nothing is saved, scanned or
                // broadcast.
                if (intent.getData() == null) {
                    HashMap<String, String> json = new HashMap<String, String>();
                    json.put("package_name", "n/a");
                    return -1;
                }
                // For a data URI of "package:com.example.app", the scheme-specific part is
                // "com.example.app".
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                Log.i(TAG, "Package Added = " + packageName);

                PackageInfo packInfo = PackageUtils.getPackageInfo(this, packageName);
                if (packInfo != null) {
                    currentInfo = PackageUtils.buildAppInfo(this, packInfo);

                    // buildAppInfo may return null. In that case nothing is added or saved, but
                    // the steps below still run.
                    if (currentInfo != null) {
                        scanList.add(currentInfo);
                        // Insert scan request into db for monitoring

                        boolean isInsertOk = AppDataStore.saveAppInfos(scanList);
                        // A failed save is only logged. The scan task and the broadcast below are
                        // still issued.
                        if (isInsertOk) {
                            Log.d(TAG, currentInfo.getAppName() + "insert ok");

                            if (currentInfo.getVersionName()!= null){
                                Log.d("SPC new Version: ", currentInfo.getVersionName() );
                                Log.d("SPC new LastUpdate: ", ""+ currentInfo.getLastUpdate() );
                            }
                        } else {
                            Log.d(TAG, "Skip the scan due to get appinfo save failure" + " : " + currentInfo.getAppName());
                        }
                    }

                } else {
                    Log.w(TAG, "Skip the scan due to get packinfo failure : " + packageName);
                }

                // step 1, queue a scan task for the added package
                final ApkAskState apkAskEvent = new ApkAskState("ApkAskEvent");
                // currentInfo is still null here when the package info could not be read or built,
                // and the task is submitted with that null app.
                apkAskEvent.setApp(currentInfo);
                ScanTask scanTask = new ScanTask(apkAskEvent);
                TaskExecutor.getInstance().submit(scanTask);

                // step 2, notify package event
                Intent broadcastIntent = new Intent("COM.LORLEBEX.PACKAGE_ADDED");
                broadcastIntent.putExtra("package", packageName);
                sendBroadcast(broadcastIntent);
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                try {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    Log.d("SPC pkg removed", packageName);
                    // The stored row is read before the delete below, because afterwards it is
                    // gone.
                    previousInfo  = AntivirusApp.getDbManager().getAppInfo(packageName); // Info stored in the DB before removal
                    removedTime =  System.currentTimeMillis();
                    // From here on, any exception (for example a null data URI or a null
                    // previousInfo) ends the branch silently and skips the remaining steps in
                    // order: delete, broadcast and history update.
                    Log.d("SPC prevInfo: ", previousInfo.toString());
                    // Remove scan request from db for monitoring if the package
                    // is
                    // removed.
                    AntivirusApp.getDbManager().deleteAppInfo(packageName);

                    // step 2, notify package event
                    Intent broadcastIntent = new Intent("COM.LORLEBEX.PACKAGE_REMOVED");
                    broadcastIntent.putExtra("package", packageName);
                    sendBroadcast(broadcastIntent);

                    HistoryUtils.updateHistory(this);
                    HistoryUtils.removeFromHistory(this, packageName);

                } catch (Exception e) {
                }

            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // A replaced package queues no scan and sends no broadcast; only its stored row is
                // refreshed. If buildAppInfo returns null, toString throws and the update is
                // skipped.
                try {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    PackageInfo packInfo = PackageUtils.getPackageInfo(this, packageName);
                    if (packInfo != null) {
                        currentInfo = PackageUtils.buildAppInfo(this, packInfo);
                        Log.d("SPC replaced pkg: ", currentInfo.toString());
                        // Insert scan request into db for monitoring if the
                        // package is replaced.
                        AntivirusApp.getDbManager().updateAppInfo(currentInfo);
                    } else {
                        Log.w(TAG, "Skip the scan due to get packinfo failure : " + packageName);
                    }
                } catch (Exception e) {
                }

            }

        }
        // A null Intent, as can arrive when the system restarts a sticky service, skips every
        // branch and ends here.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivered on the main thread, which building and showing the dialogs needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResultEvent event) {
        // Sensitivity controls which results get a dialog. At 2 (the default) virus, adware and
        // grayware all show; at 1 virus and adware show; at 0 only virus shows.
        int scanSensi = AppDataStore.getIntPref("pref_key_settings_scan_sensitivity_level", 2); //Default level 2
        // Invalid events are dropped before the sensitivity rules, so they never produce a dialog.
        if (!event.isValid())
            return;
        if (event.isVirus()) {
            Log.w(TAG, "scan result: virus found by cloud");
            notifyVirusFound(event);
        } else if (event.isAdware()) {
            Log.d(TAG, "isAdware, Scan Sensitive: "+scanSensi);
            if (scanSensi != 0 ){
                notifyAdwareFound(event);
                Log.w(TAG, "scan result: grayware found by cloud");
            }
        } else if (event.isGraywareNa()) {
            Log.d(TAG, "isGraywareNa, Scan Sensitive: "+scanSensi);
            if (scanSensi == 2){
                notifyGraywareFound(event);
                Log.w(TAG, "scan result: na grayware found by local");
            }
        }
    }

    /**
     * Names the app from the event, not from currentInfo, which a later start command resets.
     */
    private void notifyVirusFound(ScanResultEvent event) {
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            // The message uses the app name carried by the event, followed by a string resource.
            showNotification(this, event.getApp().getPackageName(), event.getApp().getAppName() + " " + getString(R.string.is_risky), R.drawable.pic_dialog_virus, R.string.dialog_risky_title, R.color.colorDangerRedDark, R.string.cancel, R.string.uninstall);
            // The broadcast is sent only when the preference lets the dialog show, and after show
            // has been called.
            sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_RISKY"));
        }
    }

    /**
     * The same dialog as NotifyService builds, but without the broadcast. Each caller here sends
     * that broadcast itself after this returns.
     */
    private void showNotification(Context context,final String packageName, String message, int drawable, int title, int color, int negatibeText, int positiveText){
        String dialogTittle = getString(title);
        final UniversalDialog dialog = new UniversalDialog(context,
                drawable,
                dialogTittle,
                message,
                color);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        View.OnClickListener NegativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        };
        View.OnClickListener PositiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                uninstall.setData(Uri.parse("package:" + packageName));
                uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstall);
            }
        };
        dialog.setButtonVisibilities(View.INVISIBLE, View.VISIBLE, View.VISIBLE);
        dialog.setButtonListeners(NegativeListener, null, PositiveListener);
        dialog.setRightButtonText(getString(positiveText));
        dialog.setLeftButtonText(getString(negatibeText));
        dialog.setCancelable(false);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Adware and grayware dialogs share the virus preference key, so turning it off silences all
     * three kinds.
     */
    private void notifyAdwareFound (ScanResultEvent event){
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            showNotification(this, event.getApp().getPackageName(), event.getApp().getAppName() + " " + getString(R.string.dialog_adware_desc), R.drawable.pic_dialog_grayware, R.string.dialog_adware_title, R.color.colorRiskYellowLight, R.string.dialog_adware_left, R.string.dialog_adware_right);
            sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_RISKY"));
        }
    }

    private void notifyGraywareFound (ScanResultEvent event){
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            showNotification(this, event.getApp().getPackageName(), event.getApp().getAppName() + " " + getString(R.string.dialog_grayware_na_desc), R.drawable.pic_dialog_grayware, R.string.dialog_grayware_na_title, R.color.colorRiskYellowLight, R.string.dialog_adware_left, R.string.dialog_adware_right);
            sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_RISKY"));
        }
    }
}
