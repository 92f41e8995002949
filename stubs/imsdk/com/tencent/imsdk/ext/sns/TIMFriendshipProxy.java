// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.IMStore;
import com.tencent.imsdk.TIMUserProfile;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's friends, answered at once. */
public class TIMFriendshipProxy extends IMStore {
    private static final TIMFriendshipProxy instance = new TIMFriendshipProxy();

    public static TIMFriendshipProxy getInstance() {
        return instance;
    }

    /** Profiles of the friends among ids. */
    public List<TIMUserProfile> getFriendsById(List<String> ids) {
        List<String> friends = new ArrayList<>();
        if (self() != null) {
            for (String id : ids) {
                if (account(self()).friends.contains(id)) {
                    friends.add(id);
                }
            }
        }
        return profiles(friends);
    }
}
