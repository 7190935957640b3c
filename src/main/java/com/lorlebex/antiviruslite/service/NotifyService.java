/*
 * Shows a risk dialog for one scan result that arrives as an AppScanInfo in the "RealScanResult"
 * extra of a start Intent. onStartCommand first drops any start that comes within 2 seconds of the
 * last accepted one. It then sends the result to one of three notify methods by risk level. Each
 * of these checks the same notification preference and passes its own picture, title, colour and
 * button texts to showNotification. showNotification sends a broadcast and then shows a
 * system-alert UniversalDialog whose positive button opens the system uninstaller.
 */
package com.lorlebex.antiviruslite.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.common.UniversalDialog;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.sdk.data.AppScanInfo;

public class NotifyService extends Service {
    /**
     * Time in ms of the last start that got past the throttle. It starts at 0, so the first start
     * always passes.
     */
    private long lastNotifyTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Ignore requests that arrive within 2 seconds of the previous one
        if (System.currentTimeMillis() - lastNotifyTime < 2000) {
            // The timestamp moves only on accepted starts. With starts at 0, 1500 and 3000 ms, the
            // one at 1500 is dropped (1500 < 2000) and the one at 3000 passes (3000 - 0 >= 2000).
            return START_STICKY_COMPATIBILITY;
        } else {
            lastNotifyTime = System.currentTimeMillis();
        }
        
        // A null Intent, a missing extra (NullPointerException) or an extra of another type
        // (ClassCastException) is swallowed here, so the start still returns normally without a
        // dialog.
        try {
            AppScanInfo result = (AppScanInfo) intent.getSerializableExtra
                    ("RealScanResult");
            // A level of 8 or more means virus, 6 means grayware and 7 means adware. Any other
            // level, such as 5, shows nothing, yet it has still used up the 2-second window.
            if (result.getRiskLevel() >= 8)
                notifyVirus(result);
            else if (result.getRiskLevel() == 6)
                notifyGrayware(result);
            else if (result.getRiskLevel() == 7) {
                notifyAdware(result);
            }
        } catch (Exception e) {
        }
        
        return START_STICKY_COMPATIBILITY;
    }

    private void notifyVirus(final AppScanInfo result) {
        // All three notify methods read this same key, which defaults to true, so one switch turns
        // off every dialog this service shows.
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            showNotification(this, result.getPackageName(), AppDataStore.getAppLabel(result) + " is " + result.getVirusName(), R.drawable.pic_dialog_virus, R.string.dialog_risky_title, R.color.colorDangerRedDark, R.string.cancel, R.string.uninstall);
        }
    }

    private void showNotification(Context context,final String packageName, String message, int drawable, int title, int color, int negatibeText, int positiveText){
        // This is sent before the dialog is built, so it goes out even if building or showing the
        // dialog throws.
        sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_RISKY"));
        String dialogTittle = getString(title);
        final UniversalDialog dialog = new UniversalDialog(context,
                drawable,
                dialogTittle,
                message,
                color);
        // A dialog created from a Service has no activity window to attach to, so it is given the
        // system-alert window type in order to be shown over other apps.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        View.OnClickListener NegativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        };
        // The positive button closes the dialog first, then asks the system to uninstall the app
        // whose package name was passed in.
        View.OnClickListener PositiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                uninstall.setData(Uri.parse("package:" + packageName));
                uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                // startActivity from a Service context needs FLAG_ACTIVITY_NEW_TASK, because there
                // is no calling activity task to join.
                uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstall);
            }
        };
        dialog.setButtonVisibilities(View.INVISIBLE, View.VISIBLE, View.VISIBLE);
        dialog.setButtonListeners(NegativeListener, null, PositiveListener);
        dialog.setRightButtonText(getString(positiveText));
        dialog.setLeftButtonText(getString(negatibeText));
        // Back and touches outside the dialog do not close it, so only the two visible buttons can
        // dismiss it.
        dialog.setCancelable(false);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Adware differs from the grayware dialog only in its title resource. Both reuse the virus
     * preference, picture, colour and button texts.
     */
    private void notifyAdware(final AppScanInfo result){
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            showNotification(this, result.getPackageName(), AppDataStore.getAppLabel(result) + " is " + result.getVirusName(), R.drawable.pic_dialog_grayware, R.string.dialog_adware_title, R.color.colorRiskYellowLight, R.string.dialog_adware_left, R.string.dialog_adware_right);
        }
    }

    private void notifyGrayware(final AppScanInfo result){
        boolean isEnableNotification = AppDataStore.getBooleanPref(
                "pref_key_notification_virus", true);
        if (isEnableNotification) {
            showNotification(this, result.getPackageName(), AppDataStore.getAppLabel(result) + " is " + result.getVirusName(), R.drawable.pic_dialog_grayware, R.string.dialog_grayware_na_title, R.color.colorRiskYellowLight, R.string.dialog_adware_left, R.string.dialog_adware_right);
        }
    }

}
