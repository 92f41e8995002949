/*
 * Holds one home page tag's id, name, type and position, each set through its own setter. No value
 * is checked.
 */
package com.sellatia.fakao.entry;

/**
 * A tag that groups the courses of the home page.
 */
public class Tag {
    private int id;
    private String name;
    /**
     * type and position are plain ints that read 0 when unset, so an unset tag cannot be told
     * apart from one set to 0.
     */
    private int type;
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
