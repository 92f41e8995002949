// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

public class TIMFriendAddResponse {
    final String identifier;
    TIMFriendResponseType type;

    public TIMFriendAddResponse(String identifier) {
        this.identifier = identifier;
    }

    public void setType(TIMFriendResponseType type) {
        this.type = type;
    }
}
