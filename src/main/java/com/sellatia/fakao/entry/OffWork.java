/*
 * A plain holder for one leave request's days, reason, creation time and status. None of these
 * values is checked.
 */
package com.sellatia.fakao.entry;

/**
 * A leave request. Days are "yyyy-MM-dd", createTime is in milliseconds; status 1
 * waiting, 2 agreed, 3 refused.
 */
public class OffWork {
    private int id;
    /**
     * beginDay and endDay stay strings. Because the yyyy-MM-dd form is zero-padded, text order
     * matches day order.
     */
    private String beginDay;
    private String endDay;
    private String reason;
    /**
     * createTime is a long because millisecond counts exceed the int range. Dividing it by 1000
     * gives seconds.
     */
    private long createTime;
    /**
     * status reads 0 until set, which lies outside the stated range of 1 to 3.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBeginDay() {
        return beginDay;
    }

    public void setBeginDay(String beginDay) {
        this.beginDay = beginDay;
    }

    public String getEndDay() {
        return endDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
