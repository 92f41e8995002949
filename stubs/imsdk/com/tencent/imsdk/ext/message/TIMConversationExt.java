// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt extends IMStore {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    public long getUnreadMessageNum() {
        long n = 0;
        for (TIMMessage m : messagesOf(conversation)) {
            if (!isReadFlag(m)) {
                n++;
            }
        }
        return n;
    }

    /** Marks the messages up to msg as read, or all of them when msg is null. */
    public void setReadMessage(TIMMessage msg, TIMCallBack callBack) {
        markRead(conversation, msg);
        succeed(callBack);
    }

    /** The newest count messages, newest first. */
    public List<TIMMessage> getLastMsgs(long count) {
        return older(conversation, null, count);
    }

    /** count messages older than last (the newest when last is null), newest first. */
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callBack) {
        succeed(callBack, older(conversation, last, count));
    }

    public void revokeMessage(TIMMessage msg, TIMCallBack callBack) {
        int code = revoke(conversation, msg, new TIMMessageLocator(msg.getMsgUniqueId()));
        if (code == 0) {
            succeed(callBack);
        } else {
            fail(callBack, code, "no right to revoke this message");
        }
    }
}
