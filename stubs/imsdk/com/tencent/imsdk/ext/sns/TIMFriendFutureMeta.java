// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

/** Paging of getFutureFriends; pendencySeq is the cursor, the other two are handed back as given. */
public class TIMFriendFutureMeta {
    long reqNum = 20;
    long pendencySeq, decideSeq, recommendSeq;
    TIMPageDirectionType directionType = TIMPageDirectionType.TIM_PAGE_DIRECTION_DOWN_TYPE;

    public void setReqNum(long reqNum) {
        this.reqNum = reqNum;
    }

    public void setDirectionType(TIMPageDirectionType directionType) {
        this.directionType = directionType;
    }

    public void setPendencySeq(long pendencySeq) {
        this.pendencySeq = pendencySeq;
    }

    public void setDecideSeq(long decideSeq) {
        this.decideSeq = decideSeq;
    }

    public void setRecommendSeq(long recommendSeq) {
        this.recommendSeq = recommendSeq;
    }

    public long getPendencySeq() {
        return pendencySeq;
    }

    public long getDecideSeq() {
        return decideSeq;
    }

    public long getRecommendSeq() {
        return recommendSeq;
    }
}
