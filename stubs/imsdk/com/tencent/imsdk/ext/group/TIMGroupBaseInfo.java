// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

/** A joined group as getGroupList found it. */
public class TIMGroupBaseInfo {
    private final String groupId, groupName, faceUrl;
    private final boolean silenceAll;

    TIMGroupBaseInfo(String groupId, String groupName, String faceUrl, boolean silenceAll) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.faceUrl = faceUrl;
        this.silenceAll = silenceAll;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public boolean isSilenceAll() {
        return silenceAll;
    }
}
