package com.sellatia.fakao.entry;

/**
 * Today's daily question of a group; contentUrl is the page that shows it.
 */
public class DailyQuestion {
    private String title;
    private String contentUrl;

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
}
