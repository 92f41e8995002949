/*
 * A mutable bean with one card's cached progress, keyed by cardId. The times and the type are
 * longs, and the draw count is an int.
 */
package com.sellatia.fakao.entry;

/**
 * Study and play progress of one card, kept in shared preferences.
 */
public class CacheCardTime {
    private int cardId;
    private long studyTime;
    private long playTime;
    /**
     * Declared long even though it holds a type. This class does not interpret its values.
     */
    private long playType;
    /**
     * Starts at 0 when it has never been set or was never stored.
     */
    private int drawTopicTimes;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public long getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(long studyTime) {
        this.studyTime = studyTime;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getPlayType() {
        return playType;
    }

    public void setPlayType(long playType) {
        this.playType = playType;
    }

    public int getDrawTopicTimes() {
        return drawTopicTimes;
    }

    public void setDrawTopicTimes(int drawTopicTimes) {
        this.drawTopicTimes = drawTopicTimes;
    }
}
