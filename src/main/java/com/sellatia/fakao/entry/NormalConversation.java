/*
 * Wraps one conversation from the Tencent IM SDK and adds a display name and avatar URL taken from
 * the app's cached group and friend lists. Reading the name or avatar starts a lookup in
 * IMFragment's static lists, keyed by the conversation's peer. A match overwrites both values
 * through setImGroup or setImUser. Values set earlier by setNameAndFaceUrl survive only while no
 * cached entry matches. The unread-count and mark-read calls build a fresh SDK extension object on
 * each call.
 */
package com.sellatia.fakao.entry;

import com.sellatia.fakao.fragment.im.IMFragment;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.ext.message.TIMConversationExt;

public class NormalConversation {
    private TIMConversation timConversation;
    private CustomMessage lastMessage;
    private IMGroup imGroup;
    private IMUser imUser;

    /**
     * Cached display values. Both getters refresh them before returning, so they can change
     * between calls as the shared lists change.
     */
    private String name, faceUrl;

    public void setNameAndFaceUrl(String name, String faceUrl) {
        this.name = name;
        this.faceUrl = faceUrl;
    }

    public NormalConversation(TIMConversation timConversation) {
        this.timConversation = timConversation;
    }

    public TIMConversation getTimConversation() {
        return timConversation;
    }

    public void setTimConversation(TIMConversation timConversation) {
        this.timConversation = timConversation;
    }

    public CustomMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(CustomMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Returns 0 when no conversation is wrapped, without creating the extension.
     */
    public long getUnreadNum() {
        if (this.timConversation == null) {
            return 0l;
        }
        TIMConversationExt ext = new TIMConversationExt(timConversation);
        return ext.getUnreadMessageNum();
    }

    public void readAllMessage() {
        if (this.timConversation == null) {
            return;
        }
        TIMConversationExt ext = new TIMConversationExt(timConversation);
        ext.setReadMessage(null, null);
    }

    public IMGroup getImGroup() {
        return imGroup;
    }

    public void setImGroup(IMGroup imGroup) {
        this.imGroup = imGroup;
        // A null group clears the reference but keeps the last name and avatar.
        if (imGroup != null) {
            name = imGroup.getTimGroupBaseInfo().getGroupName();
            faceUrl = imGroup.getTimGroupBaseInfo().getFaceUrl();
        }
    }

    public IMUser getImUser() {
        return imUser;
    }

    public void setImUser(IMUser imUser) {
        this.imUser = imUser;
        if (imUser != null) {
            name = imUser.getUserProfile().getNickName();
            faceUrl = imUser.getUserProfile().getFaceUrl();
        }
    }

    public String getName() {
        initData();
        return name;
    }

    public String getFaceUrl() {
        initData();
        return faceUrl;
    }

    /**
     * Reads the conversation's type, so timConversation must be set before getName or getFaceUrl
     * is called. The loops do not stop at the first match, so when several cached entries share
     * the peer ID, the last one wins. Any other conversation type leaves the values untouched.
     */
    private void initData() {
        if (timConversation.getType() == TIMConversationType.Group) {
            for (IMGroup tmp : IMFragment.groupList) {
                if (tmp.getTimGroupBaseInfo().getGroupId().equals(timConversation.getPeer())) {
                    setImGroup(tmp);
                }
            }
        } else if (timConversation.getType() == TIMConversationType.C2C) {
            for (IMUser tmp : IMFragment.friendList) {
                if (tmp.getUserProfile().getIdentifier().equals(timConversation.getPeer())) {
                    setImUser(tmp);
                }
            }
        }

    }
}
