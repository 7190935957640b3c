/*
 * Persists app scan records, risk records and scheduled tasks in SQLite through AntivirusDbHelper.
 * A single writable SQLiteDatabase handle is opened by openDatabase, or by whichever method first
 * finds the field null, and is then shared by every method. App rows in the Antivirus table are
 * found by package name. Batch inserts and saves create them, batchUpdateMd5 and the update
 * methods fill in hashes and scan results, and the query methods rebuild AppInfo objects through
 * cursorToAppInfo. Batch writes and deletes run inside a transaction that endTransaction closes in
 * a finally block, so a write that throws before setTransactionSuccessful is rolled back as a
 * whole. Risk and task rows live in table_risk and table_task, with their enum states stored by
 * ordinal.
 */
package com.lorlebex.antiviruslite.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lorlebex.antiviruslite.task.AppTask;
import com.lorlebex.antiviruslite.task.TaskStatus;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.AppInfoPermissionTask;
import com.lorlebex.antiviruslite.util.AppUtils;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.sdk.data.AppCertificate;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.AppScanInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoDataSource {

    /**
     * Built by the constructor; openDatabase and the lazy-open checks take the writable handle
     * from it.
     */
    private AntivirusDbHelper dbHelper;
    /**
     * Shared writable handle, null until openDatabase or the first data method that finds it null
     * calls getWritableDatabase.
     */
    private SQLiteDatabase database = null;

    /**
     * Projection for app queries. cursorToAppInfo reads these columns by name, but
     * getNonSystemAppInfos logs positions 4 and 7 (display_name and app_is_system), so reordering
     * this array changes that log.
     */
    private String[] appColumns = { "_id", "md5",
            "apk_path", "package_name",
            "display_name", "risk_score",
            "apk_size", "app_is_system",
            "app_is_local_scanned", "app_is_trusted",
            "app_is_locked", "apk_version",
            "app_type", "payment_risk", "payment_is_trusted",
            "virus_name", "permissions",
            "summary", "cert_list",
            "app_is_legit" };

    private String[] webFilterColumns = { "domain", "userid",
            "category", "desc",
            "webfiltercategory", "state",
            "timestamp", "count" };

    /**
     * Projection read by getRiskByType.
     */
    private String[] riskColumns = { "column_risk_type", "column_risk_title",
            "column_risk_desc", "column_risk_score",
            "column_risk_level", "column_risk_state", "column_risk_time" };

    private String[] ignoreColumns = { "domain", "ignore_time" };

    /**
     * Projection read by getTaskByName.
     */
    private String[] taskColumns = { "column_task_name", "column_task_time",
            "column_task_state", "column_task_priority" };

    /**
     * Only creates the helper; no database is opened until openDatabase or a data method needs
     * one.
     */
    public AppInfoDataSource(Context context) {
        if (dbHelper == null) {
            dbHelper = new AntivirusDbHelper(context);
        } else {
            dbHelper.close();
            dbHelper = new AntivirusDbHelper(context);
        }
    }

    /**
     * Returns at once when a handle already exists, so repeated calls cost nothing. On
     * SQLException the assignment never happened, so the field stays null and the next data method
     * tries getWritableDatabase again.
     */
    public synchronized void openDatabase(Context context) {
        if (database != null)
            return;
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            if (database != null) {
                database.close();
                dbHelper.close();
                database = null;
            }
        }
    }

    /**
     * Called from finally blocks: the transaction commits only if setTransactionSuccessful ran
     * first and rolls back otherwise. An exception here, such as ending a transaction that
     * beginTransaction never started, is logged rather than thrown, so it cannot replace the
     * exception already in flight.
     */
    private synchronized void endTransaction(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase != null) {
            try {
                sqLiteDatabase.endTransaction();
            } catch (Exception ex) {
                Log.d("AV", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes each item with insertAppInfo inside one transaction. Exceptions from the transaction
     * calls reach the caller after endTransaction has rolled the batch back.
     */
    public boolean saveAppInfoList(List<AppInfo> appInfoList) {
        Log.d("AV", "======> AppInfoDataSource.saveAppInfoList");
        int cout = appInfoList.size();
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            for (AppInfo appInfo : appInfoList) {
                Log.d("AV", "saveNewAppInfoList = " + appInfo.getPackageName() + "," + appInfo.getMd5() + ", " +
                        appInfo.getRiskLevel() + ", " + appInfo.getVirusName()
                        + " saved.");
                insertAppInfo(appInfo);
                // Counts down once per item. insertAppInfo only logs a failed row, so the result
                // is true whenever the loop visits every item; for example, 3 items give 2, 1, 0
                // and the method returns true.
                cout--;
            }

            // Reached only when every insert call returned; otherwise the finally block rolls the
            // whole batch back.
            database.setTransactionSuccessful();
        } finally {
            endTransaction(database);
        }
        return cout == 0;
    }

    /**
     * Upserts rows with one compiled statement that is reused for every item, so no ContentValues
     * object is built per row. Any exception, including binding a null package name or APK path,
     * skips setTransactionSuccessful, so the whole batch rolls back; the error is printed, not
     * thrown.
     */
    public void batchInsertAppInfoList(List<AppInfo> appList) {
        Log.d("AV", "==========> AppInfoDataSource.batchInsertAppInfoList");
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            // md5 is not among the columns written here; batchUpdateMd5 sets it afterwards by
            // package name.
            SQLiteStatement stmt = database.compileStatement(
                    "INSERT OR REPLACE INTO Antivirus (package_name, display_name, apk_path, apk_size, apk_version, app_is_system, permissions, cert_list,app_is_legit, app_is_trusted, payment_is_trusted, risk_score, app_is_locked) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?,?, ?, ?);");
            for (AppInfo appInfo : appList) {
                stmt.bindString(1, appInfo.getPackageName());
                // Binds "" for a missing name, because bindString rejects null.
                String appName = appInfo.getAppName() != null ? appInfo.getAppName() : "";
                stmt.bindString(2, appName);
                stmt.bindString(3, appInfo.getApkPath());
                stmt.bindLong(4, appInfo.getApkSize());
                // Falls back to "n/a" for the same reason.
                String versionName = appInfo.getVersionName() != null ? appInfo.getVersionName() : "n/a";
                stmt.bindString(5, versionName);
                stmt.bindLong(6, appInfo.isSystemApp() ? 1 : 0);
                String[] permissionAry = appInfo.getPermissions();
                // A null permission array is stored as "[]" by toJsonArray.
                stmt.bindString(7, toJsonArray(permissionAry));
                stmt.bindString(8, AppUtils.toJson(appInfo.getCertificates()));
                // Every inserted row starts in the UNKNOWN legit state, whatever the AppInfo
                // holds.
                stmt.bindLong(9, com.lorlebex.sdk.data.LegitState.UNKNOWN.getValue());
                stmt.bindLong(10, appInfo.isTrusted() ? 1 : 0);
                // Index 11 is payment_is_trusted and index 13 is app_is_locked. isLocked and
                // isLegit are stored there, which is the same pairing cursorToAppInfo reads back.
                stmt.bindLong(11, appInfo.isLocked() ? 1 : 0);

                stmt.bindLong(12, appInfo.getRiskLevel());
                stmt.bindLong(13, appInfo.isLegit() ? 1 : 0);

                stmt.execute();
                // Clears the previous row's values so that none of them carry into the next
                // execute.
                stmt.clearBindings();

            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction(database);
        }
    }

    /**
     * Sets the md5 of each package named as a key in the map, all in one transaction. Entries with
     * a null md5 are logged and skipped, and a package that has no row updates nothing.
     */
    public void batchUpdateMd5(Map<String, String> map) {
        Log.d("AV", "==========> AppInfoDataSource.batchUpdateMD5InAppInfoList");

        String pkg = null;
        String md5 = null;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            SQLiteStatement stmt = database.compileStatement(
                    "UPDATE Antivirus SET md5 = ? WHERE package_name = ?;");
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                pkg = iterator.next();
                md5 = map.get(pkg);
                if (md5 == null) {
                    Log.e("AV", pkg + "'s md5 is null");
                    Map<String, String> errorInfoMap = new HashMap<String, String>();
                    errorInfoMap.put("package_name", "" + pkg);
                } else {
                    stmt.bindString(1, md5);
                    stmt.bindString(2, pkg);
                    stmt.execute();
                    stmt.clearBindings();
                }

            }
            // Reached only when every entry went through. A constraint violation or any other
            // exception jumps past this line, so endTransaction rolls back all md5 updates in the
            // batch.
            database.setTransactionSuccessful();
        } catch (SQLiteConstraintException ex) {
            Map<String, String> errorInfoMap = new HashMap<String, String>();
            errorInfoMap.put("package_name", "" + pkg);
            errorInfoMap.put("md5", md5);
        } catch (Exception ex) {
        } finally {
            endTransaction(database);
        }

    }

    /**
     * Applies updateScanResult to each result in one transaction and returns true only when all of
     * them were processed. Holding the list's monitor stops other code that synchronizes on the
     * same list from changing it mid-loop. An exception that escapes the loop leaves cout above
     * zero, so the method returns false and the batch rolls back.
     */
    public boolean updateAppInfoList(List<? extends AppScanInfo> resultList, boolean resetTrusted) {
        Log.d("AV", "=======> AppInfoDataSource.updateAppInfoList()");
        int cout = resultList.size();
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            synchronized (resultList) {
                for (AppScanInfo result : resultList) {
                    updateScanResult(result, resetTrusted);
                    cout--;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            endTransaction(database);
        }
        return cout == 0;
    }

    /**
     * Rewrites the stored fields of an existing row found by package name. It never inserts, so an
     * unknown package gives 0 rows updated. Returns the affected row count, or -1 when an
     * exception was caught.
     */
    public long updateAppInfo(AppInfo appinfo) {
        long result = -1;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("display_name", appinfo.getAppName());
            values.put("apk_path", appinfo.getApkPath());
            values.put("apk_size", appinfo.getApkSize());
            // Booleans are stored as 1 or 0. app_is_local_scanned takes isSystem, app_is_locked
            // takes isLegit and payment_is_trusted takes isLocked; cursorToAppInfo reads these
            // columns back into the same properties.
            values.put("app_is_system", appinfo.isSystemApp());
            values.put("app_is_local_scanned", appinfo.isSystem());
            values.put("app_is_trusted", appinfo.isTrusted());
            values.put("app_is_locked", appinfo.isLegit());
            values.put("risk_score", appinfo.getRiskLevel());
            values.put("apk_version", appinfo.getVersionName());
            values.put("payment_is_trusted", appinfo.isLocked());
            values.put("summary", toJsonArray(appinfo.getSummaryItems()));
            // The legit state is reset to UNKNOWN on every rewrite.
            values.put("app_is_legit", com.lorlebex.sdk.data.LegitState.UNKNOWN.getValue());
            // A null virus name leaves the stored one unchanged rather than clearing it.
            if (appinfo.getVirusName() != null)
                values.put("virus_name", appinfo.getVirusName());
            result = database.update("Antivirus", values, "package_name = ?", new String[] { String.valueOf(appinfo.getPackageName()) });
            if (result == -1 || result == 0) {
                Log.e("AV", "replacing (" + appinfo.getPackageName() + " failed.");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes one scan result onto the row with the same package name: the risk score, the JSON
     * summary, the legit state reset to UNKNOWN, and the virus name when one is present. With
     * resetTrusted true the trust flag is also set to 0, so the app appears again in queries that
     * filter on app_is_trusted = 0. Returns the updated row count, or -1 on error.
     */
    private long updateScanResult(AppScanInfo result, boolean resetTrusted) {
        long ret = -1;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            if(resetTrusted)
                values.put("app_is_trusted", false);

            values.put("risk_score", result.getRiskLevel());

            String summary = toJsonArray(result.getSummaryItems());
            values.put("summary", summary);
            values.put("app_is_legit", com.lorlebex.sdk.data.LegitState.UNKNOWN.getValue());
            if (result.getVirusName() != null)
                values.put("virus_name", result.getVirusName());
            ret = database.update("Antivirus", values, "package_name = ?", new String[] { String.valueOf(result.getPackageName()) });
            if (ret == -1 || ret == 0) {
                Log.e("AV", "replacing (" + result.getPackageName() + " failed.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes a full row with CONFLICT_REPLACE, so a row that collides on a unique constraint is
     * replaced instead of the insert failing. It uses the database field without opening it;
     * saveAppInfoList opens it first. Returns the new row id, or -1 when the row was rejected or
     * an exception was swallowed.
     */
    private long insertAppInfo(AppInfo appInfo) {
        long ret = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("md5", appInfo.getMd5());
            values.put("package_name", appInfo.getPackageName());
            values.put("display_name", appInfo.getAppName());
            values.put("apk_path", appInfo.getApkPath());
            values.put("apk_size", appInfo.getApkSize());
            values.put("app_is_system", appInfo.isSystemApp());
            values.put("app_is_local_scanned", appInfo.isSystem());
            values.put("risk_score", appInfo.getRiskLevel());
            values.put("apk_version", appInfo.getVersionName());
            values.put("cert_list", AppUtils.toJson(appInfo.getCertificates()));
            values.put("app_is_trusted", appInfo.isTrusted());
            values.put("app_is_locked", appInfo.isLegit());
            values.put("payment_is_trusted", appInfo.isLocked());
            values.put("app_is_legit", com.lorlebex.sdk.data.LegitState.UNKNOWN.getValue());
            if (appInfo.getVirusName() != null)
                values.put("virus_name", appInfo.getVirusName());
            values.put("summary", toJsonArray(appInfo.getSummaryItems()));
            values.put("permissions", toJsonArray(appInfo.getPermissions()));
            values.put("app_is_locked", appInfo.isLegit());
            ret = database.insertWithOnConflict("Antivirus", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (ret == -1) {
                Log.e("AV", "insert (" + appInfo.getPackageName() + " failed.");
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Serialises a string array to JSON text; for example, {"x","y"} gives ["x","y"], and null
     * gives "[]". cursorToAppInfo passes the stored summary back to AppUtils.parseJsonStringArray.
     */
    private String toJsonArray(String[] permissions) {
        if (permissions == null)
            return "[]";
        JSONArray ja = new JSONArray(Arrays.asList(permissions));
        return ja.toString();
    }

    /**
     * Deletes every app row in one transaction. Errors are swallowed, and the rollback leaves the
     * table as it was.
     */
    public synchronized void clearAppInfos() {
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            database.execSQL("DELETE FROM Antivirus");
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            endTransaction(database);
        }
    }

    /**
     * Removes the row for one package, and a package with no row deletes nothing. String.valueOf
     * turns a null id into the text "null" instead of failing.
     */
    public void deleteAppInfo(String packageId) {
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();
            database.delete("Antivirus", "package_name = ?", new String[] { String.valueOf(packageId) });
            database.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            endTransaction(database);
        }
    }

    /**
     * Returns the first row for the package in display-name order, or null when no row exists or
     * the query throws.
     */
    public AppInfo getAppInfo(String packageId) {
        AppInfo appInfo;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            String[] args = new String[] { packageId };
            Cursor c = database.query("Antivirus", appColumns, "package_name = ?", args, null, null, "display_name");
            c.moveToFirst();
            if (!c.isAfterLast()) {
                appInfo = cursorToAppInfo(c);
                c.close();
            } else {
                c.close();
                return null;
            }
        } catch (Exception e) {
            appInfo = null;
        }
        return appInfo;
    }

    /**
     * Returns every app row, smallest APK first, or an empty list when nothing is stored. On an
     * error, the rows read so far are returned.
     */
    public List<AppScanInfo> getAllAppInfos() {
        List<AppScanInfo> result = new ArrayList<AppScanInfo>();

        Cursor c;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            c = database.query("Antivirus", appColumns, null, null, null, null, "apk_size");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                result.add(cursorToAppInfo(c));
                c.moveToNext();
            }
            // Make sure to close the cursor
            c.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The stored apps as the SDK scans them: package, MD5, APK path and size, risk score and
     * system flag.
     */
    public List<ScanResult2> loadSdkAppInfos() {
        // ScanResult2 here is the imported SDK class, not the same-named class in this package,
        // because a single-type import shadows types from the same package.
        List<ScanResult2> result = new ArrayList<ScanResult2>();
        for (AppScanInfo info : getAllAppInfos()) {
            ScanResult2 sdkInfo = new ScanResult2(info.getPackageName(), info.getMd5());
            sdkInfo.setApkPath(info.getApkPath());
            sdkInfo.setApkSize(info.getApkSize());
            sdkInfo.setRiskLevel(info.getRiskLevel());
            sdkInfo.setSystemApp(info.isSystemApp());
            result.add(sdkInfo);
        }
        return result;
    }

    /**
     * Loads the rows with app_is_system 0, smallest APK first. The list is then handed to
     * AppInfoPermissionTask on a new thread, and join blocks this caller until that task ends, so
     * callers get the list only after the task has run over it. If the wait is interrupted, the
     * list is returned without waiting further.
     */
    public List<AppInfo> getNonSystemAppInfos() {
        List<AppInfo> result = new ArrayList<AppInfo>();

        Cursor c;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            // Booleans are stored as 1 or 0, so "0" selects the non-system rows.
            String[] args = new String[] { "0" };
            c = database.query("Antivirus", appColumns, "app_is_system = ?", args, null, null, "apk_size");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                Log.d("AV", "App = " + c.getString(4) + " " + c.getInt(7));
                result.add(cursorToAppInfo(c));
                c.moveToNext();
            }
            c.close();

            // run the permission task over the loaded list and wait for it to finish
            Thread thread = new Thread(new AppInfoPermissionTask(result));
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Rows whose risk score is -1, smallest APK first.
     */
    public List<AppInfo> getUnknownRiskAppInfos() {
        List<AppInfo> result = new ArrayList<AppInfo>();

        Cursor c;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            String[] args = new String[] { "-1" };
            c = database.query("Antivirus", appColumns, "risk_score == ?", args, null, null, "apk_size");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                result.add(cursorToAppInfo(c));
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the APK size of the first row with this hash, or 0 when no row matches or the query
     * fails.
     */
    public long getApkSizeByMd5(String MD5) {
        long size = 0;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            Cursor cursor = database.query("Antivirus", new String[] { "apk_size" }, "md5 = ?", new String[] { String.valueOf(MD5) }, null,
                    null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                size = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Builds an AppInfo from the cursor's current row, looking up each column by name so the
     * projection order does not matter. Integer flags become true for any value above 0.
     */
    private AppInfo cursorToAppInfo(Cursor cursor) {
        AppInfo appInfo = new AppInfo(cursor.getString(cursor.getColumnIndex("display_name")),
                cursor.getString(cursor.getColumnIndex("package_name")));
        appInfo.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
        appInfo.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
        appInfo.setApkSize(cursor.getLong(cursor.getColumnIndex("apk_size")));
        appInfo.setRiskLevel(cursor.getInt(cursor.getColumnIndex("risk_score")));

        // stored version, or the installed one when none is stored
        String version = cursor.getString(cursor.getColumnIndex("apk_version"));
        appInfo.setVersionName((version == null) ? PackageUtils.getVersionName(appInfo.getPackageName()) : version);
        appInfo.setVirusName(cursor.getString(cursor.getColumnIndex("virus_name")));

        appInfo.setSystemApp(cursor.getInt(cursor.getColumnIndex("app_is_system")) > 0);
        appInfo.setTrusted(cursor.getInt(cursor.getColumnIndex("app_is_trusted")) > 0);
        appInfo.setLegit(cursor.getInt(cursor.getColumnIndex("app_is_locked")) > 0);
        appInfo.setLocked(cursor.getInt(cursor.getColumnIndex("payment_is_trusted")) > 0);
        appInfo.setSystem(cursor.getInt(cursor.getColumnIndex("app_is_local_scanned")) > 0);
        appInfo.setSummaryItems(AppUtils.parseJsonStringArray(cursor.getString(cursor.getColumnIndex("summary"))));

        // Certificates are stored as a JSON array of objects with pem_issuer, pem_serial,
        // pem_start and pem_expire keys, and a missing key gives "" or 0. A JSON error stops
        // parsing but keeps the certificates read before it, and the row is still returned.
        ArrayList<AppCertificate> certList = new ArrayList<AppCertificate>();
        try {
            String tmpStr = cursor.getString(cursor.getColumnIndex("cert_list"));
            if (tmpStr != null) {
                JSONArray jsonArray = new JSONArray(tmpStr);
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                        AppCertificate certificate = new AppCertificate();
                        certificate.setPemIssuer(jsonObject.optString("pem_issuer"));
                        certificate.setPemSerialNumber(jsonObject.optString("pem_serial"));
                        certificate.setPemStartDate(jsonObject.optLong("pem_start"));
                        certificate.setPemExpiredDate(jsonObject.optLong("pem_expire"));
                        certList.add(certificate);
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        appInfo.setCertificates(certList);
        com.lorlebex.sdk.data.LegitState.getLegitStateFromValue(cursor.getInt(cursor.getColumnIndex("app_is_legit")));

        return appInfo;
    }

    /**
     * Queries only when the database is already open, because unlike the other lookups it does not
     * open one; before any earlier call has opened it, the result is null. Otherwise it returns
     * the first match by display name, or null.
     */
    public AppInfo getAppInfoByMd5(String md5) {
        AppInfo fileInfo = null;
        try {
            if (database != null) {
                String[] args = new String[] { md5 };
                Cursor c = database.query("Antivirus", appColumns, "md5 = ?", args, null, null, "display_name");
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    fileInfo = cursorToAppInfo(c);
                    c.close();
                } else {
                    c.close();
                    return null;
                }
            }
        } catch (Exception ex) {
        }
        return fileInfo;
    }

    /**
     * Stores a task row with its status as the enum ordinal, so reordering TaskStatus changes how
     * getTaskByName reads stored rows. CONFLICT_REPLACE replaces a row that collides on a unique
     * constraint. Returns the row id, or -1.
     */
    public long insertTask(AppTask task) {
        long result = -1;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();
            Log.e("AV", "insert (" + task.taskName + " )");
            ContentValues values = new ContentValues();
            values.put("column_task_name", task.taskName);
            values.put("column_task_time", task.timestamp);
            values.put("column_task_state", task.status.ordinal());
            values.put("column_task_priority", task.priority);
            result = database.insertWithOnConflict("table_task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result == -1) {
                Log.e("AV", "insert(" + task.taskName + " ) failed.");
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Updates the row whose name matches and returns the updated row count. It relies on an
     * earlier call having opened the database; if none has, the exception is caught and -1 is
     * returned.
     */
    public long updateTask(AppTask task) {
        long result = -1;
        try {
            String[] args = new String[] { task.taskName };
            ContentValues values = new ContentValues();
            values.put("column_task_time", task.timestamp);
            values.put("column_task_state", task.status.ordinal());
            values.put("column_task_priority", task.priority);
            result = database.updateWithOnConflict("table_task", values, "column_task_name = ?", args, SQLiteDatabase.CONFLICT_REPLACE);
            if (result == -1) {
                Log.e("AV", "insert(" + task.taskName + " ) failed.");
            }
        } catch (Exception ex) {
        }

        return result;
    }

    //select those, not hitting trust list
    public List<AppInfo> getAppInfosAtLeastRisk(int riskSocre) {
        List<AppInfo> list = new ArrayList<AppInfo>();

        // Queries only when the scan sensitivity level is at most the requested score. For
        // example, sensitivity 3 with riskSocre 2 returns an empty list, while riskSocre 4 returns
        // the untrusted rows scoring 4 or more, lowest score first.
        int scanLevel = AppDataStore.getScanSensitivityLevel();
        try {
            if (scanLevel <= riskSocre) {
                if (database == null)
                    database = dbHelper.getWritableDatabase();
                String whereClause = "risk_score >= ? and app_is_trusted = 0";
                String[] args = new String[] { "" + riskSocre };
                Cursor c = database.query("Antivirus", appColumns, whereClause, args, null, null, "risk_score");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    list.add(cursorToAppInfo(c));
                    c.moveToNext();
                }
                // Make sure to close the cursor
                c.close();
            }
        } catch (Exception e) {
        }

        return list;
    }

    //risk record methods
    public long insertRisk(RiskRecord record) {
        long ret = -1;

        // Looks up the stored record first. A type whose record is IGNORED is left untouched, and
        // -1 is returned.
        RiskRecord cur = getRiskByType(record.getRisk());
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            if (cur == null || cur.getState() != RiskRecord.RiskState.IGNORED) {
                Log.e("AV", "insert (" + record.getRisk().name() + " )");
                ContentValues values = new ContentValues();
                // The type is stored by enum name and the state by ordinal. getRiskByType reverses
                // both, so renaming a RiskType or reordering RiskState changes what stored rows
                // decode to.
                values.put("column_risk_type", record.getRisk().name());
                values.put("column_risk_title", record.getDescription());
                values.put("column_risk_desc", record.getSummary());
                values.put("column_risk_level", record.getLevel());
                values.put("column_risk_score", record.getScore());
                values.put("column_risk_time", record.getTime());
                values.put("column_risk_state", record.getState().ordinal());
                ret = database.insertWithOnConflict("table_risk", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                if (ret == -1) {
                    Log.e("AV", "insert(" + record.getRisk().name() + " ) failed.");
                }
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Returns the stored record for the type, or null. Rows are read in descending score order and
     * each one overwrites the previous record, so with several rows the lowest-scoring one is
     * returned.
     */
    public RiskRecord getRiskByType(RiskType riskType) {
        RiskRecord risk = null;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            String[] args = new String[] { riskType.name() };
            Cursor c = database.query("table_risk", riskColumns, "column_risk_type = ?", args, null, null, "column_risk_score DESC");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                risk = new RiskRecord();
                risk.setRisk(RiskType.valueOf(c.getString(c.getColumnIndex("column_risk_type"))));
                risk.addTitle(c.getString(c.getColumnIndex("column_risk_title")));
                risk.resetSummary(c.getString(c.getColumnIndex("column_risk_desc")));
                risk.setLevel(c.getInt(c.getColumnIndex("column_risk_level")));
                risk.setTime(c.getLong(c.getColumnIndex("column_risk_time")));
                // values()[ordinal] throws for an out-of-range stored state; the catch then
                // returns the record built up to that point.
                risk.setState(RiskRecord.RiskState.values()[c.getInt(c.getColumnIndex("column_risk_state"))]);
                risk.setScore(c.getInt(c.getColumnIndex("column_risk_score")));
                c.moveToNext();
            }
            // Make sure to close the cursor
            c.close();
        } catch (Exception e) {
        }
        return risk;
    }

    /**
     * Marks the type RESOLVED unless its record is IGNORED, and a type with no row updates
     * nothing. Always returns 0, whether or not a row changed.
     */
    public long resolveRisk(RiskType type) {
        RiskRecord cur = getRiskByType(type);
        //ignore ignored risks
        if (cur == null || cur.getState() != RiskRecord.RiskState.IGNORED) {
            try {
                if (database == null)
                    database = dbHelper.getWritableDatabase();

                String[] args = new String[] { type.name() };
                Log.e("AV", "delete (" + type.name() + " )");
                database.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("column_risk_state", RiskRecord.RiskState.RESOLVED.ordinal());
                database.updateWithOnConflict("table_risk", values, "column_risk_type = ?", args, SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();

            } catch (Exception e) {
                return 0;
            } finally {
                endTransaction(database);
            }
        }

        return 0;
    }

    /**
     * Uses the same sensitivity gate as getAppInfosAtLeastRisk but matches the score exactly; for
     * example, riskScore 2 returns the untrusted rows scoring exactly 2.
     */
    public List<AppInfo> getAppInfosWithRiskScore(int riskScore) {
        List<AppInfo> result = new ArrayList<AppInfo>();

        int scanLevel = AppDataStore.getScanSensitivityLevel();

        if (scanLevel <= riskScore) {
            Cursor c;
            try {
                if (database == null)
                    database = dbHelper.getWritableDatabase();
                String whereClause = "risk_score == ? and app_is_trusted = 0";
                String[] args = new String[] { "" + riskScore };
                c = database.query("Antivirus", appColumns, whereClause, args, null, null, "risk_score");
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    result.add(cursorToAppInfo(c));
                    c.moveToNext();
                }
                // Make sure to close the cursor
                c.close();
            } catch (Exception e) {
            }
        }
        Log.d("AV", "Grayware List size: " + result.size());
        return result;
    }

    /**
     * Returns rows with either trust column set. payment_is_trusted holds the isLocked property,
     * so locked apps are included as well.
     */
    public List<AppInfo> getTrustedAppInfos() {
        List<AppInfo> result = new ArrayList<AppInfo>();

        Cursor c;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();
            String whereClause = "app_is_trusted = 1 or payment_is_trusted = 1";
            c = database.query("Antivirus", appColumns, whereClause, null, null, null, "risk_score");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                result.add(cursorToAppInfo(c));
                c.moveToNext();
            }
            // Make sure to close the cursor
            c.close();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the row with this name and the earliest timestamp as an AppTask, with its status
     * decoded from the stored ordinal. Returns null when no row exists or reading fails.
     */
    public AppTask getTaskByName(String taskName) {
        AppTask task;
        try {
            if (database == null)
                database = dbHelper.getWritableDatabase();

            String[] args = new String[] { taskName };
            Cursor cursor = database.query("table_task", taskColumns, "column_task_name = ?", args, null, null, "column_task_time");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                task = new AppTask();
                task.taskName = cursor.getString(cursor.getColumnIndex("column_task_name"));
                task.timestamp = cursor.getLong(cursor.getColumnIndex("column_task_time"));
                // An out-of-range stored state makes values()[] throw, and the catch then returns
                // null.
                task.status = TaskStatus.values()[cursor.getInt(cursor.getColumnIndex("column_task_state"))];
                task.priority = cursor.getInt(cursor.getColumnIndex("column_task_priority"));
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } catch (Exception ex) {
            task = null;
        }
        return task;
    }
}
