// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

/** One member removed by deleteGroupMember. */
public class TIMGroupMemberResult {
    private final String user;

    TIMGroupMemberResult(String user) {
        this.user = user;
    }
}
