/*
 * A serializable holder for one question entry, with no logic beyond getters and setters. It
 * carries two shapes in one class, and which fields matter depends on the shape the caller filled;
 * unset object fields stay null and unset ints stay 0.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;
import java.util.List;

/**
 * A question about a topic, either the user's own with teachers' answers, or another user's
 * with its answer and votes. isAppraise 2 means rated; alreadyGood 1 liked, 2 disliked.
 */
public class TopicQuestionItem implements Serializable {
    /**
     * Identifies the question in either shape.
     */
    private int questionId;
    /**
     * There are two fields for the question's text, questContent and questionContent. Nothing here
     * copies one into the other, so reading the field the source did not set gives null.
     */
    private String questContent;
    /**
     * The teachers' answers for the user's own question; this is null until set, because no
     * default list is created.
     */
    private List<Answer> answers;
    /**
     * Compared against 2. The unset default of 0 is therefore read as not rated.
     */
    private int isAppraise;
    private String questionContent;
    /**
     * The single answer in the other-user shape; good and bad hold its vote counts.
     */
    private int answerId;
    private String answerContent;
    private int good;
    private int bad;
    /**
     * The current user's own vote. When unset it stays 0, which is neither liked nor disliked.
     */
    private int alreadyGood;

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getQuestContent() {
        return questContent;
    }

    public void setQuestContent(String questContent) {
        this.questContent = questContent;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public int getIsAppraise() {
        return isAppraise;
    }

    public void setIsAppraise(int isAppraise) {
        this.isAppraise = isAppraise;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public void setQuestionContent(String questionContent) {
        this.questionContent = questionContent;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public int getGood() {
        return good;
    }

    public void setGood(int good) {
        this.good = good;
    }

    public int getBad() {
        return bad;
    }

    public void setBad(int bad) {
        this.bad = bad;
    }

    public int getAlreadyGood() {
        return alreadyGood;
    }

    public void setAlreadyGood(int alreadyGood) {
        this.alreadyGood = alreadyGood;
    }
}
