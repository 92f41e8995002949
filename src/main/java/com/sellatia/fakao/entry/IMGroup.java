/*
 * Wraps one IM group info object and reads id, name and face from it on every call. fullPinyin is
 * its only state of its own and stays null until setFullPinyin is called.
 */
package com.sellatia.fakao.entry;

import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;

/**
 * A joined group; id, name and face come from the IM group info.
 */
public class IMGroup {
    private TIMGroupBaseInfo timGroupBaseInfo;
    private String fullPinyin;

    /**
     * The info is stored as given, and each getter dereferences it. A null passed here therefore
     * fails only when a getter runs.
     */
    public IMGroup(TIMGroupBaseInfo timGroupBaseInfo) {
        this.timGroupBaseInfo = timGroupBaseInfo;
    }

    public String getId() {
        return timGroupBaseInfo.getGroupId();
    }

    public String getName() {
        return timGroupBaseInfo.getGroupName();
    }

    public String getFaceUrl() {
        return timGroupBaseInfo.getFaceUrl();
    }

    public TIMGroupBaseInfo getTimGroupBaseInfo() {
        return timGroupBaseInfo;
    }

    public String getFullPinyin() {
        return fullPinyin;
    }

    public void setFullPinyin(String fullPinyin) {
        this.fullPinyin = fullPinyin;
    }
}
