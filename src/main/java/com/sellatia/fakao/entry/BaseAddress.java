/*
 * A recursive node: child holds nodes of the same type, so one list can hold a province, city and
 * district tree to any depth.
 */
package com.sellatia.fakao.entry;

import java.util.List;

/**
 * A province, city or district; child holds the next level down.
 */
public class BaseAddress {
    private int id;
    private String name;
    /**
     * A String rather than a char, so it may be null or longer than one character.
     */
    private String headerChar;
    private List<BaseAddress> child;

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

    public String getHeaderChar() {
        return headerChar;
    }

    public void setHeaderChar(String headerChar) {
        this.headerChar = headerChar;
    }

    public List<BaseAddress> getChild() {
        return child;
    }

    public void setChild(List<BaseAddress> child) {
        this.child = child;
    }
}
