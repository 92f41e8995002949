// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends of the signed-in user. Adding asks the other side, who sees the request among its
 * future friends and a notice in its System conversation; agreeing makes both friends.
 */
public class TIMFriendshipManagerExt extends IMStore {
    private static final TIMFriendshipManagerExt instance = new TIMFriendshipManagerExt();

    public static TIMFriendshipManagerExt getInstance() {
        return instance;
    }

    public void getFriendList(TIMValueCallBack<List<TIMUserProfile>> callBack) {
        Account me = me(callBack);
        if (me != null) {
            succeed(callBack, profiles(me.friends));
        }
    }

    private static FriendRequest pending(String from, String to) {
        for (FriendRequest r : friendRequests) {
            if (!r.decided && r.from.equals(from) && r.to.equals(to)) {
                return r;
            }
        }
        return null;
    }

    private static void befriend(FriendRequest r) {
        r.decided = true;
        account(r.from).friends.add(r.to);
        account(r.to).friends.add(r.from);
        notice(r.from, TIMElemType.SNSTips);
    }

    public void addFriend(List<TIMAddFriendRequest> requests, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        String self = me.profile.getIdentifier();
        List<TIMFriendResult> results = new ArrayList<>();
        for (TIMAddFriendRequest req : requests) {
            String id = req.identifier;
            // A request to a known user who has not asked first always stays pending here, because
            // no setting of the target's is read; the Tencent SDK can add the friend at once when
            // the target accepts anyone. If the target already asked this user, the two become
            // friends right away.
            TIMFriendStatus status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_PENDING;
            if (!accounts.containsKey(id) || id.equals(self)) {
                status = TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN;
            } else if (me.friends.contains(id)) {
                status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND;
            } else if (pending(id, self) != null) {
                befriend(pending(id, self));
                status = TIMFriendStatus.TIM_FRIEND_STATUS_SUCC;
            } else if (pending(self, id) == null) {
                friendRequests.add(new FriendRequest(self, id));
                notice(id, TIMElemType.SNSTips);
            }
            results.add(new TIMFriendResult(id, status));
        }
        succeed(callBack, results);
    }

    public void addFriendResponse(TIMFriendAddResponse response, TIMValueCallBack<TIMFriendResult> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        FriendRequest r = pending(response.identifier, me.profile.getIdentifier());
        if (r == null || response.type != TIMFriendResponseType.AgreeAndAdd) {
            fail(callBack, 30002, "no such friend request");
        } else {
            befriend(r);
            succeed(callBack, new TIMFriendResult(response.identifier, TIMFriendStatus.TIM_FRIEND_STATUS_SUCC));
        }
    }

    /** Removes the users from the signed-in user's friends and friend groups. */
    public void delFriend(DeleteFriendParam param, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        List<TIMFriendResult> results = new ArrayList<>();
        for (String id : param.users) {
            boolean was = me.friends.remove(id);
            for (List<String> users : me.friendGroups.values()) {
                users.remove(id);
            }
            results.add(new TIMFriendResult(id, was ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN));
        }
        succeed(callBack, results);
    }

    /**
     * The requests the user sent or received, newest first, meta.reqNum at a time from the
     * cursor meta.pendencySeq. The app always asks for every kind, so the flags are not read.
     */
    public void getFutureFriends(long reqFlags, long futureFlags, List<String> custom, TIMFriendFutureMeta meta,
                                 TIMValueCallBack<TIMGetFriendFutureListSucc> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        String self = me.profile.getIdentifier();
        List<TIMFriendFutureItem> items = new ArrayList<>();
        long seen = 0;
        // meta.directionType is never read, so paging always runs from the newest request to older
        // ones, while the SDK follows the given direction. pendencySeq works as a count of the
        // visible requests already returned. Example: with pendencySeq 20 and reqNum 20, the next
        // meta holds 20 plus the number of items found.
        for (int i = friendRequests.size() - 1; i >= 0 && items.size() < meta.reqNum; i--) {
            FriendRequest r = friendRequests.get(i);
            boolean in = r.to.equals(self);
            if ((in || r.from.equals(self)) && seen++ >= meta.pendencySeq) {
                String other = in ? r.from : r.to;
                items.add(new TIMFriendFutureItem(other, account(other).profile, r.time,
                        r.decided ? TIMFutureFriendType.TIM_FUTURE_FRIEND_DECIDE_TYPE
                                : in ? TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE
                                : TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_OUT_TYPE));
            }
        }
        TIMFriendFutureMeta next = new TIMFriendFutureMeta();
        next.setPendencySeq(meta.pendencySeq + items.size());
        next.setDecideSeq(meta.decideSeq);
        next.setRecommendSeq(meta.recommendSeq);
        succeed(callBack, new TIMGetFriendFutureListSucc(items, next));
    }

    /** Creates friend groups of the given friends; a name in use fails with 30001. */
    public void createFriendGroup(List<String> names, List<String> users, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        for (String name : names) {
            if (me.friendGroups.containsKey(name)) {
                fail(callBack, 30001, "friend group exists");
                return;
            }
        }
        List<String> members = new ArrayList<>();
        List<TIMFriendResult> results = new ArrayList<>();
        for (String id : users) {
            boolean friend = me.friends.contains(id);
            if (friend) {
                members.add(id);
            }
            results.add(new TIMFriendResult(id, friend ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN));
        }
        for (String name : names) {
            me.friendGroups.put(name, new ArrayList<>(members));
        }
        succeed(callBack, results);
    }

    /** The named friend groups, or all of them when names is null. */
    public void getFriendGroups(List<String> names, TIMValueCallBack<List<TIMFriendGroup>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        List<TIMFriendGroup> list = new ArrayList<>();
        for (String name : me.friendGroups.keySet()) {
            if (names == null || names.contains(name)) {
                list.add(new TIMFriendGroup(name, me.friendGroups.get(name)));
            }
        }
        succeed(callBack, list);
    }

    public void delFriendsFromFriendGroup(String name, List<String> users, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        List<String> members = me.friendGroups.get(name);
        if (members == null) {
            fail(callBack, 30003, "no such friend group");
            return;
        }
        List<TIMFriendResult> results = new ArrayList<>();
        for (String id : users) {
            results.add(new TIMFriendResult(id, members.remove(id) ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN));
        }
        succeed(callBack, results);
    }

    /** Puts friends into an existing friend group; a friend already in it is left as is. */
    public void addFriendsToFriendGroup(String name, List<String> users, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        Account me = me(callBack);
        if (me == null) {
            return;
        }
        List<String> members = me.friendGroups.get(name);
        if (members == null) {
            fail(callBack, 30003, "no such friend group");
            return;
        }
        List<TIMFriendResult> results = new ArrayList<>();
        for (String id : users) {
            boolean added = me.friends.contains(id) && !members.contains(id) && members.add(id);
            results.add(new TIMFriendResult(id, added ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN));
        }
        succeed(callBack, results);
    }

    public void deleteFriendGroup(List<String> names, TIMCallBack callBack) {
        Account me = me(callBack);
        if (me != null) {
            me.friendGroups.keySet().removeAll(names);
            succeed(callBack);
        }
    }

    public static class DeleteFriendParam {
        TIMDelFriendType type = TIMDelFriendType.TIM_FRIEND_DEL_SINGLE;
        List<String> users = new ArrayList<>();

        public DeleteFriendParam setType(TIMDelFriendType type) {
            this.type = type;
            return this;
        }

        public DeleteFriendParam setUsers(List<String> users) {
            this.users = users;
            return this;
        }
    }
}
