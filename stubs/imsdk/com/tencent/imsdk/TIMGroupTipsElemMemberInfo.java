// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

/** A member's new mute time in a ModifyMemberInfo tips. */
public class TIMGroupTipsElemMemberInfo {
    private final String identifier;
    private final long shutupTime;

    TIMGroupTipsElemMemberInfo(String identifier, long shutupTime) {
        this.identifier = identifier;
        this.shutupTime = shutupTime;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getShutupTime() {
        return shutupTime;
    }
}
