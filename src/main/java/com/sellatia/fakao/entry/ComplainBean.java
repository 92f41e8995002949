/*
 * A mutable record of one complaint or suggestion: its kind, state, text, reply and creation time.
 * There is no logic here beyond getters and setters.
 */
package com.sellatia.fakao.entry;

/**
 * A complaint (type 1 or 2) or suggestion (type 4); status 2 means it was answered. createTime is
 * in milliseconds.
 */
public class ComplainBean {
    private int type;
    private int status;
    private String content;
    /**
     * The reply text. It stays null until it is set.
     */
    private String dealMsg;
    /**
     * Already in milliseconds, so it can go straight to new Date(long) without scaling.
     */
    private long createTime;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDealMsg() {
        return dealMsg;
    }

    public void setDealMsg(String dealMsg) {
        this.dealMsg = dealMsg;
    }
}
