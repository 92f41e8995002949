package com.sellatia.fakao.entry;

/**
 * A label: a forum user label or a report reason.
 */
public class LabelBean {
    private int id;
    private String labelName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }
}
