// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

public enum TIMFriendResponseType {
    AgreeAndAdd
}
