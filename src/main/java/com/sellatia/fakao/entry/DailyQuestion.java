package com.sellatia.fakao.entry;

/**
 * A daily question posted to a group (type 1 the question, 2 its answer); contentUrl is the page
 * that shows it.
 */
public class DailyQuestion {
    private String title;
    private String contentUrl;
    private int type;
    private long createDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
