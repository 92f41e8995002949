/*
 * A plain holder for one category's practice result, filled through setters and read through
 * getters. Nothing here checks the values or ties correctNum to totalNum.
 */
package com.sellatia.fakao.entry;

/**
 * Right answers of a finished practice in one category.
 */
public class TopicNumByCategory {
    /**
     * The category's numeric identifier; categoryContent carries the text shown for it.
     */
    private int categoryId;
    private String categoryContent;
    /**
     * The number of questions in the category, which correctNum counts the right answers against.
     */
    private int totalNum;
    private int correctNum;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryContent() {
        return categoryContent;
    }

    public void setCategoryContent(String categoryContent) {
        this.categoryContent = categoryContent;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getCorrectNum() {
        return correctNum;
    }

    public void setCorrectNum(int correctNum) {
        this.correctNum = correctNum;
    }
}
