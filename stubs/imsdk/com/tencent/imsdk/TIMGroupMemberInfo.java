// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    private final String user;
    TIMGroupMemberRoleType role;
    String nameCard = "";
    /** End of the member's mute, in epoch seconds. */
    long silenceSeconds;

    TIMGroupMemberInfo(String user, TIMGroupMemberRoleType role) {
        this.user = user;
        this.role = role;
    }

    public String getUser() {
        return user;
    }

    public TIMGroupMemberRoleType getRole() {
        return role;
    }

    public String getNameCard() {
        return nameCard;
    }

    public long getSilenceSeconds() {
        return silenceSeconds;
    }
}
