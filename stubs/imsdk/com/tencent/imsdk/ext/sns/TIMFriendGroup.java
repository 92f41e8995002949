// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

import java.util.ArrayList;
import java.util.List;

/** One of the user's own friend groups. */
public class TIMFriendGroup {
    private final String groupName;
    private final List<String> users;

    TIMFriendGroup(String groupName, List<String> users) {
        this.groupName = groupName;
        this.users = new ArrayList<>(users);
    }

    public String getGroupName() {
        return groupName;
    }

    public long getCount() {
        return users.size();
    }

    public List<String> getUsers() {
        return users;
    }
}
