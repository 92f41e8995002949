// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMGroupTipsType;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManagerExt extends IMStore {
    private static final TIMGroupManagerExt instance = new TIMGroupManagerExt();

    public static TIMGroupManagerExt getInstance() {
        return instance;
    }

    /** The groups the signed-in user belongs to. */
    public void getGroupList(TIMValueCallBack<List<TIMGroupBaseInfo>> callBack) {
        Account me = me(callBack);
        if (me != null) {
            List<TIMGroupBaseInfo> list = new ArrayList<>();
            for (Group g : groups.values()) {
                if (g.members.containsKey(me.profile.getIdentifier())) {
                    list.add(new TIMGroupBaseInfo(g.id, g.name, g.faceUrl, g.silenceAll));
                }
            }
            succeed(callBack, list);
        }
    }

    public void getGroupDetailInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfo>> callBack) {
        getGroupPublicInfo(groupIds, callBack);
    }

    /** The existing groups among groupIds. */
    public void getGroupPublicInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfo>> callBack) {
        if (me(callBack) != null) {
            List<TIMGroupDetailInfo> list = new ArrayList<>();
            for (String id : groupIds) {
                if (groups.containsKey(id)) {
                    Group g = groups.get(id);
                    String owner = "";
                    for (TIMGroupMemberInfo m : g.members.values()) {
                        if (m.getRole() == TIMGroupMemberRoleType.Owner) {
                            owner = m.getUser();
                        }
                    }
                    list.add(new TIMGroupDetailInfo(id, g.name, g.faceUrl, owner, g.members.size()));
                }
            }
            succeed(callBack, list);
        }
    }

    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> callBack) {
        if (me(callBack) == null) {
            return;
        }
        if (groups.containsKey(groupId)) {
            succeed(callBack, new ArrayList<TIMGroupMemberInfo>(groups.get(groupId).members.values()));
        } else {
            fail(callBack, 10010, "group not found");
        }
    }

    public void getGroupMembersInfo(String groupId, List<String> ids, TIMValueCallBack<List<TIMGroupMemberInfo>> callBack) {
        if (me(callBack) == null) {
            return;
        }
        Group g = groups.get(groupId);
        if (g == null) {
            fail(callBack, 10010, "group not found");
            return;
        }
        List<TIMGroupMemberInfo> list = new ArrayList<>();
        for (String id : ids) {
            if (g.members.containsKey(id)) {
                list.add(g.members.get(id));
            }
        }
        succeed(callBack, list);
    }

    /** The owner removes anyone else, an admin removes normal members; the rest get a Kick tips. */
    public void deleteGroupMember(DeleteMemberParam param, TIMValueCallBack<List<TIMGroupMemberResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        Group g = groups.get(param.groupId);
        TIMGroupMemberInfo self = g == null ? null : g.members.get(me.profile.getIdentifier());
        List<String> removed = new ArrayList<>();
        List<TIMGroupMemberResult> results = new ArrayList<>();
        for (String id : param.members) {
            TIMGroupMemberInfo m = g == null ? null : g.members.get(id);
            if (self == null || m == null || m == self || m.getRole() == TIMGroupMemberRoleType.Owner
                    || self.getRole() == TIMGroupMemberRoleType.Normal
                    || self.getRole() == TIMGroupMemberRoleType.Admin && m.getRole() != TIMGroupMemberRoleType.Normal) {
                fail(callBack, 10004, "no right to remove " + id);
                return;
            }
            removed.add(id);
            results.add(new TIMGroupMemberResult(id));
        }
        changeMembers(g, TIMGroupTipsType.Kick, me.profile.getIdentifier(), removed);
        succeed(callBack, results);
    }

    /**
     * Join requests the user made or may decide (as a manager of the group), newest first; the
     * param's timestamp is the cursor that the previous page's meta gave.
     */
    public void getGroupPendencyList(TIMGroupPendencyGetParam param, TIMValueCallBack<TIMGroupPendencyListGetSucc> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        String id = me.profile.getIdentifier();
        List<TIMGroupPendencyItem> list = new ArrayList<>();
        long seen = 0;
        for (int i = pendencies.size() - 1; i >= 0 && list.size() < param.numPerPage; i--) {
            Pendency p = pendencies.get(i);
            if ((p.from.equals(id) || groups.containsKey(p.groupId) && isManager(groups.get(p.groupId), id))
                    && seen++ >= param.timestamp) {
                list.add(new TIMGroupPendencyItem(p));
            }
        }
        succeed(callBack, new TIMGroupPendencyListGetSucc(list, new TIMGroupPendencyMeta(param.timestamp + list.size())));
    }

    public static class DeleteMemberParam {
        final String groupId;
        final List<String> members;

        public DeleteMemberParam(String groupId, List<String> members) {
            this.groupId = groupId;
            this.members = members;
        }
    }
}
