package com.sellatia.fakao.entry;

/**
 * A card in the study plan. status as in Card; day groups the cards of one plan day.
 */
public class PlanCard {
    private int cardId;
    private int courseId;
    private String name;
    private int status;
    private int studyTime;
    private long day;
    private int specialType;

    /**
     * A card counts as special only when specialType is 3, as in Card.
     */
    public boolean isSpCard() {
        return specialType == 3;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(int studyTime) {
        this.studyTime = studyTime;
    }

    public long getDay() {
        return day;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public int getSpecialType() {
        return specialType;
    }

    public void setSpecialType(int specialType) {
        this.specialType = specialType;
    }
}
