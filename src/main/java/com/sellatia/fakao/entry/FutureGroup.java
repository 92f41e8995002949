package com.sellatia.fakao.entry;

import com.tencent.imsdk.ext.group.TIMGroupPendencyHandledStatus;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

/**
 * A group join request or invitation with its handled status, which changes locally once it is
 * accepted.
 */
public class FutureGroup {
    private TIMGroupPendencyItem item;
    private TIMGroupPendencyHandledStatus status;

    public FutureGroup(TIMGroupPendencyItem item) {
        this.item = item;
        this.status = item.getHandledStatus();
    }

    public TIMGroupPendencyItem getItem() {
        return item;
    }

    public TIMGroupPendencyHandledStatus getStatus() {
        return status;
    }

    public void setStatus(TIMGroupPendencyHandledStatus status) {
        this.status = status;
    }
}
