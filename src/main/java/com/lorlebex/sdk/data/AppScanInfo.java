package com.lorlebex.sdk.data;

/**
 * The SDK's scan result of one app: the shared app fields plus the virus name and the behaviour
 * summary. The risk level is the score: 8 and up virus, 7 grayware, 6 NA grayware, -1 not scanned.
 */
public class AppScanInfo extends BaseAppInfo {

    private String virusName;
    private String[] summary;

    public AppScanInfo(String packageName) {
        super(packageName);
    }

    /** The behaviour summary. */
    public String[] getSummaryItems() {
        return summary;
    }

    public void setSummaryItems(String[] summary) {
        this.summary = summary;
    }

    public String getVirusName() {
        return virusName;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    /**
     * Orders by risk score, lowest first.
     */
    public int compareRiskTo(AppScanInfo other) {
        return getRiskLevel() - other.getRiskLevel();
    }
}
