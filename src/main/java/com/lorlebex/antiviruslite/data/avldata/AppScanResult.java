/*
 * Holds one app's scan outcome as plain mutable fields (package name, MD5 string, virus name and
 * an integer danger level), each read and written through its getter and setter with no checks.
 */
package com.lorlebex.antiviruslite.data.avldata;

public class AppScanResult {

    private String pkgName;

    private String md5;

    private String virus;

    /**
     * Stays 0 until set; no range is enforced here.
     */
    private int dangerousLevel;


    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVirus() {
        return virus;
    }

    public void setVirus(String virus) {
        this.virus = virus;
    }

    public int getDangerousLevel() {
        return dangerousLevel;
    }

    public void setDangerousLevel(int dangerousLevel) {
        this.dangerousLevel = dangerousLevel;
    }
}
