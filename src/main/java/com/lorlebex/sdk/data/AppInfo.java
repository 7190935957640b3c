package com.lorlebex.sdk.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's description of one app as it is sent for a scan, with the features a deep scan
 * extracts from its APK. The feature lists are held as JSON array text.
 */
public class AppInfo extends BaseAppInfo {

    private int versionCode;
    private String versionName;
    private String installer;
    private String certSha1;
    private String appName;
    private String intents;
    private String features;
    private String permissions;
    private String providers;
    private String networks;
    private String hmc;
    private int deepScan;
    private int deepScanFinished;

    public AppInfo(String packageName) {
        super(packageName);
    }

    /**
     * The package entry of a scan request. The context is the host app's; nothing of it is sent.
     */
    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", getPackageName());
            json.put("md5", getMd5());
            json.put("size", getApkSize());
            json.put("sha1", certSha1);
            json.put("installer", installer);
            json.put("version_name", versionName);
            json.put("version_code", versionCode);
            json.put("system", isSystemApp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public String getCertSha1() {
        return certSha1;
    }

    public void setCertSha1(String certSha1) {
        this.certSha1 = certSha1;
    }

    public String getAppName() {
        return appName;
    }

    public String getIntents() {
        return intents;
    }

    public void setIntents(String intents) {
        this.intents = intents;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public String getProviders() {
        return providers;
    }

    public void setProviders(String providers) {
        this.providers = providers;
    }

    public String getNetworks() {
        return networks;
    }

    public void setNetworks(String networks) {
        this.networks = networks;
    }

    public String getHmc() {
        return hmc;
    }

    public void setHmc(String hmc) {
        this.hmc = hmc;
    }

    public void setDeepScan(int deepScan) {
        this.deepScan = deepScan;
    }

    /**
     * 1 once a deep scan stored this app's features, so later deep scans read them from the store.
     */
    public int getDeepScanFinished() {
        return deepScanFinished;
    }

    public void setDeepScanFinished(int deepScanFinished) {
        this.deepScanFinished = deepScanFinished;
    }
}
