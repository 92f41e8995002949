// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/** One user's conversation with a peer user, a group, or the system. */
public class TIMConversation {
    final String owner;
    final TIMConversationType type;
    final String peer;
    final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /**
     * Sends as this conversation's owner (on the main thread, where the service's state is kept);
     * a message that can't be delivered ends SendFail.
     */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        IMStore.onMain(new Runnable() {
            @Override
            public void run() {
                int code = IMStore.send(TIMConversation.this, msg);
                if (code == 0) {
                    IMStore.succeed(callBack, msg);
                } else {
                    IMStore.fail(callBack, code, "send failed");
                }
            }
        });
    }
}
