// Stand-in for the Tencent IM SDK's old API, written from this app's calls: the in-memory IM service itself.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.tencent.imsdk.ext.message.TIMMessageLocator;

/**
 * The service side of this stand-in, one per JVM: accounts and profiles, friends and friend
 * groups, friend requests, groups and their members, join requests, and every user's
 * conversations. The ext classes extend it to reach this state, so it has no public members.
 * State is touched on the main thread; results and listeners are posted to it as on a device.
 */
public abstract class IMStore {
    protected IMStore() {
    }

    protected static final class Account {
        public final TIMUserProfile profile;
        public final Set<String> friends = new LinkedHashSet<>();
        public final Map<String, List<String>> friendGroups = new LinkedHashMap<>();
        final Map<String, TIMConversation> conversations = new LinkedHashMap<>();

        Account(String id) {
            profile = new TIMUserProfile(id);
        }
    }

    protected static final class Group {
        public final String id;
        public String name = "", faceUrl = "";
        public boolean silenceAll;
        /** A voice call's room: joined at once and quitted without tips, and in nobody's group list. */
        public boolean avChatRoom;
        public final Map<String, TIMGroupMemberInfo> members = new LinkedHashMap<>();

        Group(String id) {
            this.id = id;
        }
    }

    protected static final class FriendRequest {
        public final String from, to;
        public final long time = now();
        public boolean decided;

        public FriendRequest(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /** A request to join a group; handledBy is the manager who accepted it. */
    protected static final class Pendency {
        public final String groupId, from;
        public final long time = now();
        public String handledBy;

        Pendency(String groupId, String from) {
            this.groupId = groupId;
            this.from = from;
        }
    }

    protected static final Map<String, Account> accounts = new HashMap<>();
    protected static final Map<String, Group> groups = new LinkedHashMap<>();
    protected static final List<FriendRequest> friendRequests = new ArrayList<>();
    protected static final List<Pendency> pendencies = new ArrayList<>();
    static String loginUser, actingUser;
    static final Map<String, TIMManager> userSessions = new HashMap<>();
    private static long lastMessageId;

    protected static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static synchronized long nextMessageId() {
        return ++lastMessageId;
    }

    protected static Account account(String id) {
        Account a = accounts.get(id);
        if (a == null) {
            a = new Account(id);
            accounts.put(id, a);
        }
        return a;
    }

    /** Whom the calls act for: the session running TIMManager.run, else the device's login. */
    protected static String self() {
        return actingUser != null ? actingUser : loginUser;
    }

    /** The acting account, or null after telling cb that nobody is logged in. */
    protected static Account me(Object cb) {
        String id = self();
        if (id == null) {
            fail(cb, 6014, "not logged in");
            return null;
        }
        return account(id);
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }

    protected static <T> void succeed(final TIMValueCallBack<T> cb, final T value) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess(value);
                }
            });
        }
    }

    protected static void succeed(final TIMCallBack cb) {
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess();
                }
            });
        }
    }

    protected static void fail(final Object cb, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                if (cb instanceof TIMCallBack) {
                    ((TIMCallBack) cb).onError(code, desc);
                } else if (cb instanceof TIMValueCallBack) {
                    ((TIMValueCallBack<?>) cb).onError(code, desc);
                }
            }
        });
    }

    /** Profiles of the known users among ids, in the order asked. */
    protected static List<TIMUserProfile> profiles(Collection<String> ids) {
        List<TIMUserProfile> list = new ArrayList<>();
        for (String id : ids) {
            if (accounts.containsKey(id)) {
                list.add(accounts.get(id).profile);
            }
        }
        return list;
    }

    protected static boolean isManager(Group g, String id) {
        TIMGroupMemberInfo m = g.members.get(id);
        return m != null && m.role != TIMGroupMemberRoleType.Normal;
    }

    static Group group(String id) {
        Group g = groups.get(id);
        if (g == null) {
            g = new Group(id);
            groups.put(id, g);
        }
        return g;
    }

    static void putMember(Group g, String id, TIMGroupMemberRoleType role) {
        account(id);
        g.members.put(id, new TIMGroupMemberInfo(id, role));
    }

    /**
     * Adds (Join) or removes (Quit, Kick) users and tells the members with a group tips message
     * sent as op.
     */
    protected static void changeMembers(Group g, TIMGroupTipsType type, String op, List<String> users) {
        TIMGroupTipsElem tips = new TIMGroupTipsElem(type, op, users);
        for (String id : users) {
            if (type == TIMGroupTipsType.Join) {
                putMember(g, id, TIMGroupMemberRoleType.Normal);
            }
            tips.changedUserInfo.put(id, account(id).profile);
            tips.changedGroupMemberInfo.put(id, type == TIMGroupTipsType.Join ? g.members.get(id) : g.members.remove(id));
        }
        TIMMessage m = new TIMMessage();
        m.addElement(tips);
        m.sender = op;
        deliver(m, TIMConversationType.Group, g.id, g.members.keySet());
    }

    /** A system message (friend or group request news) in the user's System conversation. */
    protected static void notice(String user, TIMElemType type) {
        TIMMessage m = new TIMMessage();
        m.addElement(new TIMElem(type));
        m.sender = "";
        deliver(m, TIMConversationType.System, "", Collections.singletonList(user));
    }

    static TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        Map<String, TIMConversation> map = account(owner).conversations;
        TIMConversation c = map.get(type + ":" + peer);
        if (c == null) {
            c = new TIMConversation(owner, type, peer);
            map.put(type + ":" + peer, c);
        }
        return c;
    }

    /** The user's conversations that hold messages. */
    protected static List<TIMConversation> conversationsOf(String owner) {
        List<TIMConversation> list = new ArrayList<>();
        if (owner != null) {
            for (TIMConversation c : account(owner).conversations.values()) {
                if (!c.messages.isEmpty()) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    protected static boolean removeConversation(String owner, TIMConversationType type, String peer) {
        return owner != null && account(owner).conversations.remove(type + ":" + peer) != null;
    }

    /** Sends m as the conversation's owner; answers 0 or an error code. */
    static int send(TIMConversation c, TIMMessage m) {
        if (c.owner == null) {
            return 6014;
        }
        m.sender = c.owner;
        m.conversation = c;
        m.time = now();
        m.read = true;
        m.status = TIMMessageStatus.SendFail;
        c.messages.remove(m);
        c.messages.add(m);
        List<String> to = new ArrayList<>();
        if (c.type == TIMConversationType.C2C) {
            if (!accounts.containsKey(c.peer)) {
                return 6011;
            }
            to.add(c.peer);
        } else if (c.type == TIMConversationType.Group) {
            Group g = groups.get(c.peer);
            TIMGroupMemberInfo me = g == null ? null : g.members.get(c.owner);
            if (me == null) {
                return 10007;
            }
            if (me.silenceSeconds > now() || g.silenceAll && me.role == TIMGroupMemberRoleType.Normal) {
                return 10017;
            }
            to.addAll(g.members.keySet());
            to.remove(c.owner);
        } else {
            return 6004;
        }
        m.status = TIMMessageStatus.SendSucc;
        deliver(m, c.type, c.peer, to);
        return 0;
    }

    /** Stores a copy of m in each recipient's conversation (unread unless sent by them) and tells their sessions. */
    static void deliver(TIMMessage m, TIMConversationType type, String groupId, Collection<String> to) {
        for (String user : new ArrayList<>(to)) {
            TIMConversation c = conversation(user, type, type == TIMConversationType.C2C ? m.sender : groupId);
            final TIMMessage copy = new TIMMessage(m, c);
            c.messages.add(copy);
            for (final TIMManager s : sessions(user)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        List<TIMMessage> list = new ArrayList<>();
                        list.add(copy);
                        for (TIMMessageListener l : new ArrayList<>(s.messageListeners)) {
                            if (l.onNewMessages(list)) {
                                break;
                            }
                        }
                        TIMElem e = copy.getElement(0);
                        if (e instanceof TIMGroupTipsElem && s.config != null && s.config.groupEventListener != null) {
                            s.config.groupEventListener.onGroupTipsEvent((TIMGroupTipsElem) e);
                        }
                    }
                });
            }
        }
    }

    /** The device's session when this user is logged in there, and the user's test/server session. */
    static List<TIMManager> sessions(String user) {
        List<TIMManager> list = new ArrayList<>();
        if (user.equals(loginUser)) {
            list.add(TIMManager.getInstance());
        }
        if (userSessions.containsKey(user)) {
            list.add(userSessions.get(user));
        }
        return list;
    }

    /**
     * Revokes m, sent by the conversation's owner or by anyone when the owner manages the group:
     * every copy turns HasRevoked and the other holders' revoke and update listeners are told.
     */
    protected static int revoke(TIMConversation c, TIMMessage m, final TIMMessageLocator locator) {
        if (c.owner == null || !c.owner.equals(m.sender) && !(c.type == TIMConversationType.Group
                && groups.containsKey(c.peer) && isManager(groups.get(c.peer), c.owner))) {
            return 10004;
        }
        for (Account a : accounts.values()) {
            for (TIMConversation x : a.conversations.values()) {
                for (TIMMessage y : x.messages) {
                    if (y.id == m.id) {
                        y.status = TIMMessageStatus.HasRevoked;
                        if (!x.owner.equals(c.owner)) {
                            tellRevoked(x.owner, y, locator);
                        }
                    }
                }
            }
        }
        m.status = TIMMessageStatus.HasRevoked;
        return 0;
    }

    private static void tellRevoked(String user, final TIMMessage m, final TIMMessageLocator locator) {
        for (final TIMManager s : sessions(user)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (s.config != null && s.config.revokedListener != null) {
                        s.config.revokedListener.onMessageRevoked(locator);
                    }
                    List<TIMMessage> list = new ArrayList<>();
                    list.add(m);
                    for (TIMMessageUpdateListener l : new ArrayList<>(s.updateListeners)) {
                        l.onMessagesUpdate(list);
                    }
                }
            });
        }
    }

    protected static List<TIMMessage> messagesOf(TIMConversation c) {
        return c.messages;
    }

    /** Up to count messages older than last (or the newest when last is null), newest first. */
    protected static List<TIMMessage> older(TIMConversation c, TIMMessage last, long count) {
        List<TIMMessage> list = new ArrayList<>();
        int i = last == null ? c.messages.size() : c.messages.indexOf(last);
        while (--i >= 0 && list.size() < count) {
            list.add(c.messages.get(i));
        }
        return list;
    }

    /** Marks the messages up to upTo (all when null) as read. */
    protected static void markRead(TIMConversation c, TIMMessage upTo) {
        int end = upTo == null ? c.messages.size() - 1 : c.messages.indexOf(upTo);
        for (int i = 0; i <= end; i++) {
            c.messages.get(i).read = true;
        }
    }

    protected static boolean isReadFlag(TIMMessage m) {
        return m.read;
    }

    protected static int customIntOf(TIMMessage m) {
        return m.customInt;
    }

    protected static void setCustomIntOf(TIMMessage m, int value) {
        m.customInt = value;
    }

    /**
     * Changes m's name card (when not null) and mutes m for seconds from now (when not null; 0
     * lifts the mute), or changes the group's data when m is null, and tells the members with a
     * tips sent as op.
     */
    protected static void modified(Group g, String op, TIMGroupMemberInfo m, String nameCard, Long seconds) {
        TIMGroupTipsElem tips;
        if (m == null) {
            tips = new TIMGroupTipsElem(TIMGroupTipsType.ModifyGroupInfo, op, Collections.<String>emptyList());
        } else {
            if (nameCard != null) {
                m.nameCard = nameCard;
            }
            tips = new TIMGroupTipsElem(TIMGroupTipsType.ModifyMemberInfo, op, Collections.singletonList(m.getUser()));
            tips.changedUserInfo.put(m.getUser(), account(m.getUser()).profile);
            tips.changedGroupMemberInfo.put(m.getUser(), m);
            if (seconds != null) {
                m.silenceSeconds = seconds > 0 ? now() + seconds : 0;
                tips.memberInfoList.add(new TIMGroupTipsElemMemberInfo(m.getUser(), seconds));
            }
        }
        TIMMessage msg = new TIMMessage();
        msg.addElement(tips);
        msg.sender = op;
        deliver(msg, TIMConversationType.Group, g.id, g.members.keySet());
    }
}
