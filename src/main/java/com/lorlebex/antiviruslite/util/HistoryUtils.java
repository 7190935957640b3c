package com.lorlebex.antiviruslite.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AntivirusDbHelper;
import com.lorlebex.antiviruslite.data.AppInfo;

/**
 * The risk history in table_risk_history: one row per package currently found risky (at the scan
 * sensitivity's level and up, not trusted), with its MD5 as action id and the time it was recorded.
 */
public class HistoryUtils {

    /**
     * Records every app that is risky now, replacing its earlier row.
     */
    public static void updateHistory(Context context) {
        AntivirusDbHelper helper = new AntivirusDbHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            for (AppInfo app : AntivirusApp.getDbManager().getAppInfosAtLeastRisk(AppDataStore.getScanSensitivityLevel())) {
                db.delete("table_risk_history", "column_history_risk_package_name = ?", new String[] { app.getPackageName() });
                ContentValues values = new ContentValues();
                values.put("column_history_action_id", app.getMd5());
                values.put("column_history_risk_package_name", app.getPackageName());
                values.put("column_history_action", "found");
                values.put("column_history_action_time", System.currentTimeMillis());
                db.insert("table_risk_history", null, values);
            }
        } finally {
            helper.close();
        }
    }

    public static void removeFromHistory(Context context, String packageName) {
        AntivirusDbHelper helper = new AntivirusDbHelper(context);
        try {
            helper.getWritableDatabase().delete("table_risk_history", "column_history_risk_package_name = ?", new String[] { packageName });
        } finally {
            helper.close();
        }
    }
}
