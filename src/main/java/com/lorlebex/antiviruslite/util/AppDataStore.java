/*
 * Static access point to app storage, with typed reads and writes on the private "pref" shared
 * preferences file and thin wrappers over the database manager from AntivirusApp for saving,
 * loading, clearing and updating app records. Every method fetches the context or manager from
 * AntivirusApp on each call, so the application must be set up before any of them is used. A few
 * helpers derive values: the user app list, an APK's label and the scan sensitivity level.
 */
package com.lorlebex.antiviruslite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.data.RiskLevel;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.AppScanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppDataStore {

    /**
     * Each getter opens the same "pref" file and returns dft when the key has no stored value.
     */
    public static long getLongPref(String key, long dft){
        return AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getLong(key, dft);
    }

    public static int getIntPref(String key,int dft){
        return AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt(key, dft);
    }

    public static boolean getBooleanPref(String key,boolean dft){
        return AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean(key, dft);
    }

    public static String getStringPref(String key,String dft){
        return AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, dft);
    }

    public static void putBooleanPref(String key,boolean value){
        SharedPreferences sp=AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // method returns; the same holds for the other put methods.
        editor.commit();
    }

    public static void putLongPref(String key,long value){
        SharedPreferences sp=AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putStringPref(String key,String value){
        SharedPreferences sp=AntivirusApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean saveAppInfos(List<AppInfo> infos) {
        return AntivirusApp.getDbManager().saveAppInfoList(infos);
    }

    public static List<AppInfo> loadAllAppInfos() {
        return AntivirusApp.getDbManager().getNonSystemAppInfos();
    }

    public static List<ScanResult2> loadSdkAppInfos() {
        Log.d("AV", "====> START loading all app infos from DB");
        List<ScanResult2> all = AntivirusApp.getDbManager().loadSdkAppInfos();

        Log.d("AV", "====> FINISH loading all app infos from DB");
        return all;
    }

    public static List<AppInfo> loadUserAppInfos() {
        Log.d("AV", "====> START loading all app infos from DB");
        List<AppInfo> all = AntivirusApp.getDbManager().getNonSystemAppInfos();

        // A new list is returned and the loaded list is left unchanged; for example, with records
        // for two user apps and this app's own package, the result holds only the two user apps.
        List<AppInfo> userApps = new ArrayList<>();

        Log.d("AV", "====> FINISH loading all app infos from DB");

        // Skip system apps and this app itself
        for(AppInfo info: all) {
            if(!info.isSystemApp() && !AntivirusApp.getContext().getPackageName().equals(info.getPackageName())) {
                userApps.add(info);
            }
        }

        return userApps;
    }

    public static boolean saveSdkAppInfos(List<ScanResult2> sdkAppInfos, boolean resetTrusted) {
        // resetTrusted is passed through unchanged, so the database manager decides what resetting
        // means.
        return AntivirusApp.getDbManager().updateAppInfoList(sdkAppInfos, resetTrusted);
    }

    public static List<AppInfo> loadCachedAppInfos() {
        return AntivirusApp.getDbManager().getUnknownRiskAppInfos();
    }

    public static void clearAppInfoDb() {
        AntivirusApp.getDbManager().clearAppInfos();
    }

    public static void insertAppInfos(List<AppInfo> infos) {
        AntivirusApp.getDbManager().batchInsertAppInfoList(infos);

        // The count logged is the size of the input list, not a count confirmed by the database.
        Log.d("AV", "=======> batch insert ("+infos.size() + ") appInfo to DB completed.");

    }

    public static void updateAppInfos(Map<String, String> md5ByPackage) {

        AntivirusApp.getDbManager().batchUpdateMd5(md5ByPackage);

        Log.d("AV", "=======> batch update ("+md5ByPackage.size() + ") appInfo to DB completed.");

    }

    /**
     * Parses the APK at the scan record's path with no extra flags and loads the label from its
     * application info; when the archive can't be parsed or has no application info, the package
     * name is returned instead.
     */
    public static String getAppLabel(AppScanInfo sdkAppInfo) {
        Context context = AntivirusApp.getContext();
        ApplicationInfo appInfo = null;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(sdkAppInfo.getApkPath(), 0);
        if(packageInfo != null && packageInfo.applicationInfo != null) {
            appInfo = packageInfo.applicationInfo;
        }
        return appInfo != null ? appInfo.loadLabel(packageManager).toString() : sdkAppInfo.getPackageName();
    }

    public static boolean isDeepScanEnabled() {
        return getBooleanPref("avl_deep_scan", false);
    }

    public static int getScanSensitivityLevel() {
        // An unset preference defaults to 2, and the value is passed through RiskLevel.getLevel
        // before it is returned, so callers get the mapped level rather than the raw stored int.
        int level = getIntPref("pref_key_settings_scan_sensitivity_level", 2);
        return RiskLevel.getLevel(level);
    }

    public static String getAccountToken(){
        // Returns null when no token has been stored.
        return getStringPref("account_token",null);
    }
}
