// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.group;

public class TIMGroupPendencyGetParam {
    long numPerPage = 20;
    long timestamp;

    public void setNumPerPage(long numPerPage) {
        this.numPerPage = numPerPage;
    }

    /** The cursor from the previous page's meta; 0 for the first page. */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
