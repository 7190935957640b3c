package com.lorlebex.sdk.data;

/**
 * The SDK's scan result of one app: the shared app fields under their short names, plus the
 * virus name and the behaviour summary. The short names read the fields directly, so a subclass
 * may give getPackageName or getMd5 another meaning.
 */
public class a_2 extends BaseAppInfo {

    private String virusName;
    private String[] summary;

    public a_2(String packageName) {
        super(packageName);
    }

    /** The package name. */
    public String j() {
        return super.getPackageName();
    }

    /** The APK's MD5. */
    public String k() {
        return super.getMd5();
    }

    /** The risk score: 8 and up virus, 7 grayware, 6 NA grayware, -1 not scanned. */
    public int n() {
        return getRiskLevel();
    }

    /** The behaviour summary. */
    public String[] o() {
        return summary;
    }

    public void setSummaryItems(String[] summary) {
        this.summary = summary;
    }

    /** The signing certificates. */
    public java.util.List<AppCertificate> q() {
        return getCertificates();
    }

    /** The virus name. */
    public String r() {
        return virusName;
    }

    public void b(String virusName) {
        this.virusName = virusName;
    }

    /**
     * Orders by risk score, lowest first.
     */
    public int a(a_2 other) {
        return n() - other.n();
    }
}
