/*
 * A holder for the newest version's number, name and download address, filled and read through
 * setters and getters with no checks.
 */
package com.sellatia.fakao.entry;

/**
 * The newest app version and where to download it.
 */
public class VersionEntry {
    /**
     * The integer form of the version, as opposed to the display text in versionName.
     */
    private int versionCode;
    private String versionName;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
