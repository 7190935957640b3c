/*
 * Static helpers for checking a Wi-Fi connection, scheduling a repeating upload alarm and testing
 * strings for blankness.
 */
package com.lorlebex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlebex.sdk.service.ServiceApkUpload;

public class SdkUtils {

    private static int uploadRequestCode = 0x100101;
    private static int scanRequestCode = 0x100102;
    private static int reportRequestCode = 0x100103;

    private static String blankPadding = "                                             ";

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI lookups go through the older ConnectivityManager API, which reports per
        // network type.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without Wi-Fi hardware return no network info
        return wifi != null && wifi.isConnected();
    }


    public static void scheduleUploadAlarm(Context context) {
        Intent intent = new Intent(context, ServiceApkUpload.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call.
        // setRepeating therefore replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device. The alarm first fires now and then every 300000 ms,
        // which is 5 minutes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                300000L, pendingIntent);
    }

    /**
     * Returns true if the string is null or contains only whitespace.
     */
    public static boolean isBlank(String string) {
        // Whitespace-only strings count as blank, so "   " trims to "" and returns true.
        return string == null || string.trim().equals("");
    }

}
