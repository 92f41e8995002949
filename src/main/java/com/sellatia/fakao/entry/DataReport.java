/*
 * Holds one user's report figures as a plain mutable bean: integer counters, double rates, a hint
 * string, and a list of nested AllForeCastBean entries. Every member is a direct getter or setter,
 * so nothing is computed, checked or kept in step between fields. A field that is never set keeps
 * the Java default of 0, 0.0 or null.
 */
package com.sellatia.fakao.entry;

import java.util.List;

public class DataReport {

    private String lastYearHint;

    public String getLastYearHint() {
        return lastYearHint;
    }

    public void setLastYearHint(String lastYearHint) {
        this.lastYearHint = lastYearHint;
    }

    /**
     * Rates and percents are stored as raw doubles with no range check, so the scale a value uses
     * is up to whoever sets it.
     */
    private double recentPercent;

    public double getRecentPercent() {
        return recentPercent;
    }

    public void setRecentPercent(double recentPercent) {
        this.recentPercent = recentPercent;
    }

    private int times;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    private int dayCount;

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    private int recentForeCast;

    public int getRecentForeCast() {
        return recentForeCast;
    }

    public void setRecentForeCast(int recentForeCast) {
        this.recentForeCast = recentForeCast;
    }

    private double rankPercent;

    public double getRankPercent() {
        return rankPercent;
    }

    public void setRankPercent(double rankPercent) {
        this.rankPercent = rankPercent;
    }

    private int cosTime;

    public int getCosTime() {
        return cosTime;
    }

    public void setCosTime(int cosTime) {
        this.cosTime = cosTime;
    }

    private int userId;
    private int done;
    private double correctRate;
    private int maxDone;
    /**
     * The setter keeps the caller's list reference and the getter hands that same list back, so
     * changes to the list show through the report; it stays null, not empty, until set.
     */
    private List<AllForeCastBean> allForeCast;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public double getCorrectRate() {
        return correctRate;
    }

    public void setCorrectRate(double correctRate) {
        this.correctRate = correctRate;
    }

    public int getMaxDone() {
        return maxDone;
    }

    public void setMaxDone(int maxDone) {
        this.maxDone = maxDone;
    }

    public List<AllForeCastBean> getAllForeCast() {
        return allForeCast;
    }

    public void setAllForeCast(List<AllForeCastBean> allForeCast) {
        this.allForeCast = allForeCast;
    }

    /**
     * Static nested class, so entries can be built and filled without an enclosing DataReport
     * instance.
     */
    public static class AllForeCastBean {

        private int id;
        /**
         * Held as a long while the other counters are int, so it can carry values beyond the int
         * range; this class sets no unit for it.
         */
        private long createTime;
        private int forecastTotal;
        private int forecastCore;

        public int getForecastTotal() {
            return forecastTotal;
        }

        public void setForecastTotal(int forecastTotal) {
            this.forecastTotal = forecastTotal;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getForecastCore() {
            return forecastCore;
        }

        public void setForecastCore(int forecastCore) {
            this.forecastCore = forecastCore;
        }


    }
}
