// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /** Profiles of the known users among ids. */
    public void getUsersProfile(List<String> ids, TIMValueCallBack<List<TIMUserProfile>> callBack) {
        if (IMStore.me(callBack) != null) {
            IMStore.succeed(callBack, IMStore.profiles(ids));
        }
    }

    public void getSelfProfile(TIMValueCallBack<TIMUserProfile> callBack) {
        IMStore.Account me = IMStore.me(callBack);
        if (me != null) {
            IMStore.succeed(callBack, me.profile);
        }
    }
}
