// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.Collections;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    /** Files a join request that the group's owner and admins see and may accept; a call's room is joined at once. */
    public void applyJoinGroup(String groupId, String reason, TIMCallBack callBack) {
        IMStore.Account me = IMStore.me(callBack);
        if (me == null) {
            return;
        }
        IMStore.Group g = IMStore.groups.get(groupId);
        String id = me.profile.getIdentifier();
        if (g == null) {
            IMStore.fail(callBack, 10010, "group not found");
        } else if (g.members.containsKey(id)) {
            IMStore.fail(callBack, 10013, "already a member");
        } else if (g.avChatRoom) {
            IMStore.putMember(g, id, TIMGroupMemberRoleType.Normal);
            IMStore.succeed(callBack);
        } else {
            IMStore.pendencies.add(new IMStore.Pendency(groupId, id));
            for (TIMGroupMemberInfo m : g.members.values()) {
                if (m.role != TIMGroupMemberRoleType.Normal) {
                    IMStore.notice(m.getUser(), TIMElemType.GroupSystem);
                }
            }
            IMStore.succeed(callBack);
        }
    }

    /** Leaves the group (not allowed to its owner); the others get a Quit tips. */
    public void quitGroup(String groupId, TIMCallBack callBack) {
        IMStore.Account me = IMStore.me(callBack);
        if (me == null) {
            return;
        }
        IMStore.Group g = IMStore.groups.get(groupId);
        String id = me.profile.getIdentifier();
        TIMGroupMemberInfo m = g == null ? null : g.members.get(id);
        if (m == null) {
            IMStore.fail(callBack, 10007, "not a member");
        } else if (m.role == TIMGroupMemberRoleType.Owner) {
            IMStore.fail(callBack, 10009, "the owner cannot quit");
        } else if (g.avChatRoom) {
            g.members.remove(id);
            IMStore.succeed(callBack);
        } else {
            IMStore.changeMembers(g, TIMGroupTipsType.Quit, id, Collections.singletonList(id));
            IMStore.succeed(callBack);
        }
    }
}
