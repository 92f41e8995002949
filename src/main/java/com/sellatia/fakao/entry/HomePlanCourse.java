package com.sellatia.fakao.entry;

/**
 * A course of today's study plan shown on the home page; totalTime is in minutes.
 */
public class HomePlanCourse {
    private String courseName;
    private int cardCount;
    private int totalTime;

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
}
