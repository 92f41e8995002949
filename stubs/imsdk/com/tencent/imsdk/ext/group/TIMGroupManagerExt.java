// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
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
                if (!g.avChatRoom && g.members.containsKey(me.profile.getIdentifier())) {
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

    /** Adds known users to a group the caller is in; the members get a Join tips. */
    public void inviteGroupMember(String groupId, List<String> users, TIMValueCallBack<List<TIMGroupMemberResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        Group g = groups.get(groupId);
        if (g == null || !g.members.containsKey(me.profile.getIdentifier())) {
            fail(callBack, 10007, "not a member");
            return;
        }
        List<String> added = new ArrayList<>();
        List<TIMGroupMemberResult> results = new ArrayList<>();
        for (String id : users) {
            if (accounts.containsKey(id) && !g.members.containsKey(id) && !added.contains(id)) {
                added.add(id);
                results.add(new TIMGroupMemberResult(id));
            }
        }
        if (!added.isEmpty()) {
            changeMembers(g, TIMGroupTipsType.Join, me.profile.getIdentifier(), added);
        }
        succeed(callBack, results);
    }

    /**
     * Changes a member's name card (a member his own, managers others') or mutes him (the owner
     * anyone else, an admin normal members; a silence of 0 lifts it).
     */
    public void modifyMemberInfo(ModifyMemberInfoParam param, TIMCallBack callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        Group g = groups.get(param.groupId);
        TIMGroupMemberInfo self = g == null ? null : g.members.get(me.profile.getIdentifier());
        TIMGroupMemberInfo m = g == null ? null : g.members.get(param.identifier);
        boolean manages = self != null && m != null && m != self && (self.getRole() == TIMGroupMemberRoleType.Owner
                || self.getRole() == TIMGroupMemberRoleType.Admin && m.getRole() == TIMGroupMemberRoleType.Normal);
        if (m == null || !manages && !(m == self && param.silence == null)) {
            fail(callBack, 10004, "no right to modify " + param.identifier);
            return;
        }
        modified(g, self.getUser(), m, param.nameCard, param.silence);
        succeed(callBack);
    }

    /** The owner or an admin changes the group's name, face or mute of all; the members get a tips. */
    public void modifyGroupInfo(ModifyGroupInfoParam param, TIMCallBack callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        Group g = groups.get(param.groupId);
        if (g == null || !isManager(g, me.profile.getIdentifier())) {
            fail(callBack, 10004, "no right to modify " + param.groupId);
            return;
        }
        if (param.groupName != null) {
            g.name = param.groupName;
        }
        if (param.faceUrl != null) {
            g.faceUrl = param.faceUrl;
        }
        if (param.silenceAll != null) {
            g.silenceAll = param.silenceAll;
        }
        modified(g, me.profile.getIdentifier(), null, null, null);
        succeed(callBack);
    }

    public static class ModifyMemberInfoParam {
        final String groupId, identifier;
        String nameCard;
        Long silence;

        public ModifyMemberInfoParam(String groupId, String identifier) {
            this.groupId = groupId;
            this.identifier = identifier;
        }

        /** Seconds of silence from now; 0 lifts it. */
        public ModifyMemberInfoParam setSilence(long silence) {
            this.silence = silence;
            return this;
        }

        public ModifyMemberInfoParam setNameCard(String nameCard) {
            this.nameCard = nameCard;
            return this;
        }
    }

    /** The changes to make; what is not set stays. */
    public static class ModifyGroupInfoParam {
        final String groupId;
        String groupName, faceUrl;
        Boolean silenceAll;

        public ModifyGroupInfoParam(String groupId) {
            this.groupId = groupId;
        }

        public ModifyGroupInfoParam setGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        public ModifyGroupInfoParam setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
            return this;
        }

        public ModifyGroupInfoParam setSilenceAll(boolean silenceAll) {
            this.silenceAll = silenceAll;
            return this;
        }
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
