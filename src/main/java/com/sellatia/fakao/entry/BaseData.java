package com.sellatia.fakao.entry;

/**
 * One base data item; content holds the value as text.
 */
public class BaseData {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
