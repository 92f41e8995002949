package com.sellatia.fakao.entry;

/**
 * A card to be cached together with its course.
 */
public class CacheTemp {
    private Card card;
    private Course course;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }
}
