/*
 * A forum section record holding id, name and an ordering position. It is Serializable, so it can
 * be passed whole.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * A forum section; position orders the section tabs.
 */
public class PlantBean implements Serializable {
    private int id;
    private String name;
    private int position;

    public PlantBean() {
    }

    /**
     * This constructor sets only id and name, so position stays 0 until setPosition is called.
     */
    public PlantBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
