package com.lorlebex.antiviruslite.data;

import android.graphics.drawable.Drawable;

import com.lorlebex.sdk.data.AppCertificate;
import com.lorlebex.sdk.data.AppScanInfo;

/**
 * Equality and hashCode use only the package name, so the app name, flags and other fields are
 * ignored. A HashSet keeps one AppInfo per package name.
 */
public class AppInfo extends AppScanInfo implements Comparable{

	private String appName;
    private boolean trusted;
    private boolean legit;
    private Drawable icon;
    private String versionName;
	private boolean localScanned;
	private boolean system;
    private String[] permissions;
    private long lastUpdate;
    private boolean locked;

    /**
     * The argument is cast to AppScanInfo, so comparing against any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareRiskTo((AppScanInfo) o);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isLegit() {
        return legit;
    }

    public void setLegit(boolean legit) {
        this.legit = legit;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLocalScanned(boolean localScanned) {
		this.localScanned = localScanned;
	}

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Uses an empty virus name when none is given.
     */
    public AppInfo(String appName, String packageName) {
        this(appName, packageName, "");
    }

	/**
	 * versionName stays null until setVersionName is called, and localScanned and system start false.
	 */
	public AppInfo(String appName, String packageName, String virusName) {
        super(packageName);
		this.appName = appName;
        this.setVirusName(virusName);
		this.localScanned = false;
		this.system = false;
    }

    public String getAppName() {
        return appName;
    }

	@Override
	public String toString() {
		return "AppInfo [pn=" + getPackageName() + ", virus=" + getVirusName() + ", trusted=" + trusted + ", md5=" + getMd5() + ", score=" + getRiskLevel()
				+ ", certificates=" + buildCertificatesText() + ", lastUpdate=" + getLastUpdate() + "]";
	}

	/**
	 * Joins certificate strings with no separator and treats null entries as "". A null list or
	 * any exception yields "".
	 */
	private String buildCertificatesText() {
		String certs = "";
		try {
			StringBuffer sb = new StringBuffer();
			if (getCertificates() != null) {
				for (AppCertificate cert : getCertificates()) {
					sb.append(cert == null ? "" : cert.toString());
				}
				certs = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certs;
	}

    /**
     * Orders by risk level descending. With this risk level 20 and the other's 80 the result is 60,
     * so this sorts after the other.
     */
    @Override
	public int compareRiskTo(AppScanInfo appInfo) {
		if (this == appInfo) {
			return 0;
		} else {
			return (appInfo.getRiskLevel() - getRiskLevel());
		}
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AppInfo)) {
            return false;
        }

        AppInfo appInfo = (AppInfo) obj;
        return this.getPackageName().equals(appInfo.getPackageName());
    }

    @Override
    public int hashCode() {
        return this.getPackageName().hashCode();
    }

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
