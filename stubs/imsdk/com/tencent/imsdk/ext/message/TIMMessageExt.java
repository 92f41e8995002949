// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMMessage;

/** The holder's own marks on its copy of a message. */
public class TIMMessageExt extends IMStore {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    public int getCustomInt() {
        return customIntOf(message);
    }

    public void setCustomInt(int value) {
        setCustomIntOf(message, value);
    }

    public boolean isRead() {
        return isReadFlag(message);
    }

    public boolean checkEquals(TIMMessageLocator locator) {
        return locator != null && locator.id == message.getMsgUniqueId();
    }
}
