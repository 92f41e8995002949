// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** Returning true keeps the messages from the listeners added after this one. */
    boolean onNewMessages(List<TIMMessage> msgs);
}
