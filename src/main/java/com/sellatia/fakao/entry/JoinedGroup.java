package com.sellatia.fakao.entry;

/**
 * A group that a user has joined.
 */
public class JoinedGroup {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
