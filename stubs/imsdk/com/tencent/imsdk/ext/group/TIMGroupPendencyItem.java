// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupTipsType;

import java.util.Collections;

/** A request to join a group, as its applicant or the group's managers see it. */
public class TIMGroupPendencyItem extends IMStore {
    private final Pendency pendency;

    TIMGroupPendencyItem(Pendency pendency) {
        this.pendency = pendency;
    }

    public String getGroupId() {
        return pendency.groupId;
    }

    public String getFromUser() {
        return pendency.from;
    }

    /** Applications are addressed to no one in particular. */
    public String getToUser() {
        return "";
    }

    /** Seconds since the epoch. */
    public long getAddTime() {
        return pendency.time;
    }

    public TIMGroupPendencyType getPendencyType() {
        return TIMGroupPendencyType.APPLY_BY_SELF;
    }

    public TIMGroupPendencyHandledStatus getHandledStatus() {
        if (pendency.handledBy == null) {
            return TIMGroupPendencyHandledStatus.NOT_HANDLED;
        }
        return pendency.handledBy.equals(self()) ? TIMGroupPendencyHandledStatus.HANDLED_BY_SELF
                : TIMGroupPendencyHandledStatus.HANDLED_BY_OTHER;
    }

    /** A manager of the group lets the applicant in; the members get a Join tips. */
    public void accept(String msg, TIMCallBack callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        Group g = groups.get(pendency.groupId);
        String id = me.profile.getIdentifier();
        if (g == null || !isManager(g, id)) {
            fail(callBack, 10004, "only the group's owner or admins may accept");
        } else if (pendency.handledBy != null) {
            fail(callBack, 10013, "already handled");
        } else {
            pendency.handledBy = id;
            if (!g.members.containsKey(pendency.from)) {
                changeMembers(g, TIMGroupTipsType.Join, pendency.from, Collections.singletonList(pendency.from));
            }
            notice(pendency.from, TIMElemType.GroupSystem);
            succeed(callBack);
        }
    }
}
