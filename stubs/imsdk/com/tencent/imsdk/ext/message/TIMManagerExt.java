// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

public class TIMManagerExt extends IMStore {
    private static final TIMManagerExt instance = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return instance;
    }

    /** The signed-in user's conversations that hold messages. */
    public List<TIMConversation> getConversationList() {
        return conversationsOf(self());
    }

    /** Drops the conversation and its messages from this user's side. */
    public boolean deleteConversation(TIMConversationType type, String peer) {
        return removeConversation(self(), type, peer);
    }
}
