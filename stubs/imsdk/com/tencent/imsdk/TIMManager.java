// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's IM session. Sign-in is a service not rebuilt: login succeeds for any non-empty
 * identifier (the sig is not checked) and creates the user if unknown; logout ends the session.
 *
 * <p>Hooks for tests and the server stand-in (same JVM), beside the SDK's own members:
 * <ul>
 * <li>{@link #getInstanceForUser(String)} is a session of another user that leaves the device's
 * session alone: its {@code getConversation(type, peer).sendMessage(...)} sends as that user, and
 * its {@link #addMessageListener} hears what that user receives. {@link #run(Runnable)} makes every
 * manager ({@code TIMFriendshipManagerExt}, {@code TIMGroupManagerExt}, ...) act as that user
 * for the calls made inside the job (their answers still arrive later on the main thread).
 * A message sent to the device's user is stored in the user's conversation as unread and handed
 * to the TIMMessageListeners added on {@code getInstance()}, posted to the main thread.</li>
 * <li>{@link #setUserProfile}, {@link #makeFriends}, {@link #createGroup}, {@link #sendGroupMessageFromServer},
 * {@link #sendC2CMessageFromServer}, {@link #groupMembers}, {@link #groupName}, and for voice calls
 * {@link #createAVChatRoom} and {@link #dismissGroup}, stand
 * for the IM service's server-side interface: the server stand-in registers users and groups and
 * puts its notices, daily questions and @all messages into a group as a given sender; such a
 * message reaches every member like any group message. Called off the main thread, they are
 * posted to it.</li>
 * </ul>
 */
public class TIMManager {
    private static final TIMManager device = new TIMManager(null);

    /** The user of a session from getInstanceForUser; null for the device's session. */
    private final String user;
    final List<TIMMessageListener> messageListeners = new ArrayList<>();
    final List<TIMMessageUpdateListener> updateListeners = new ArrayList<>();
    TIMUserConfig config;

    private TIMManager(String user) {
        this.user = user;
    }

    public static TIMManager getInstance() {
        return device;
    }

    /** Hook: the service starts afresh (no users, groups, messages or sessions), as the server stand-in does. */
    public static void reset() {
        IMStore.accounts.clear();
        IMStore.groups.clear();
        IMStore.friendRequests.clear();
        IMStore.pendencies.clear();
        IMStore.userSessions.clear();
        IMStore.loginUser = null;
        IMStore.actingUser = null;
        device.messageListeners.clear();
        device.updateListeners.clear();
    }

    /** Hook: the session of another user (created if unknown) in this JVM. */
    public static TIMManager getInstanceForUser(String identifier) {
        IMStore.account(identifier);
        TIMManager session = IMStore.userSessions.get(identifier);
        if (session == null) {
            session = new TIMManager(identifier);
            IMStore.userSessions.put(identifier, session);
        }
        return session;
    }

    /** Hook: runs job with every manager acting as this session's user. */
    public void run(Runnable job) {
        String old = IMStore.actingUser;
        IMStore.actingUser = identifier();
        try {
            job.run();
        } finally {
            IMStore.actingUser = old;
        }
    }

    private String identifier() {
        return user != null ? user : IMStore.self();
    }

    public void setUserConfig(TIMUserConfig config) {
        this.config = config;
    }

    public void login(String identifier, String sig, TIMCallBack callBack) {
        if (TextUtils.isEmpty(identifier)) {
            IMStore.fail(callBack, 6017, "identifier is empty");
            return;
        }
        IMStore.account(identifier);
        IMStore.loginUser = identifier;
        IMStore.succeed(callBack);
        final TIMUserConfig c = config;
        if (c != null) {
            IMStore.post(new Runnable() {
                @Override
                public void run() {
                    if (c.connListener != null) {
                        c.connListener.onConnected();
                    }
                    if (c.refreshListener != null) {
                        c.refreshListener.onRefresh();
                    }
                }
            });
        }
    }

    public void logout(TIMCallBack callBack) {
        IMStore.loginUser = null;
        IMStore.succeed(callBack);
    }

    public String getLoginUser() {
        String id = identifier();
        return id == null ? "" : id;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        String id = identifier();
        return id == null ? new TIMConversation(null, type, peer) : IMStore.conversation(id, type, peer);
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void addMessageUpdateListener(TIMMessageUpdateListener listener) {
        updateListeners.add(listener);
    }

    public void removeMessageUpdateListener(TIMMessageUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /** Server hook: registers a user or changes the profile (role is the profile's getRole). */
    public static void setUserProfile(final String identifier, final String nickName, final String faceUrl, final int role) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                TIMUserProfile p = IMStore.account(identifier).profile;
                p.nickName = nickName;
                p.faceUrl = faceUrl;
                p.role = role;
            }
        });
    }

    /** Server hook: makes the two users friends. */
    public static void makeFriends(final String a, final String b) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.account(a).friends.add(b);
                IMStore.account(b).friends.add(a);
            }
        });
    }

    /** Server hook: creates the group (or adds to it) with its owner, admins and normal members. */
    public static void createGroup(final String groupId, final String name, final String faceUrl, final String owner,
                                   final List<String> admins, final List<String> members) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.Group g = IMStore.group(groupId);
                g.name = name;
                g.faceUrl = faceUrl;
                IMStore.putMember(g, owner, TIMGroupMemberRoleType.Owner);
                for (String id : admins) {
                    IMStore.putMember(g, id, TIMGroupMemberRoleType.Admin);
                }
                for (String id : members) {
                    if (!g.members.containsKey(id)) {
                        IMStore.putMember(g, id, TIMGroupMemberRoleType.Normal);
                    }
                }
            }
        });
    }

    /** Server hook: puts msg (a custom or text message) into the group as sender, for every member. */
    public static void sendGroupMessageFromServer(final String groupId, final String sender, final TIMMessage msg) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.Group g = IMStore.groups.get(groupId);
                if (g != null) {
                    IMStore.account(sender);
                    msg.sender = sender;
                    msg.time = IMStore.now();
                    msg.status = TIMMessageStatus.SendSucc;
                    IMStore.deliver(msg, TIMConversationType.Group, groupId, g.members.keySet());
                }
            }
        });
    }

    /** Server hook: opens a voice call's room, a group holding its owner that the others join at once. */
    public static void createAVChatRoom(final String roomId, final String owner) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.Group g = IMStore.group(roomId);
                g.avChatRoom = true;
                IMStore.putMember(g, owner, TIMGroupMemberRoleType.Owner);
            }
        });
    }

    /** Server hook: removes the group (a finished call's room) and its members. */
    public static void dismissGroup(final String groupId) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.groups.remove(groupId);
            }
        });
    }

    /** Server hook: the identifiers of the group's members (empty for an unknown group). */
    public static List<String> groupMembers(String groupId) {
        IMStore.Group g = IMStore.groups.get(groupId);
        return g == null ? new ArrayList<String>() : new ArrayList<>(g.members.keySet());
    }

    /** Server hook: the group's name (null for an unknown group). */
    public static String groupName(String groupId) {
        IMStore.Group g = IMStore.groups.get(groupId);
        return g == null ? null : g.name;
    }

    /** Server hook: sends msg from sender to the user as a private message, as sender's session would. */
    public static void sendC2CMessageFromServer(final String to, final String sender, final TIMMessage msg) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                IMStore.send(IMStore.conversation(sender, TIMConversationType.C2C, to), msg);
            }
        });
    }
}
