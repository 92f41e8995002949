// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What changed in a group: the kind, who did it, and the members concerned. */
public class TIMGroupTipsElem extends TIMElem {
    private final TIMGroupTipsType tipsType;
    private final String opUser;
    private final List<String> userList;
    final Map<String, TIMUserProfile> changedUserInfo = new LinkedHashMap<>();
    final Map<String, TIMGroupMemberInfo> changedGroupMemberInfo = new LinkedHashMap<>();
    final List<TIMGroupTipsElemMemberInfo> memberInfoList = new ArrayList<>();

    TIMGroupTipsElem(TIMGroupTipsType tipsType, String opUser, List<String> userList) {
        super(TIMElemType.GroupTips);
        this.tipsType = tipsType;
        this.opUser = opUser;
        this.userList = new ArrayList<>(userList);
    }

    public TIMGroupTipsType getTipsType() {
        return tipsType;
    }

    public String getOpUser() {
        return opUser;
    }

    public List<String> getUserList() {
        return userList;
    }

    public Map<String, TIMUserProfile> getChangedUserInfo() {
        return changedUserInfo;
    }

    public Map<String, TIMGroupMemberInfo> getChangedGroupMemberInfo() {
        return changedGroupMemberInfo;
    }

    public List<TIMGroupTipsElemMemberInfo> getMemberInfoList() {
        return memberInfoList;
    }
}
