package com.lorlebex.sdk.data;

import java.io.Serializable;
import java.util.List;

/**
 * What every app description of the SDK shares: package name, MD5, risk level, APK path and size,
 * last update, system flag and signing certificates.
 */
public class BaseAppInfo implements Serializable {

    private String packageName;
    private String md5;
    private int riskLevel;
    private String apkPath;
    private long apkSize;
    private long lastUpdate;
    private boolean systemApp;
    private List<AppCertificate> certificates;

    public BaseAppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public List<AppCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<AppCertificate> certificates) {
        this.certificates = certificates;
    }
}
