// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

/** A group's public data as it was asked for. */
public class TIMGroupDetailInfo {
    private final String groupId, groupName, faceUrl, groupOwner;
    private final long memberNum;

    TIMGroupDetailInfo(String groupId, String groupName, String faceUrl, String groupOwner, long memberNum) {
        this.groupId = groupId;
        this.groupOwner = groupOwner;
        this.groupName = groupName;
        this.faceUrl = faceUrl;
        this.memberNum = memberNum;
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

    public String getGroupOwner() {
        return groupOwner;
    }

    public long getMemberNum() {
        return memberNum;
    }
}
