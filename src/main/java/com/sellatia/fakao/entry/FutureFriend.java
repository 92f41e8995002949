package com.sellatia.fakao.entry;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;

/**
 * A friend request with its type, which changes locally once the request is accepted.
 */
public class FutureFriend {
    private TIMFriendFutureItem item;
    private TIMFutureFriendType type;

    public FutureFriend(TIMFriendFutureItem item) {
        this.item = item;
        this.type = item.getType();
    }

    public TIMFriendFutureItem getItem() {
        return item;
    }

    public TIMFutureFriendType getType() {
        return type;
    }

    public void setType(TIMFutureFriendType type) {
        this.type = type;
    }
}
