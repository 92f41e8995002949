// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMUserProfile;

/** A friend request as one side sees it: received, sent, or decided (accepted). */
public class TIMFriendFutureItem {
    private final String identifier;
    private final TIMUserProfile profile;
    private final long addTime;
    private final TIMFutureFriendType type;

    TIMFriendFutureItem(String identifier, TIMUserProfile profile, long addTime, TIMFutureFriendType type) {
        this.identifier = identifier;
        this.profile = profile;
        this.addTime = addTime;
        this.type = type;
    }

    /** The other side of the request. */
    public String getIdentifier() {
        return identifier;
    }

    public TIMUserProfile getProfile() {
        return profile;
    }

    /** Seconds since the epoch. */
    public long getAddTime() {
        return addTime;
    }

    public TIMFutureFriendType getType() {
        return type;
    }
}
