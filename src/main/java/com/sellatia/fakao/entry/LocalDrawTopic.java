/*
 * Carries one answered topic between the draw topic table and the code that uses it. topicId,
 * categoryId, examId, paperId and cardId tie the record to its topic, category, exam, paper and
 * card. answer, goals, isCorrect and note hold the result. It is Serializable, so it can be
 * written whole with Java serialization. It has only the implicit no-argument constructor, so
 * every field starts at 0 or null until its setter is called.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * The local record of one answered topic of an exam, stored in the draw topic table. note is 2
 * when the topic is marked.
 */
public class LocalDrawTopic implements Serializable {
    /**
     * id is separate from topicId and stays 0 until it is set.
     */
    private int id;
    private int topicId;
    private int topicNum;
    private String answer;
    private int categoryId;
    private int examId;
    private int paperId;
    private int cardId;
    /**
     * goals, isCorrect and note are plain ints, not booleans or enums, so any value is accepted.
     * Of these, only note 2 has a meaning stated here.
     */
    private int goals;
    private int isCorrect;
    private int note;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public int getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(int topicNum) {
        this.topicNum = topicNum;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public int getPaperId() {
        return paperId;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getGoals() {
        return goals;
    }

    public void setGoals(int goals) {
        this.goals = goals;
    }

    public int getIsCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(int isCorrect) {
        this.isCorrect = isCorrect;
    }

    public int getNote() {
        return note;
    }

    public void setNote(int note) {
        this.note = note;
    }
}
