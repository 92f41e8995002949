/*
 * A bean pairing a handout id with its name. Until they are set, they read as 0 and null.
 */
package com.sellatia.fakao.entry;

/**
 * A PDF handout of a course.
 */
public class CoursePdf {
    private int id;
    private String name;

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
}
