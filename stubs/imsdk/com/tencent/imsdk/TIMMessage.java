// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A message; each holder (sender and every recipient) keeps its own copy in its conversation,
 * and the copies share the unique id, sender, time and elements.
 */
public class TIMMessage {
    final long id;
    private final List<TIMElem> elements = new ArrayList<>();
    String sender;
    TIMConversation conversation;
    long time;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    boolean read = true;
    int customInt;
    private TIMMessageOfflinePushSettings offlinePushSettings;

    public TIMMessage() {
        id = IMStore.nextMessageId();
        sender = IMStore.self();
        time = IMStore.now();
    }

    /** The copy that c's owner receives. */
    TIMMessage(TIMMessage m, TIMConversation c) {
        id = m.id;
        elements.addAll(m.elements);
        sender = m.sender;
        conversation = c;
        time = m.time;
        status = TIMMessageStatus.SendSucc;
        read = c.owner.equals(m.sender);
        offlinePushSettings = m.offlinePushSettings;
    }

    /** Answers 0 when the element is added. */
    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public int getElementCount() {
        return elements.size();
    }

    public boolean isSelf() {
        return conversation == null || conversation.owner == null || conversation.owner.equals(sender);
    }

    public TIMMessageStatus status() {
        return status;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getSender() {
        return sender;
    }

    public TIMUserProfile getSenderProfile() {
        IMStore.Account a = sender == null ? null : IMStore.accounts.get(sender);
        return a == null ? null : a.profile;
    }

    /** The sender's member info when this is a group message and the sender is still a member. */
    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        if (conversation == null || conversation.type != TIMConversationType.Group) {
            return null;
        }
        IMStore.Group g = IMStore.groups.get(conversation.peer);
        return g == null ? null : g.members.get(sender);
    }

    /** Seconds since the epoch. */
    public long timestamp() {
        return time;
    }

    public long getMsgUniqueId() {
        return id;
    }

    public void setOfflinePushSettings(TIMMessageOfflinePushSettings settings) {
        offlinePushSettings = settings;
    }
}
