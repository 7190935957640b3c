package com.lorlebex.antiviruslite;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.lorlebex.antiviruslite.data.AppInfoDataSource;
import com.lorlebex.antiviruslite.util.ValueHolder;
import com.lorlebex.sdk.service.ServiceWifiChange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: gives every part the application context and the one app data store.
 */
public class AntivirusApp extends Application {

    /**
     * Permissions JSON per package name, read by AppInfoPermissionTask.
     */
    public static Map<String, ValueHolder> holders = new ConcurrentHashMap<String, ValueHolder>();

    /**
     * Set by AntivirusDbHelper when an upgrade added the certificate columns, and when the
     * latest schema was created or reached.
     */
    public static boolean certColumnsAdded = false;
    public static boolean latestSchemaApplied = false;

    private static AntivirusApp instance;
    private static AppInfoDataSource dataSource;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataSource = new AppInfoDataSource(this);
        dataSource.openDatabase(this);
        // Hands each Wi-Fi network state broadcast, extras included, to the safe Wi-Fi check.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.startService(new Intent(intent).setClass(context, ServiceWifiChange.class));
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public static AntivirusApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static AppInfoDataSource getDbManager() {
        return dataSource;
    }
}
