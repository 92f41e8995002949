// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

/** Deletes the friend from the caller's list only. */
public enum TIMDelFriendType {
    TIM_FRIEND_DEL_SINGLE
}
