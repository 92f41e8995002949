// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

/** Join requests here are all applications; invitations are not sent by this app. */
public enum TIMGroupPendencyType {
    APPLY_BY_SELF, INVITED_BY_OTHER
}
