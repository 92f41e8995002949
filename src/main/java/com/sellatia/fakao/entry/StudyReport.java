package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * The study report shown after the last card of a plan day: today's practice (sessions, topics
 * answered, right answers, rate and minutes) beside the days practised and all topics answered.
 */
public class StudyReport implements Serializable {
    private int times;
    private int done;
    private int correctNum;
    private double correctRate;
    private int cosTime;
    private int dayCount;
    private int totalDone;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public int getCorrectNum() {
        return correctNum;
    }

    public void setCorrectNum(int correctNum) {
        this.correctNum = correctNum;
    }

    public double getCorrectRate() {
        return correctRate;
    }

    public void setCorrectRate(double correctRate) {
        this.correctRate = correctRate;
    }

    public int getCosTime() {
        return cosTime;
    }

    public void setCosTime(int cosTime) {
        this.cosTime = cosTime;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public int getTotalDone() {
        return totalDone;
    }

    public void setTotalDone(int totalDone) {
        this.totalDone = totalDone;
    }
}
