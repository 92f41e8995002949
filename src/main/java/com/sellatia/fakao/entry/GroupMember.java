package com.sellatia.fakao.entry;

import com.sellatia.fakao.util.DateUtil;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMUserProfile;

/**
 * A group member with the display name chosen for it and its profile once loaded.
 */
public class GroupMember {
    private TIMGroupMemberInfo memberInfo;
    private TIMUserProfile userProfile;
    private String name;
    private String fullPinyin;

    public GroupMember(TIMGroupMemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * Time left until the member may speak again, rounded up to whole minutes, e.g. "1小时5分钟".
     */
    public String getSilentMinLeft() {
        long left = memberInfo.getSilenceSeconds() - System.currentTimeMillis() / 1000;
        return DateUtil.min2String((int) ((left + 59) / 60));
    }

    public TIMGroupMemberInfo getMemberInfo() {
        return memberInfo;
    }

    public TIMUserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(TIMUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullPinyin() {
        return fullPinyin;
    }

    public void setFullPinyin(String fullPinyin) {
        this.fullPinyin = fullPinyin;
    }
}
