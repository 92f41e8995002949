// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

public enum TIMFriendStatus {
    TIM_FRIEND_STATUS_UNKNOWN, TIM_FRIEND_STATUS_SUCC, TIM_ADD_FRIEND_STATUS_PENDING,
    TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND, TIM_ADD_FRIEND_STATUS_SELF_FRIEND_FULL
}
