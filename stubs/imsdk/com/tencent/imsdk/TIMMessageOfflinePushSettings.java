// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

/** Kept with the message; offline push is a device service not rebuilt. */
public class TIMMessageOfflinePushSettings {
    private String descr;
    private byte[] ext;
    private IOSSettings iosSettings;

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void setIosSettings(IOSSettings iosSettings) {
        this.iosSettings = iosSettings;
    }

    public static class IOSSettings {
        private boolean badgeEnabled;

        public void setBadgeEnabled(boolean badgeEnabled) {
            this.badgeEnabled = badgeEnabled;
        }
    }
}
