package com.sellatia.fakao.entry;

/**
 * The user's note on a card; tcid is the card id.
 */
public class CardNote {
    private int tcid;
    private String name;
    private String note;

    public int getTcid() {
        return tcid;
    }

    public void setTcid(int tcid) {
        this.tcid = tcid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
