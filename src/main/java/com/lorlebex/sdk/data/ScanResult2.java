package com.lorlebex.sdk.data;

/**
 * The server's verdict on one app: score and virus name, whether it wants the APK uploaded
 * (upload 1) and whether the app needs a deep scan (deepScan 1). Serializable, so it travels in
 * Intent extras.
 */
public class ScanResult2 extends AppScanInfo {

    private String appName;
    private String certSha1;
    private int upload;
    private int deepScan;
    private String hmc;

    public ScanResult2(String packageName) {
        super(packageName);
    }

    public ScanResult2(String packageName, String md5) {
        super(packageName);
        setMd5(md5);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCertSha1(String certSha1) {
        this.certSha1 = certSha1;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getDeepScan() {
        return deepScan;
    }

    public void setDeepScan(int deepScan) {
        this.deepScan = deepScan;
    }

    public String getHmc() {
        return hmc;
    }

    public void setHmc(String hmc) {
        this.hmc = hmc;
    }

    /**
     * The app a deep scan looks up by MD5, with the APK path the features are read from.
     */
    public AppInfo getDeepScanInfo() {
        AppInfo info = new AppInfo(getPackageName());
        info.setMd5(getMd5());
        info.setApkPath(getApkPath());
        return info;
    }

    /**
     * A deep scan's answer is itself the verdict: its score and virus name.
     */
    public ScanResult2 getDeepScanResult() {
        return this;
    }

    /**
     * Takes the deep scan's verdict as this result's score and virus name.
     */
    public void setDeepScanResult(ScanResult2 verdict) {
        setRiskLevel(verdict.getRiskLevel());
        setVirusName(verdict.getVirusName());
    }
}
