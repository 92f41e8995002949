package com.sellatia.fakao.entry;

/**
 * The splash countdown: days left to the objective exam (day) and to the subjective one, each
 * with the text before and after the number, and the splash image.
 */
public class CountBean {
    private String day;
    private String hint1;
    private String hint2;
    private String subjectiveDay;
    private String subjectiveHint1;
    private String subjectiveHint2;
    private String url;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHint1() {
        return hint1;
    }

    public void setHint1(String hint1) {
        this.hint1 = hint1;
    }

    public String getHint2() {
        return hint2;
    }

    public void setHint2(String hint2) {
        this.hint2 = hint2;
    }

    public String getSubjectiveDay() {
        return subjectiveDay;
    }

    public void setSubjectiveDay(String subjectiveDay) {
        this.subjectiveDay = subjectiveDay;
    }

    public String getSubjectiveHint1() {
        return subjectiveHint1;
    }

    public void setSubjectiveHint1(String subjectiveHint1) {
        this.subjectiveHint1 = subjectiveHint1;
    }

    public String getSubjectiveHint2() {
        return subjectiveHint2;
    }

    public void setSubjectiveHint2(String subjectiveHint2) {
        this.subjectiveHint2 = subjectiveHint2;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
