/*
 * A plain holder for one daily question: its ppdtId, its title, and two urls, one for the question
 * and one for the answer.
 */
package com.sellatia.fakao.entry;

/**
 * A daily question that a manager can post to a group.
 */
public class PostDailyQuestion {
    /**
     * ppdtId reads 0 until it is set, and every string reads null.
     */
    private int ppdtId;
    private String title;
    private String questionUrl;
    private String answerUrl;

    public int getPpdtId() {
        return ppdtId;
    }

    public void setPpdtId(int ppdtId) {
        this.ppdtId = ppdtId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuestionUrl() {
        return questionUrl;
    }

    public void setQuestionUrl(String questionUrl) {
        this.questionUrl = questionUrl;
    }

    public String getAnswerUrl() {
        return answerUrl;
    }

    public void setAnswerUrl(String answerUrl) {
        this.answerUrl = answerUrl;
    }
}
