/*
 * Serializable snapshot of a card-practice session. It keeps the current card, the next card and
 * the next simple card, along with the chapter list, the course, an exam ID, a time value and two
 * flags. It only stores values; restoring a session means reading back what was set. Java
 * serialization of this object succeeds only if the Card, Chapter and Course objects it holds, and
 * the chapter list itself, are serializable too.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;
import java.util.List;

public class PracticeCardCache implements Serializable {
    private Card card;
    private Card nextCard;
    private Card nextSimpleCard;

    private List<Chapter> chapters;
    private Course course;
    private long inActivityTime;
    private int examId;
    /**
     * Both flags start false until their setters change them.
     */
    private boolean isShowReport = false;
    private boolean isLastOne = false;

    public Card getNextSimpleCard() {
        return nextSimpleCard;
    }

    public void setNextSimpleCard(Card nextSimpleCard) {
        this.nextSimpleCard = nextSimpleCard;
    }

    public boolean isLastOne() {
        return isLastOne;
    }

    public void setLastOne(boolean lastOne) {
        isLastOne = lastOne;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getNextCard() {
        return nextCard;
    }

    public void setNextCard(Card nextCard) {
        this.nextCard = nextCard;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }


    public long getInActivityTime() {
        return inActivityTime;
    }

    public void setInActivityTime(long inActivityTime) {
        this.inActivityTime = inActivityTime;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }


    public boolean isShowReport() {
        return isShowReport;
    }

    public void setShowReport(boolean showReport) {
        isShowReport = showReport;
    }
}
