package com.sellatia.fakao.entry;

/**
 * A subject that a forum question can be filed under.
 */
public class Kemu {
    private int id;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
