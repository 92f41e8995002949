/*
 * A plain holder that describes either a law title or one of its articles. Whichever pair the
 * caller leaves unset keeps its default: titleId reads 0 and the strings read null.
 */
package com.sellatia.fakao.entry;

/**
 * A law title (titleId, title) or one of its articles (contentOrder, content).
 */
public class Law {
    private int titleId;
    private String title;
    /**
     * contentOrder is kept as text, so any ordering by it compares strings and not numbers.
     */
    private String contentOrder;
    private String content;

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentOrder() {
        return contentOrder;
    }

    public void setContentOrder(String contentOrder) {
        this.contentOrder = contentOrder;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
